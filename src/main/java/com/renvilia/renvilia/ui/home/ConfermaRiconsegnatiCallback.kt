/*
 * Runs OrdiniDaChiudere.segnaRiconsegnati on one order, passing the caller's alTermine to receive
 * the Esito; requireContext throws if the fragment is detached.
 */
package com.renvilia.renvilia.ui.home

import com.renvilia.renvilia.classi.OrdiniDaChiudere
import com.renvilia.renvilia.model.ordini_clienti_model

internal class ConfermaRiconsegnatiCallback(
    private val fragment: HomeFragment,
    private val ordine: ordini_clienti_model
) : ((OrdiniDaChiudere.Esito) -> Unit) -> Unit {
    override fun invoke(alTermine: (OrdiniDaChiudere.Esito) -> Unit) {
        OrdiniDaChiudere(fragment.requireContext()).segnaRiconsegnati(ordine, alTermine)
    }
}
