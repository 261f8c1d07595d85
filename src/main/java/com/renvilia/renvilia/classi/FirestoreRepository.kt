/*
 * Reads users and roles from Firestore and delivers the results asynchronously through callbacks
 * instead of returning them. Each method sets the model's ID from the document id after mapping. A
 * failed read reports an empty list or null. Because of that, callers cannot tell a failure apart
 * from an empty collection or a missing document.
 */
package com.renvilia.renvilia.classi

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import com.renvilia.renvilia.model.ruoli_model
import com.renvilia.renvilia.model.utenti_model

class FirestoreRepository {

    private val db = FirebaseFirestore.getInstance()

    fun getUtenti(callback: (List<utenti_model>) -> Unit) {
        db.collection("Utenti").get()
            .addOnSuccessListener { result ->
                val lista = result.map { documento ->
                    documento.toObject(utenti_model::class.java).apply {
                        setID(documento.id)
                    }
                }
                callback(lista)
            }
            .addOnFailureListener { callback(emptyList()) }
    }

    fun getUtenteById(userId: String, callback: (utenti_model?) -> Unit) {
        db.collection("Utenti").document(userId).get()
            .addOnSuccessListener { snapshot ->
                val utente = if (snapshot != null && snapshot.exists()) {
                    snapshot.toObject(utenti_model::class.java)?.apply {
                        setID(snapshot.id)
                    }
                } else {
                    null
                }
                callback(utente)
            }
            .addOnFailureListener { callback(null) }
    }

    fun getRuolo(ruoloReference: DocumentReference, callback: (ruoli_model?) -> Unit) {
        ruoloReference.get()
            .addOnSuccessListener { snapshot ->
                val ruolo = snapshot?.toObject(ruoli_model::class.java)?.apply {
                    ID = snapshot.id
                }
                callback(ruolo)
            }
            .addOnFailureListener { callback(null) }
    }
}
