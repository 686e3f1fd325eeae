/*
 * Gives every test the Robolectric Application and the launcher activity, fully set up through
 * setup. It also provides a polling wait that advances the main looper along with real time, and a
 * pairing made by calling the Panel directly and storing its answer with Ayar.
 */
package com.zenvolia.yazici

import android.app.Activity
import android.os.Looper
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.Panel

/** What the tests share: the app's start as the manifest gives it, waiting, and a pairing. */
object Ortam {

    val app get() = RuntimeEnvironment.getApplication()

    /** Opens the activity that the manifest names as launcher. */
    fun ekraniAc(): AnaEkran {
        val niyet = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Follows the manifest, so the tests use whichever activity is the launcher; the cast
        // fails unless that activity is AnaEkran.
        val sinif = Class.forName(niyet.component!!.className).asSubclass(Activity::class.java)
        return Robolectric.buildActivity(sinif, niyet).setup().get() as AnaEkran
    }

    /** Runs the main looper in real time until [kosul] holds. */
    fun bekle(saniye: Long = 15, kosul: () -> Boolean) {
        // With the default of 15 seconds, the deadline is 15_000_000_000 ns from now; each round
        // sleeps 20 ms of real time and then runs 20 ms of looper time, so delayed posts still
        // fire.
        val son = System.nanoTime() + saniye * 1_000_000_000
        while (!kosul()) {
            if (System.nanoTime() > son) fail("$saniye sn içinde olmadı")
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    /** Pairs with [panel] as AnaEkran does, without the screen. */
    fun eslestir(panel: Panel) {
        // Spends panel.kod, so the Panel answers 404 to any later pairing in the same test.
        val cevap = Api.istek(panel.adres, "/yazdirma/eslestir", "POST", JSONObject().put("kod", panel.kod))!!
        Ayar.apiYaz(app, panel.adres)
        Ayar.kimlikYaz(app, cevap.getInt("ajan_id"), cevap.getString("jeton"), cevap.getString("sube"))
    }
}
