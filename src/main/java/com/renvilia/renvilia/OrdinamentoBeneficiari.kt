/*
 * Sorts beneficiaries by totale, largest first, for ordering earnings summaries.
 */
package com.renvilia.renvilia

import com.renvilia.renvilia.classi.RiepilogoGuadagni

object OrdinamentoBeneficiari {
    val PER_TOTALE_DISCENDENTE: Comparator<RiepilogoGuadagni.Beneficiario> =
        compareByDescending { it.totale }
}
