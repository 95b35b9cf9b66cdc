/*
 * Shows the saved playlists as a list that is rebuilt from the database on every resume. Each row
 * carries two click actions. Edit opens GestionePlaylist with that playlist as an extra. Delete
 * asks for confirmation, removes the playlist by name and reloads the list. Tapping a row opens
 * PlayerVideo with only the playlist name, under the key PlayerVideo reads. The floating button
 * opens GestionePlaylist with no extra, and a banner ad is loaded once in onCreate.
 */
package com.talvarel.iptvplayer

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.Toast
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds

class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before loadAd is called on it.
     */
    private lateinit var mAdView : AdView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById(R.id.toolbar))

        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
            val intentGestionePlaylist = Intent(applicationContext, GestionePlaylist::class.java)
            startActivity(intentGestionePlaylist)
        }

        // The Mobile Ads SDK is initialized before the banner request below is built.
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000")
        mAdView = findViewById(R.id.adViewListaPlaylist)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)
    }


    /**
     * Returning true makes the inflated menu visible.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    /**
     * Loading here instead of in onCreate means the list picks up playlists added, edited or
     * deleted in other activities as soon as the user returns.
     */
    override fun onResume() {
        super.onResume()
        caricaDati()
    }

    fun caricaDati() {
        // GROUP BY collapses the table's many rows per name into one row per playlist.
        // url_playlist then comes from one row of each group.
        val cursor = DBHelper.rawQuery(applicationContext,"SELECT * FROM Playlists GROUP BY nome_playlist")

        // The row listeners below capture this same list, so a click position indexes the rows
        // exactly as the adapter shows them.
        var listItems = ArrayList<Playlist>()
        if (cursor.moveToFirst()) {
            do {
                // These are declared inside the loop body, so each iteration's closures keep their
                // own title and URL rather than the last row's.
                var titolo = cursor.getString(cursor.getColumnIndex("nome_playlist"))
                var urlPlaylist = cursor.getString(cursor.getColumnIndex("url_playlist"))
                listItems.add(Playlist(titolo, urlPlaylist,View.OnClickListener {
                    val intentGestioneName = Intent(applicationContext, GestionePlaylist::class.java)
                    // The extra is a new Playlist with null actions, because the click listeners
                    // are not Serializable.
                    intentGestioneName.putExtra("com.talvarel.ListaCanali.playlist_selezionata", Playlist(titolo, urlPlaylist))
                    startActivity(intentGestioneName)
                }, View.OnClickListener {
                    // The playlist is deleted only on the positive button; the negative button has
                    // a null listener and just dismisses the dialog.
                    AlertDialog.Builder(this@MainActivity)
                            .setTitle("Warning")
                            .setMessage("Do you really want to delete the list \"$titolo\"?")
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(android.R.string.yes, DialogInterface.OnClickListener { dialog, whichButton ->
                                DBHelper.deletePlaylistWithName(this, titolo)
                                // Reloading builds a fresh adapter, so the deleted row disappears
                                // right away.
                                caricaDati()
                                Toast.makeText(this,R.string.playlist_deleted,Toast.LENGTH_LONG).show()
                            })
                            .setNegativeButton(android.R.string.no, null).show()
                }))
            } while (cursor.moveToNext())
        }
        cursor.close()
        // Every call installs a new adapter, replacing the one from the previous load.
        var adapter = PlaylistCustomAdapter(this, listItems)
        findViewById<ListView>(R.id.list_view_playlist).adapter = adapter

        // The listener is reset on each load so it refers to the current listItems.
        findViewById<ListView>(R.id.list_view_playlist).onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            //se clicco su nome_playlist, lancio l'activity PlayerVideo
            val intentPlayerVideo = Intent(applicationContext, PlayerVideo::class.java)
            // Only the title string is passed; PlayerVideo reloads the channels by that name.
            intentPlayerVideo.putExtra("com.talvarel.ListaCanali.playlist_selezionata",listItems[position].titolo)
            startActivity(intentPlayerVideo)
        }

    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here.
        return when (item.itemId) {
            // The settings item is consumed by returning true, and no other action is taken.
            R.id.action_settings -> true
            else -> super.onOptionsItemSelected(item)
        }
    }
}
