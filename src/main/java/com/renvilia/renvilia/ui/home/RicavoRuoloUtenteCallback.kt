/*
 * Runs once the user's role is known: saves the user's profile with the role description as JSON,
 * records the role, auth, fornitore and mediatore ids on the fragment and in shared preferences,
 * shows the progress bar, then starts loading orders. For the group role it first loads the
 * group's mediators through GruppoMediatori.carica, whose RicavoRuoloMediatoriCallback then calls
 * CaricoOrdini; any other role calls CaricoOrdini directly.
 */
package com.renvilia.renvilia.ui.home

import android.content.Context
import android.util.Log
import com.google.gson.GsonBuilder
import com.renvilia.renvilia.classi.GruppoMediatori
import com.renvilia.renvilia.model.ruoli_model
import com.renvilia.renvilia.model.utente_ruolo_model
import com.renvilia.renvilia.model.utenti_model

internal class RicavoRuoloUtenteCallback(
    private val fragment: HomeFragment,
    private val utente: utenti_model
) : (ruoli_model?) -> Unit {
    override fun invoke(ruolo: ruoli_model?) {
        val userPrefs = fragment.requireContext().getSharedPreferences("PREFERENCE_NAME", Context.MODE_PRIVATE)
        val gson = GsonBuilder().create()
        val salvaUtente = utente_ruolo_model().apply {
            Nome = utente.nome
            Cognome = utente.cognome
            Email = utente.email
            Nome_Societa = utente.nome_Societa
            Indirizzo_Societa = utente.indirizzo_Societa
            this.Ruolo = ruolo?.Descrizione
            ID = utente.ID
        }
        val DatiUtenteJson = gson.toJson(salvaUtente)
        val editor = userPrefs.edit()
        editor.putString("DatiUtente", DatiUtenteJson)
        editor.commit()

        // Fornitore e mediatore d'appartenenza dell'utente
        fragment.ID_FORNITORE_ATTUALE = (if (utente.fornitore != null) utente.fornitore!!.id else null).toString()
        fragment.ID_MEDIATORE_ATTUALE = (if (utente.mediatore != null) utente.mediatore!!.id else null).toString()

        Log.d("UtenteActivity", "Ruolo: $ruolo")
        fragment.showProgressBar()

        // salvo ID_RUOLO_UTENTE nelle shared preferences
        fragment.ID_RUOLO_UTENTE = (ruolo?.ID).toString()
        editor.putString("ID_RUOLO_UTENTE", fragment.ID_RUOLO_UTENTE)
        editor.putString("ID_AUTH_FIREBASE", fragment.ID_AUTH_FIREBASE)
        editor.putString("ID_FORNITORE_ATTUALE", fragment.ID_FORNITORE_ATTUALE)
        editor.putString("ID_MEDIATORE_ATTUALE", fragment.ID_MEDIATORE_ATTUALE)
        // This second commit on the same editor writes the id keys; the profile JSON was already
        // committed above.
        editor.commit()

        // Per il ruolo mediatore carico prima i mediatori del gruppo, poi gli ordini
        if (fragment.ID_RUOLO_UTENTE == GruppoMediatori.RUOLO_GRUPPO) {
            // A user without a gruppo passes a null group id to carica.
            val IdGruppoUtente = if (utente.gruppo != null) utente.gruppo!!.id else null
            GruppoMediatori.carica(fragment.requireContext(), IdGruppoUtente, RicavoRuoloMediatoriCallback(fragment))
        } else {
            fragment.CaricoOrdini()
        }
    }
}
