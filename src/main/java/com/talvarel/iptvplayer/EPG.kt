/*
 * Looks up what a channel is showing now by POSTing form fields to an HTTP service; one field
 * carries an SQL query against now_playing. The reply is parsed as a JSON array, and the first
 * element's title and description go to the callback. On an HTTP failure both values are null.
 */
package com.talvarel.iptvplayer

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Handler
import com.github.kittinunf.fuel.httpPost
import com.google.gson.Gson
import com.google.gson.JsonArray

class EPG {

    companion object {
        fun getEPG(idCanale: String?, callback: (titolo_programma: String?, descrizione_programma: String?) -> Unit) {

            // Backslashes are doubled before quotes so the quote escaping is not altered; for
            // example, it's becomes it''s inside the quoted literal.
            val idSicuro = idCanale?.replace("\\", "\\\\")?.replace("'", "''")
            val body: List<Pair<String, String>> = listOf(Pair("h", "localhost"), Pair("u", "epgPublic"), Pair("p", "PASSWORD_PLACEHOLDER"), Pair("d", "epg"), Pair("e", "SELECT * FROM now_playing WHERE channel_id='${idSicuro}' LIMIT 0,1"))

            // The service's address is a setting, the system property iptv.epg.url; its default is
            // the service's own.
            System.getProperty("iptv.epg.url", "http://203.0.113.10/developing/iptv/iptv_service.php").httpPost(body).responseString(object : Handler<String> {
                override fun success(value: String) {

                    println(value)
                    var titolo_programma: String? = null
                    var descrizione_programma: String? = null

                    try {
                        val jsonArray = Gson().fromJson(value, JsonArray::class.java)

                        // An empty array, a missing key or a JSON null throws here, which leaves
                        // both values null.
                        titolo_programma = jsonArray.first().asJsonObject["titolo_programma"].asString

                        try {
                            // A separate try keeps the title when only the description is absent.
                            descrizione_programma = jsonArray.first().asJsonObject["descrizione_programma"].asString
                        }
                        catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    catch (e: Exception) {
                        e.printStackTrace()
                    }

                    callback(titolo_programma, descrizione_programma)
                }

                override fun failure(error: FuelError) {
                    callback(null, null)
                }
            })
        }
    }
}
