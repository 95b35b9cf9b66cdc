/*
 * Supplies a list view with one row per Canale. It inflates a row layout only when no recycled
 * view is offered, and caches the row's three subviews in a ViewHolder kept in the row's tag. Each
 * getView call sets the title, shows a default play icon and loads the logo URL through Picasso
 * when one is set. It also starts an EPG lookup whose reply is written only while the detail
 * view's tag is still the same Canale.
 */
package com.talvarel.iptvplayer

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.squareup.picasso.Picasso
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

class CanaliCustomAdapter(var context: Context, private val dataSource: List<Canale>) :BaseAdapter() {

    //Costruttore adapter

    private val inflater: LayoutInflater
            = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    //Numero di righe

    override fun getCount(): Int {
        return dataSource.size
    }

    //ritorna in base alla riga elemento corrispondente

    override fun getItem(position: Int): Canale {
        return dataSource[position]
    }

    override fun getItemId(position: Int): Long{
        // The row id is just the position, so ids shift whenever the list contents change.
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        val holder: ViewHolder

        if (convertView == null) {
            //Contenuto della riga
            //View è del tipo riga
            view = inflater.inflate(R.layout.canale_listview_element, parent, false)

            //Personalizzo i contenuti presenti nella riga
            holder = ViewHolder()

            holder.thumbnailImageView = view.findViewById(R.id.logo_canale)
            holder.titleTextView = view.findViewById(R.id.titolo_canale)
            holder.detailTextView = view.findViewById(R.id.description)

            view.tag = holder

        } else {
            //Riutilizzo le celle già caricate
            view = convertView
            // A recycled row already carries its ViewHolder, so the findViewById lookups are not
            // repeated.
            holder = convertView.tag as ViewHolder
        }

        val titleTextView = holder.titleTextView
        val detailTextView = holder.detailTextView
        val thumbnailImageView = holder.thumbnailImageView

        val canale = getItem(position)

        titleTextView.text = canale.titolo
        detailTextView.text = "Loading..."

        // The default icon is loaded first so that a recycled row with no logo URL does not keep
        // the previous channel's logo.
        Picasso.get()
            .load(R.drawable.ic_play_circle_outline_black_24dp)
            .placeholder(R.drawable.ic_play_circle_outline_black_24dp).into(thumbnailImageView)
        if (canale.urlLogo != "") {
            Picasso.get()
                .load(canale.urlLogo)
                .error(R.drawable.ic_play_circle_outline_black_24dp)
                .placeholder(R.drawable.ic_play_circle_outline_black_24dp).into(thumbnailImageView)
        }

        // Mostra il programma in onda al posto di "Loading...", se la riga mostra ancora questo canale
        detailTextView.tag = canale
        GlobalScope.async {
            // Only the programme title is used. A failed lookup passes null, which clears the
            // Loading... text.
            EPG.getEPG(canale.id) { titolo_programma, descrizione_programma ->
                if (detailTextView.tag === canale) detailTextView.text = titolo_programma
            }
        }

        return view
    }

    /**
     * Holds the row's subviews, looked up once when the row is inflated.
     */
    private class ViewHolder {
        lateinit var thumbnailImageView: ImageView
        lateinit var titleTextView: TextView
        lateinit var detailTextView: TextView
    }
}
