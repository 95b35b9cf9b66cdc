/*
 * Serializable channel record: title, stream URL, group, id, logo URL.
 */
package com.talvarel.iptvplayer

import java.io.Serializable

class Canale (var titolo: String?, var urlCanale: String?, var group: String?, var id: String?, var urlLogo: String): Serializable
