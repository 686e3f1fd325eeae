/*
 * Checks that the boot, quick-boot and package-replaced broadcasts start AjanServisi once a
 * pairing is stored, and that an unrelated action or an unpaired app starts nothing. Each
 * broadcast goes through yayinla, which runs the main looper so the receiver handles it before the
 * started-service queue is read.
 */
package com.zenvolia.yazici

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import com.zenvolia.yazici.Ortam.app
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AcilisAlicisiTesti {

    private fun yayinla(eylem: String): ComponentName? {
        app.sendBroadcast(Intent(eylem))
        shadowOf(Looper.getMainLooper()).idle()
        // nextStartedService removes the intent it returns, so each call sees only what its own
        // broadcast started, and null means nothing was started.
        return shadowOf(app).nextStartedService?.component
    }

    @Test
    fun acilisYayinlariEslesmisAjaniBaslatir() {
        Ayar.kimlikYaz(app, 1, "jeton", null)
        val ajan = ComponentName(app, AjanServisi::class.java)
        assertEquals(ajan, yayinla(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(ajan, yayinla("android.intent.action.QUICKBOOT_POWERON"))
        assertEquals(ajan, yayinla(Intent.ACTION_MY_PACKAGE_REPLACED))
        AcilisAlicisi().onReceive(app, Intent(Intent.ACTION_SCREEN_ON))
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun eslesmemisseBaslatmaz() {
        assertNull(yayinla(Intent.ACTION_BOOT_COMPLETED))
    }
}
