/*
 * Exercises PlayerVideo as reached from the home list, with a local EpgService answering programme
 * queries. Each test starts from two channels of playlist Rai: Rai 1, which the EPG knows, and
 * Ignoto, which it does not. The player is read by reflection from the private field mMediaPlayer,
 * so renaming that field breaks these tests.
 */
package com.talvarel.iptvplayer

import android.net.Uri
import android.os.Looper
import android.support.constraint.ConstraintLayout
import android.view.SurfaceView
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.squareup.picasso.PicassoProvider
import com.sun.net.httpserver.HttpServer
import epgservice.EpgService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.videolan.libvlc.MediaPlayer
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PlayerVideoTest {

    private val context = RuntimeEnvironment.getApplication()
    private lateinit var servizioEpg: EpgService

    @Before
    fun avvia() {
        // Picasso takes its context from this provider, which Robolectric does not start by
        // itself.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        servizioEpg = EpgService()
        System.setProperty("iptv.epg.url", servizioEpg.url)
        DBHelper.insertRow(context, "Rai", "Rai 1", "http://tv/rai1.m3u8", "", "", "rai1.it", "")
        // Arguments run: playlist, channel, channel URL, playlist URL, group, EPG id, logo.
        DBHelper.insertRow(context, "Rai", "Ignoto", "http://tv/ignoto.m3u8", "", "", "ignoto.it", "http://127.0.0.1:9/logo.png")
    }

    @After
    fun ferma() = servizioEpg.close()

    /** Opens the playlist from its home row, as the user does. */
    private fun apriDaHome(): ActivityController<PlayerVideo> {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val lista = home.findViewById<ListView>(R.id.list_view_playlist)
        // Clicking row 0 makes home start PlayerVideo, and that recorded intent builds the player
        // activity.
        lista.performItemClick(null, 0, 0)
        return Robolectric.buildActivity(PlayerVideo::class.java, shadowOf(home).nextStartedActivity).setup()
    }

    private fun PlayerVideo.canali() = findViewById<ListView>(R.id.listViewCanali)

    private fun PlayerVideo.lettore() =
            PlayerVideo::class.java.getDeclaredField("mMediaPlayer").apply { isAccessible = true }.get(this) as MediaPlayer?

    @Test
    fun openingAPlaylistListsItsChannelsWithTheProgrammeOnAir() {
        val canali = apriDaHome().get().canali()
        val righe = (0 until canali.adapter.count).map { canali.adapter.getView(it, null, canali) }
        fun TextView.testo() = text.toString()
        assertEquals(listOf("Rai 1", "Ignoto"), righe.map { it.findViewById<TextView>(R.id.titolo_canale).testo() })
        val programmi = righe.map { it.findViewById<TextView>(R.id.description) }
        // Each row shows Loading... until its EPG reply arrives; Ignoto's null programme ends as
        // empty text.
        assertEquals(listOf("Loading...", "Loading..."), programmi.map { it.testo() })

        aspetta { programmi.none { it.testo() == "Loading..." } }
        assertEquals(listOf("TG1", ""), programmi.map { it.testo() })
        // Both rows end with a drawable, whether or not a logo URL was stored.
        righe.forEach { assertNotNull(it.findViewById<ImageView>(R.id.logo_canale).drawable) }

        // A row reused for another channel before the first channel's reply comes keeps the new one's.
        val arrivata = CountDownLatch(1)
        // arrivata signals that the slow request reached the server; via holds that server's reply
        // until the test releases it, so the stale reply arrives last.
        val via = CountDownLatch(1)
        val lento = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Replies 500 with no body (length -1) once released.
        lento.createContext("/") { scambio -> arrivata.countDown(); via.await(); scambio.sendResponseHeaders(500, -1); scambio.close() }
        lento.start()
        System.setProperty("iptv.epg.url", "http://127.0.0.1:${lento.address.port}/")
        // Binds row 1, Ignoto, against the slow server and leaves its request pending.
        val riga = canali.adapter.getView(1, null, canali)
        assertTrue(arrivata.await(10, TimeUnit.SECONDS))
        // Restoring the real service means the reused row's new request, for Rai 1, is answered at
        // once.
        System.setProperty("iptv.epg.url", servizioEpg.url)
        // Passing riga as convertView rebinds the pending row to channel 0.
        val programma = canali.adapter.getView(0, riga, canali).findViewById<TextView>(R.id.description)
        aspetta { programma.testo() == "TG1" }
        via.countDown()
        // Fifty rounds of 20 ms give about one second for the released stale reply to come back
        // and be delivered before the check.
        repeat(50) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
        lento.stop(0)
        assertEquals("TG1", programma.testo())
    }

    @Test
    fun tappingAChannelPlaysItAndAnotherTapReplacesThePlayer() {
        val player = apriDaHome().get()
        player.canali().performItemClick(null, 0, 0)
        val primo = player.lettore()!!
        assertEquals(Uri.parse("http://tv/rai1.m3u8"), primo.mediaUri)
        assertTrue(primo.isPlaying)
        // The player draws on the activity's own SurfaceView, and its output is attached.
        assertSame(player.findViewById<SurfaceView>(R.id.surfaceView), primo.vlcVout.surface)
        assertTrue(primo.vlcVout.attached)

        player.canali().performItemClick(null, 1, 1)
        val secondo = player.lettore()!!
        assertNotSame(primo, secondo)
        // Switching channels releases the old player and its LibVLC and detaches its output before
        // the new player starts.
        assertTrue(primo.released && primo.libVLC!!.released && !primo.vlcVout.attached)
        assertEquals(Uri.parse("http://tv/ignoto.m3u8"), secondo.mediaUri)
        assertTrue(secondo.isPlaying)
    }

    @Test
    fun landscapeHidesTheActionBarAndTheSurfaceFillsTheScreen() {
        val controller = apriDaHome()
        val player = controller.get()
        val layout = player.findViewById<ConstraintLayout>(R.id.constraintLayoutPlayer)
        val surface = player.findViewById<View>(R.id.surfaceView)
        fun ruota(qualificatore: String) {
            // assertSame below shows the activity handles the configuration change itself instead
            // of being recreated.
            RuntimeEnvironment.setQualifiers(qualificatore)
            controller.configurationChange()
            shadowOf(Looper.getMainLooper()).idle()
        }

        ruota("+land")
        assertSame(player, controller.get())
        assertFalse(player.supportActionBar!!.isShowing)
        // In landscape the surface takes the layout's full size.
        assertEquals(layout.width to layout.height, surface.width to surface.height)

        ruota("+port")
        assertTrue(player.supportActionBar!!.isShowing)
        // In portrait the height is 9/16 of the width with integer division: a width of 1080 gives
        // 607.
        assertEquals(layout.width * 9 / 16, surface.height)
    }

    @Test
    fun pauseAndEndOfStreamReleaseThePlayer() {
        val controller = apriDaHome()
        val player = controller.get()
        player.canali().performItemClick(null, 0, 0)
        val primo = player.lettore()!!
        // Pausing releases the player and clears the field, so nothing plays in the background.
        controller.pause()
        assertTrue(primo.released && !primo.isPlaying)
        assertNull(player.lettore())

        controller.resume()
        player.canali().performItemClick(null, 0, 0)
        val secondo = player.lettore()!!
        // Nothing in the test fires player events, so end of stream is delivered by calling
        // PlayerVideo's registered listener directly.
        secondo.listener!!.onEvent(MediaPlayer.Event(MediaPlayer.Event.EndReached))
        assertTrue(secondo.released)
        assertNull(player.lettore())
    }
}
