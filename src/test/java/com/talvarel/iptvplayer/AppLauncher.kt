package com.talvarel.iptvplayer

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.support.v7.widget.Toolbar
import android.widget.ListView
import android.widget.TextView
import com.squareup.picasso.PicassoProvider
import epgservice.EpgService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app as Android would, with Robolectric as the host: it does the host's part (the
 * launcher intent, Picasso's content provider) and no more, takes MainActivity to resumed, prints
 * what the home screen shows and writes a picture of it to target/home.png. The EPG service's
 * replacement (stubs/epg) runs beside it, and the app's EPG setting points at it. Not one of the tests:
 * `mvn -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false` runs it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {

    @Test
    fun start() {
        val epg = EpgService()
        System.setProperty("iptv.epg.url", epg.url)
        val context = RuntimeEnvironment.getApplication()
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(launcher, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        println("== ${activity.findViewById<Toolbar>(R.id.toolbar).title}")
        val list = activity.findViewById<ListView>(R.id.list_view_playlist)
        for (position in 0 until list.adapter.count) {
            val row = list.adapter.getView(position, null, list)
            println("- " + row.findViewById<TextView>(R.id.titolo_playlist).text)
        }
        if (list.adapter.count == 0) println("(no playlists yet: add one with the + button)")

        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val png = File("target/home.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to ${png.path}")
        epg.close()
    }
}
