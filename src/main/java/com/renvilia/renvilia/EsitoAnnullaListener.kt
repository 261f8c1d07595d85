/*
 * Reports the outcome of a cancellation from PagamentiCompensi on GuadagniFragment: it shows a
 * toast describing the result, then reloads the fragment's list with carica(true).
 */
package com.renvilia.renvilia

import android.widget.Toast
import com.renvilia.renvilia.classi.PagamentiCompensi

class EsitoAnnullaListener(private val fragment: GuadagniFragment, private val senzaCompenso: Boolean) : (PagamentiCompensi.EsitoAnnulla) -> Unit {
    override fun invoke(esito: PagamentiCompensi.EsitoAnnulla) {
        if (fragment._binding == null) return // il fragment è già stato distrutto: nulla da aggiornare
        // vociLiberate equal to 0 gives the "already cancelled" message. senzaCompenso only
        // changes the wording.
        val messaggio = when (esito) {
            is PagamentiCompensi.EsitoAnnulla.Ok ->
                if (esito.vociLiberate == 0) "Era già annullato." else "${if (senzaCompenso) "Chiusura annullata" else "Pagamento annullato"}: ${esito.vociLiberate} voci di nuovo da pagare."
            is PagamentiCompensi.EsitoAnnulla.Errore -> esito.messaggio
        }
        Toast.makeText(fragment.requireContext(), messaggio, Toast.LENGTH_LONG).show()

        // Ricarica la lista
        fragment.carica(true)
    }
}
