/*
 * Runs AjanServisi end to end over loopback against the Panel and Yazici classes from stubs.
 * baslat pairs the app, then builds the service from the intent that AjanServisi.baslat queued.
 * Each test starts it and waits with Ortam.bekle for the panel's records, the stored status or the
 * notification text. The tests cover printing a queue and reporting a result for each job, a
 * revoked identity that unpairs the app and stops the service, a panel that goes down and comes
 * back, and a printer scan. kapat destroys the service, then closes both servers.
 */
package com.zenvolia.yazici

import android.app.Notification
import android.app.NotificationManager
import android.widget.TextView
import com.zenvolia.yazici.Ortam.app
import com.zenvolia.yazici.Ortam.bekle
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog
import stubs.Panel
import stubs.Yazici

@RunWith(RobolectricTestRunner::class)
class AjanTesti {

    private val panel = Panel()
    /**
     * Binds port 9100, the port the queued jobs name or fall back to, so these tests fail if
     * something else already holds that port.
     */
    private val yazici = Yazici(9100)
    private lateinit var servis: ServiceController<AjanServisi>

    /** Pairs, then starts the agent as Android does when the app asks for it. */
    @Before
    fun baslat() {
        Ortam.eslestir(panel)
        AjanServisi.baslat(app)
        // Building the controller from the queued intent gives the service the same intent that
        // AjanServisi.baslat asked Android to start.
        servis = Robolectric.buildService(AjanServisi::class.java, shadowOf(app).nextStartedService).create()
    }

    @After
    fun kapat() {
        servis.destroy()
        panel.kapat()
        yazici.kapat()
    }

    /**
     * Text of the notification with id 1, which is null until the service posts it.
     */
    private fun bildirim(): String? = shadowOf(app.getSystemService(NotificationManager::class.java))
        .getNotification(1)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    @Test
    fun kuyrukBasilirVeSonuclarBildirilir() {
        val fis = "Fiş 1\n".toByteArray()
        val escPos = byteArrayOf(27, 64, 65, 10)
        // kopya 2 makes the printer receive these bytes twice, which is why fis appears twice in
        // the expected jobs.
        val ikiKopya = panel.fisEkle("127.0.0.1", 9100, 2, fis)
        // With no port, the job is expected on 9100 as well and arrives after the two copies.
        val tek = panel.fisEkle("127.0.0.1", null, 1, escPos)
        // No Yazici listens on port 9 in this test, so this job must come back with basildi false
        // and a non-blank hata.
        val cevapsiz = panel.fisEkle("127.0.0.1", 9, 1, fis)
        // The agent refuses tip usb with the message asserted below, and nothing reaches the
        // printer.
        val usb = panel.fisEkle("127.0.0.1", 9100, 1, fis, tip = "usb")
        servis.startCommand(0, 1)

        // The state is saved before the notification is posted, and the printer keeps a job
        // only once its connection is read to the end: wait for all of them.
        bekle { bildirim() == "Merkez Şube — 2 fiş basıldı" && yazici.isler.size == 3 }
        // The count of 2 covers receipts, not copies: ikiKopya and tek count once each, and
        // cevapsiz and usb failed, so three jobs reach the printer but the status says 2.
        assertEquals("2 fiş basıldı", Ayar.durum(app))
        assertEquals(listOf(fis, fis, escPos).map { it.toList() }, yazici.isler.map { it.toList() })
        assertEquals(true, panel.sonuclar[ikiKopya]?.getBoolean("basildi"))
        assertEquals(true, panel.sonuclar[tek]?.getBoolean("basildi"))
        assertFalse(panel.sonuclar[cevapsiz]!!.getBoolean("basildi"))
        assertTrue(panel.sonuclar[cevapsiz]!!.getString("hata").isNotBlank())
        assertEquals("Bu ajan yalnızca ağ yazıcısına basar (hedef: usb).", panel.sonuclar[usb]!!.getString("hata"))
    }

    @Test
    fun gecersizKimlikEslesmeyiSilipDurur() {
        // With the panel's jeton cleared, every call, the first one included, gets 401.
        panel.iptalEt()
        servis.startCommand(0, 1)
        // isStoppedBySelf turns true only once the service has called stopSelf.
        bekle { shadowOf(servis.get()).isStoppedBySelf }
        assertFalse(Ayar.eslesmisMi(app))
        assertEquals("Ajan kimliği geçersiz — panelden yeni kod alın", Ayar.durum(app))
    }

    @Test
    fun ulasilamayanPanelBirKezYazilirDonunceBagli() {
        servis.startCommand(0, 1)
        // A printer report shows that at least one round reached the panel before it is closed.
        bekle { panel.yaziciBildirimleri.isNotEmpty() }
        panel.kapat()
        bekle { Ayar.durum(app) == "Sunucuya ulaşılamıyor" }
        Thread.sleep(4500) // two more rounds against the closed panel
        // Three or more failed rounds leave exactly one such log line under the tag
        // ZenvoLiaYazici.
        assertEquals(1, ShadowLog.getLogsForTag("ZenvoLiaYazici").count { it.msg.startsWith("sunucuya ulaşılamadı") })
        panel.ac()
        // panel.ac reopens the same port with the same state, so the stored jeton is accepted
        // again and the notification goes back to Bağlı.
        bekle { bildirim() == "Merkez Şube — Bağlı" }
        assertEquals("Bağlı", Ayar.durum(app))
    }

    @Test
    fun taramaYazicilariBildirirVeTaraBayragiYineletir() {
        // A second printer on the other host of stubs/ag's LAN, so that its MAC is in the ARP table.
        val java = System.getProperty("java.home") + "/bin/java"
        // Starts Yazici's main with this JVM and classpath inside the yazici-dukkan network
        // namespace, so the ip tool and that namespace must exist.
        val baska = ProcessBuilder("ip", "netns", "exec", "yazici-dukkan", java, "-cp",
            System.getProperty("java.class.path"), "stubs.YaziciKt").start()
        try {
            // Blocks until the child prints its listening line, so the scan starts only after the
            // other host's port 9100 is open.
            baska.inputStream.bufferedReader().readLine()
            servis.startCommand(0, 1)
            bekle { panel.yaziciBildirimleri.isNotEmpty() }
            val liste = panel.yaziciBildirimleri[0].let { l -> (0 until l.length()).map { l.getJSONObject(it) } }
            val ipler = liste.associateBy { it.getString("ip") }
            // The addresses that stubs/ag gives this host and the other one.
            assertEquals(setOf("10.77.0.1", "10.77.0.2"), ipler.keys)
            assertTrue(liste.all { it.getString("tip") == "ag" && it.getInt("port") == 9100 })
            // The test host's own address has no mac, while the other host's mac must be six
            // uppercase hex pairs joined by colons.
            assertFalse(ipler.getValue("10.77.0.1").has("mac"))
            assertTrue(ipler.getValue("10.77.0.2").getString("mac").matches(Regex("([0-9A-F]{2}:){5}[0-9A-F]{2}")))
            // The scanned count of 2 is stored, and a freshly opened screen shows it with the
            // plural string for 2.
            bekle { Ayar.yaziciSayisi(app) == 2 }
            val ekran = Ortam.ekraniAc()
            assertEquals(app.resources.getQuantityString(R.plurals.yazici_adet, 2, 2),
                ekran.findViewById<TextView>(R.id.yazici_metin).text.toString())

            // tara in the next kuyruk answer makes the agent scan again, and the panel records
            // that as a second list.
            panel.taraIste()
            bekle { panel.yaziciBildirimleri.size == 2 }
        } finally {
            baska.destroy()
        }
    }
}
