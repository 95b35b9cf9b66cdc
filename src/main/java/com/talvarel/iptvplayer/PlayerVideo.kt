/*
 * Plays the channels of one playlist through LibVLC. onCreate reads the playlist name from the
 * intent, lists its channel rows and snapshots the layout constraints as inflated. Tapping a
 * channel calls playCanale, which tears down any earlier player and then builds a new LibVLC and
 * MediaPlayer. It binds them to the surface view, sets the media and starts playback.
 * destroyPlayer runs on pause, on destroy and at the end of the stream, so playback does not
 * resume by itself and a channel must be tapped again. On a configuration change the surface
 * constraints and system UI flags are swapped by orientation, and the player's aspect ratio is
 * recomputed.
 */
package com.talvarel.iptvplayer

import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.constraint.ConstraintSet
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import org.videolan.libvlc.IVLCVout
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import java.lang.ref.WeakReference

class PlayerVideo : AppCompatActivity(), IVLCVout.Callback, IVLCVout.OnNewVideoLayoutListener{

    companion object {
        /**
         * The same key string MainActivity uses when starting this activity.
         */
        const val PLAYLIST_SELEZIONATA : String = "com.talvarel.ListaCanali.playlist_selezionata"
    }

    private var playlistSelezionata: String = ""

    private lateinit var mAdView : AdView

    /**
     * The player fields are nullable because destroyPlayer clears them, and every later use goes
     * through ?.
     */
    private var mLibVLC: LibVLC? = null
    private var mMediaPlayer: MediaPlayer? = null
    private var mVideoView: View? = null
    /**
     * Set by onNewVideoLayout and reset to 0 by destroyPlayer.
     */
    private var mVideoWidth: Int = 0
    private var mVideoHeight: Int = 0
    private var mVideoSurface: SurfaceView? = null
    private var holder: SurfaceHolder? = null
    /**
     * Filled in onCreate so that returning to portrait can restore the constraints as they were
     * inflated.
     */
    private val constraintSetPlayerVideoPortrait = ConstraintSet()

    /**
     * Created once per activity and reused by every player built in playCanale.
     */
    private val mPlayerListener = MyPlayerListener(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.player_video)

        playlistSelezionata = intent.getStringExtra(PLAYLIST_SELEZIONATA)

        caricaCanali(playlistSelezionata)

        /*-------------------ZONA ADMOB---------------------------*/
        mAdView = findViewById(R.id.adViewListaCanali)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)
        /*---------------------ZONA ADMOB-------------------------*/

        constraintSetPlayerVideoPortrait.clone(findViewById<ConstraintLayout>(R.id.constraintLayoutPlayer))
    }

    override fun onDestroy() {
        super.onDestroy()
        destroyPlayer()
    }


    /**
     * Callbacks and views are detached before the player is released, and LibVLC is released after
     * the player built from it. Every step uses ?., so a second call, for example onPause followed
     * by onDestroy, does nothing further.
     */
    private fun destroyPlayer(){
        mMediaPlayer?.stop()
        mMediaPlayer?.vlcVout?.removeCallback(this)
        mMediaPlayer?.vlcVout?.detachViews()
        holder = null
        mMediaPlayer?.release()
        mMediaPlayer = null
        mLibVLC?.release()
        mLibVLC = null
        mVideoSurface = null
        mVideoView = null

        mVideoWidth = 0
        mVideoHeight = 0
    }

    /**
     * Pausing releases the whole player; resuming does not restart it.
     */
    override fun onPause() {
        super.onPause()
        destroyPlayer()
    }

    private fun playCanale(urlString : String){


        // Tearing down first means at most one LibVLC and MediaPlayer exist at a time.
        destroyPlayer()

        //opzioni per la visualizzazione del canale
        val options: ArrayList<String> = arrayListOf("-vvv","--audio-time-stretch", "--aout=opensles", "--vout=android-display")

        mLibVLC = LibVLC(applicationContext,options)
        mMediaPlayer = MediaPlayer(mLibVLC)
        mVideoSurface = findViewById(R.id.surfaceView)
        // The holder is taken only when the surface view was found.
        if (mVideoSurface != null) {
            holder = mVideoSurface!!.holder
        }
        mVideoView = mVideoSurface
        // Keeps the screen on while this surface is showing.
        holder?.setKeepScreenOn(true)

        mMediaPlayer?.setEventListener(mPlayerListener)
        changeMediaPlayerLayout(findViewById<SurfaceView>(R.id.surfaceView).width, findViewById<SurfaceView>(R.id.surfaceView).height)

        val vout = mMediaPlayer?.vlcVout
        if (mVideoSurface != null) {

            // The view is set, the callback registered and the views attached before play, so VLC
            // has an output when playback starts.
            vout?.setVideoView(mVideoSurface)
            vout?.addCallback(this)
            vout?.attachViews(this)
            val uri = Uri.parse(urlString)
            val media = Media(mLibVLC, uri)
            mMediaPlayer?.setMedia(media)
            // setMedia keeps its own reference, so the local Media is released right away.
            media.release()
            mMediaPlayer?.play()
        }
    }

    /**
     * Each row of Playlists with this name is one channel. For example, a name It's is queried as
     * 'It''s'.
     */
    private fun caricaCanali(conNome: String) {
        //prendo ogni canale e li stampo in una listview
        // quotes in the name are doubled so the SQL string literal stays intact
        val cursor = DBHelper.rawQuery(applicationContext,"SELECT * FROM Playlists WHERE nome_playlist='${conNome.replace("'", "''")}'")

        var listItems = ArrayList<Canale>()
        if (cursor.moveToFirst()) {
            do {
                var urlCanale = cursor.getString(cursor.getColumnIndex("url_canale"))
                var nomeCanale = cursor.getString(cursor.getColumnIndex("nome_canale"))
                var gruppoCanale = cursor.getString(cursor.getColumnIndex("gruppo_canale"))
                var idCanale = cursor.getString(cursor.getColumnIndex("id_canale"))
                var urlLogo = cursor.getString(cursor.getColumnIndex("url_logo"))

                listItems.add(Canale(nomeCanale,urlCanale,gruppoCanale,idCanale,urlLogo))
            } while (cursor.moveToNext())
        }
        cursor.close()

        var adapter = CanaliCustomAdapter(this, listItems)
        findViewById<ListView>(R.id.listViewCanali).adapter = adapter

        // The listener uses the list built above, and a channel with a null URL is ignored.
        findViewById<ListView>(R.id.listViewCanali).onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            val urlCanale = listItems[position].urlCanale
            if ( urlCanale != null) {
                playCanale(urlCanale)
            }
        }

    }

    /**
     * The flag defaults to fullscreen and changes only for portrait. In landscape the surface is
     * pinned to all four parent edges and the action bar is hidden, but only when an action bar
     * exists. Portrait restores the onCreate snapshot and shows the UI. Any other orientation, or
     * a null config, leaves the layout alone but still sets fullscreen.
     */
    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        var flag : Int = View.SYSTEM_UI_FLAG_FULLSCREEN
        if( newConfig != null && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (supportActionBar != null){
                supportActionBar?.hide()
                val constraintSetPlayerVideoLandscape = ConstraintSet()
                constraintSetPlayerVideoLandscape.connect(R.id.surfaceView, ConstraintSet.BOTTOM, R.id.constraintLayoutPlayer, ConstraintSet.BOTTOM)
                constraintSetPlayerVideoLandscape.connect(R.id.surfaceView, ConstraintSet.TOP, R.id.constraintLayoutPlayer, ConstraintSet.TOP)
                constraintSetPlayerVideoLandscape.connect(R.id.surfaceView, ConstraintSet.END, R.id.constraintLayoutPlayer, ConstraintSet.END)
                constraintSetPlayerVideoLandscape.connect(R.id.surfaceView, ConstraintSet.START, R.id.constraintLayoutPlayer, ConstraintSet.START)
                constraintSetPlayerVideoLandscape.applyTo(findViewById<ConstraintLayout>(R.id.constraintLayoutPlayer))
            }

        }
        else if (newConfig != null && newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            flag = View.SYSTEM_UI_FLAG_VISIBLE
            if (supportActionBar != null){
                supportActionBar?.show()
            }
            constraintSetPlayerVideoPortrait.applyTo(findViewById<ConstraintLayout>(R.id.constraintLayoutPlayer))
        }
        val decorView = window.decorView
        decorView.systemUiVisibility = flag
        changeMediaPlayerLayout(findViewById<SurfaceView>(R.id.surfaceView).width, findViewById<SurfaceView>(R.id.surfaceView).height)
    }

    /**
     * Returns true without inflating anything, so the options menu has no items.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return true
    }

    /**
     * Holds the activity through a WeakReference so the player does not keep it alive. If it has
     * been collected, get() returns null and the event is dropped.
     */
    private class MyPlayerListener(owner: PlayerVideo) : MediaPlayer.EventListener {
        private val mOwner: WeakReference<PlayerVideo>

        init {
            mOwner = WeakReference(owner)
        }

        override fun onEvent(event: MediaPlayer.Event) {
            val player = mOwner.get()

            when (event.type) {
                // The end of the stream tears the player down, and every other event type is
                // ignored.
                MediaPlayer.Event.EndReached -> {
                    println("MediaPlayerEndReached")
                    player?.destroyPlayer()
                }

            }

        }
    }


    override fun onNewVideoLayout(vout: IVLCVout?, width: Int, height: Int, visibleWidth: Int, visibleHeight: Int, sarNum: Int, sarDen: Int) {

        // A zero width or height, such as 1920 by 0, makes the product 0, and the layout is
        // skipped.
        if (width * height == 0)
            return

        // store video size
        mVideoWidth = width
        mVideoHeight = height
        // Here the video's own size is passed, while other callers pass the surface size.
        changeMediaPlayerLayout(width, height)
    }

    /**
     * Handle resize of the surface
     */
    private fun changeMediaPlayerLayout(displayW: Int, displayH: Int) {
        /* Change the video placement using the MediaPlayer API */
        mMediaPlayer?.currentVideoTrack?.let { track ->
            val isLandscapeVideo = track.orientation == 5 || track.orientation == 6

            mMediaPlayer?.scale = 0F
            mMediaPlayer?.aspectRatio = if(!isLandscapeVideo) "${displayW}:${displayH}" else "${displayH}:${displayW}"
        }
    }

    /**
     * Left empty; required by IVLCVout.Callback.
     */
    override fun onSurfacesCreated(vout: IVLCVout) {

    }

    /**
     * Left empty; required by IVLCVout.Callback.
     */
    override fun onSurfacesDestroyed(vout: IVLCVout) {

    }
}
