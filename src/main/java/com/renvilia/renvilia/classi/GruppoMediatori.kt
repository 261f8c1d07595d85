package com.renvilia.renvilia.classi

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.firebase.firestore.FirebaseFirestore

/**
 * Mediatori che fanno parte del gruppo della sessione corrente.
 *
 * L'appartenenza al gruppo si legge da Anagrafica_Mediatori (campo ID_Gruppo).
 *
 * L'elenco si carica e resta in cache nelle preferenze, così filtrare non costa nessuna
 * lettura: [dimentica] lo cancella.
 */
object GruppoMediatori {

    private const val PREFERENCE_NAME = "PREFERENCE_NAME"
    private const val PREF_ID_GRUPPO = "ID_GRUPPO_ATTUALE"
    private const val PREF_MEDIATORI = "MEDIATORI_GRUPPO"

    /** Ruolo utente che identifica il capogruppo. */
    const val RUOLO_GRUPPO = "ZvWBhUjwjXOB6V5SQ48U"

    /** Vero se il ruolo dell'utente della sessione attuale è quello del capogruppo. */
    @JvmStatic
    fun eGruppo(context: Context): Boolean =
        preferenze(context).getString("ID_RUOLO_UTENTE", "") == RUOLO_GRUPPO

    /**
     * Identificativi dei documenti di Anagrafica_Mediatori che appartengono al gruppo.
     * Vuoto se l'elenco non è stato caricato.
     */
    fun mediatori(context: Context): Set<String> =
        preferenze(context).getStringSet(PREF_MEDIATORI, null) ?: emptySet()

    /**
     * Carica l'elenco dei mediatori del gruppo `idGruppo` e lo mette in cache.
     * `alTermine` riceve `true` se l'elenco è stato caricato (o se non c'era gruppo da caricare),
     * `false` se la lettura è fallita.
     *
     * Prima di leggere la rete azzera lo stato precedente, così una lettura fallita non lascia
     * in cache l'elenco di prima.
     */
    fun carica(context: Context, idGruppo: String?, alTermine: (Boolean) -> Unit) {
        // commit() writes synchronously, so the old list is already removed before the read
        // starts; a failed or slow read leaves mediatori() empty rather than showing the previous
        // group.
        val preferenze = preferenze(context)
        preferenze.edit()
            .putString(PREF_ID_GRUPPO, idGruppo ?: "")
            .remove(PREF_MEDIATORI)
            .commit()

        // A null or blank group is stored as "" and reported as success, so mediatori() stays
        // empty.
        if (idGruppo.isNullOrBlank()) {
            alTermine(true)
            return
        }
        // A query with no matches stores an empty set, which mediatori() cannot tell apart from a
        // list that was never loaded.
        FirebaseFirestore.getInstance()
            .collection("Anagrafica_Mediatori")
            .whereEqualTo("ID_Gruppo", idGruppo)
            .get()
            .addOnSuccessListener { documenti ->
                preferenze.edit()
                    .putStringSet(PREF_MEDIATORI, documenti.map { it.id }.toSet())
                    .commit()
                alTermine(true)
            }
            .addOnFailureListener { e ->
                Log.w("GruppoMediatori", "Mediatori del gruppo $idGruppo non letti", e)
                alTermine(false)
            }
    }

    /** Cancella il gruppo e l'elenco dei mediatori in cache. */
    fun dimentica(context: Context) {
        preferenze(context).edit()
            .remove(PREF_ID_GRUPPO)
            .remove(PREF_MEDIATORI)
            .commit()
    }

    /**
     * eGruppo reads ID_RUOLO_UTENTE from this same file, so every key here shares one preferences
     * store.
     */
    private fun preferenze(context: Context) =
        context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)
}
