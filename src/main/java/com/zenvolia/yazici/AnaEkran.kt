/*
 * Shows one of two sections depending on whether Ayar reports a pairing: a setup form that sends
 * an eight-character code to the server, or a status panel that reads the branch name, the agent
 * status with its age, and the printer count from Ayar. While the activity is resumed, a coroutine
 * redraws the panel every two seconds, and onPause cancels it. A successful pairing stores the
 * server address and credentials in Ayar, starts AjanServisi and asks for battery-optimization
 * exemption. The remove button stops the service and clears the pairing before redrawing.
 */
package com.zenvolia.yazici

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Tek ekran: eşleşme yoksa kurulum, varsa bağlı şube, ajanın durumu ve
 * bulunan yazıcı adedi.
 */
class AnaEkran : AppCompatActivity() {

    private lateinit var kurulumBolumu: View
    private lateinit var durumBolumu: View
    private lateinit var kodAlani: EditText
    private lateinit var sunucuAlani: EditText
    private lateinit var baglanDugmesi: Button
    private lateinit var kurulumHata: TextView
    private lateinit var durumBaslik: TextView
    private lateinit var durumMetin: TextView
    private lateinit var yaziciMetin: TextView
    private lateinit var pilUyarisi: View
    /**
     * Holds the redraw loop launched in onResume; onPause cancels it and clears it, so each resume
     * runs exactly one loop.
     */
    private var tazeleyici: Job? = null

    override fun onCreate(kayit: Bundle?) {
        super.onCreate(kayit)
        setContentView(R.layout.ana)

        kurulumBolumu = findViewById(R.id.kurulum)
        durumBolumu = findViewById(R.id.durum)
        kodAlani = findViewById(R.id.kod)
        sunucuAlani = findViewById(R.id.sunucu)
        baglanDugmesi = findViewById(R.id.baglan)
        kurulumHata = findViewById(R.id.kurulum_hata)
        durumBaslik = findViewById(R.id.durum_baslik)
        durumMetin = findViewById(R.id.durum_metin)
        yaziciMetin = findViewById(R.id.yazici_metin)
        pilUyarisi = findViewById(R.id.pil_uyarisi)

        // Prefills the hidden advanced field with the stored server address, so pairing reuses it
        // unless the user edits it.
        sunucuAlani.setText(Ayar.api(this))

        baglanDugmesi.setOnClickListener { eslestir() }

        // Gelişmiş: sunucu adresi alanını aç/kapa.
        findViewById<View>(R.id.gelismis).setOnClickListener {
            sunucuAlani.visibility = if (sunucuAlani.visibility == View.VISIBLE) {
                View.GONE
            } else View.VISIBLE
        }

        findViewById<Button>(R.id.pil_izni).setOnClickListener { pilIzniIste() }

        findViewById<Button>(R.id.kaldir).setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle(R.string.kaldir_baslik)
                .setMessage(R.string.kaldir_mesaj)
                .setNegativeButton(R.string.vazgec, null)
                .setPositiveButton(R.string.kaldir) { _, _ ->
                    AjanServisi.durdur(this)
                    // The service is stopped before the pairing is deleted, and ciz then shows the
                    // setup section again because eslesmisMi no longer holds.
                    Ayar.eslesmeyiSil(this)
                    ciz()
                }
                .show()
        }

        bildirimIzniIste()
    }

    override fun onResume() {
        super.onResume()
        ciz()
        // Ekran açıkken durumu 2 sn'de bir tazele.
        tazeleyici = lifecycleScope.launch {
            while (true) {
                delay(2000)
                ciz()
            }
        }
        // Eşleşmişse servisi ön plandaki ekrandan başlat.
        if (Ayar.eslesmisMi(this)) AjanServisi.baslat(this)
    }

    override fun onPause() {
        super.onPause()
        tazeleyici?.cancel()
        tazeleyici = null
    }

    private fun ciz() {
        val eslesmis = Ayar.eslesmisMi(this)
        kurulumBolumu.visibility = if (eslesmis) View.GONE else View.VISIBLE
        durumBolumu.visibility = if (eslesmis) View.VISIBLE else View.GONE
        if (!eslesmis) return

        durumBaslik.text = Ayar.sube(this) ?: getString(R.string.bagli)
        val an = Ayar.durumAn(this)
        val metin = Ayar.durum(this) ?: getString(R.string.baslatiliyor)
        // durumAn is a millisecond timestamp; zero or below means no time is known, so only the
        // text is shown, otherwise the age is added, for example "metin · 1 dk önce" when the
        // status is 90 seconds old.
        durumMetin.text = if (an > 0) "$metin · ${once(an)}" else metin

        val adet = Ayar.yaziciSayisi(this)
        // A negative count means no scan has happened yet; for positive counts, getQuantityString
        // picks the plural form from adet and also formats it into the text.
        yaziciMetin.text = when {
            adet < 0 -> getString(R.string.yazici_taranmadi)
            adet == 0 -> getString(R.string.yazici_yok)
            else -> resources.getQuantityString(R.plurals.yazici_adet, adet, adet)
        }

        pilUyarisi.visibility = if (pilIzniVarMi()) View.GONE else View.VISIBLE
    }

    private fun once(an: Long): String {
        // fark is whole seconds, so 7300 gives 7300 / 3600 = 2 and "2 sa önce"; a timestamp in the
        // future makes fark negative and falls into "az önce".
        val fark = (System.currentTimeMillis() - an) / 1000
        return when {
            fark < 60 -> "az önce"
            fark < 3600 -> "${fark / 60} dk önce"
            fark < 86400 -> "${fark / 3600} sa önce"
            else -> "${fark / 86400} gün önce"
        }
    }

    private fun eslestir() {
        // Uppercasing and dropping every whitespace turns "ab12 cd34" into "AB12CD34", which
        // passes the length check of exactly 8 characters.
        val kod = kodAlani.text.toString().uppercase().filterNot { it.isWhitespace() }
        if (kod.length != 8) {
            kurulumHata.text = getString(R.string.kod_sekiz)
            kurulumHata.visibility = View.VISIBLE
            return
        }
        val adres = sunucuAlani.text.toString().trim()
            .ifBlank { Ayar.VARSAYILAN_API }
        if (!adres.startsWith("http://") && !adres.startsWith("https://")) {
            kurulumHata.text = getString(R.string.adres_sema)
            kurulumHata.visibility = View.VISIBLE
            return
        }
        // Disabling the button blocks a second request while one is in flight; the finally block
        // re-enables it on both success and failure.
        baglanDugmesi.isEnabled = false
        kurulumHata.visibility = View.GONE
        lifecycleScope.launch {
            try {
                // Only the network call runs on the IO dispatcher; the code after it resumes on
                // the main thread, where it writes settings and updates views.
                val cevap = withContext(Dispatchers.IO) {
                    Api.istek(
                        adres, "/yazdirma/eslestir", "POST",
                        JSONObject()
                            .put("kod", kod)
                            .put("ad", Build.MODEL ?: "Android")
                            .put("surum", BuildConfig.VERSION_NAME),
                    )
                }
                // Adres yalnız başarılı eşleşmede yazılır — yanlış adres hiç
                // kaydolmasın.
                Ayar.apiYaz(this@AnaEkran, adres)
                // If cevap is null, the id falls back to 0, the token to an empty string and the
                // branch to null.
                Ayar.kimlikYaz(
                    this@AnaEkran,
                    cevap?.optInt("ajan_id") ?: 0,
                    cevap?.optString("jeton").orEmpty(),
                    cevap?.optString("sube"),
                )
                AjanServisi.baslat(this@AnaEkran)
                ciz()
                // Asks for the battery exemption right after pairing, only when it is not yet
                // granted.
                if (!pilIzniVarMi()) pilIzniIste()
            } catch (e: Exception) {
                // Any exception that is not an ApiHatasi, or an ApiHatasi with kod 0, is reported
                // as a network error that includes the address; other HTTP codes show the
                // exception message alone.
                kurulumHata.text = ((e as? ApiHatasi)?.kod ?: 0).let { httpKodu ->
                    // 0 = sunucuya ulaşılamadı → adresi de göster.
                    if (httpKodu == 0) getString(R.string.ag_hatasi, e.message.orEmpty(), adres)
                    else e.message
                }
                kurulumHata.visibility = View.VISIBLE
            } finally {
                baglanDugmesi.isEnabled = true
            }
        }
    }

    private fun bildirimIzniIste() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip the
        // request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val izinVar = ContextCompat.checkSelfPermission(
            this, Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
        if (!izinVar) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
    }

    /**
     * Checked on every redraw to decide whether the battery warning is visible.
     */
    private fun pilIzniVarMi(): Boolean {
        val pm = getSystemService(PowerManager::class.java)
        return pm.isIgnoringBatteryOptimizations(packageName)
    }

    private fun pilIzniIste() {
        try {
            // Opens the per-app exemption request for this package; if no activity handles it, the
            // catch falls back to the general settings list at the next level.
            startActivity(
                Intent(
                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:$packageName"),
                ),
            )
        } catch (e: Exception) {
            // Doğrudan istek açılamazsa genel liste açılır.
            try {
                startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
            } catch (_: Exception) {
                // Hiçbiri açılmıyorsa söyleyecek bir şey kalmadı.
            }
        }
    }
}
