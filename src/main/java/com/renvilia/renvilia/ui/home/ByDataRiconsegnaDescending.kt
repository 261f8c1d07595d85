/*
 * Sorts orders by Data_Ora_Riconsegna, latest first, by swapping the arguments to compareValues; a
 * null order throws.
 */
package com.renvilia.renvilia.ui.home

import com.renvilia.renvilia.model.ordini_clienti_model
import kotlin.comparisons.compareValues

internal class ByDataRiconsegnaDescending : Comparator<ordini_clienti_model?> {
    override fun compare(a: ordini_clienti_model?, b: ordini_clienti_model?): Int {
        return compareValues(b!!.Data_Ora_Riconsegna, a!!.Data_Ora_Riconsegna)
    }
}
