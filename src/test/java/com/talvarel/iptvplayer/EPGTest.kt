/*
 * Checks EPG.getEPG against a local EpgService. A known channel id gets its title and description,
 * an unknown id gets two nulls, and so does a URL where nothing listens.
 */
package com.talvarel.iptvplayer

import epgservice.EpgService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class EPGTest {

    private fun programma(idCanale: String): Pair<String?, String?> {
        var risposta: Pair<String?, String?>? = null
        EPG.getEPG(idCanale) { titolo, descrizione -> risposta = titolo to descrizione }
        aspetta { risposta != null }
        return risposta!!
    }

    @Test
    fun handsOnTheProgrammeOnAirOrNullsWhenTheServiceCannotBeReached() {
        EpgService().use { servizio ->
            System.setProperty("iptv.epg.url", servizio.url)
            assertEquals("TG1" to "Il telegiornale della sera", programma("rai1.it"))
            assertEquals(null to null, programma("ignoto.it"))
        }
        // Binding port 0 and closing the socket at once yields a free port, so the request is
        // refused.
        val portaChiusa = ServerSocket(0).use { it.localPort }
        System.setProperty("iptv.epg.url", "http://127.0.0.1:$portaChiusa/iptv_service.php")
        assertEquals(null to null, programma("rai1.it"))
    }
}
