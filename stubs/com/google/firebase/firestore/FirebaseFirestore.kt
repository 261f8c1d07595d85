/*
 * STAND-IN for Cloud Firestore (not served here): the entry point, settings, transactions and
 * errors, working in memory on standin.Archivio (loaded from the data file, see Archivio).
 */
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseException
import standin.Archivio
import standin.Compiti

class FirebaseFirestore private constructor() {
    fun collection(percorso: String): CollectionReference = CollectionReference(this, percorso)

    /** In memoria non c'è cache da regolare. */
    fun setFirestoreSettings(@Suppress("UNUSED_PARAMETER") impostazioni: FirebaseFirestoreSettings) {
    }

    /**
     * La funzione gira sotto il lock dell'archivio, quindi nessuno scrive nel frattempo; le sue
     * scritture valgono solo se termina senza eccezioni.
     */
    fun <TResult> runTransaction(funzione: Transaction.Function<TResult>): Task<TResult> = Compiti.esegui {
        Archivio.conLock {
            val transazione = Transaction()
            val risultato = funzione.apply(transazione)
            transazione.scritture.firstOrNull { !it.first.esiste() }?.let {
                throw FirebaseFirestoreException(
                    "NOT_FOUND: No document to update: ${it.first.path}", FirebaseFirestoreException.Code.NOT_FOUND
                )
            }
            transazione.scritture.forEach { (documento, dati) -> documento.aggiorna(dati) }
            risultato
        }
    }

    companion object {
        private val istanza = FirebaseFirestore()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = istanza
    }
}

class FirebaseFirestoreSettings private constructor() {
    class Builder {
        fun setPersistenceEnabled(@Suppress("UNUSED_PARAMETER") abilitata: Boolean): Builder = this

        fun build(): FirebaseFirestoreSettings = FirebaseFirestoreSettings()
    }
}

class Transaction internal constructor() {
    internal val scritture = ArrayList<Pair<DocumentReference, Map<String, Any?>>>()

    fun interface Function<TResult> {
        fun apply(transaction: Transaction): TResult
    }

    fun get(documento: DocumentReference): DocumentSnapshot = documento.leggi()

    fun update(documento: DocumentReference, dati: Map<String, Any?>): Transaction = apply {
        scritture.add(documento to dati)
    }

    fun update(documento: DocumentReference, campo: String, valore: Any?, vararg altri: Any?): Transaction =
        update(documento, coppie(campo, valore, altri))
}

class FirebaseFirestoreException(messaggio: String, val code: Code) : FirebaseException(messaggio) {
    enum class Code {
        OK, CANCELLED, UNKNOWN, INVALID_ARGUMENT, DEADLINE_EXCEEDED, NOT_FOUND, ALREADY_EXISTS,
        PERMISSION_DENIED, RESOURCE_EXHAUSTED, FAILED_PRECONDITION, ABORTED, OUT_OF_RANGE,
        UNIMPLEMENTED, INTERNAL, UNAVAILABLE, DATA_LOSS, UNAUTHENTICATED
    }
}
