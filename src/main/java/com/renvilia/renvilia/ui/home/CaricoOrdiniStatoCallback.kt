package com.renvilia.renvilia.ui.home

import com.google.firebase.firestore.DocumentSnapshot
import com.renvilia.renvilia.model.ordini_clienti_model

/**
 * Copies one order state document into the order: its document ID becomes the state code, and
 * missing fields become empty strings.
 */
internal class CaricoOrdiniStatoCallback(
    private val ordine: ordini_clienti_model
) : (DocumentSnapshot) -> Unit {
    override fun invoke(snapshot: DocumentSnapshot) {
        ordine.descrizione_Stato_Ordine = snapshot.getString("Descrizione").orEmpty()
        ordine.stato_Ordine = snapshot.id
        ordine.colore_Stato_Ordine = snapshot.getString("Colore").orEmpty()
    }
}
