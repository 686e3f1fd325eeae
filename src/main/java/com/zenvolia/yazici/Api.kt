package com.zenvolia.yazici

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * API istemcisi — ajan tarafı.
 *
 * Android'in yerleşik [HttpURLConnection]'ı kullanılır. Kimlik gereken
 * isteklerde eşleşme kimliği ([Kimlik]) başlıklara eklenir.
 */
object Api {

    /** Ajanın eşleşmeden sonra sahip olduğu kimlik. */
    class Kimlik(val ajanId: Int, val jeton: String)

    private const val ZAMAN_ASIMI_MS = 15_000

    /**
     * Tek bir isteği tamamlar ve yanıt gövdesini JSON olarak döndürür.
     *
     * [yontem]  GET veya POST
     * [govde]   gönderilecek JSON nesnesi (yoksa null)
     * [kimlik]  eşleşmiş ajanın kimliği; verilirse başlıklara eklenir
     *
     * Sunucu 2xx dışı döndürürse [ApiHatasi] fırlatır.
     */
    fun istek(
        taban: String,
        yol: String,
        yontem: String = "GET",
        govde: JSONObject? = null,
        kimlik: Kimlik? = null
    ): JSONObject? {
        val url = URL(taban.trimEnd('/') + yol)
        val baglanti = url.openConnection() as HttpURLConnection

        try {
            baglanti.apply {
                requestMethod = yontem
                connectTimeout = ZAMAN_ASIMI_MS
                readTimeout = ZAMAN_ASIMI_MS
                setRequestProperty("Accept", "application/json")
                kimlik?.let {
                    setRequestProperty("X-Ajan", it.ajanId.toString())
                    setRequestProperty("Authorization", "Bearer ${it.jeton}")
                }
            }

            if (govde != null) {
                val veri = govde.toString().toByteArray(Charsets.UTF_8)
                baglanti.doOutput = true
                baglanti.setRequestProperty("Content-Type", "application/json")
                baglanti.setFixedLengthStreamingMode(veri.size)
                baglanti.outputStream.use { it.write(veri) }
            }

            val kod = baglanti.responseCode
            // Gövdeyi başarıda akıştan, hatada hata akışından al.
            val akis = if (kod in 200..299) baglanti.inputStream else baglanti.errorStream
            val metin = akis?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            val json = try { if (metin.isNotBlank()) JSONObject(metin) else null } catch (e: Exception) { null }

            if (kod !in 200..299) {
                val mesaj = json?.optString("mesaj").orEmpty().ifBlank { "HTTP $kod" }
                throw ApiHatasi(mesaj, kod)
            }
            return json
        } finally {
            baglanti.disconnect()
        }
    }
}
