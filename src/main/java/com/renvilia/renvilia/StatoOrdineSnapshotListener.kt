/*
 * Copies an order state's Descrizione and Colore from a Firestore document into the order, then
 * passes the pending-reads counter, the activity and the order to completaSePronto.
 */
package com.renvilia.renvilia

import com.google.firebase.firestore.DocumentSnapshot
import com.renvilia.renvilia.model.ordini_clienti_model
import kotlin.jvm.internal.Ref

class StatoOrdineSnapshotListener(
                                  private val ordine: ordini_clienti_model,
                                  private val letturePendenti: Ref.IntRef,
                                  private val activity: DettaglioOrdineActivity
) : (DocumentSnapshot) -> Unit {
    override fun invoke(document: DocumentSnapshot) {
        ordine.Descrizione_Stato_Ordine = document.getString("Descrizione") ?: ""
        // The document id becomes the order's state key; missing fields become empty strings.
        ordine.Stato_Ordine = document.id
        ordine.Colore_Stato_Ordine = document.getString("Colore") ?: ""
        completaSePronto(letturePendenti, activity, ordine)
    }
}
