/*
 * Keeps the app's settings in one private SharedPreferences file: the API base address, the
 * pairing identity (agent id, token, branch), the last status text with its write time, and the
 * local printer count. Each reader falls back to a default when its key is missing, and each
 * writer saves with apply(), so the write happens in the background.
 */
package com.zenvolia.yazici

import android.content.Context
import android.content.SharedPreferences

/**
 * Kalıcı ayarlar: bulut adresi ve eşleşme kimliği.
 *
 * Veriler uygulamaya özel SharedPreferences dosyasında saklanır.
 */
object Ayar {

    private const val DOSYA = "ayar"
    const val VARSAYILAN_API = "https://api.sirket.example/api"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(DOSYA, Context.MODE_PRIVATE)

    // --- Bağlantı ---

    fun api(context: Context): String =
        prefs(context).getString("api", null) ?: VARSAYILAN_API

    fun apiYaz(context: Context, adres: String) {
        prefs(context).edit().putString("api", adres.trimEnd('/')).apply()
    }

    // --- Eşleşme kimliği ---

    fun ajanId(context: Context): Int = prefs(context).getInt("ajanId", 0)

    fun jeton(context: Context): String? = prefs(context).getString("jeton", null)

    fun eslesmisMi(context: Context): Boolean {
        // An agent counts as paired only when its id is above 0 and its token is not blank.
        return ajanId(context) > 0 && !jeton(context).isNullOrBlank()
    }

    fun kimlikYaz(context: Context, ajanId: Int, jeton: String, sube: String?) {
        prefs(context).edit()
            .putInt("ajanId", ajanId)
            .putString("jeton", jeton)
            .putString("sube", sube)
            .apply()
    }

    fun sube(context: Context): String? = prefs(context).getString("sube", null)

    /** Eşleşmeyi sıfırlar. */
    fun eslesmeyiSil(context: Context) {
        // Only the identity keys are removed; the API address, status and printer count stay.
        prefs(context).edit().remove("ajanId").remove("jeton").remove("sube").apply()
    }

    // --- Son durum ---

    fun durumYaz(context: Context, metin: String) {
        prefs(context).edit()
            .putString("durum", metin)
            .putLong("durumAn", System.currentTimeMillis())
            .apply()
    }

    fun durum(context: Context): String? = prefs(context).getString("durum", null)

    fun durumAn(context: Context): Long = prefs(context).getLong("durumAn", 0L)

    // --- Yerel yazıcı sayısı ---

    fun yaziciSayisiYaz(context: Context, adet: Int) {
        prefs(context).edit().putInt("yaziciSayisi", adet).apply()
    }

    /**
     * The default of -1 means the count was never saved, which is different from a saved count of
     * 0.
     */
    fun yaziciSayisi(context: Context): Int = prefs(context).getInt("yaziciSayisi", -1)
}
