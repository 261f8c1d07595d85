/*
 * Copies an order status document into the order: its id becomes Stato_Ordine, and a missing
 * Descrizione or Colore becomes an empty string.
 */
package com.renvilia.renvilia.ui.home

import com.google.firebase.firestore.DocumentSnapshot
import com.renvilia.renvilia.model.ordini_clienti_model

internal class CaricoOrdiniStatoCallback(
    private val ordine: ordini_clienti_model
) : (DocumentSnapshot) -> Unit {
    override fun invoke(snapshot: DocumentSnapshot) {
        ordine.Descrizione_Stato_Ordine = snapshot.getString("Descrizione").orEmpty()
        ordine.Stato_Ordine = snapshot.id
        ordine.Colore_Stato_Ordine = snapshot.getString("Colore").orEmpty()
    }
}
