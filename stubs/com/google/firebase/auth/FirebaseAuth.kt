/*
 * STAND-IN for Firebase Authentication (a sign-in service, not served here). The accounts are
 * the data file's "Account" (standin.Archivio.account): a listed e-mail and password signs in,
 * anything else fails. The signed-in user lasts for the process until signOut. The id token is
 * recorded in Archivio.token (token -> uid), where the portal stand-in reads it back; the
 * password-reset mails "sent" go to Archivio.mailReset.
 */
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseException
import standin.Archivio
import standin.Compiti

class FirebaseAuth private constructor() {
    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> = Compiti.esegui {
        val utente = Archivio.conLock {
            val (parola, uid) = Archivio.account[email]
                ?: throw FirebaseException("There is no user record corresponding to this identifier. The user may have been deleted.")
            if (parola != password) throw FirebaseException("The password is invalid or the user does not have a password.")
            FirebaseUser(uid, email)
        }
        currentUser = utente
        AuthResult(utente)
    }

    fun signOut() {
        currentUser = null
    }

    /** Come il vero, un indirizzo vuoto si rifiuta subito, con un'eccezione e senza Task. */
    fun sendPasswordResetEmail(email: String): Task<Void> {
        require(email.isNotEmpty()) { "Given String is empty or null" }
        return Compiti.senzaRisultato { Archivio.conLock {
            if (email !in Archivio.account) {
                throw FirebaseException("There is no user record corresponding to this identifier. The user may have been deleted.")
            }
            Archivio.mailReset.add(email)
        } }
    }

    companion object {
        private val istanza = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = istanza
    }
}

class FirebaseUser internal constructor(val uid: String, val email: String?) {
    private var token: String? = null

    /** Lo stesso token finché non si chiede di rinnovarlo; ogni volta registrato per il portale. */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> = Compiti.esegui {
        val attuale = token?.takeIf { !forceRefresh } ?: ("tok-" + Archivio.nuovoId()).also { token = it }
        Archivio.conLock { Archivio.token[attuale] = uid }
        GetTokenResult(attuale)
    }
}

class GetTokenResult internal constructor(val token: String?)

class AuthResult internal constructor(val user: FirebaseUser?)
