/*
 * STAND-IN for Cloud Firestore (not served here): queries over one collection of the in-memory
 * store standin.Archivio, with Firestore's semantics for the filters the app uses (a document
 * without the field never matches; ranges match only values of the bound's type; Date and
 * Timestamp alike), orderBy, and results in insertion order otherwise.
 */
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import standin.Archivio
import standin.Compiti

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val collezione: String,
    private val filtri: List<(String, Map<String, Any?>) -> Boolean>,
    private val ordinamenti: List<Pair<String, Direction>>
) {
    enum class Direction { ASCENDING, DESCENDING }

    private fun con(filtro: (String, Map<String, Any?>) -> Boolean) =
        Query(firestore, collezione, filtri + filtro, ordinamenti)

    private fun confronto(campo: String, limite: Any, accetta: (Int) -> Boolean): Query {
        val valore = comeFirestore(limite)
        return con { _, dati ->
            val (presente, attuale) = leggiCampo(dati, campo)
            presente && stessoTipo(attuale, valore) && accetta(confronta(attuale, valore))
        }
    }

    fun whereEqualTo(campo: String, valore: Any?): Query {
        val atteso = comeFirestore(valore)
        return con { _, dati -> leggiCampo(dati, campo).let { (presente, attuale) -> presente && uguali(attuale, atteso) } }
    }

    /**
     * An empty list here just matches no document, whereas Firestore rejects an empty 'in' list
     * with an exception.
     */
    fun whereIn(campo: String, valori: List<Any?>): Query {
        val attesi = valori.map { comeFirestore(it) }
        return con { _, dati -> leggiCampo(dati, campo).let { (presente, attuale) -> presente && attesi.any { uguali(attuale, it) } } }
    }

    /** Solo FieldPath.documentId(): ids o riferimenti. */
    fun whereIn(@Suppress("UNUSED_PARAMETER") campo: FieldPath, valori: List<Any?>): Query {
        val ids = valori.map { if (it is DocumentReference) it.id else it.toString() }.toSet()
        return con { id, _ -> id in ids }
    }

    fun whereGreaterThanOrEqualTo(campo: String, valore: Any): Query = confronto(campo, valore) { it >= 0 }

    fun whereLessThan(campo: String, valore: Any): Query = confronto(campo, valore) { it < 0 }

    fun orderBy(campo: String, direzione: Direction = Direction.ASCENDING): Query =
        Query(firestore, collezione, filtri, ordinamenti + (campo to direzione))

    fun get(): Task<QuerySnapshot> = Compiti.esegui {
        Archivio.conLock {
            // With no orderBy, Firestore returns results sorted by document id, not in the stored
            // order kept here.
            var trovati = Archivio.collezioni[collezione].orEmpty().entries
                .filter { (id, dati) -> filtri.all { it(id, dati) } }
                // Come Firestore, orderBy esclude i documenti senza il campo.
                .filter { (_, dati) -> ordinamenti.all { leggiCampo(dati, it.first).first } }
            if (ordinamenti.isNotEmpty()) {
                trovati = trovati.sortedWith { a, b ->
                    ordinamenti.asSequence().map { (campo, direzione) ->
                        val c = confronta(leggiCampo(a.value, campo).second, leggiCampo(b.value, campo).second)
                        if (direzione == Direction.DESCENDING) -c else c
                    }.firstOrNull { it != 0 } ?: 0
                }
            }
            @Suppress("UNCHECKED_CAST")
            QuerySnapshot(trovati.map { (id, dati) ->
                QueryDocumentSnapshot(DocumentReference(firestore, "$collezione/$id"), copia(dati) as Map<String, Any?>)
            })
        }
    }
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, val id: String) :
    Query(firestore, id, emptyList(), emptyList()) {

    fun document(id: String): DocumentReference = DocumentReference(firestore, "$collezione/$id")

    /** Un documento nuovo con un id nuovo. */
    fun add(dati: Any): Task<DocumentReference> = Compiti.esegui {
        Archivio.conLock {
            val id = Archivio.nuovoId()
            @Suppress("UNCHECKED_CAST")
            Archivio.collezione(collezione)[id] = comeFirestore(dati) as MutableMap<String, Any?>
            document(id)
        }
    }
}

class FieldPath private constructor() {
    companion object {
        private val ID_DOCUMENTO = FieldPath()

        @JvmStatic
        fun documentId(): FieldPath = ID_DOCUMENTO
    }
}
