/*
 * Mutable record of one Int id and four Strings; being a data class gives it equals, hashCode,
 * toString and copy over all five fields.
 */
package com.talvarel.iptvplayer

data class EpgData(
    var id: Int,
    var channel_name:String,
    var channel_id:String,
    var titolo_programma:String,
    var descrizione_programma:String
)
