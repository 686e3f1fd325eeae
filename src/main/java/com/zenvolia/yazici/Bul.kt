/*
 * Scans the local IPv4 subnet for hosts that accept TCP connections on port 9100 and returns them
 * as JSON target objects. tara takes the network prefix from the first active non-loopback IPv4
 * address. It probes hosts 1 to 254 in concurrent batches of ES_ZAMANLI, then looks up each open
 * host's MAC in the kernel ARP table. Each object carries the "tip", "ip" and "port" keys that Yaz
 * reads.
 */
package com.zenvolia.yazici

import java.io.File
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * 9100 (RAW) portu açık ağ yazıcılarını yerel ağdan bulur.
 */
object Bul {

    private const val PORT = 9100
    /**
     * Each batch waits for its slowest probe, so a silent subnet costs roughly four batches of 300
     * ms.
     */
    private const val SOKET_MS = 300
    private const val ES_ZAMANLI = 64

    /** Yerel IPv4 ağına ait ilk arayüzün erişim öneki (örn. "192.168.1"). */
    private fun yerelOnek(): String? {
        for (arayuz in NetworkInterface.getNetworkInterfaces()) {
            if (!arayuz.isUp || arayuz.isLoopback) continue
            for (adres in arayuz.inetAddresses) {
                val ip = adres.hostAddress ?: continue
                if (adres.isLoopbackAddress) continue
                // A colon marks an IPv6 textual address, which is skipped.
                if (ip.contains(':')) continue
                return ip.substringBeforeLast('.')
            }
        }
        return null
    }

    /**
     * A refusal, a timeout or any other exception counts as closed.
     */
    private fun portAcikMi(ip: String): Boolean = try {
        Socket().use { s -> s.connect(InetSocketAddress(ip, PORT), SOKET_MS) }
        true
    } catch (_: Exception) { false }

    /** [ip] için ARP önbelleğinden MAC adresini bulur; bulunamazsa null. */
    private fun mac(ip: String): String? = try {
        // Column 3 of /proc/net/arp holds the hardware address; the header row never matches an
        // IP, so firstOrNull passes over it.
        File("/proc/net/arp").useLines { satirlar ->
            satirlar.map { it.trim().split(Regex("\\s+")) }
                .firstOrNull { it.size >= 4 && it[0] == ip }
                ?.get(3)
                ?.takeIf { it.matches(Regex("([0-9a-fA-F]{2}:){5}[0-9a-fA-F]{2}")) && it != "00:00:00:00:00:00" }
                ?.uppercase()
        }
    } catch (_: Exception) { null }

    /** 9100 portu açık ağ yazıcılarını hedef dizisi olarak döner. */
    suspend fun tara(): JSONArray = withContext(Dispatchers.IO) {
        val onek = yerelOnek() ?: return@withContext JSONArray()
        val sonuc = JSONArray()
        // 1..254'ü ES_ZAMANLI'li paketlerde tara (fan-out kontrollü).
        for (baslangic in 1..254 step ES_ZAMANLI) {
            // Batches are 1..64, 65..128, 129..192 and 193..254, because the cap at 255 keeps the
            // final host at .254.
            val aralik = baslangic until (baslangic + ES_ZAMANLI).coerceAtMost(255)
            val acik = coroutineScope {
                // The results keep ascending host order, since awaitAll returns them in list
                // order.
                aralik.map { h -> async { "$onek.$h".takeIf(::portAcikMi) } }.awaitAll()
            }.filterNotNull()
            for (ip in acik) {
                val o = JSONObject()
                o.put("tip", "ag")
                o.put("ad", ip)
                o.put("ip", ip)
                o.put("port", PORT)
                mac(ip)?.let { o.put("mac", it) }   // bulunursa eklenir
                sonuc.put(o)
            }
        }
        sonuc
    }
}
