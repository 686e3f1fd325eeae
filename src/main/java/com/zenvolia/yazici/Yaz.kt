/*
 * Sends a byte buffer as raw TCP to the printer that a JSON target names, opening a fresh
 * connection for each copy.
 */
package com.zenvolia.yazici

import java.net.InetSocketAddress
import java.net.Socket

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Baytları ağ yazıcısına (IP:port) ham baytlar olarak gönderir.
 * Yalnızca "ag" hedefini destekler.
 */
object Yaz {

    // Bağlantı/yazma zaman aşımları.
    private const val BAGLANTI_MS = 5000
    private const val YAZMA_MS = 5000

    suspend fun yaz(hedef: JSONObject, bayt: ByteArray) = withContext(Dispatchers.IO) {
        val tip = hedef.optString("tip")
        // A missing "tip" gives an empty string and is rejected as well.
        if (tip != "ag") throw Exception("Bu ajan yalnızca ağ yazıcısına basar (hedef: $tip).")
        val ip = hedef.optString("ip")
        if (ip.isBlank()) throw Exception("Ağ yazıcısının adresi tanımlı değil.")
        // A missing, zero or negative port falls back to 9100, e.g. -1 becomes 9100.
        val port = hedef.optInt("port", 9100).takeIf { it > 0 } ?: 9100

        // Kopya sayısı; varsayılan 1, en az 1.
        val kopya = hedef.optInt("kopya", 1).coerceAtLeast(1)
        // Each copy is a separate connection and job. A connect or write failure throws out of yaz
        // and skips any remaining copies.
        repeat(kopya) {
            Socket().use { soket ->
                soket.soTimeout = YAZMA_MS
                soket.connect(InetSocketAddress(ip, port), BAGLANTI_MS)
                val out = soket.getOutputStream()
                out.write(bayt)
                out.flush()
            }
        }
    }
}
