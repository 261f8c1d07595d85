/*
 * STAND-IN for Cloud Firestore (not served here): document references, snapshots and query
 * results, on the in-memory store standin.Archivio. Only what the app calls.
 */
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.firebase.Timestamp
import standin.Archivio
import standin.Compiti

/** Un documento per percorso "Collezione/id"; due riferimenti allo stesso percorso sono uguali. */
class DocumentReference internal constructor(private val firestore: FirebaseFirestore, val path: String) {
    val id: String get() = path.substringAfterLast('/')

    fun get(): Task<DocumentSnapshot> = Compiti.esegui { Archivio.conLock { leggi() } }

    fun update(dati: Map<String, Any?>): Task<Void> = Compiti.senzaRisultato { Archivio.conLock { aggiorna(dati) } }

    fun update(campo: String, valore: Any?, vararg altri: Any?): Task<Void> = update(coppie(campo, valore, altri))

    /** Da chiamare dentro Archivio.conLock. */
    internal fun leggi(): DocumentSnapshot {
        @Suppress("UNCHECKED_CAST")
        return DocumentSnapshot(this, Archivio.documento(path)?.let { copia(it) as Map<String, Any?> })
    }

    /** Da chiamare dentro Archivio.conLock: come Firestore, un documento che non c'è non si aggiorna. */
    internal fun aggiorna(dati: Map<String, Any?>) {
        val documento = Archivio.documento(path)
            ?: throw FirebaseFirestoreException("NOT_FOUND: No document to update: $path", FirebaseFirestoreException.Code.NOT_FOUND)
        dati.forEach { (campo, valore) -> scrivi(documento, campo, valore) }
    }

    internal fun esiste(): Boolean = Archivio.documento(path) != null

    override fun equals(other: Any?): Boolean = other is DocumentReference && other.path == path
    override fun hashCode(): Int = path.hashCode()
    override fun toString(): String = "DocumentReference($path)"
}

/** Il documento com'era alla lettura; data è null se non esiste. */
open class DocumentSnapshot internal constructor(
    val reference: DocumentReference,
    private val dati: Map<String, Any?>?
) {
    val id: String get() = reference.id

    @Suppress("UNCHECKED_CAST")
    val data: Map<String, Any>? get() = dati as Map<String, Any>?

    fun exists(): Boolean = dati != null

    fun get(campo: String): Any? = dati?.let { leggiCampo(it, campo).second }

    fun getString(campo: String): String? = get(campo) as String?
    fun getLong(campo: String): Long? = (get(campo) as Number?)?.toLong()
    fun getDouble(campo: String): Double? = (get(campo) as Number?)?.toDouble()
    fun getBoolean(campo: String): Boolean? = get(campo) as Boolean?
    fun getTimestamp(campo: String): Timestamp? = get(campo) as Timestamp?

    open fun <T> toObject(classe: Class<T>): T? = dati?.let { inOggetto(it, classe) }
}

/** Un documento di un risultato: esiste sempre. */
class QueryDocumentSnapshot internal constructor(reference: DocumentReference, dati: Map<String, Any?>) :
    DocumentSnapshot(reference, dati) {
    override fun <T> toObject(classe: Class<T>): T = super.toObject(classe)!!
}

class QuerySnapshot internal constructor(private val elenco: List<QueryDocumentSnapshot>) : Iterable<QueryDocumentSnapshot> {
    val documents: List<DocumentSnapshot> get() = elenco
    val isEmpty: Boolean get() = elenco.isEmpty()
    fun size(): Int = elenco.size
    override fun iterator(): Iterator<QueryDocumentSnapshot> = elenco.iterator()
}
