// Stand-in for a network receipt printer (a device, not to be had here): listens for raw TCP
// jobs on all its addresses and prints each one's byte count and text.
// Run: stubs/ag dukkan mvn -q -o exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.YaziciKt
// (port: -Dyazici.port, default 9100).
package stubs

import java.net.ServerSocket
import kotlin.concurrent.thread

class Yazici(port: Int = 9100) {

    private val soket = ServerSocket(port)

    /** Every job received, in order. */
    val isler: MutableList<ByteArray> = java.util.Collections.synchronizedList(mutableListOf())

    init {
        thread(isDaemon = true) {
            while (!soket.isClosed) {
                val baglanti = try { soket.accept() } catch (_: Exception) { break }
                thread(isDaemon = true) {
                    val bayt = baglanti.use { it.getInputStream().readBytes() }
                    // The scan only connects and closes: an empty job is no receipt.
                    if (bayt.isNotEmpty()) {
                        isler += bayt
                        println("yazıcı: ${bayt.size} bayt\n${bayt.toString(Charsets.UTF_8)}")
                    }
                }
            }
        }
    }

    fun kapat() = soket.close()
}

fun main() {
    val port = System.getProperty("yazici.port", "9100").toInt()
    Yazici(port)
    println("yazıcı: port $port dinleniyor")
    Thread.currentThread().join()
}
