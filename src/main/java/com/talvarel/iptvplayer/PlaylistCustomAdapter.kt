/*
 * Feeds a ListView one row per Playlist from a fixed list. Each row shows the playlist's title and
 * hands its edit and delete buttons the listeners that the Playlist itself carries, so the adapter
 * holds no actions of its own.
 */
package com.talvarel.iptvplayer

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageButton
import android.widget.TextView

class PlaylistCustomAdapter(var context: Context, private val dataSource: List<Playlist>) : BaseAdapter() {

    private val inflater: LayoutInflater
            = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getCount(): Int {
        return dataSource.size
    }

    override fun getItem(position: Int): Playlist {
        return dataSource[position]
    }

    override fun getItemId(position: Int): Long {
        // The position doubles as the id, so ids hold only while the list is unchanged.
        return position.toLong()
    }

    // Una riga per playlist: il nome, e i pulsanti modifica ed elimina con le azioni della playlist
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: inflater.inflate(R.layout.playlist_listview_element, parent, false)
        val playlist = getItem(position)

        view.findViewById<TextView>(R.id.titolo_playlist).text = playlist.titolo
        // Listeners are set on every bind, so a reused row never keeps the previous playlist's
        // actions.
        view.findViewById<ImageButton>(R.id.modifica_playlist).setOnClickListener(playlist.editAction)
        view.findViewById<ImageButton>(R.id.elimina_playlist).setOnClickListener(playlist.deleteAction)

        return view
    }
}
