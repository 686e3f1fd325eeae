/*
 * Opens the launcher screen and checks which of its two sections is visible: kurulum, with a
 * POST_NOTIFICATIONS permission request, when nothing is paired; durum, titled with the stored
 * branch name, once Ayar.kimlikYaz has run.
 */
package com.zenvolia.yazici

import android.Manifest
import android.view.View
import android.widget.TextView
import com.zenvolia.yazici.Ortam.app
import com.zenvolia.yazici.Ortam.ekraniAc
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AcilisTesti {

    @Test
    fun eslesmemisKurulumuGosterirVeBildirimIzniIster() {
        val ekran = ekraniAc()
        assertEquals(View.VISIBLE, ekran.findViewById<View>(R.id.kurulum).visibility)
        assertEquals(View.GONE, ekran.findViewById<View>(R.id.durum).visibility)
        val istenen = shadowOf(ekran).lastRequestedPermission.requestedPermissions
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in istenen)
    }

    @Test
    fun eslesmisDurumuSubeAdiylaGosterir() {
        // The pairing is written before ekraniAc and checked without waiting, so the screen must
        // read it while it is being created.
        Ayar.kimlikYaz(app, 7, "jeton", "Kadıköy Şubesi")
        val ekran = ekraniAc()
        assertEquals(View.GONE, ekran.findViewById<View>(R.id.kurulum).visibility)
        assertEquals(View.VISIBLE, ekran.findViewById<View>(R.id.durum).visibility)
        assertEquals("Kadıköy Şubesi", ekran.findViewById<TextView>(R.id.durum_baslik).text.toString())
    }
}
