package com.renvilia.renvilia

import java.util.Calendar

/**
 * Returns a copy set to 00:00:00.000; the receiver is left unchanged.
 */
private fun Calendar.aMezzanotte(): Calendar =
    (clone() as Calendar).apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }

private fun Calendar.inizioMese(): Calendar =
    aMezzanotte().apply { set(Calendar.DAY_OF_MONTH, 1) }

/**
 * Compares year and day of year only, so different times on one date match.
 */
private fun Calendar.stessoGiorno(altro: Calendar): Boolean =
    get(Calendar.YEAR) == altro.get(Calendar.YEAR) && get(Calendar.DAY_OF_YEAR) == altro.get(Calendar.DAY_OF_YEAR)

private fun Calendar.stessoMese(altro: Calendar): Boolean =
    get(Calendar.YEAR) == altro.get(Calendar.YEAR) && get(Calendar.MONTH) == altro.get(Calendar.MONTH)
