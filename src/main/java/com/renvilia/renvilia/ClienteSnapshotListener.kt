/*
 * Copies a client's Nome, Cognome and Email from a Firestore document into the order, then passes
 * the pending-reads counter, the activity and the order to completaSePronto.
 */
package com.renvilia.renvilia

import com.google.firebase.firestore.DocumentSnapshot
import com.renvilia.renvilia.model.ordini_clienti_model
import kotlin.jvm.internal.Ref

class ClienteSnapshotListener(
    private val ordine: ordini_clienti_model,
    private val letturePendenti: Ref.IntRef,
    private val activity: DettaglioOrdineActivity
) : (DocumentSnapshot) -> Unit {
    override fun invoke(document: DocumentSnapshot) {
        val nomeCliente = document.getString("Nome") ?: ""
        val cognomeCliente = document.getString("Cognome") ?: ""
        val emailCliente = document.getString("Email") ?: ""
        // Missing fields read as empty and blank parts are skipped, so a document with only an
        // Email gives just the email.
        ordine.NomeCognomeCliente = listOf(nomeCliente, cognomeCliente, emailCliente).filter { it.isNotBlank() }.joinToString(" ")
        ordine.EmailCliente = emailCliente
        ordine.Cliente = document.id
        completaSePronto(letturePendenti, activity, ordine)
    }
}
