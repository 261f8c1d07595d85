package com.renvilia.renvilia.classi

import android.content.Context
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldPath
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.renvilia.renvilia.model.ordini_clienti_model
import java.util.Calendar

/**
 * Raccoglie gli ordini per la fascia "Da chiudere":
 *  - bagagli in custodia con data di riconsegna gia' passata;
 *  - bagagli mai ritirati con data di riconsegna gia' passata.
 *
 * Due query Firestore in parallelo, una per gruppo di stati, cosi' ogni voce
 * sa a quale gruppo appartiene.
 */
class OrdiniDaChiudere(private val context: Context) {

    private val db: FirebaseFirestore = Firebase.firestore

    enum class Gruppo { IN_CUSTODIA, MAI_RITIRATI }

    class Voce(val ordine: ordini_clienti_model, val gruppo: Gruppo)

    /**
     * Passa ad alTermine le voci visibili per il ruolo, ordinate per data di
     * riconsegna decrescente, oppure null se il caricamento e' fallito.
     */
    fun carica(alTermine: (List<Voce>?) -> Unit) {
        // Inizio di oggi: un ordine di ieri deve gia' uscire, uno di oggi ancora no.
        val inizioDelGiorno = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.time

        /**
         * whereLessThan is strict: an order due exactly at midnight today stays out.
         */
        val soglia = Timestamp(inizioDelGiorno)
        val inCustodia = query(StatiOrdine.BAGAGLI_IN_CUSTODIA, soglia)
        val maiRitirati = query(StatiOrdine.BAGAGLI_MAI_RITIRATI, soglia)

        /**
         * The states cache is loaded together with the two queries so that completaStato finds it
         * filled; its failure does not fail the load, it only leaves description and colour unset.
         */
        Tasks.whenAllComplete(inCustodia, maiRitirati, caricaStati())
            .addOnCompleteListener {
                val fallite = !inCustodia.isSuccessful || !maiRitirati.isSuccessful
                if (fallite) {
                    val eccezione = inCustodia.exception ?: maiRitirati.exception
                    // Firestore answers FAILED_PRECONDITION when the composite index needed for
                    // whereIn plus a range on another field does not exist.
                    val indiceMancante = (eccezione as? FirebaseFirestoreException)
                        ?.code == FirebaseFirestoreException.Code.FAILED_PRECONDITION
                    if (indiceMancante) {
                        Log.w(TAG, "Indice per gli ordini da chiudere non pronto", eccezione)
                    } else {
                        Log.w(TAG, "Ordini da chiudere non caricati", eccezione)
                    }
                    alTermine(null)
                    return@addOnCompleteListener
                }

                // Solo le voci visibili per il ruolo dell'utente.
                val filtro = FiltroRuolo(context)
                val conCliente = voci(inCustodia.result, Gruppo.IN_CUSTODIA) +
                    voci(maiRitirati.result, Gruppo.MAI_RITIRATI)
                val voci = conCliente
                    .filter { filtro.visibile(it.ordine) }
                    .sortedByDescending { it.ordine.Data_Ora_Riconsegna }

                Log.d(TAG, "Da chiudere: " +
                    inCustodia.result.size() + " in custodia, " +
                    maiRitirati.result.size() + " mai ritirati, " +
                    conCliente.size + " con cliente, " +
                    voci.size + " visibili per il ruolo")

                voci.forEach { completaStato(it.ordine) }
                caricaClienti(voci.map { it.ordine }) { alTermine(voci) }
            }
    }

    private fun query(stati: List<String>, prima: Timestamp): Task<QuerySnapshot> =
        db.collection("Ordini_Clienti")
            .whereIn("Stato_Ordine", stati.map { db.collection("Stati_Ordini").document(it) })
            .whereLessThan("Data_Ora_Riconsegna", prima)
            .get()

    private fun voci(risultato: QuerySnapshot, gruppo: Gruppo): List<Voce> =
        risultato.documents.mapNotNull { documento ->
            val cliente = documento.get("Cliente") as? DocumentReference ?: return@mapNotNull null
            val ordine = OrdineMapper.daDocumento(documento)
            // Set after the mapper, so the client id always comes from the document reference.
            ordine.Cliente = cliente.id
            Voce(ordine, gruppo)
        }

    /** Bagaglio consegnato correttamente. */
    fun segnaRiconsegnati(ordine: ordini_clienti_model, alTermine: (Esito) -> Unit) =
        cambiaStato(ordine, StatiOrdine.BAGAGLI_IN_CUSTODIA, StatiOrdine.SERVIZIO_COMPLETATO, alTermine)

    /** Cliente mai presentatosi al ritiro. */
    fun segnaNonPresentato(ordine: ordini_clienti_model, alTermine: (Esito) -> Unit) =
        cambiaStato(ordine, StatiOrdine.BAGAGLI_MAI_RITIRATI, StatiOrdine.MANCATO_RITIRO, alTermine)

    /**
     * Cambio di stato in transaction e con controllo sullo stato di partenza:
     * due operatori possono averlo aperto insieme, e bisogna che non si
     * calpestino. Se lo stato e' cambiato, si dice cosi' e si esce.
     */
    private fun cambiaStato(
        ordine: ordini_clienti_model,
        statiAttesi: List<String>,
        nuovoStato: String,
        alTermine: (Esito) -> Unit
    ) {
        val documento = db.collection("Ordini_Clienti").document(ordine.ID)

        db.runTransaction { transaction ->
            val attuale = transaction.get(documento).get("Stato_Ordine") as? DocumentReference
            // A missing or non-reference Stato_Ordine gives a null id, which is never among the
            // expected states, so that case aborts as well.
            if (attuale?.id !in statiAttesi) throw StatoCambiato()
            transaction.update(
                documento, "Stato_Ordine",
                db.collection("Stati_Ordini").document(nuovoStato)
            )
            // The transaction function must return a value; the result is not used.
            null
        }.addOnSuccessListener {
            Log.d(TAG, "Ordine ${ordine.ID} portato a $nuovoStato dalla fascia Da chiudere")
            alTermine(Esito(true, null))
        }.addOnFailureListener { e ->
            val perso = e is StatoCambiato || e.cause is StatoCambiato
            if (perso) alTermine(
                Esito(false, "L'ordine e' gia' stato aggiornato da qualcun altro. Aggiorno l'elenco.")
            ) else {
                Log.w(TAG, "Cambio di stato fallito per l'ordine ${ordine.ID}", e)
                alTermine(Esito(false, "Impossibile aggiornare l'ordine. Controlla la connessione e riprova."))
            }
        }
    }

    /** Il messaggio da buttare in faccia all'operatore, gia' pronto. */
    class Esito(val riuscito: Boolean, val messaggio: String?)

    private class StatoCambiato : Exception()

    companion object {
        private const val TAG = "OrdiniDaChiudere"

        // Codici dei tipi servizio Bag Time e Bag Day.
        const val TIPO_BAG_TIME = "3"
        const val TIPO_BAG_DAY = "4"

        // Cache in memoria: stati per id (descrizione, colore), clienti per id (nome, email).
        private val stati = HashMap<String, Pair<String, String>>()
        private val clienti = HashMap<String, Pair<String, String>>()
    }

    private fun caricaStati(): Task<*> {
        // The cache lives in the companion, so it is shared by every instance; once filled it is
        // never reread, while after a failed read the next call tries again.
        if (stati.isNotEmpty()) return Tasks.forResult<Void>(null)
        return db.collection("Stati_Ordini").get().addOnSuccessListener { documenti ->
            for (documento in documenti) {
                stati[documento.id] = Pair(
                    documento.getString("Descrizione").orEmpty(),
                    documento.getString("Colore").orEmpty()
                )
            }
        }
    }

    private fun completaStato(ordine: ordini_clienti_model) {
        val stato = stati[ordine.Stato_Ordine] ?: return
        ordine.Descrizione_Stato_Ordine = stato.first
        ordine.Colore_Stato_Ordine = stato.second
    }

    private fun caricaClienti(ordini: List<ordini_clienti_model>, alTermine: () -> Unit) {
        // Blank and already cached ids are skipped, and distinct avoids reading the same client
        // twice; with nothing to read the wait list is empty and completes at once.
        val daLeggere = ordini.map { it.Cliente }.filter { it.isNotBlank() && it !in clienti }.distinct()

        // Each whereIn carries at most 10 ids, e.g. 23 clients become three reads of 10, 10 and 3.
        val letture = daLeggere.chunked(10).map { gruppo ->
            db.collection("Utenti")
                .whereIn(FieldPath.documentId(), gruppo)
                .get()
                .addOnSuccessListener { utenti ->
                    for (utente in utenti) {
                        // Null or blank parts are dropped, so a user with only Nome gets just
                        // that, without a trailing space.
                        val nome = listOf(utente.getString("Nome"), utente.getString("Cognome"))
                            .filter { !it.isNullOrBlank() }
                            .joinToString(" ")
                        clienti[utente.id] = Pair(nome, utente.getString("Email").orEmpty())
                    }
                }
        }

        // Failed reads are waited for too; their orders simply keep the client fields unset.
        Tasks.whenAllComplete(letture).addOnCompleteListener {
            ordini.forEach { ordine ->
                val cliente = clienti[ordine.Cliente] ?: return@forEach
                ordine.NomeCognomeCliente =
                    listOf(cliente.first, cliente.second).filter { it.isNotBlank() }.joinToString(" ")
                ordine.EmailCliente = cliente.second
            }
            alTermine()
        }
    }
}
