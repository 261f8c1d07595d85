package com.renvilia.renvilia.classi

import com.renvilia.renvilia.R

/**
 * Icona del tipo di servizio: mappa codice → disegnabile.
 */
object IconaServizio {

    /** Disegnabile dell'icona, o `null` se il codice non ha un'icona. */
    @JvmStatic
    fun per(tipoServizio: String?): Int? = when (tipoServizio) {
        "1"  -> R.drawable.icon_bagtransfer
        "2"  -> R.drawable.icon_bagstop
        "3"  -> R.drawable.icon_bagtime
        "4"  -> R.drawable.icon_bagday
        else -> null
    }
}
