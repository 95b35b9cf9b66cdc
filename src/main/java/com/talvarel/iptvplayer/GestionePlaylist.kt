package com.talvarel.iptvplayer

import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle
import android.os.StrictMode
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Toast

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.MalformedURLException
import java.net.URL
import java.util.regex.Pattern

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class GestionePlaylist : AppCompatActivity() {

    private var playlistDaModificare: Playlist? = null
    private lateinit var mAdView: AdView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.gestione_playlist)

        playlistDaModificare = intent.getSerializableExtra("com.talvarel.ListaCanali.playlist_selezionata") as Playlist?
        if (playlistDaModificare != null) {
            findViewById<EditText>(R.id.textNomePlaylist).setText(playlistDaModificare!!.titolo)
            findViewById<EditText>(R.id.textUrlPlaylist).setText(playlistDaModificare!!.urlPlaylist)
        }

        mAdView = findViewById(R.id.adViewGestionePlaylist)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_gestione, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.annulla_playlist -> {
                finish()
                true
            }
            R.id.salva_playlist -> {
                val pDialog = ProgressDialog(this)
                pDialog.setTitle("")
                pDialog.setMessage("Downloading your playlist.\nPlease wait...")
                pDialog.isIndeterminate = false
                pDialog.setCancelable(false)
                pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
                pDialog.max = 0
                pDialog.show()
                // This runs off the main thread because it touches the database and may download.
                // UI work inside it is posted back to Dispatchers.Main.
                GlobalScope.launch {
                    salvaPlaylist(pDialog)
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun salvaPlaylist(pDialog: ProgressDialog) {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        val viewNomePlaylist = findViewById<EditText>(R.id.textNomePlaylist)
        imm.hideSoftInputFromWindow(viewNomePlaylist.windowToken, 0)
        val textIncollaPlaylist = findViewById<EditText>(R.id.textTestoPlaylist)
        imm.hideSoftInputFromWindow(textIncollaPlaylist.windowToken, 0)
        val textUrlPlaylist = findViewById<EditText>(R.id.textUrlPlaylist)
        imm.hideSoftInputFromWindow(textUrlPlaylist.windowToken, 0)

        // An empty name falls back to "Playlist".
        val nomePlaylist = if (viewNomePlaylist.text.toString() == "") "Playlist" else viewNomePlaylist.text.toString()

        // Non consento la creazione di una playlist se esiste già, salvo quella che si sta modificando
        if (nomePlaylist != playlistDaModificare?.titolo && playlistExists(nomePlaylist)) {
            pDialog.dismiss()
        } else {
            val urlPlaylist = textUrlPlaylist.text.toString()
            val testo = textIncollaPlaylist.text.toString()

            // The screen is closed only after a successful save.
            if (ricerca(applicationContext, nomePlaylist, urlPlaylist, testo, pDialog)) finish()
            else {
                pDialog.dismiss()
                GlobalScope.launch(Dispatchers.Main) {
                    Toast.makeText(applicationContext, R.string.playlist_aggiunta_errore, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    // Controlla se l'utente sta tentando di durare una playlist già esistente nel database
    // TODO Usare altre istruzioni, fa schifo così
    private fun playlistExists(nomePlaylist: String): Boolean {
        // Single quotes are doubled so that a name with an apostrophe stays inside the SQL
        // literal.
        val cursor = DBHelper.rawQuery(applicationContext, "SELECT * FROM Playlists WHERE nome_playlist='${nomePlaylist.replace("'", "''")}' LIMIT 0,1")
        if (cursor.moveToFirst()) {
            GlobalScope.launch(Dispatchers.Main) {
                Toast.makeText(applicationContext, R.string.playlist_esistente, Toast.LENGTH_LONG).show()
            }

            cursor.close()
            return true
        } else {
            cursor.close()
            return false
        }
    }

    // Creo le singole righe, con vari attributi per poterle gestire meglio
    private fun ricerca(context: Context, nomePlaylist: String, urlPlaylist: String, incollaPlaylist: String?, pDialog: ProgressDialog): Boolean {
        // Pasted text takes precedence, and the URL is downloaded only when nothing was pasted.
        var testoPlaylistDaProcessare= incollaPlaylist ?: ""
        println("Avvio creazione playlist")

        if (testoPlaylistDaProcessare == "") {
            if (urlPlaylist == "") {
                // This returns false when both the pasted text and the URL are empty, or when the
                // download fails.
                return false
            } else {
                testoPlaylistDaProcessare = downloadPlaylist(urlPlaylist)
                if (testoPlaylistDaProcessare == "") return false
            }
        }

        // Deletes the previous version of the playlist, now that there is one to save
        if (playlistDaModificare != null) DBHelper.deletePlaylistWithName(context, playlistDaModificare!!.titolo)

        // An entry is an #EXTINF line plus the following line, which ends in a newline or at the
        // end of the text.
        val regex = "#EXTINF.+?\\n.+?(\\n|$)"
        val pattern = Pattern.compile(regex)
        val matcher = pattern.matcher(testoPlaylistDaProcessare)

        // Two lines per entry, so 10 lines gives a maximum of 5.
        pDialog.max = testoPlaylistDaProcessare.split("\n").size / 2
        GlobalScope.launch(Dispatchers.Main) {
            pDialog.setMessage("Processing your playlist.\nPlease wait...")
        }

        while (matcher.find()) {
            // The match ends in a newline, so the trailing empty piece is dropped, leaving the
            // title line and the URL.
            val channelRaw = matcher.group().split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

            if (channelRaw.size > 1) {
                // The alternatives with a comma come first, so "#EXTINF:-1," loses its comma too,
                // and the forms without one are tried only after.
                val titoloCanale = channelRaw[0].replace("#EXTINF:-1,|#EXTINF:0,|#EXTINF:-1|#EXTINF:0".toRegex(), "")
                val urlCanale = channelRaw[1]
                DBHelper.insertRow(context, nomePlaylist, pulisciTitolo(titoloCanale), urlCanale, urlPlaylist, getGruppoCanale(titoloCanale), getIDCanale(titoloCanale),
                        getLogo(titoloCanale))
                pDialog.incrementProgressBy(1)
            }
        }

        // The toast and dismiss are posted to the main thread because ricerca runs in a background
        // coroutine.
        GlobalScope.launch(Dispatchers.Main) {
            Toast.makeText(context, R.string.playlist_aggiunta_successo, Toast.LENGTH_LONG).show()
            pDialog.dismiss()
        }
        return true
    }

    // Seleziona il gruppo di appartenenza di un canale
    fun getGruppoCanale(nomeCanale: String): String {
        // For `group-title="News",Rai 1`, removing through `group-title="` and then from the next
        // quote onward gives `News`. Without the attribute, only text before the first quote is
        // left.
        val regexListScheme: Array<String> = arrayOf("#EXTINF.+?\\n.+?\\n", ".*group-title=\"", "\".*")
        return pulisciStringa(nomeCanale, regexListScheme)
    }

    // Seleziona il logo di un canale
    fun getLogo(nomeCanale: String): String {
        // ".*logo=\"" also matches the tail of "tvg-logo=\"", so either attribute name works.
        val regexListScheme: Array<String> = arrayOf("#EXTINF.+?\\n.+?\\n", ".*logo=\"", "\".*")
        return pulisciStringa(nomeCanale, regexListScheme)
    }

    // Seleziona l'ID di un canale
    fun getIDCanale(nomeCanale: String): String {
        val regexListScheme: Array<String> = arrayOf("#EXTINF.+?\\n.+?\\n", "(?i).*ID=\"", "\".*")
        return pulisciStringa(nomeCanale, regexListScheme)
    }

    // Estrae il titolo del canale dalla playlist
    private fun pulisciTitolo(titolo: String) : String {
        // Applied in order to ` tvg-name="X" group-title="News",Rai 1`: ".*name=\"" leaves `X"
        // group-title="News",Rai 1`, then ".*," strips through the last comma, giving `Rai 1`.
        val regexListScheme: Array<String> = arrayOf("#EXTINF.+?\\n.+?\\n", ".*name=\"", ".*,")
        return pulisciStringa(titolo, regexListScheme)
    }

    // Rimuove dalla stringa le corrispondenze di ciascuna regex, in ordine
    private fun pulisciStringa(stringa: String, regexListScheme: Array<String>) : String {
        var stringhino: String = stringa
        for (item in regexListScheme) {
            stringhino = stringhino.replace(item.toRegex(), "")
        }
        return stringhino
    }

    // Scarica la playlist in Stringa
    private fun downloadPlaylist(urlString: String) : String {
        // Consente le operazioni di rete su qualunque thread
        val policy = StrictMode.ThreadPolicy.Builder().permitAll().build()
        StrictMode.setThreadPolicy(policy)

        try {
            val url = URL(urlString)
            val rd = BufferedReader(InputStreamReader(url.openStream()))
            var line: String? = ""
            var result = ""
            // Each line read is preceded by a newline, so the last real line is also followed by
            // one.
            rd.use {
                while (line != null) {
                    line = rd.readLine()
                    result += "\n" + line
                }
            }
            return result
        } catch (e: MalformedURLException) {
            Log.e("IPTV", "Malformed Url Exception ${e}")
        } catch (e: IOException) {
            Log.e("IPTV", "Malformed IOException ${e}")
        }

        // An empty result tells ricerca that the download failed.
        return ""
    }
}
