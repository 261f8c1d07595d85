package com.renvilia.renvilia.ui.home

import android.widget.Toast

internal class RicavoRuoloMediatoriCallback(
    private val fragment: HomeFragment
) : (Boolean) -> Unit {
    override fun invoke(successful: Boolean) {
        // Se la schermata e' stata chiusa nel frattempo non c'e' nulla da aggiornare
        if (fragment._binding == null) return

        // A failed load is only reported; the orders are still loaded below.
        if (!successful) {
            Toast.makeText(
                fragment.requireContext(),
                "Impossibile leggere i mediatori del gruppo. Controlla la connessione.",
                Toast.LENGTH_LONG
            ).show()
        }
        fragment.CaricoOrdini()
    }
}
