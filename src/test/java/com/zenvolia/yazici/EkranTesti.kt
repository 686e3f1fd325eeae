/*
 * Drives the launcher screen through its buttons and fields against a Panel. The tests cover
 * pairing with a code typed in lower case with spaces, the texts shown in kurulum_hata, the
 * advanced address field, the durum section following stored values and battery optimisation, and
 * removing a pairing through its confirmation dialog. The property initialisers open a new screen
 * and start a new Panel for every test, because JUnit creates a new instance per test, and kapat
 * closes the Panel after each one.
 */
package com.zenvolia.yazici

import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.zenvolia.yazici.Ortam.app
import com.zenvolia.yazici.Ortam.bekle
import com.zenvolia.yazici.Ortam.ekraniAc
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.Panel

@RunWith(RobolectricTestRunner::class)
class EkranTesti {

    private val panel = Panel()
    private val ekran = ekraniAc()
    private val hata get() = ekran.findViewById<TextView>(R.id.kurulum_hata)
    /**
     * The component that started and stopped service intents are compared with.
     */
    private val servis = ComponentName(app, AjanServisi::class.java)

    @After
    fun kapat() = panel.kapat()

    /**
     * Both fields are filled before the tap reads them; sunucu is filled even while it is hidden,
     * and the first test shows that its value is used.
     */
    private fun baglan(kod: String, adres: String) {
        ekran.findViewById<EditText>(R.id.kod).setText(kod)
        ekran.findViewById<EditText>(R.id.sunucu).setText(adres)
        ekran.findViewById<Button>(R.id.baglan).performClick()
    }

    private fun metin(id: Int) = ekran.findViewById<TextView>(id).text.toString()

    @Test
    fun kucukHarfVeBoslukluKodlaEslesir() {
        // A code such as ABCD2345 is typed as abcd 2345 and the address gets a trailing slash; the
        // assertions expect both to be normalised, with the stored api equal to panel.adres.
        baglan(panel.kod.lowercase().chunked(4).joinToString(" "), panel.adres + "/")
        bekle { Ayar.eslesmisMi(app) }
        assertEquals(panel.adres, Ayar.api(app))
        // This is the Panel's first pairing, so it answers with ajan_id 1 and sube Merkez Şube.
        assertEquals(1, Ayar.ajanId(app))
        assertEquals("Merkez Şube", Ayar.sube(app))
        assertEquals(servis, shadowOf(app).nextStartedService.component)
        assertEquals(View.VISIBLE, ekran.findViewById<View>(R.id.durum).visibility)
        assertEquals(View.GONE, ekran.findViewById<View>(R.id.kurulum).visibility)
        // Besides starting the service, a successful pairing opens the battery-optimisation
        // request.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun hatalarKurulumdaGosterilir() {
        // Seven characters are refused at once with kod_sekiz, checked without bekle, and the
        // button stays enabled so the user can try again.
        baglan(panel.kod.take(7), panel.adres)
        assertEquals(app.getString(R.string.kod_sekiz), metin(R.id.kurulum_hata))
        assertTrue(ekran.findViewById<Button>(R.id.baglan).isEnabled)

        // An address without a scheme is refused with adres_sema, again without waiting.
        baglan(panel.kod, panel.adres.removePrefix("http://"))
        assertEquals(app.getString(R.string.adres_sema), metin(R.id.kurulum_hata))

        baglan("ZZZZ9999", panel.adres)
        // This code reaches the Panel, whose 404 mesaj is shown word for word, so the test has to
        // wait for it.
        bekle { metin(R.id.kurulum_hata) == "Kod geçersiz ya da kullanılmış" }

        // A blank field falls back to the default address, which does not answer here.
        baglan(panel.kod, " ")
        // Formats ag_hatasi with a NUL character in the first slot and splits on it, which gives
        // the texts before and after that slot, so the check ignores whatever error message the
        // failed connection puts there.
        val (on, arka) = app.getString(R.string.ag_hatasi, "\u0000", Ayar.VARSAYILAN_API).split("\u0000")
        bekle { metin(R.id.kurulum_hata).let { it.startsWith(on) && it.endsWith(arka) } }
        assertEquals(View.VISIBLE, hata.visibility)
        // A failed pairing starts no service and leaves the app unpaired.
        assertNull(shadowOf(app).nextStartedService)
        assertFalse(Ayar.eslesmisMi(app))
    }

    @Test
    fun gelismisAdresAlaniniAcipKapar() {
        val sunucu = ekran.findViewById<EditText>(R.id.sunucu)
        assertEquals(View.GONE, sunucu.visibility)
        ekran.findViewById<View>(R.id.gelismis).performClick()
        assertEquals(View.VISIBLE, sunucu.visibility)
        // Opening the field shows the default address in it.
        assertEquals(Ayar.VARSAYILAN_API, sunucu.text.toString())
        ekran.findViewById<View>(R.id.gelismis).performClick()
        assertEquals(View.GONE, sunucu.visibility)
    }

    @Test
    fun durumBolumuTazelenir() {
        // These values are written after the screen is open, so the durum section has to pick them
        // up by itself, and bekle gives it looper time to do so.
        Ayar.kimlikYaz(app, 1, "j", null)
        Ayar.durumYaz(app, "2 fiş basıldı")
        bekle { ekran.findViewById<View>(R.id.durum).visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.bagli), metin(R.id.durum_baslik))
        // A status written a moment ago gets the suffix az önce.
        assertEquals("2 fiş basıldı · az önce", metin(R.id.durum_metin))
        assertEquals(app.getString(R.string.yazici_taranmadi), metin(R.id.yazici_metin))
        // The warning shows while the package is not exempt from battery optimisation and hides
        // once the PowerManager shadow reports it exempt.
        assertEquals(View.VISIBLE, ekran.findViewById<View>(R.id.pil_uyarisi).visibility)

        // A count of 0 shows yazici_yok, while a count never written shows yazici_taranmadi.
        Ayar.yaziciSayisiYaz(app, 0)
        bekle { metin(R.id.yazici_metin) == app.getString(R.string.yazici_yok) }
        Ayar.yaziciSayisiYaz(app, 3)
        bekle { metin(R.id.yazici_metin) == app.resources.getQuantityString(R.plurals.yazici_adet, 3, 3) }
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        bekle { ekran.findViewById<View>(R.id.pil_uyarisi).visibility == View.GONE }
    }

    @Test
    fun pilIzniBuPaketIcinIstenir() {
        ekran.findViewById<Button>(R.id.pil_izni).performClick()
        val niyet: Intent = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, niyet.action)
        // The request names this package through a package: URI.
        assertEquals("package:${app.packageName}", niyet.dataString)
    }

    @Test
    fun kaldirOnaylanincaEslesmeSilinir() {
        Ayar.kimlikYaz(app, 1, "j", "Merkez Şube")
        bekle { ekran.findViewById<View>(R.id.durum).visibility == View.VISIBLE }

        // The negative button only dismisses the dialog: the pairing stays and no stop is sent to
        // the service.
        ekran.findViewById<Button>(R.id.kaldir).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(Dialog.BUTTON_NEGATIVE).performClick()
        // Runs the looper until the dialog is gone, then checks that nothing changed.
        bekle { !ShadowDialog.getLatestDialog().isShowing }
        assertTrue(Ayar.eslesmisMi(app))
        assertNull(shadowOf(app).nextStoppedService)

        ekran.findViewById<Button>(R.id.kaldir).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(Dialog.BUTTON_POSITIVE).performClick()
        bekle { ekran.findViewById<View>(R.id.kurulum).visibility == View.VISIBLE }
        assertFalse(Ayar.eslesmisMi(app))
        // Confirming unpairs the app, stops AjanServisi and returns the screen to kurulum.
        assertEquals(servis, shadowOf(app).nextStoppedService.component)
        assertEquals(View.GONE, ekran.findViewById<View>(R.id.durum).visibility)
    }
}
