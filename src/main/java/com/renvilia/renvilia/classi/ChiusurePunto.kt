package com.renvilia.renvilia.classi

import android.util.Log
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.QuerySnapshot
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Le date di chiusura di un punto ritiro, salvate nel documento del mediatore
 * nella collection `Anagrafica_Mediatori`.
 */
object ChiusurePunto {
    private const val TAG = "ChiusurePunto"

    /**
     * Il giorno di chiusura è una DATA di calendario, non un istante: conta il
     * giorno, non l'ora.
     *
     * Per questo ogni data si riduce a una chiave testuale `yyyy-MM-dd` prima di
     * essere confrontata, e la chiave si calcola SEMPRE sullo stesso fuso.
     */
    private val ROMA = TimeZone.getTimeZone("Europe/Rome")

    // Stati d'ordine per cui l'ordine non va contato.
    private val STATI_CHIUSI = setOf(StatiOrdine.SERVIZIO_COMPLETATO, StatiOrdine.MANCATO_RITIRO, StatiOrdine.ORDINE_ANNULLATO, StatiOrdine.BAGAGLI_ABBANDONATI)

    /**
     * Locale.US keeps ASCII digits, so keys stay comparable and parseable by mezzanotte.
     */
    fun chiave(data: Date): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US)
            .apply { timeZone = ROMA }
            .format(data)

    fun mezzanotte(chiave: String): Date {
        // Expects exactly `yyyy-MM-dd`. Non-numeric parts throw NumberFormatException, and fewer
        // than three parts throw on destructuring.
        val (anno, mese, giorno) = chiave.split("-").map { it.toInt() }
        return Calendar.getInstance(ROMA).apply {
            // clear() drops the hour, minutes, seconds and milliseconds of the current time, so
            // the result is exactly 00:00 in Rome.
            clear()
            set(anno, mese - 1, giorno)
        }.time
    }

    /** Ogni giorno compreso fra due estremi, estremi inclusi. */
    fun giorniDelPeriodo(dal: String, al: String): List<String> {
        val giorni = mutableListOf<String>()
        val cursore = Calendar.getInstance(ROMA).apply { time = mezzanotte(dal) }
        val fine = mezzanotte(al)
        // Stops after 366 keys, so a longer period is cut short. If `al` falls before `dal`, the
        // list is empty.
        while (!cursore.time.after(fine) && giorni.size < 366) {
            giorni.add(chiave(cursore.time))
            // Adding a calendar day on the Rome calendar keeps every step at local midnight across
            // daylight-saving changes, where adding 24 hours would drift by an hour.
            cursore.add(Calendar.DATE, 1)
        }
        return giorni
    }

    /** I giorni da scrivere: quelli della selezione che il punto non ha già segnato. */
    fun daAggiungere(giorni: List<String>, esistenti: List<Date>): List<String> {
        // Matches by Rome day, so an existing entry at any hour marks its whole day. Duplicate
        // keys in `giorni` are written once.
        val segnati = esistenti.map { chiave(it) }.toSet()
        return giorni.distinct().filter { it !in segnati }
    }

    /**
     * Solo i giorni da oggi in avanti, uno per data, in ordine di tempo.
     */
    fun futuri(esistenti: List<Date>, oggi: Date = Date()): List<Date> {
        val adesso = chiave(oggi)
        return esistenti
            .filter { chiave(it) >= adesso }
            .distinctBy { chiave(it) }
            .sortedBy { it.time }
    }

    fun ordineToccato(
        idMediatore: String,
        giorni: Set<String>,
        stato: String,
        mediatoreRitiro: String,
        ritiro: Date?,
        mediatoreRiconsegna: String,
        riconsegna: Date?
    ): Boolean {
        // Orders in these states never count, whatever their dates.
        if (stato in STATI_CHIUSI) return false

        // An order counts only for the leg this point handles: pickup as pickup mediator, return
        // as return mediator.
        val daRitirare = mediatoreRitiro == idMediatore && ritiro != null && chiave(ritiro) in giorni
        val daRiconsegnare = mediatoreRiconsegna == idMediatore && riconsegna != null && chiave(riconsegna) in giorni
        return daRitirare || daRiconsegnare
    }

    /**
     * Quanti ordini del punto toccano una di queste date.
     *
     * Si fanno due interrogazioni sul periodo, una su `Data_Ora_Ritiro` e una su
     * `Data_Ora_Riconsegna`, e si conta ogni ordine una volta sola.
     *
     * @param chiavi date di chiusura come `yyyy-MM-dd`.
     */
    fun contaOrdini(idMediatore: String, chiavi: List<String>, alTermine: (Int?) -> Unit) {
        if (chiavi.isEmpty()) {
            alTermine(0)
            return
        }
        val date = chiavi.toSet()
        val dal = mezzanotte(chiavi.min())
        // The upper bound is midnight after the last key and is exclusive, so an order at any hour
        // of the last day still falls in range.
        val al = Calendar.getInstance(ROMA).apply {
            time = mezzanotte(chiavi.max())
            add(Calendar.DATE, 1)
        }.time

        val raccolta = FirebaseFirestore.getInstance().collection("Ordini_Clienti")
        val campi = listOf("Data_Ora_Ritiro", "Data_Ora_Riconsegna")

        // Each range spans the whole period, including days missing from `chiavi`. Those orders
        // are dropped later by ordineToccato.
        val ricerche = campi.map { campo ->
            raccolta
                .whereGreaterThanOrEqualTo(campo, Timestamp(dal))
                .whereLessThan(campo, Timestamp(al))
                .get()
        }

        // whenAllSuccess fails if either query fails, so a partial count is never reported.
        // distinctBy on id keeps an order whose pickup and return both fall in range from counting
        // twice.
        Tasks.whenAllSuccess<QuerySnapshot>(ricerche)
            .addOnSuccessListener { esiti ->
                val toccati = esiti
                    .flatMap { it.documents }
                    .distinctBy { it.id }
                    .count { ordine ->
                        // Gli ordini senza cliente non si contano.
                        if (ordine.get("Cliente") == null) return@count false

                        ordineToccato(
                            idMediatore = idMediatore,
                            giorni = date,
                            stato = (ordine.get("Stato_Ordine") as? DocumentReference)?.id.orEmpty(),
                            mediatoreRitiro = (ordine.get("Mediatore_Ritiro") as? DocumentReference)?.id.orEmpty(),
                            ritiro = ordine.getTimestamp("Data_Ora_Ritiro")?.toDate(),
                            mediatoreRiconsegna = (ordine.get("Mediatore_Riconsegna") as? DocumentReference)?.id.orEmpty(),
                            riconsegna = ordine.getTimestamp("Data_Ora_Riconsegna")?.toDate()
                        )
                    }
                alTermine(toccati)
            }
            .addOnFailureListener { errore ->
                Log.w(TAG, "Ordini nei giorni di chiusura non contati per $idMediatore", errore)
                // null = conteggio non riuscito.
                alTermine(null)
            }
    }

    private fun documento(idMediatore: String) = FirebaseFirestore.getInstance()
        .collection("Anagrafica_Mediatori")
        .document(idMediatore)

    /** Legge i giorni di chiusura salvati per il punto. */
    fun carica(idMediatore: String, alTermine: (Esito) -> Unit) {
        documento(idMediatore)
            .get()
            .addOnSuccessListener { documento ->
                val giorni = (documento.get("Giorni_Chiusura") as? List<*>)
                    .orEmpty()
                    .filterIsInstance<Timestamp>()
                alTermine(Esito.Ok(giorni))
            }
            .addOnFailureListener { errore ->
                Log.w(TAG, "Giorni di chiusura non letti per $idMediatore", errore)
                alTermine(Esito.Errore("Impossibile leggere i giorni di chiusura. Controlla la connessione."))
            }
    }

    sealed class Esito {
        class Ok(val giorni: List<Timestamp>) : Esito()
        class Errore(val messaggio: String) : Esito()
    }

    /** Segna come chiusi i giorni indicati che non sono ancora salvati. */
    fun aggiungi(idMediatore: String, chiavi: List<String>, esistenti: List<Timestamp>, alTermine: (Esito) -> Unit) {
        // New entries are stored at Rome midnight, matching the keys used everywhere else.
        val daScrivere = daAggiungere(chiavi, esistenti.map { it.toDate() })
            .map { Timestamp(mezzanotte(it)) }

        if (daScrivere.isEmpty()) {
            // Niente da scrivere: si rilegge comunque l'elenco salvato.
            carica(idMediatore, alTermine)
            return
        }

        documento(idMediatore)
            .update("Giorni_Chiusura", FieldValue.arrayUnion(*daScrivere.toTypedArray()))
            .addOnSuccessListener {
                // Si rilegge l'elenco salvato.
                carica(idMediatore, alTermine)
            }
            .addOnFailureListener { errore ->
                Log.w(TAG, "Giorni di chiusura non salvati per $idMediatore", errore)
                alTermine(Esito.Errore("Chiusura non salvata. Controlla la connessione e riprova."))
            }
    }

    /**
     * Toglie il giorno. `arrayRemove` toglie solo valori identici a quelli salvati:
     * si passano quindi le voci esistenti che cadono in quel giorno, così come sono.
     */
    fun togli(idMediatore: String, giorno: Date, esistenti: List<Timestamp>, alTermine: (Esito) -> Unit) {
        // Every stored entry on that day is removed, even several at different hours.
        val daTogliere = esistenti.filter { chiave(it.toDate()) == chiave(giorno) }
        if (daTogliere.isEmpty()) {
            carica(idMediatore, alTermine)
            return
        }

        documento(idMediatore)
            .update("Giorni_Chiusura", FieldValue.arrayRemove(*daTogliere.toTypedArray()))
            .addOnSuccessListener { carica(idMediatore, alTermine) }
            .addOnFailureListener { errore ->
                Log.w(TAG, "Giorno di chiusura non tolto per $idMediatore", errore)
                alTermine(Esito.Errore("Chiusura non tolta. Controlla la connessione e riprova."))
            }
    }
}
