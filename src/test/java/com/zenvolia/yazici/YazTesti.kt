/*
 * Calls Yaz.yaz directly against a Yazici on port 9100: a port of 0 and a kopya of 0 or -2 each
 * still deliver one copy to the default port, and a blank ip fails with the message asserted
 * below.
 */
package com.zenvolia.yazici

import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Yazici

@RunWith(RobolectricTestRunner::class)
class YazTesti {

    private fun hedef(ip: String) = JSONObject().put("tip", "ag").put("ip", ip)

    @Test
    fun portKopyaVeAdresKurallari() {
        val yazici = Yazici(9100)
        try {
            runBlocking {
                // Each call is expected to produce exactly one job, so the printer gets [1] and
                // then [2], in that order.
                Yaz.yaz(hedef("127.0.0.1").put("port", 0).put("kopya", 0), byteArrayOf(1))
                Yaz.yaz(hedef("127.0.0.1").put("kopya", -2), byteArrayOf(2))
            }
            // The printer records a job only once the connection is closed, so the test waits for
            // both jobs before comparing.
            Ortam.bekle { yazici.isler.size >= 2 }
            assertEquals(listOf(listOf<Byte>(1), listOf<Byte>(2)), yazici.isler.map { it.toList() })
            val hata = assertThrows(Exception::class.java) { runBlocking { Yaz.yaz(hedef(" "), byteArrayOf(3)) } }
            assertEquals("Ağ yazıcısının adresi tanımlı değil.", hata.message)
        } finally {
            yazici.kapat()
        }
    }
}
