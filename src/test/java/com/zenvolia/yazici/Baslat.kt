/*
 * Asserts nothing; it runs the app for a person to watch. Each 100 ms round passes any newly
 * started intent to AjanServisi and destroys the service once it is stopped. The round then sleeps
 * 100 ms of real time, runs the main looper for 100 ms and prints a snapshot of the screen texts
 * and the notification, but only when that snapshot differs from the previous one.
 */
package com.zenvolia.yazici

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.zenvolia.yazici.Ortam.app
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * The app's start, with Robolectric as its Android host (surefire's includes leave it out of
 * `mvn test`): opens the manifest's launcher activity, creates and starts AjanServisi whenever
 * the app asks for it and destroys it when it is stopped, runs the main looper in real time and
 * prints the screen's visible texts and the notification's text whenever they change, for
 * -Dsaniye seconds (600 unless given). With -Dkod it types that pairing code, and -Dadres as the
 * panel's address, then taps Bağlan.
 *
 * Run: mvn -q test -Dtest=Baslat -Dkod=CODE -Dadres=http://127.0.0.1:8080/api
 */
@RunWith(RobolectricTestRunner::class)
class Baslat {

    /**
     * Collects visible texts depth first; isShown is false when the view or any of its parents is
     * hidden, so a hidden kurulum or durum section adds nothing.
     */
    private fun metinler(gorunum: View): List<String> = when {
        !gorunum.isShown -> emptyList()
        gorunum is ViewGroup -> (0 until gorunum.childCount).flatMap { metinler(gorunum.getChildAt(it)) }
        gorunum is TextView && gorunum.text.isNotEmpty() -> listOf(gorunum.text.toString())
        else -> emptyList()
    }

    @Test
    fun baslat() {
        val ekran = Ortam.ekraniAc()
        System.getProperty("kod")?.let { kod ->
            ekran.findViewById<EditText>(R.id.kod).setText(kod)
            System.getProperty("adres")?.let { ekran.findViewById<EditText>(R.id.sunucu).setText(it) }
            ekran.findViewById<Button>(R.id.baglan).performClick()
        }
        val bildirimler = shadowOf(app.getSystemService(NotificationManager::class.java))
        var servis: ServiceController<AjanServisi>? = null
        var baslatma = 0
        var onceki = ""
        val son = System.nanoTime() + System.getProperty("saniye", "600").toLong() * 1_000_000_000
        while (System.nanoTime() < son) {
            // The first started intent creates the service; later ones reuse it and deliver
            // another startCommand with a start id that grows by one each time.
            shadowOf(app).nextStartedService?.let { niyet ->
                servis = (servis ?: Robolectric.buildService(AjanServisi::class.java, niyet).create())
                    .startCommand(0, ++baslatma)
            }
            // Either a stopService from outside or the service's own stopSelf ends it, and
            // destroying it and setting servis to null lets a later start build a new one.
            val durdu = shadowOf(app).nextStoppedService != null
            if (durdu || servis?.let { shadowOf(it.get()).isStoppedBySelf } == true) {
                servis?.destroy()
                servis = null
            }
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // A notification posted to the manager comes first; the running service's foreground
            // notification is used only when none has been posted.
            val bildirim = (bildirimler.allNotifications.firstOrNull()
                ?: servis?.let { shadowOf(it.get()).lastForegroundNotification })?.extras?.getCharSequence(Notification.EXTRA_TEXT)
            val simdi = "ekran: ${metinler(ekran.window.decorView).joinToString(" | ")}\nbildirim: ${bildirim ?: "-"}"
            if (simdi != onceki) println(simdi)
            onceki = simdi
        }
        servis?.destroy()
    }
}
