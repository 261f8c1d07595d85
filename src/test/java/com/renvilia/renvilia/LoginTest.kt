/*
 * Drives the sign-in flows end to end on Robolectric through the shared nav helper. It covers
 * login with right and wrong credentials, password reset, privacy acceptance, the per-role data
 * saved after login, and logout. Each step acts on the activity on top of nav's stack, then calls
 * nav.segui so that any activity started or finished is followed before the assertions run.
 * Results are read from the shared preferences, from FirebaseAuth and from Archivio, whose
 * mailReset list shows which reset mails were sent.
 */
package com.renvilia.renvilia

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import standin.Archivio

class LoginTest : ProvaApp() {
    /**
     * Returns the view's text as a plain String, so assertions compare strings rather than
     * CharSequence objects.
     */
    private fun testo(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * Always types into the activity currently on top, so it must only be called while
     * LoginActivity is there. Afterwards segui follows whatever screen the click opened, or
     * changes nothing when the login failed.
     */
    private fun accedi(email: String, password: String) {
        nav.cima.findViewById<EditText>(R.id.txtEmail).setText(email)
        nav.cima.findViewById<EditText>(R.id.txtPassword).setText(password)
        nav.cima.findViewById<Button>(R.id.btnAccedi).performClick()
        nav.segui()
    }

    /**
     * Reads how many rows the Home order list's adapter holds; a positive count means the orders
     * were loaded after login.
     */
    private fun ordiniOggi(main: Activity): Int =
        main.findViewById<android.widget.ListView>(R.id.ListViewOrdini).adapter.count

    @Test
    fun accessoConCoppiaGiustaCaricaLaHomeEConSbagliataMostraIlMessaggio() {
        // Privacy is already accepted here, so a good login goes straight to Home. The rider test
        // below leaves this value unset and gets the privacy screen first.
        preferenze.edit().putString("PrivacyAccettata", "SI").commit()
        nav.avvia(MainActivity::class.java)
        assertTrue(nav.cima is LoginActivity)

        // A wrong password, and then an empty email, both end on the same message and leave
        // LoginActivity on top.
        accedi("admin@renvilia.test", "sbagliata")
        assertEquals("Attenzione! Utente o password errati.", testo(nav.cima, R.id.lblEsito))
        accedi("", "admin123")
        assertEquals("Attenzione! Utente o password errati.", testo(nav.cima, R.id.lblEsito))
        assertTrue(nav.cima is LoginActivity)

        accedi("admin@renvilia.test", "admin123")
        assertTrue(nav.cima is MainActivity)
        // Once the role is loaded, the admin account's role id is saved under ID_RUOLO_UTENTE.
        assertEquals("RyTqrDq6VoRm5rgYfImE", preferenze.getString("ID_RUOLO_UTENTE", ""))
        assertTrue(ordiniOggi(nav.cima) > 0)

        // Già dentro: la schermata di login si chiude da sola.
        assertTrue(Robolectric.buildActivity(LoginActivity::class.java).setup().get().isFinishing)
    }

    @Test
    fun recuperoPasswordRegistraLaMailOMostraIlFallimento() {
        // Starts on LoginActivity directly; the reset screen is opened from its button and
        // followed with segui.
        val login = nav.avvia(LoginActivity::class.java)
        login.findViewById<Button>(R.id.btnPasswordDimenticata).performClick()
        nav.segui()
        val schermata = nav.cima as PasswordDimenticataActivity
        schermata.findViewById<Button>(R.id.btnRecuperaPasswordDimenticata).performClick()
        // Uses attendi rather than segui because the reset answer arrives asynchronously but no
        // screen change is expected.
        nav.attendi()
        assertEquals("Attenzione! Scrivi l'indirizzo email.", testo(schermata, R.id.lblEsitoPasswordDimenticata))

        schermata.findViewById<EditText>(R.id.EditTextEmailPasswordDimenticata).setText("nessuno@renvilia.test")
        schermata.findViewById<Button>(R.id.btnRecuperaPasswordDimenticata).performClick()
        nav.attendi()
        // An unknown address shows the error text coming from Firebase Auth, and no reset mail is
        // recorded.
        assertTrue(testo(schermata, R.id.lblEsitoPasswordDimenticata).contains("no user record"))
        assertTrue(Archivio.mailReset.isEmpty())

        schermata.findViewById<EditText>(R.id.EditTextEmailPasswordDimenticata).setText("rider@renvilia.test")
        schermata.findViewById<Button>(R.id.btnRecuperaPasswordDimenticata).performClick()
        nav.attendi()
        assertTrue(testo(schermata, R.id.lblEsitoPasswordDimenticata).startsWith("FATTO!"))
        // After the successful request there is exactly one reset mail, sent to the known address.
        assertEquals(listOf("rider@renvilia.test"), Archivio.mailReset)

        // The back button closes the reset screen, and segui then follows until LoginActivity is
        // on top again.
        schermata.findViewById<Button>(R.id.btnTornaLoginPasswordDimenticata).performClick()
        nav.segui()
        assertTrue(nav.cima is LoginActivity)
    }

    @Test
    fun accettazionePrivacySalvaSiELaHomeProsegue() {
        // PrivacyAccettata is unset here, so after a successful login the privacy screen opens
        // before Home.
        nav.avvia(MainActivity::class.java)
        accedi("rider@renvilia.test", "rider123")
        val privacy = nav.cima as AccettazionePrivacyTerminiActivity
        val pulsante = privacy.findViewById<View>(R.id.btnAccettaPrivacy)
        // The accept button stays hidden until the switch is turned on.
        assertEquals(View.GONE, pulsante.visibility)

        privacy.findViewById<CompoundButton>(R.id.switchPrivacy).isChecked = true
        assertEquals(View.VISIBLE, pulsante.visibility)
        pulsante.performClick()
        nav.segui()

        // Accepting stores "SI", and Home then opens with the rider account's role id saved.
        assertEquals("SI", preferenze.getString("PrivacyAccettata", ""))
        assertTrue(nav.cima is MainActivity)
        assertEquals("vWbmd0rHAQMi39GmmBpX", preferenze.getString("ID_RUOLO_UTENTE", ""))
        assertTrue(ordiniOggi(nav.cima) > 0)
    }

    @Test
    fun ilRuoloCaricatoSalvaDatiUtenteFornitoreMediatoreEGruppo() {
        val main = avviaCome("mediatore@renvilia.test", "mediatore123")
        // DatiUtente holds the user's record as JSON text, so the name and role are checked as
        // substrings.
        assertTrue(preferenze.getString("DatiUtente", "")!!.contains("\"Nome\":\"Sara\""))
        assertTrue(preferenze.getString("DatiUtente", "")!!.contains("\"Ruolo\":\"Mediatore\""))
        assertEquals("uidMediatore01", preferenze.getString("ID_AUTH_FIREBASE", ""))
        assertEquals("FornMilanoBagagli001", preferenze.getString("ID_FORNITORE_ATTUALE", ""))
        assertEquals("MedCentraleMilano001", preferenze.getString("ID_MEDIATORE_ATTUALE", ""))
        // For the mediator role, the earnings entry of the bottom menu is shown.
        val menu = main.findViewById<BottomNavigationView>(R.id.nav_view).menu
        assertTrue(menu.findItem(R.id.navigation_guadagni).isVisible)

        // Il gruppo carica i suoi mediatori prima degli ordini.
        FirebaseAuth.getInstance().signOut()
        // Signs in through FirebaseAuth without using the login screen; attendi lets the sign-in
        // task finish before Home starts.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("gruppo@renvilia.test", "gruppo123")
        nav.attendi()
        // A new Navigatore gives Home its own empty stack, so Home starts as the first activity
        // with the group account already signed in.
        val gruppo = Navigatore().avvia(MainActivity::class.java)
        assertEquals("ZvWBhUjwjXOB6V5SQ48U", preferenze.getString("ID_RUOLO_UTENTE", ""))
        // The group's mediator ids are stored as a string set, so their order does not matter.
        assertEquals(setOf("MedCentraleMilano001", "MedStazioneMilano002"),
            preferenze.getStringSet("MEDIATORI_GRUPPO", null))
        // The group role hides the floating QR button.
        assertEquals(View.GONE, gruppo.findViewById<View>(R.id.floatingActionButton).visibility)
        assertTrue(ordiniOggi(gruppo) > 0)
    }

    @Test
    fun esciChiedeConfermaDimenticaLUtenteEApreIlLogin() {
        val main = avviaCome("gruppo@renvilia.test", "gruppo123")
        main.findViewById<View>(R.id.btnEsci).performClick()
        // Robolectric keeps the last dialog shown; the logout button is expected to have opened an
        // androidx AlertDialog asking for confirmation.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Sei sicuro?", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // Confirming signs the user out and opens LoginActivity, which segui follows.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        nav.segui()

        assertTrue(nav.cima is LoginActivity)
        assertNull(FirebaseAuth.getInstance().currentUser)
        // Every per-user key must be removed, not just emptied. Each key is also passed as the
        // assertion message, so a failure names the key that was left behind.
        for (chiave in listOf("ID_RUOLO_UTENTE", "ID_AUTH_FIREBASE", "ID_FORNITORE_ATTUALE",
                "ID_MEDIATORE_ATTUALE", "DatiUtente", "ID_GRUPPO_ATTUALE", "MEDIATORI_GRUPPO")) {
            assertFalse(chiave, preferenze.contains(chiave))
        }
    }
}
