/*
 * Asks Firebase Authentication to send a password-reset email to the address the user typed, and
 * reports the outcome in a label. The recover button runs AzioneRecuperaPassword, which stops on
 * an empty field and otherwise waits asynchronously for Firebase. The back button just finishes,
 * returning to the screen that opened this one.
 */
package com.renvilia.renvilia

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase

class PasswordDimenticataActivity : AppCompatActivity() {

    companion object {
        fun sendIntent(context: Context) {
            val intent = Intent(context, PasswordDimenticataActivity::class.java).apply { }
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_password_dimenticata)

        findViewById<Button>(R.id.btnRecuperaPasswordDimenticata).setOnClickListener {
            AzioneRecuperaPassword()
        }

        findViewById<Button>(R.id.btnTornaLoginPasswordDimenticata).setOnClickListener {
            finish()
        }
    }

    private fun AzioneRecuperaPassword() {
        val lblEsito = findViewById<TextView>(R.id.lblEsitoPasswordDimenticata)
        val txtEmail = findViewById<EditText>(R.id.EditTextEmailPasswordDimenticata)
        // Sent as typed, with no trimming; an empty address is refused by Firebase with an
        // exception, so it is stopped here.
        val email: String = txtEmail.text.toString()
        if (email.isEmpty()) {
            // Returns early so no request reaches Firebase; the label keeps this message until the
            // next attempt overwrites it.
            lblEsito.text = "Attenzione! Scrivi l'indirizzo email."
            return
        }


        val firebaseAuth = Firebase.auth

        // The listener runs on the main thread, which is why it can write to lblEsito directly.
        firebaseAuth.sendPasswordResetEmail(email).addOnCompleteListener { task ->
            if (task.isSuccessful) {
                Log.d("RecuperoPassword", "Email sent.")
                lblEsito.text = "FATTO! Abbiamo inviato un'email al tuo indirizzo con le istruzioni per recuperare la password."
            } else {
                // On failure the text comes from Firebase's own localized error message instead of
                // a fixed string.
                lblEsito.text = task.exception?.localizedMessage.toString()
            }
        }
    }

    private fun ChiudiTastiera() {
        val inputmethodManager =
            getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        inputmethodManager.hideSoftInputFromWindow(window.decorView.windowToken, 0)
    }

}
