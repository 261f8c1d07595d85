package com.renvilia.renvilia

import com.renvilia.renvilia.classi.RiepilogoGuadagni

/**
 * Equal dates keep their input order under Kotlin's stable sortedWith.
 */
object OrdinamentoVoci {
    // Decrescente per data: prima le voci più recenti
    val PER_DATA_DISCENDENTE: Comparator<RiepilogoGuadagni.Voce> =
        compareByDescending { it.data }
}
