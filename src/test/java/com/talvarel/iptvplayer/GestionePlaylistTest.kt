/*
 * Drives the GestionePlaylist screen through Robolectric as a user would: it opens the screen from
 * home's button or a row's edit button, fills the fields, presses Save or Cancel, then reads the
 * Playlists table directly. Save completes asynchronously, so each test waits for its toast and,
 * on success, for the activity to finish, with aspetta pumping the main looper meanwhile. The file
 * also holds aspetta, which the EPG and player tests call too, and canali.
 */
package com.talvarel.iptvplayer

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import android.widget.ListView
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.net.InetSocketAddress

/** Runs the main looper until the condition holds, while the app's coroutines and Fuel work. */
fun aspetta(condizione: () -> Boolean) {
    // The deadline is ten seconds from the first call; past it check throws
    // IllegalStateException("timed out"), so the test fails rather than hangs.
    val fine = System.currentTimeMillis() + 10_000
    while (true) {
        // Runs the tasks posted to the main looper so far, so results handed back to the main
        // thread are visible before the condition is tested.
        shadowOf(Looper.getMainLooper()).idle()
        if (condizione()) return
        check(System.currentTimeMillis() < fine) { "timed out" }
        // The short sleep lets background threads progress between idles without busy spinning.
        Thread.sleep(20)
    }
}

/** The channel rows of a playlist, in insertion order: title, URL, group, ID, logo, playlist URL. */
fun canali(nomePlaylist: String): List<List<String>> {
    val db = DBHelper(RuntimeEnvironment.getApplication()).readableDatabase
    // Ordering by _id gives insertion order, and the six columns come in this order, so index 0 is
    // the channel name and index 5 the playlist URL.
    val cursor = db.rawQuery("SELECT nome_canale, url_canale, gruppo_canale, id_canale, url_logo, url_playlist" +
            " FROM Playlists WHERE nome_playlist = ? ORDER BY _id", arrayOf(nomePlaylist))
    val righe = ArrayList<List<String>>()
    while (cursor.moveToNext()) righe.add((0 until cursor.columnCount).map { cursor.getString(it) })
    cursor.close()
    return righe
}

/**
 * The first entry spells tvg-ID in upper case and has a tvg-name; the second uses tvg-id and no
 * tvg-name, and no newline ends it. The expected rows in the tests show both ids read.
 */
const val M3U = "#EXTM3U\n" +
        "#EXTINF:-1 tvg-ID=\"rai1.it\" tvg-name=\"Rai 1\" tvg-logo=\"http://logo/rai1.png\" group-title=\"Generalisti\",Rai 1\n" +
        "http://tv/rai1.m3u8\n" +
        "#EXTINF:-1 tvg-id=\"news.it\" tvg-logo=\"http://logo/news.png\" group-title=\"News\",Rai News\n" +
        "http://tv/news.m3u8"

@RunWith(RobolectricTestRunner::class)
class GestionePlaylistTest {

    private val context = RuntimeEnvironment.getApplication()

    /**
     * A null intent opens an empty screen for a new playlist; home's edit intent opens it on an
     * existing one.
     */
    private fun apri(intent: Intent? = null) = Robolectric.buildActivity(GestionePlaylist::class.java, intent).setup().get()

    /** Fills the given fields (view id to text), presses Save and waits for the toast. */
    private fun salva(activity: GestionePlaylist, vararg campi: Pair<Int, String>): GestionePlaylist {
        for ((id, testo) in campi) activity.findViewById<EditText>(id).setText(testo)
        // Resetting first makes the wait below see only the toast this save produces, not one left
        // from an earlier step.
        ShadowToast.reset()
        // Save is a menu item, so it is pressed through the activity's shadow rather than by a
        // view click.
        shadowOf(activity).clickMenuItem(R.id.salva_playlist)
        aspetta { ShadowToast.getLatestToast() != null }
        return activity
    }

    /**
     * Returns the controller so a test can pause and resume home to make it show newly saved
     * playlists.
     */
    private fun home() = Robolectric.buildActivity(MainActivity::class.java).setup()

    private fun righeHome(home: MainActivity) = home.findViewById<ListView>(R.id.list_view_playlist).adapter.count

    @Test
    fun pastedTextFromTheHomeButtonIsSavedAsOnePlaylist() {
        val home = home()
        home.get().findViewById<android.view.View>(R.id.fab).performClick()
        val intent = shadowOf(home.get()).nextStartedActivity
        assertEquals(GestionePlaylist::class.java.name, intent.component!!.className)

        // An empty name saves as "Playlist"; the last URL has no newline after it.
        val activity = salva(apri(intent), R.id.textTestoPlaylist to M3U)
        aspetta { activity.isFinishing }
        assertEquals(context.getString(R.string.playlist_aggiunta_successo), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(
                listOf("Rai 1", "http://tv/rai1.m3u8", "Generalisti", "rai1.it", "http://logo/rai1.png", ""),
                listOf("Rai News", "http://tv/news.m3u8", "News", "news.it", "http://logo/news.png", "")),
                canali("Playlist"))

        // After pause and resume, home lists the new playlist; its two channels make one row.
        home.pause().resume()
        assertEquals(1, righeHome(home.get()))
    }

    @Test
    fun playlistIsDownloadedFromItsUrlWhenNoTextIsPasted() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/lista.m3u") { scambio ->
            val corpo = M3U.toByteArray()
            scambio.sendResponseHeaders(200, corpo.size.toLong())
            scambio.responseBody.use { it.write(corpo) }
        }
        server.start()
        try {
            val url = "http://127.0.0.1:${server.address.port}/lista.m3u"
            val activity = salva(apri(), R.id.textNomePlaylist to "Remota", R.id.textUrlPlaylist to url)
            aspetta { activity.isFinishing }
            assertEquals(listOf("Rai 1", "Rai News"), canali("Remota").map { it[0] })
            // Channels fetched from a URL store that URL in their sixth column, where pasted ones
            // store none.
            assertEquals(url, canali("Remota")[1][5])

            // A URL that gives no playlist is an error, and the screen stays open.
            val mancante = salva(apri(), R.id.textNomePlaylist to "Mancante", R.id.textUrlPlaylist to url.replace("lista", "manca"))
            // The missing path gets HttpServer's default 404, which the save reports as an error.
            assertEquals(context.getString(R.string.playlist_aggiunta_errore), ShadowToast.getTextOfLatestToast())
            assertTrue(canali("Mancante").isEmpty())
            assertFalse(mancante.isFinishing)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun badInputIsRefusedAndNothingIsSaved() {
        // Makes the name Sport already taken before the screen opens.
        DBHelper.insertRow(context, "Sport", "Uno", "http://tv/uno", "", "", "", "")

        // A name already in use is refused with playlist_esistente, and Sport keeps its single
        // row.
        val doppia = salva(apri(), R.id.textNomePlaylist to "Sport", R.id.textTestoPlaylist to M3U)
        assertEquals(context.getString(R.string.playlist_esistente), ShadowToast.getTextOfLatestToast())
        assertEquals(1, canali("Sport").size)

        // A name with neither pasted text nor URL has nothing to import, so it is reported as an
        // error.
        val vuota = salva(apri(), R.id.textNomePlaylist to "Vuota")
        assertEquals(context.getString(R.string.playlist_aggiunta_errore), ShadowToast.getTextOfLatestToast())
        assertTrue(canali("Vuota").isEmpty())
        assertFalse(vuota.isFinishing)
        assertFalse(doppia.isFinishing)
    }

    @Test
    fun editActionOpensThePlaylistAndSaveReplacesItsRows() {
        // Arguments run: playlist name, channel name, channel URL, playlist URL, group, EPG id,
        // logo.
        DBHelper.insertRow(context, "Sport", "Vecchio", "http://tv/vecchio", "http://liste/sport.m3u", "", "", "")
        val home = home()
        // The row is built straight from the adapter, so its edit button carries the listener
        // bound to this playlist.
        val riga = home.get().findViewById<ListView>(R.id.list_view_playlist).let { it.adapter.getView(0, null, it) }
        riga.findViewById<android.view.View>(R.id.modifica_playlist).performClick()
        val intent = shadowOf(home.get()).nextStartedActivity

        val activity = apri(intent)
        // The edit screen is pre-filled from the stored rows: the name, and the playlist URL taken
        // from their sixth column.
        assertEquals("Sport", activity.findViewById<EditText>(R.id.textNomePlaylist).text.toString())
        assertEquals("http://liste/sport.m3u", activity.findViewById<EditText>(R.id.textUrlPlaylist).text.toString())

        // Another playlist's name, or nothing to save, is refused and the playlist stays as it was.
        DBHelper.insertRow(context, "Tennis", "Uno", "http://tv/uno", "", "", "", "")
        salva(activity, R.id.textNomePlaylist to "Tennis", R.id.textTestoPlaylist to M3U)
        assertEquals(context.getString(R.string.playlist_esistente), ShadowToast.getTextOfLatestToast())
        salva(activity, R.id.textNomePlaylist to "Sport", R.id.textTestoPlaylist to "", R.id.textUrlPlaylist to "")
        assertEquals(context.getString(R.string.playlist_aggiunta_errore), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Vecchio"), canali("Sport").map { it[0] })
        assertEquals(1, canali("Tennis").size)

        // The name field still reads Sport from the previous attempt, so this save replaces
        // Sport's rows instead of clashing with itself.
        salva(activity, R.id.textTestoPlaylist to M3U, R.id.textUrlPlaylist to "http://liste/sport.m3u")
        aspetta { activity.isFinishing }
        assertEquals(listOf("Rai 1", "Rai News"), canali("Sport").map { it[0] })
        assertEquals("http://liste/sport.m3u", canali("Sport")[0][5])
    }

    @Test
    fun deleteActionAsksFirstAndYesRemovesThePlaylist() {
        DBHelper.insertRow(context, "Sport", "Uno", "http://tv/uno", "", "", "", "")
        val home = home().get()
        val lista = home.findViewById<ListView>(R.id.list_view_playlist)
        val elimina = lista.adapter.getView(0, null, lista).findViewById<android.view.View>(R.id.elimina_playlist)

        elimina.performClick()
        // The first press is answered No through the latest dialog the shadow recorded.
        ShadowAlertDialog.getLatestDialog().let { (it as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick() }
        // Idling runs whatever the dialog button posted before the database is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, canali("Sport").size)

        elimina.performClick()
        ShadowAlertDialog.getLatestDialog().let { (it as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(canali("Sport").isEmpty())
        // Yes removes the rows, empties home's list and shows playlist_deleted.
        assertEquals(0, righeHome(home))
        assertEquals(context.getString(R.string.playlist_deleted), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun cancelClosesTheScreenAndSavesNothing() {
        val activity = apri()
        activity.findViewById<EditText>(R.id.textTestoPlaylist).setText(M3U)
        // Cancel finishes at once with no wait, and the pasted text is dropped, so the default
        // name Playlist has no rows.
        shadowOf(activity).clickMenuItem(R.id.annulla_playlist)
        assertTrue(activity.isFinishing)
        assertTrue(canali("Playlist").isEmpty())
    }
}
