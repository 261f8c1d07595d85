package com.renvilia.renvilia.classi

import android.graphics.Color
import android.util.Log

import kotlin.jvm.JvmStatic

/**
 * Traduce il colore di uno stato, arrivato come stringa (per esempio
 * "#ff6b6b"), in colore utilizzabile da Android.
 */
object ColoriStato {
 
    /**
     * Nero, quando il colore non c'è o non va.
     */
    private const val PREDEFINITO = Color.BLACK
 
    @JvmStatic
    fun colore(testo: String?): Int {
        // Null or blank input gives black without logging.
        if (testo.isNullOrBlank()) return PREDEFINITO
 
        return try {
            // Surrounding spaces would make parseColor reject the text.
            Color.parseColor(testo.trim())
        } catch (e: IllegalArgumentException) {
            Log.w("ColoriStato", "Colore di stato non valido: '$testo'")
            PREDEFINITO
        }
    }
}
