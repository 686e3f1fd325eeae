/*
 * Runs an Android foreground service that repeatedly asks a server for print jobs, sends each
 * job's decoded bytes to a printer and reports every result back. onStartCommand posts the ongoing
 * notification, takes a Wi-Fi lock and launches a single loop coroutine, and onDestroy cancels
 * that loop and releases the lock. turAt talks to the loop only through a callback that sets two
 * atomic flags, and those flags decide when the next printer scan runs. Status text is saved
 * through Ayar and also replaces the text of the same ongoing notification.
 */
package com.zenvolia.yazici

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import android.util.Base64
import android.util.Log

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Ajanın kalbi. Ön planda çalışır (kalıcı bildirimle); sunucu hatalarında
 * döngü sürer, bildirime durumu yansıtır.
 *
 * Döngü: kuyruğu al / yazdır / işin sonucunu bildir / durumu yaz.
 * Beş dakikada bir yazıcı taraması yapılır; sunucu yanıtındaki `tara`
 * bayrağı ya da ağ yazıcısına ulaşılamaması taramayı öne çeker.
 */
class AjanServisi : Service() {

    /**
     * A scope with no dispatcher, so launched work runs on the default dispatcher. It is cancelled
     * only in onDestroy.
     */
    private val kapsam = CoroutineScope(SupervisorJob())
    private var donguJob: Job? = null
    private var wifiKilidi: WifiManager.WifiLock? = null

    override fun onCreate() {
        super.onCreate()
        kanalKur()
    }

    override fun onStartCommand(niyet: Intent?, bayrak: Int, id: Int): Int {
        // Called before the pairing check, because a service started with startForegroundService
        // must enter the foreground even if it stops at once.
        startForeground(BILDIRIM_ID, bildirim(baslangicMetni()))
        if (!Ayar.eslesmisMi(this)) {
            // Eşlenmeden başlatılmışsa yapacak işi yok.
            stopSelf()
            return START_NOT_STICKY
        }
        // Repeated start commands reuse the running loop instead of launching a second one. The
        // Wi-Fi lock is taken only when a new loop starts.
        if (donguJob?.isActive != true) {
            wifiKilidiAl()
            donguJob = kapsam.launch { dongu() }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        donguJob?.cancel()
        kapsam.cancel()
        wifiKilidiBirak()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private suspend fun dongu() {
        // Credentials and the API address are read once and kept until the loop ends.
        val kimlik = Api.Kimlik(Ayar.ajanId(this), Ayar.jeton(this)!!)
        val api = Ayar.api(this)

        // The first scan runs before the first poll, and the scan timer starts from its end.
        yazicilariBildir(api, kimlik)
        var sonTarama = System.currentTimeMillis()
        val aniTarama = AtomicBoolean(false)      // panelden istenen tarama
        val aniKaliciHata = AtomicBoolean(false)  // yazıcıya ulaşılamadı — adres değişmiş olabilir
        var sonHata: String? = null

        // Ends once onDestroy cancels the scope. The delay at the bottom is also a cancellation
        // point.
        while (kapsam.isActive) {
            try {
                val basilan = turAt(api, kimlik) { acil ->
                    if (acil) aniTarama.set(true) else aniKaliciHata.set(true)
                }
                // A non-null sonHata means the last round failed, so "Bağlı" is written only once,
                // on the first success after a failure.
                if (sonHata != null) {
                    sonHata = null
                    durumYaz("Bağlı")
                }
                if (basilan > 0) durumYaz("$basilan fiş basıldı")
            } catch (hatasi: ApiHatasi) {
                // Only 401 ends the loop. Every other API or network error is reported and the
                // loop polls again after the delay.
                if (hatasi.kod == 401) {
                    // Kimlik geçersiz — boşa dönme; eşlemeyi sil ve dur.
                    Ayar.eslesmeyiSil(this)
                    durumYaz("Ajan kimliği geçersiz — panelden yeni kod alın")
                    stopSelf()
                    return
                }
                // Keeps the message, so the same error repeated every two seconds is logged and
                // shown only once.
                sonHata = hataBildir(hatasi.message, sonHata)
            } catch (e: Exception) {
                sonHata = hataBildir(e.message, sonHata)
            }

            val simdi = System.currentTimeMillis()
            // With TARAMA_MS at 300000, a scan that ended at t=0 is repeated on the first check
            // after t=300000, which is about every five minutes plus up to one two-second delay.
            val aralikTarama = simdi - sonTarama > TARAMA_MS
            // Tıkanma varsa 60 sn'de bir acil tara (adres değişmiş olabilir).
            val acilTarama = aniTarama.get() || (aniKaliciHata.get() && simdi - sonTarama > ACIL_TARAMA_MS)
            if (aralikTarama || acilTarama) {
                if (aniKaliciHata.get()) {
                    Log.i(ETIKET, "adres değişmiş olabilir — yeniden taranıyor")
                }
                // Both flags are cleared before scanning, so one request or failure causes one
                // scan. sonTarama is reset even if the scan fails, because yazicilariBildir
                // swallows its own errors.
                aniTarama.set(false)
                aniKaliciHata.set(false)
                yazicilariBildir(api, kimlik)
                sonTarama = System.currentTimeMillis()
            }
            delay(BEKLEME_MS)
        }
    }

    /** Hatayı yalnızca öncekinden farklıysa logla ve duruma yaz; yeni son hatayı döner. */
    private fun hataBildir(mesaj: String?, sonHata: String?): String {
        // For example, "timeout" twice in a row logs once. A following "refused" logs again.
        val m = mesaj ?: "bilinmeyen hata"
        if (m != sonHata) {
            Log.w(ETIKET, "sunucuya ulaşılamadı: $m")
            durumYaz("Sunucuya ulaşılamıyor")
        }
        return m
    }

    /**
     * Bir dönüş: panelden işleri al, her fişi yazıcıya yaz, sonucu bildir.
     * Döner: bu dönüşte kaç fiş basıldı.
     */
    private suspend fun turAt(api: String, kimlik: Api.Kimlik, taramaIste: (acil: Boolean) -> Unit): Int {
        var basilan = 0
        // The tara flag is checked first, so a scan request is honoured even when the response has
        // no job array.
        val yanit = Api.istek(api, "/yazdirma/kuyruk", kimlik = kimlik)

        if (yanit?.optBoolean("tara") == true) {
            // Panelden el ile tarama istendi.
            Log.i(ETIKET, "panelden tarama istendi")
            taramaIste(true)
        }

        // A null response or a missing "isler" array counts as zero printed receipts. Non-object
        // entries are skipped.
        val isler = yanit?.optJSONArray("isler") ?: return 0
        if (isler.length() > 0) Log.i(ETIKET, "kuyruk: ${isler.length()} iş")
        for (i in 0 until isler.length()) {
            val fis = isler.optJSONObject(i) ?: continue
            val uuid = fis.optString("uuid")
            val hedef = fis.optJSONObject("hedef") ?: JSONObject()
            // A malformed content string makes decode throw out of turAt. dongu then treats it as
            // a server error, and later jobs in that response wait for the next poll.
            val bayt = Base64.decode(fis.optString("icerik"), Base64.DEFAULT)

            var basildi = false
            var hata = ""
            try {
                Yaz.yaz(hedef, bayt)
                basildi = true
            } catch (e: Exception) {
                // Any exception from Yaz.yaz is turned into a failure report. Only a target of
                // type "ag" also asks the loop for a delayed scan.
                Log.w(ETIKET, "fiş basılamadı: ${e.message}")
                // Ağ yazıcısına ulaşılamadı: adresi değişmiş olabilir —
                // döngüden yeniden tarama iste.
                if (hedef.optString("tip") == "ag") taramaIste(false)
                hata = e.message ?: ""
            }

            if (basildi) {
                try {
                    // A failed confirmation is only logged, and the receipt still counts as
                    // printed.
                    Api.istek(
                        api, "/yazdirma/isler/$uuid/sonuc", "POST",
                        JSONObject().put("basildi", true),
                        kimlik,
                    )
                } catch (e: Exception) {
                    Log.w(ETIKET, "fiş basıldı ama onay gönderilemedi: ${e.message}")
                }
                basilan++
                Log.i(ETIKET, "fiş basıldı (${fis.optString("tur")}) uuid=$uuid")
            } else {
                try {
                    Api.istek(
                        api, "/yazdirma/isler/$uuid/sonuc", "POST",
                        JSONObject().put("basildi", false).put("hata", hata.take(400)),
                        kimlik,
                    )
                } catch (_: Exception) {
                }
            }
        }
        return basilan
    }

    private suspend fun yazicilariBildir(api: String, kimlik: Api.Kimlik) {
        try {
            val yazicilar = Bul.tara()
            val govde = JSONObject().put("yazicilar", yazicilar)
            // A failure in scanning or posting skips the saved count and the status update. The
            // failure is only logged.
            Api.istek(api, "/yazdirma/yazicilar", "POST", govde, kimlik)
            Ayar.yaziciSayisiYaz(this, yazicilar.length())
            Log.i(ETIKET, "${yazicilar.length()} yazıcı bildirildi")
            durumYaz("${yazicilar.length()} yazıcı bulundu")
        } catch (e: Exception) {
            Log.w(ETIKET, "yazıcı taraması başarısız: ${e.message}")
        }
    }

    private fun kanalKur() {
        // Notification channels exist only from API 26, and older builders in bildirim take no
        // channel id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val kanal = NotificationChannel(KANAL, getString(R.string.kanal_ad), NotificationManager.IMPORTANCE_LOW)
        kanal.description = getString(R.string.kanal_aciklama)
        kanal.setShowBadge(false)
        getSystemService(NotificationManager::class.java).createNotificationChannel(kanal)
    }

    private fun baslangicMetni(): String {
        val sube = Ayar.sube(this)
        return if (sube != null) "$sube — bağlanıyor…" else "Bağlanıyor…"
    }

    private fun bildirim(metin: String): Notification {
        // FLAG_IMMUTABLE is required for apps targeting API 31 and above. With the same request
        // code and intent, each call updates one shared PendingIntent.
        val ana = PendingIntent.getActivity(
            this, 0, Intent(this, AnaEkran::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val yapici = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(this, KANAL)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(this)
        }
        return yapici
            .setContentTitle(getString(R.string.app_name))
            .setContentText(metin)
            .setSmallIcon(R.drawable.ic_bildirim)
            .setContentIntent(ana)
            .setOngoing(true)
            .build()
    }

    private fun durumYaz(metin: String) {
        Ayar.durumYaz(this, metin)
        val sube = Ayar.sube(this)
        val icerik = if (sube.isNullOrBlank()) metin else "$sube — $metin"
        // Posting under BILDIRIM_ID replaces the foreground notification instead of adding a new
        // one.
        getSystemService(NotificationManager::class.java).notify(BILDIRIM_ID, bildirim(icerik))
    }

    @Suppress("DEPRECATION", "WifiManagerLeak")
    private fun wifiKilidiAl() {
        // Does nothing while a lock is held, so restarting the loop does not create a second lock.
        if (wifiKilidi != null) return
        try {
            val wm = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val kilit = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, ETIKET)
            // With reference counting off, the single release in wifiKilidiBirak frees the lock no
            // matter how often it was acquired.
            kilit.setReferenceCounted(false)
            kilit.acquire()
            wifiKilidi = kilit
        } catch (e: Exception) {
            Log.w(ETIKET, "wifi kilidi alınamadı: ${e.message}")
        }
    }

    private fun wifiKilidiBirak() {
        try {
            // Releasing only a held lock, and ignoring errors, lets onDestroy finish even if
            // acquiring failed earlier.
            wifiKilidi?.takeIf { it.isHeld }?.release()
        } catch (_: Exception) {
        }
        wifiKilidi = null
    }

    companion object {
        private const val KANAL = "ajan"
        private const val BILDIRIM_ID = 1
        /**
         * Pause between polls, applied after every round, including failed ones.
         */
        private const val BEKLEME_MS = 2_000L
        private const val TARAMA_MS = 300_000L              // 5 dakikada bir
        private const val ACIL_TARAMA_MS = 60_000L          // ağ yazıcısına ulaşılamazsa
        private const val ETIKET = "ZenvoLiaYazici"

        fun baslat(c: Context) {
            val niyet = Intent(c, AjanServisi::class.java)
            // From API 26 a background start must be a foreground start, which onStartCommand
            // answers with startForeground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) c.startForegroundService(niyet)
            else c.startService(niyet)
        }

        fun durdur(c: Context) {
            c.stopService(Intent(c, AjanServisi::class.java))
        }
    }
}
