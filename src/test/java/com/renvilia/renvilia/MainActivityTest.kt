/*
 * Checks that MainActivity sets its bottom menu and its QR button from the stored role id, and
 * that it opens the login screen when no user is signed in.
 */
package com.renvilia.renvilia

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class MainActivityTest : ProvaApp() {
    @Test
    fun leVociEIlPulsanteQrSeguonoIlRuolo() {
        // This is the role id the rider account stores after login. It is written before the
        // activity is built, so the first layout already uses it.
        preferenze.edit().putString("ID_RUOLO_UTENTE", "vWbmd0rHAQMi39GmmBpX").commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val menu = activity.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.nav_view).menu
        val pulsante = activity.findViewById<View>(R.id.floatingActionButton)
        assertFalse(menu.findItem(R.id.navigation_guadagni).isVisible)
        assertTrue(menu.findItem(R.id.navigation_info).isVisible)
        assertEquals(View.VISIBLE, pulsante.visibility)

        // The group role: earnings instead of info, and no QR button.
        preferenze.edit().putString("ID_RUOLO_UTENTE", "ZvWBhUjwjXOB6V5SQ48U").commit()
        // The activity is not recreated, yet the menu and the button are expected to follow the
        // preference change.
        assertTrue(menu.findItem(R.id.navigation_guadagni).isVisible)
        assertFalse(menu.findItem(R.id.navigation_info).isVisible)
        assertEquals(View.GONE, pulsante.visibility)
    }

    @Test
    fun senzaUtenteSiApreIlLogin() {
        // With no signed-in user, the segui inside avvia follows the LoginActivity that
        // MainActivity starts.
        nav.avvia(MainActivity::class.java)
        assertTrue(nav.cima is LoginActivity)
    }
}
