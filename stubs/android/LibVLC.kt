// Stand-in for LibVLC (org.videolan.libvlc), a native video player that cannot run on the JVM:
// only the members PlayerVideo calls. It decodes and shows nothing; it keeps what it is given
// (the media's Uri, the surface, the listener, playing or stopped, released) so a test can read it.
package org.videolan.libvlc

import android.content.Context
import android.net.Uri
import android.view.SurfaceView

/**
 * Context and options are ignored here; the real LibVLC loads its native library and applies the
 * options when constructed.
 */
class LibVLC(context: Context, options: ArrayList<String>) {
    var released = false
        private set

    fun release() {
        released = true
    }
}

class Media(libVLC: LibVLC?, val uri: Uri) {
    var released = false
        private set

    fun release() {
        released = true
    }

    class VideoTrack(val orientation: Int)
}

interface IVLCVout {
    interface Callback {
        fun onSurfacesCreated(vout: IVLCVout)
        fun onSurfacesDestroyed(vout: IVLCVout)
    }

    interface OnNewVideoLayoutListener {
        fun onNewVideoLayout(vout: IVLCVout?, width: Int, height: Int, visibleWidth: Int, visibleHeight: Int, sarNum: Int, sarDen: Int)
    }

    fun setVideoView(videoSurfaceView: SurfaceView?)
    fun addCallback(callback: Callback)
    fun removeCallback(callback: Callback)
    fun attachViews(onNewVideoLayoutListener: OnNewVideoLayoutListener?)
    fun detachViews()
}

class MediaPlayer(val libVLC: LibVLC?) {
    class Event(val type: Int) {
        companion object {
            const val EndReached = 0x109
        }
    }

    interface EventListener {
        fun onEvent(event: Event)
    }

    /** The video output: the surface and the listeners, while attached. */
    class VideoOutput : IVLCVout {
        var surface: SurfaceView? = null
        var layoutListener: IVLCVout.OnNewVideoLayoutListener? = null
        val callbacks = ArrayList<IVLCVout.Callback>()
        var attached = false
            private set

        override fun setVideoView(videoSurfaceView: SurfaceView?) {
            surface = videoSurfaceView
        }

        override fun addCallback(callback: IVLCVout.Callback) {
            callbacks.add(callback)
        }

        override fun removeCallback(callback: IVLCVout.Callback) {
            callbacks.remove(callback)
        }

        override fun attachViews(onNewVideoLayoutListener: IVLCVout.OnNewVideoLayoutListener?) {
            layoutListener = onNewVideoLayoutListener
            attached = true
        }

        override fun detachViews() {
            attached = false
            layoutListener = null
        }
    }

    val vlcVout = VideoOutput()
    var listener: EventListener? = null
        private set
    var mediaUri: Uri? = null
        private set
    var isPlaying = false
        private set
    var released = false
        private set
    var currentVideoTrack: Media.VideoTrack? = null
    var scale = 0F
    var aspectRatio: String? = null

    fun setEventListener(listener: EventListener?) {
        this.listener = listener
    }

    fun setMedia(media: Media) {
        mediaUri = media.uri
    }

    /**
     * Playing starts at once and no events are ever sent, whereas the real player starts
     * asynchronously and reports state changes such as EndReached to its listener.
     */
    fun play() {
        isPlaying = mediaUri != null
    }

    fun stop() {
        isPlaying = false
    }

    fun release() {
        isPlaying = false
        released = true
    }
}
