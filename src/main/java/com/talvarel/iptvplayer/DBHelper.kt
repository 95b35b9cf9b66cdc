/*
 * Stores playlists in one flat SQLite table, where each row holds one channel together with its
 * playlist's name and URL. Each companion helper opens a fresh DBHelper and database per call. The
 * write helpers close the database before returning. rawQuery instead returns a cursor that closes
 * its database when the cursor is closed, so callers must close it. Any version change, up or
 * down, drops the table and recreates it empty.
 */
package com.talvarel.iptvplayer

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.CursorWrapper
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class DBHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(SQL_CREATE_ENTRIES)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Discard the data and start over
        db.execSQL(SQL_DELETE_ENTRIES)
        onCreate(db)
    }

    /**
     * Without this override, a lower stored version would throw; here it takes the same
     * drop-and-recreate path.
     */
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        onUpgrade(db, oldVersion, newVersion)
    }

    companion object {
        // If you change the database schema, you must increment the database version.
        const val DATABASE_VERSION = 7
        const val DATABASE_NAME = "IPTV.db"

        /**
         * _ID declared as INTEGER PRIMARY KEY is the rowid, which SQLite fills in on insert; every
         * other column is VARCHAR.
         */
        private const val SQL_CREATE_ENTRIES =
            "CREATE TABLE " + DBConstants.ColonneDB.TABLE_NAME + " (" +
                    DBConstants.ColonneDB._ID + " INTEGER PRIMARY KEY, " +
                    DBConstants.ColonneDB.NOME_CANALE+ " VARCHAR, " +
                    DBConstants.ColonneDB.URL_CANALE + " VARCHAR, " +
                    DBConstants.ColonneDB.URL_PLAYLIST + " VARCHAR, " +
                    DBConstants.ColonneDB.NOME_PLAYLIST + " VARCHAR, " +
                    DBConstants.ColonneDB.GRUPPO_CANALE + " VARCHAR, " +
                    DBConstants.ColonneDB.ID_CANALE + " VARCHAR, " +
                    DBConstants.ColonneDB.URL_LOGO + " VARCHAR)"

        private const val SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + DBConstants.ColonneDB.TABLE_NAME

        internal fun insertRow(context: Context, nomePlaylist: String, nomeCanale: String, urlCanale: String, urlPlaylist: String, gruppoCanale: String, idCanale: String, urlLogo: String): Long {
            // Create a new map of values, where column names are the keys
            val dbHelper = DBHelper(context)
            val db = dbHelper.writableDatabase
            val values = ContentValues()
            values.put(DBConstants.ColonneDB.NOME_PLAYLIST, nomePlaylist)
            values.put(DBConstants.ColonneDB.NOME_CANALE, nomeCanale)
            values.put(DBConstants.ColonneDB.URL_CANALE, urlCanale)
            values.put(DBConstants.ColonneDB.URL_PLAYLIST, urlPlaylist)
            values.put(DBConstants.ColonneDB.GRUPPO_CANALE, gruppoCanale)
            values.put(DBConstants.ColonneDB.ID_CANALE, idCanale)
            values.put(DBConstants.ColonneDB.URL_LOGO, urlLogo)
            // Returns the new row id, or -1 if the insert failed.
            val id = db.insert(DBConstants.ColonneDB.TABLE_NAME,null, values)
            db.close()
            return id
        }

        fun deletePlaylistWithName(context: Context, nomePlaylist: String) : Unit {
            val dbHelper = DBHelper(context)
            var db = dbHelper.writableDatabase

            // The name is bound as a parameter, and every row sharing that playlist name is
            // removed.
            db.execSQL("DELETE FROM " + DBConstants.ColonneDB.TABLE_NAME + " WHERE ${DBConstants.ColonneDB.NOME_PLAYLIST}=?", arrayOf<Any>(nomePlaylist))
            db.close()
        }

        /**
         * The SQL runs as given with no bound arguments, so any values must already be part of the
         * query text.
         */
        fun rawQuery(context: Context, query: String) : Cursor {
            // Esegue la query e ritorna il cursore
            val dbHelper = DBHelper(context)
            val db = dbHelper.readableDatabase

            // Closing the cursor closes the database too
            val cursor = object : CursorWrapper(db.rawQuery(query, null)) {
                override fun close() {
                    // The cursor is closed before its database.
                    super.close()
                    db.close()
                }
            }
            return cursor
        }
    }

}
