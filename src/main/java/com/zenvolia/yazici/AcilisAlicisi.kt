package com.zenvolia.yazici

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Telefon açılınca (veya uygulama güncellenince) ajanı yeniden başlat.
 */
class AcilisAlicisi : BroadcastReceiver() {
    override fun onReceive(c: Context, niyet: Intent) {
        // Only boot, quick-boot power-on and own-package-replaced broadcasts continue; any other
        // action returns here.
        when (niyet.action) {
            Intent.ACTION_BOOT_COMPLETED,
            "android.intent.action.QUICKBOOT_POWERON",
            Intent.ACTION_MY_PACKAGE_REPLACED -> Unit
            else -> return
        }
        if (!Ayar.eslesmisMi(c)) return // hiç eşleşilmemişse yapacak iş yok
        AjanServisi.baslat(c)
    }
}
