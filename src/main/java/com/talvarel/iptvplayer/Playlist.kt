/*
 * A Serializable playlist holding a title, an optional URL and optional row actions.
 */
package com.talvarel.iptvplayer

import android.view.View
import java.io.Serializable

class Playlist(var titolo: String, var urlPlaylist : String?, var editAction : View.OnClickListener? = null, var deleteAction: View.OnClickListener? = null) : Serializable
