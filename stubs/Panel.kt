// Stand-in for the shop's cloud panel (a server that commands other machines, not to be had
// here): a small HTTP server on 127.0.0.1 that answers the app's calls from the state it keeps.
// Run: stubs/ag ajan mvn -q -o exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.PanelKt
// (port: -Dpanel.port, default 8080). Lines on its standard input drive it:
//   fis IP[:PORT] KOPYA METIN   queue a receipt's text for that printer
//   tara                        ask the agent for a printer scan
//   iptal                       revoke the paired agent (its next call gets 401)
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class Panel(port: Int = 0) {

    /** The one code that pairs, once. */
    val kod: String = (1..8).map { "ABCDEFGHJKLMNPRSTUVYZ23456789".random() }.joinToString("")
    private var port = port
    private lateinit var sunucu: HttpServer
    private var kodKullanildi = false
    private var ajanId = 0
    private var jeton: String? = null
    private var taraIstendi = false
    private val kuyruk = mutableListOf<JSONObject>()
    private val verilen = mutableSetOf<String>()

    /** The results that the agent reported, by the receipt's uuid. */
    val sonuclar = mutableMapOf<String, JSONObject>()

    /** Every printer list that the agent reported, oldest first. */
    val yaziciBildirimleri = mutableListOf<JSONArray>()

    val adres: String get() = "http://127.0.0.1:$port/api"

    init { ac() }

    /** Starts answering, again on the same port after [kapat], with the same state. */
    fun ac() {
        sunucu = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        port = sunucu.address.port
        sunucu.createContext("/") { ex -> synchronized(this) { cevapla(ex) } }
        sunucu.start()
    }

    fun kapat() = sunucu.stop(0)

    @Synchronized
    fun fisEkle(ip: String, port: Int?, kopya: Int, bayt: ByteArray, tip: String = "ag"): String {
        val uuid = UUID.randomUUID().toString()
        val hedef = JSONObject().put("tip", tip).put("ip", ip).put("kopya", kopya)
        if (port != null) hedef.put("port", port)
        kuyruk += JSONObject().put("uuid", uuid).put("tur", "fis").put("hedef", hedef)
            .put("icerik", Base64.getEncoder().encodeToString(bayt))
        return uuid
    }

    @Synchronized
    fun taraIste() { taraIstendi = true }

    @Synchronized
    fun iptalEt() { jeton = null }

    fun komut(satir: String) {
        val parca = satir.trim().split(Regex("\\s+"), limit = 4)
        when (parca[0]) {
            "fis" -> if (parca.size == 4 && parca[2].toIntOrNull() != null) {
                val ip = parca[1].substringBefore(':')
                val uuid = fisEkle(ip, parca[1].substringAfter(':', "").toIntOrNull(), parca[2].toInt(),
                    (parca[3] + "\n").toByteArray())
                println("sırada: $uuid")
            } else println("kullanım: fis IP[:PORT] KOPYA METIN")
            "tara" -> taraIste().also { println("tarama istendi") }
            "iptal" -> iptalEt().also { println("ajanın kimliği iptal edildi") }
            "" -> Unit
            else -> println("komutlar: fis IP[:PORT] KOPYA METIN | tara | iptal")
        }
    }

    private fun cevapla(ex: HttpExchange) {
        // A route has no empty segment: ".../api//yazdirma/..." matches none.
        val yol = ex.requestURI.path.takeUnless { "//" in it }?.substringAfter("/yazdirma/", "").orEmpty()
        val govde = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            .let { if (it.isBlank()) JSONObject() else JSONObject(it) }
        if (yol == "eslestir" && ex.requestMethod == "POST") {
            if (kodKullanildi || govde.optString("kod") != kod) {
                return yanit(ex, 404, JSONObject().put("mesaj", "Kod geçersiz ya da kullanılmış"))
            }
            kodKullanildi = true
            ajanId++
            jeton = UUID.randomUUID().toString()
            println("eşleşti: ${govde.optString("ad")} (sürüm ${govde.optString("surum")}), ajan $ajanId")
            return yanit(ex, 200, JSONObject().put("ajan_id", ajanId).put("jeton", jeton).put("sube", "Merkez Şube"))
        }
        val kimlikTamam = jeton != null && ex.requestHeaders.getFirst("X-Ajan") == ajanId.toString() &&
            ex.requestHeaders.getFirst("Authorization") == "Bearer $jeton"
        if (!kimlikTamam) return yanit(ex, 401, JSONObject().put("mesaj", "Kimlik geçersiz"))
        when {
            yol == "kuyruk" && ex.requestMethod == "GET" -> {
                val isler = JSONArray(kuyruk)
                kuyruk.forEach { verilen += it.getString("uuid") }
                kuyruk.clear()
                yanit(ex, 200, JSONObject().put("isler", isler).put("tara", taraIstendi))
                taraIstendi = false
            }
            yol.startsWith("isler/") && yol.endsWith("/sonuc") && ex.requestMethod == "POST" -> {
                val uuid = yol.removePrefix("isler/").removeSuffix("/sonuc")
                if (!verilen.remove(uuid)) return yanit(ex, 404, JSONObject().put("mesaj", "İş bulunamadı"))
                sonuclar[uuid] = govde
                println(if (govde.optBoolean("basildi")) "basıldı: $uuid" else "basılamadı: $uuid: ${govde.optString("hata")}")
                yanit(ex, 200, JSONObject())
            }
            yol == "yazicilar" && ex.requestMethod == "POST" -> {
                val liste = govde.optJSONArray("yazicilar") ?: JSONArray()
                yaziciBildirimleri += liste
                println("bulunan yazıcılar (${liste.length()}): $liste")
                yanit(ex, 200, JSONObject())
            }
            else -> yanit(ex, 404, JSONObject().put("mesaj", "Bilinmeyen istek"))
        }
    }

    private fun yanit(ex: HttpExchange, durum: Int, json: JSONObject) {
        val veri = json.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(durum, veri.size.toLong())
        ex.responseBody.use { it.write(veri) }
    }
}

fun main() {
    val panel = Panel(System.getProperty("panel.port", "8080").toInt())
    println("panel: ${panel.adres}  eşleşme kodu: ${panel.kod}")
    generateSequence(::readLine).forEach(panel::komut)
}
