/*
 * Signs a user in with email and password through Firebase Authentication, and closes once a user
 * is signed in. The login button starts an asynchronous sign-in that either closes the screen or
 * shows an error. onResume also closes the screen whenever a session already exists.
 */
package com.renvilia.renvilia

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase

class LoginActivity : AppCompatActivity() {
    private lateinit var auth: FirebaseAuth;

    companion object {
        fun sendIntent(context: Context) {
            val intent = Intent(context, LoginActivity::class.java).apply { }
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_login)

        // Must be set before any click handler runs, since AzioneLogin reads this lateinit field.
        auth = Firebase.auth

        findViewById<Button>(R.id.btnAccedi).setOnClickListener {
            AzioneLogin()
        }

        findViewById<Button>(R.id.btnPasswordDimenticata).setOnClickListener {
            AzionePasswordDimenticata()
        }
    }

    private fun AzionePasswordDimenticata() {
        PasswordDimenticataActivity.sendIntent(this)
    }

    private fun ChiudiTastiera() {
        val inputmethodManager =
            getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        inputmethodManager.hideSoftInputFromWindow(window.decorView.windowToken, 0)
    }

    private fun AzioneLogin() {
        val lblEsito = findViewById<TextView>(R.id.lblEsito)
        // Clears the previous outcome so an old error does not stay visible while a new attempt
        // runs.
        lblEsito.text = ""
        ChiudiTastiera()

        val txtEmail = findViewById<EditText>(R.id.txtEmail).text;
        val txtPassword = findViewById<EditText>(R.id.txtPassword).text;
        val email = txtEmail.toString()
        val password = txtPassword.toString()

        // An empty field gets the same message as a rejected sign-in, and no request is sent
        // unless both values are present.
        if (email.isEmpty() || password.isEmpty()) {
            lblEsito.text = "Attenzione! Utente o password errati."
        } else {
            // Binding the listener to this activity removes it when the activity stops, so a late
            // result does not reach a stopped screen.
            auth.signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(this) { task ->
                    if (task.isSuccessful) {
                        val user = auth.currentUser
                        val firebaseId = user?.uid.toString()
                        finish()
                    } else {
                        lblEsito.text = "Attenzione! Utente o password errati."
                    }
                }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs after onCreate too, so a session still valid from an earlier launch skips the login
        // form.
        VerificaLogin()
    }


    private fun VerificaLogin() {
        auth = Firebase.auth
        val user = auth.currentUser
        if (user != null) {
            val firebaseId = user.uid
            finish()
        }
    }

}
