/*
 * Fills one order with its client's data, files it into the fragment's order lists and, when the
 * last order of a load arrives, sorts every list, saves the full list as JSON and refreshes the
 * screen. Completion is detected by comparing the shared loaded counter with the expected total,
 * so numeroOrdini must hold the total before any callback fires.
 */
package com.renvilia.renvilia.ui.home

import android.content.Context
import android.util.Log
import com.google.firebase.firestore.DocumentSnapshot
import com.google.gson.GsonBuilder
import com.renvilia.renvilia.classi.FiltroRuolo
import com.renvilia.renvilia.classi.SchedaOrdine
import com.renvilia.renvilia.model.ordini_clienti_model
import kotlin.jvm.internal.Ref

/**
 * Called once per order after its client lookup, on the same model instance; with null when the
 * lookup failed, and the order keeps no client. The two counters are shared by every callback of
 * one load.
 */
internal class CaricoOrdiniClienteCallback(
    private val ordine: ordini_clienti_model,
    private val fragment: HomeFragment,
    private val filtro: FiltroRuolo,
    private val numeroOrdiniCaricati: Ref.IntRef,
    private val numeroOrdini: Ref.IntRef
) : (DocumentSnapshot?) -> Unit {
    override fun invoke(snapshot: DocumentSnapshot?) {
        val nome = snapshot?.getString("Nome")
        val cognome = snapshot?.getString("Cognome")
        val email = snapshot?.getString("Email")
        Log.d("Firestore", "Nome: " + nome + ", Cognome: " + cognome)
        // Only the non-null parts are joined, with single spaces: with cognome missing the result
        // is nome and email separated by one space, and a null snapshot gives an empty string.
        ordine.NomeCognomeCliente = listOfNotNull(nome, cognome, email).joinToString(" ")
        ordine.EmailCliente = email ?: ""
        ordine.Cliente = snapshot?.id.orEmpty()
        fragment.storageOrdiniTotale?.add(ordine)
        fragment.storageOrdini?.add(ordine)
        // Orders hidden by the role filter still go into the two full lists and still count toward
        // completion.
        if (filtro.visibile(ordine)) {
            when (SchedaOrdine.scheda(ordine)) {
                SchedaOrdine.Scheda.OGGI -> fragment.storageOrdiniOggi?.add(ordine)
                SchedaOrdine.Scheda.PASSATO -> fragment.storageOrdiniPassato?.add(ordine)
                SchedaOrdine.Scheda.IN_ARRIVO -> fragment.storageOrdiniFuturo?.add(ordine)
                else -> Unit
            }
        }
        // Counted even when the lookup failed, so the load still completes when some clients
        // cannot be read.
        numeroOrdiniCaricati.element++
        // Arrivati tutti i clienti: ordino le liste, salvo l'elenco e aggiorno la schermata
        if (numeroOrdiniCaricati.element == numeroOrdini.element) {
            fragment.storageOrdiniTotale?.sortWith(ByDataRiconsegnaDescending())
            fragment.storageOrdini?.sortWith(ByDataRiconsegnaDescending())
            fragment.storageOrdiniOggi?.sortWith(ByDataRiconsegnaDescending())
            fragment.storageOrdiniFuturo?.sortWith(ByDataRiconsegnaDescending())
            fragment.storageOrdiniPassato?.sortWith(ByDataRiconsegnaDescending())
            val contesto = fragment.context
            // If the fragment is detached, nothing is saved and the screen is not updated, though
            // the lists stay filled and sorted.
            if (contesto != null) {
                val sharedPreferences = contesto.getSharedPreferences("PREFERENCE_NAME", Context.MODE_PRIVATE)
                val elencoOrdiniJson = GsonBuilder().create().toJson(fragment.storageOrdiniTotale)
                val editor = sharedPreferences.edit()
                editor.putString("ElencoOrdiniJson", elencoOrdiniJson)
                editor.commit()
                fragment.MostroOrdini(fragment.OrdiniVisualizzati)
                fragment.swipeRefreshLayout.isRefreshing = false
                fragment.adapterOrdini?.notifyDataSetChanged()
                fragment.hideProgressBar()
            }
        }
    }
}
