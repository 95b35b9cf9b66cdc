/*
 * Seeds four channel rows across two playlists and opens the home screen. It checks that each
 * playlist appears as a single row whatever its channel count, and that the toolbar's settings
 * item is handled. It also checks that the ad library was initialised and given a banner request.
 */
package com.talvarel.iptvplayer

import android.os.Looper
import android.support.v7.widget.Toolbar
import android.widget.ListView
import android.widget.TextView
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun homeListsEachSavedPlaylistOnceAndHasItsMenu() {
        val context = org.robolectric.RuntimeEnvironment.getApplication()
        for (canale in listOf("Uno", "Due", "Tre")) {
            DBHelper.insertRow(context, "Sport", canale, "http://tv/$canale", "", "", "", "")
        }
        DBHelper.insertRow(context, "News", "Rai News", "http://tv/news", "", "", "", "")

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        val list = activity.findViewById<ListView>(R.id.list_view_playlist)
        // Laid-out child views are read rather than adapter rows, so only what the ListView shows
        // is counted; sorting keeps the check free of row order.
        val titoli = (0 until list.childCount).map {
            list.getChildAt(it).findViewById<TextView>(R.id.titolo_playlist).text.toString()
        }
        assertEquals(listOf("News", "Sport"), titoli.sorted())

        val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
        assertNotNull(menu.findItem(R.id.action_settings))
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.action_settings)))

        assertEquals("ca-app-pub-0000000000000000~0000000000", MobileAds.applicationId)
        assertNotNull(activity.findViewById<AdView>(R.id.adViewListaPlaylist).request)
    }
}
