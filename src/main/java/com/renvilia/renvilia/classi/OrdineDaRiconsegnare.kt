/*
 * Builds a summary of an order awaiting return from the mapped order model, or null when the order
 * has no pickup time.
 */
package com.renvilia.renvilia.classi

import com.renvilia.renvilia.model.ordini_clienti_model
import java.util.Date

/**
 * Ordine in attesa di riconsegna al cliente.
 */
data class OrdineDaRiconsegnare(
    val id: String,
    val cliente: String,
    val tipoServizio: String,
    val bagagli: Int,
    val ritiro: Date,
    val riconsegnaPrevista: Date,
) {
    companion object {
        fun da(ordine: ordini_clienti_model, nomeCliente: String): OrdineDaRiconsegnare? {
            // Orders without a pickup timestamp give null, so callers get no entry for them.
            val ritiro = ordine.Data_Ora_Ritiro?.toDate() ?: return null
            // The bag count sums all sizes, e.g. S=2, M=1, custom=1 gives 4. A missing return time
            // falls back to the pickup time.
            return OrdineDaRiconsegnare(
                id = ordine.ID,
                cliente = nomeCliente,
                tipoServizio = ordine.TipoServizio,
                bagagli = (ordine.NumeroS + ordine.NumeroM + ordine.NumeroL +
                        ordine.NumeroXL + ordine.NumeroPersonalizzato).toInt(),
                ritiro = ritiro,
                riconsegnaPrevista = ordine.Data_Ora_Riconsegna?.toDate() ?: ritiro,
            )
        }
    }
}
