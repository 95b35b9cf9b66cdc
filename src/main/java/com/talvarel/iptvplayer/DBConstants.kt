/*
 * Names the single Playlists table and its columns, which DBHelper uses to build the schema and
 * fill rows. Each row pairs one channel with its playlist's name and URL.
 */
package com.talvarel.iptvplayer

import android.provider.BaseColumns

class DBConstants {

    class ColonneDB : BaseColumns {
        companion object {
            const val _ID = BaseColumns._ID
            const val TABLE_NAME = "Playlists"
            const val NOME_CANALE = "nome_canale"
            const val URL_CANALE = "url_canale"
            const val ID_CANALE = "id_canale"
            const val URL_LOGO = "url_logo"
            const val GRUPPO_CANALE = "gruppo_canale"
            const val URL_PLAYLIST = "url_playlist"
            const val NOME_PLAYLIST = "nome_playlist"
        }
    }
}
