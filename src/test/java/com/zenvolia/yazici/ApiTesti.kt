/*
 * Checks how Api.istek handles answers. A valid Kimlik gets the panel's JSON back. A 401 with a
 * mesaj field and a bodiless 503 both become ApiHatasi, with the status in kod and, as the
 * message, the body's mesaj or else HTTP followed by the code.
 */
package com.zenvolia.yazici

import com.sun.net.httpserver.HttpServer
import com.zenvolia.yazici.Ortam.app
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Panel

@RunWith(RobolectricTestRunner::class)
class ApiTesti {

    @Test
    fun kimlikBasliklarlaGiderVeReddiApiHatasiOlur() {
        val panel = Panel()
        try {
            Ortam.eslestir(panel)
            val kimlik = Api.Kimlik(Ayar.ajanId(app), Ayar.jeton(app)!!)
            assertNotNull(Api.istek(panel.adres, "/yazdirma/kuyruk", kimlik = kimlik))
            val hata = assertThrows(ApiHatasi::class.java) {
                // Same ajanId with another jeton: Panel compares the Authorization header too, so
                // this difference alone gives 401 with the mesaj Kimlik geçersiz.
                Api.istek(panel.adres, "/yazdirma/kuyruk", kimlik = Api.Kimlik(kimlik.ajanId, "baska"))
            }
            assertEquals("Kimlik geçersiz", hata.message)
            assertEquals(401, hata.kod)
        } finally {
            panel.kapat()
        }
    }

    @Test
    fun mesajsizHataHttpKodunuTasir() {
        val sunucu = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // A length of -1 sends no body, so the message can only come from the status code, giving
        // HTTP 503.
        sunucu.createContext("/") { it.sendResponseHeaders(503, -1); it.close() }
        sunucu.start()
        try {
            val hata = assertThrows(ApiHatasi::class.java) {
                Api.istek("http://127.0.0.1:${sunucu.address.port}", "/yazdirma/kuyruk")
            }
            assertEquals("HTTP 503", hata.message)
            assertEquals(503, hata.kod)
        } finally {
            sunucu.stop(0)
        }
    }
}
