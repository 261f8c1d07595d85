package com.renvilia.renvilia

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.Switch
import androidx.appcompat.app.AppCompatActivity

/**
 * Shows the privacy page and records acceptance once the switch is on and the button pressed.
 */
class AccettazionePrivacyTerminiActivity : AppCompatActivity() {
        private lateinit var webView: WebView
        private lateinit var btnAccettaPrivacy:Button
        private lateinit var switchPrivacy:Switch

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setContentView(R.layout.activity_accettazione_privacy_termini)

            // Inizializza la WebView, il pulsante e lo switch
            webView = findViewById(R.id.webView)
            btnAccettaPrivacy = findViewById(R.id.btnAccettaPrivacy)
            switchPrivacy = findViewById(R.id.switchPrivacy)

            btnAccettaPrivacy.setOnClickListener {
                ConfermoPrivacyTermini()
            }

            switchPrivacy.setOnCheckedChangeListener { _, _ -> ControlloCheck() }

            // Imposta il listener per lo switch
            switchPrivacy.setOnCheckedChangeListener { _, _ ->
                ControlloCheck()
            }

        }

    /**
     * Runs on every return to the screen, so the page reloads and the button follows the switch
     * again each time.
     */
    override fun onResume() {
        super.onResume()
        // Abilita JavaScript nella WebView
        webView.settings.javaScriptEnabled = true

        // Carica l'URL nella WebView
        val url = "https://app-privacy.example/Privacy"
        webView.loadUrl(url)

        // Il pulsante resta nascosto finché lo switch non è attivo
        ControlloCheck()
    }

    /**
     * Keeps the button's visibility in step with the switch; called on every switch change.
     */
    fun ControlloCheck()
    {
        // Mostra il pulsante solo se lo switch è attivo
        if (switchPrivacy.isChecked) {
            btnAccettaPrivacy.visibility = View.VISIBLE
            return
        }
        btnAccettaPrivacy.visibility = View.GONE
    }


    /**
     * Stores acceptance as the string "SI" under "PrivacyAccettata"; readers must compare against
     * that exact value.
     */
    fun ConfermoPrivacyTermini()
    {

            val prefs: SharedPreferences = getSharedPreferences("PREFERENCE_NAME", MODE_PRIVATE)
            val editor = prefs.edit() // Ottieni l'editor per modificare SharedPreferences

            editor.putString("PrivacyAccettata","SI")

            // commit() writes synchronously, so the flag is on disk before finish() closes the
            // screen.
            editor.commit() // Salva le modifiche

            // Chiudi l'activity una volta accettata la privacy
            finish()

    }

         companion object {
            /**
             * Starts the screen with no extras.
             */
            fun sendIntent(context: Context) {
                val i = Intent(context, AccettazionePrivacyTerminiActivity::class.java)
                context.startActivity(i)
            }
        }


}
