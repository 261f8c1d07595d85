/*
 * Decides whether an order is visible to the current user, using a role id and related ids read
 * from shared preferences. Every value is read once in the constructor, so an instance keeps the
 * preferences as they were then and must be rebuilt after they change. visibile dispatches on the
 * role and compares the matching id with the supplier, mediator or rider fields of the order. An
 * unknown or empty role sees nothing.
 */
package com.renvilia.renvilia.classi

import android.content.Context
import android.content.SharedPreferences
import com.renvilia.renvilia.model.ordini_clienti_model

class FiltroRuolo(context: Context) {

    private val preferenze: SharedPreferences = context.getSharedPreferences("PREFERENCE_NAME", Context.MODE_PRIVATE)
    /**
     * A missing key becomes an empty string, which the checks below reject.
     */
    private val ruolo = preferenze.getString("ID_RUOLO_UTENTE", "") ?: ""
    private val fornitore = preferenze.getString("ID_FORNITORE_ATTUALE", "") ?: ""
    private val mediatore = preferenze.getString("ID_MEDIATORE_ATTUALE", "") ?: ""
    private val utente = preferenze.getString("ID_AUTH_FIREBASE", "") ?: ""
    private val mediatoriGruppo = GruppoMediatori.mediatori(context)

    fun visibile(ordine: ordini_clienti_model): Boolean {
        return when (ruolo) {
            RUOLO_ADMIN -> true
            RUOLO_ADMIN_FORNITORI -> valido(fornitore) && ordine.Fornitore == fornitore
            // A mediator sees the order when they fill any of its three mediator slots.
            RUOLO_MEDIATORE -> valido(mediatore) && listOf(ordine.Mediatore, ordine.Mediatore_Ritiro, ordine.Mediatore_Riconsegna).contains(mediatore)
            // Ruolo di gruppo: visibile se uno dei mediatori dell'ordine appartiene al gruppo
            GruppoMediatori.RUOLO_GRUPPO -> listOf(ordine.Mediatore, ordine.Mediatore_Ritiro, ordine.Mediatore_Riconsegna)
                    .any { valido(it) && it in mediatoriGruppo }
            // Only emptiness is checked here, not valido, so a stored "null" id is compared as it
            // is.
            RUOLO_RIDER -> utente.isNotEmpty() && (ordine.Rider_Ritiro == utente || ordine.Rider_Riconsegna == utente)
            else -> false
        }
    }

    private fun valido(id: String): Boolean {
        // Rejects blank ids and the literal text "null".
        return !id.isBlank() && id != "null"
    }

    private companion object {
        const val RUOLO_ADMIN = "RyTqrDq6VoRm5rgYfImE"
        const val RUOLO_ADMIN_FORNITORI = "nZvHLXbLGuLml5tpTLuB"
        const val RUOLO_MEDIATORE = "eEAf67qBKZFZ20vTn2G2"
        const val RUOLO_RIDER = "vWbmd0rHAQMi39GmmBpX"
    }
}
