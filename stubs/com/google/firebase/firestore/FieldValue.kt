/*
 * STAND-IN for Cloud Firestore (not served here): the update sentinels the app uses.
 */
package com.google.firebase.firestore

abstract class FieldValue internal constructor() {
    internal class ArrayUnion(val elementi: List<Any?>) : FieldValue()
    internal class ArrayRemove(val elementi: List<Any?>) : FieldValue()

    companion object {
        /** Aggiunge alla lista gli elementi che non ci sono già. */
        @JvmStatic
        fun arrayUnion(vararg elementi: Any): FieldValue = ArrayUnion(elementi.toList())

        /** Toglie dalla lista ogni elemento uguale a uno di questi. */
        @JvmStatic
        fun arrayRemove(vararg elementi: Any): FieldValue = ArrayRemove(elementi.toList())
    }
}
