/*
 * Hosts the bottom navigation, bound to the navigation controller, and a floating button that
 * opens QrReaderActivity. The visible entries depend on the role id stored under ID_RUOLO_UTENTE
 * in shared preferences. AggiornaVociPerRuolo applies them at creation and again through a
 * listener whenever that key changes, between registration in onCreate and removal in onDestroy.
 */
package com.renvilia.renvilia

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.findNavController
import androidx.navigation.ui.setupWithNavController
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.renvilia.renvilia.classi.GruppoMediatori
import com.renvilia.renvilia.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding
    private val preferenze by lazy {
        getSharedPreferences("PREFERENCE_NAME", MODE_PRIVATE)
    }
    /**
     * Kept in a field because SharedPreferences holds its change listeners only weakly, so a
     * lambda passed inline could be collected and stop firing.
     */
    private val ascoltaRuolo = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == "ID_RUOLO_UTENTE") {
            AggiornaVociPerRuolo()
        }
    }

    private companion object {
        /**
         * Roles that see the earnings tab, matched by exact string equality against the stored
         * role.
         */
        val RUOLI_CON_GUADAGNI = setOf(
            "RyTqrDq6VoRm5rgYfImE",
            "eEAf67qBKZFZ20vTn2G2",
            "nZvHLXbLGuLml5tpTLuB",
            "ZvWBhUjwjXOB6V5SQ48U"
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val navView: BottomNavigationView = binding.navView

        val navController = findNavController(R.id.nav_host_fragment_activity_main)
        findViewById<FloatingActionButton>(R.id.floatingActionButton).setOnClickListener {
            startActivity(Intent(this, QrReaderActivity::class.java))
        }
        navView.setupWithNavController(navController)
        // Applied once before the listener is registered, so the menu is right from the start;
        // later role changes arrive through ascoltaRuolo.
        AggiornaVociPerRuolo()
        preferenze.registerOnSharedPreferenceChangeListener(ascoltaRuolo)
    }

    override fun onDestroy() {
        preferenze.unregisterOnSharedPreferenceChangeListener(ascoltaRuolo)
        super.onDestroy()
    }

    private fun AggiornaVociPerRuolo() {
        // With no stored role, the empty string matches none of RUOLI_CON_GUADAGNI, so earnings
        // stay hidden and info is shown.
        val ruolo = preferenze.getString("ID_RUOLO_UTENTE", "").orEmpty()
        val puoVederePremi = ruolo in RUOLI_CON_GUADAGNI
        binding.navView.menu.apply {
            findItem(R.id.navigation_guadagni).isVisible = puoVederePremi
            findItem(R.id.navigation_info).isVisible = !puoVederePremi
        }
        findViewById<View>(R.id.floatingActionButton).visibility =
            if (ruolo == GruppoMediatori.RUOLO_GRUPPO) View.GONE else View.VISIBLE
    }
}
