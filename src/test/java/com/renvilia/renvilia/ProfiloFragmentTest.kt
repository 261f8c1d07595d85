/*
 * Drives the info and profile tabs and the closing-days screen through the running app, after
 * signing in as rider or mediator. Most tests open a tab with apriScheda, then read labels or
 * click buttons and check the results. The link buttons' outgoing intents are checked against
 * pagine. Closing days are checked in three places: the stored Giorni_Chiusura list in Archivio,
 * the rows of ChiusureActivity, and the confirmation message. regoleDeiGiorniDiChiusura calls the
 * ChiusurePunto helpers directly with fixed dates.
 */
package com.renvilia.renvilia

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.firebase.Timestamp
import com.renvilia.renvilia.classi.ChiusurePunto
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import standin.Archivio
import java.util.Calendar
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class ProfiloFragmentTest : ProvaApp() {

    /**
     * Index-aligned with pulsanti: apriLink clicks in that order and the result is compared to
     * this list as a whole, so reordering either list alone fails both link tests.
     */
    private val pagine = listOf(
        "https://portale-bagagli.example/ComeFunziona.aspx", "https://portale-bagagli.example/about",
        "https://portale-bagagli.example/faq", "https://portale-bagagli.example/Privacy",
        "https://portale-bagagli.example/terms"
    )
    private val pulsanti = listOf(R.id.btnComaFunziona, R.id.btnAboutUs, R.id.btnFaq, R.id.btnPrivacy, R.id.btnTermini)

    /**
     * Signs in, taps a bottom-navigation item and returns the root view of the fragment now
     * primary in the nav host; the double-bang makes the test fail at once if no fragment is
     * shown.
     */
    private fun apriScheda(email: String, password: String, voce: Int): View {
        val activity = avviaCome(email, password)
        activity.findViewById<View>(voce).performClick()
        nav.attendi()
        return activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment_activity_main)!!
            .childFragmentManager.primaryNavigationFragment!!.requireView()
    }

    private fun View.testo(id: Int) = findViewById<TextView>(id).text.toString()

    /** Clicks the five link buttons and gives the pages the app asked another app to show. */
    private fun apriLink(schermo: View): List<String> {
        pulsanti.forEach { schermo.findViewById<View>(it).performClick(); nav.segui() }
        // Every recorded outgoing intent must be ACTION_VIEW; its data string is the page URL.
        return nav.altreApp.map { assertEquals(Intent.ACTION_VIEW, it.action); it.dataString!! }
    }

    /**
     * Reads the point's stored closing timestamps and turns each into a day key; sorting makes the
     * check ignore stored order, while duplicates are kept so a day written twice still fails the
     * comparison.
     */
    private fun giorniChiusi(): List<String> =
        (Archivio.documento("Anagrafica_Mediatori/MedCentraleMilano001")!!["Giorni_Chiusura"] as List<*>)
            .map { ChiusurePunto.chiave((it as Timestamp).toDate()) }.sorted()

    /**
     * Key of the local day giorni days from now, in the default zone the base class sets to
     * Europe/Rome; chiave(7) is a week ahead.
     */
    private fun chiave(giorni: Int) = ChiusurePunto.chiave(Calendar.getInstance().apply { add(Calendar.DATE, giorni) }.time)

    /**
     * Each child of listaChiusure is one row: child 0 is the date label and child 1 the reopen
     * button, as the closing test uses them.
     */
    private fun righe(chiusure: ChiusureActivity): List<ViewGroup> {
        val lista = chiusure.findViewById<ViewGroup>(R.id.listaChiusure)
        return (0 until lista.childCount).map { lista.getChildAt(it) as ViewGroup }
    }

    /** Confirms the latest dialog and gives its message. */
    private fun conferma(): String {
        // The message is read before the positive button is clicked, so the caller gets the text
        // the user confirmed.
        val dialogo = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        val messaggio = shadowOf(dialogo).message.toString()
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        nav.attendi()
        return messaggio
    }

    /** Midnight UTC of the local day [giorni] days from today, as the date picker gives it. */
    private fun giornoUtc(giorni: Int): Long {
        val locale = Calendar.getInstance().apply { add(Calendar.DATE, giorni) }
        // clear() zeroes hours, minutes and milliseconds, so only the local date survives. At
        // 00:30 in Rome on 10 March, which is 23:30 UTC on 9 March, the result is 10 March 00:00
        // UTC.
        return Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            clear(); set(locale.get(Calendar.YEAR), locale.get(Calendar.MONTH), locale.get(Calendar.DAY_OF_MONTH))
        }.timeInMillis
    }

    @Test
    fun infoApreLeCinquePagineEMostraLaVersione() {
        val info = apriScheda("rider@renvilia.test", "rider123", R.id.navigation_info)
        assertEquals("Versione: 1.4.17", info.testo(R.id.lblVersione))
        assertEquals(pagine, apriLink(info))
    }

    @Test
    fun ilProfiloMostraIDatiDelMediatoreEILink() {
        val profilo = apriScheda("mediatore@renvilia.test", "mediatore123", R.id.navigation_profilo)
        assertEquals("Edicola Centrale di Sara Conti", profilo.testo(R.id.lblRagioneSociale))
        assertEquals("Via Torino 12, 20123 Milano", profilo.testo(R.id.lblIndirizzo))
        assertEquals(listOf("Sara", "Conti", "mediatore@renvilia.test", "Mediatore"),
            listOf(R.id.lblNome, R.id.lblCognome, R.id.lblEmail, R.id.lblRuolo).map { profilo.testo(it) })
        // Only the mediator sees the closing button; for the rider it is GONE.
        assertEquals(View.VISIBLE, profilo.findViewById<View>(R.id.btnImpostaChiusura).visibility)
        assertEquals("Versione: 1.4.17", profilo.testo(R.id.lblVersione))
        assertEquals(pagine, apriLink(profilo))
    }

    @Test
    fun senzaAziendaNeChiusure() {
        val profilo = apriScheda("rider@renvilia.test", "rider123", R.id.navigation_profilo)
        assertEquals("Davide", profilo.testo(R.id.lblNome))
        assertEquals("Rider", profilo.testo(R.id.lblRuolo))
        assertEquals(View.GONE, profilo.findViewById<View>(R.id.lblRagioneSociale).visibility)
        assertEquals(View.GONE, profilo.findViewById<View>(R.id.lblIndirizzo).visibility)
        assertEquals(View.GONE, profilo.findViewById<View>(R.id.btnImpostaChiusura).visibility)
    }

    @Test
    fun ilMediatoreChiudeOggiEUnPeriodoERiapreUnGiorno() {
        val profilo = apriScheda("mediatore@renvilia.test", "mediatore123", R.id.navigation_profilo)
        profilo.findViewById<Button>(R.id.btnImpostaChiusura).performClick()
        nav.segui()
        // The cast fails the test if the button did not lead to ChiusureActivity.
        val chiusure = nav.cima as ChiusureActivity
        // The closing day already held, a week from now.
        assertEquals(1, righe(chiusure).size)
        assertEquals(View.GONE, chiusure.findViewById<View>(R.id.txtNessunaChiusura).visibility)

        // Today: three of the point's orders, pickups and returns, fall on it.
        chiusure.findViewById<View>(R.id.btnChiusoOggi).performClick()
        nav.attendi()
        // Saving happens only after the dialog is confirmed, so the stored list then holds today
        // plus the day already held.
        assertTrue(conferma().endsWith("3 ordini del punto cadono in quei giorni."))
        assertEquals(listOf(chiave(0), chiave(7)), giorniChiusi())

        // Tomorrow and the day after: a pickup and a return of the point.
        chiusure.findViewById<View>(R.id.btnAggiungiPeriodo).performClick()
        nav.attendi()
        // MaterialDatePicker exposes no public way to pick dates, so reflection reaches its
        // private date selector. The first select sets the start of the range and the second its
        // end, as the stored keys 1 and 2 show.
        val periodo = chiusure.supportFragmentManager.findFragmentByTag("periodo_chiusura") as MaterialDatePicker<*>
        val selettore = MaterialDatePicker::class.java.getDeclaredField("dateSelector").apply { isAccessible = true }.get(periodo)
        val scegli = selettore.javaClass.getMethod("select", Long::class.javaPrimitiveType)
        scegli.invoke(selettore, giornoUtc(1))
        scegli.invoke(selettore, giornoUtc(2))
        periodo.dialog!!.findViewById<View>(com.google.android.material.R.id.confirm_button).performClick()
        nav.attendi()
        assertTrue(conferma().endsWith("2 ordini del punto cadono in quei giorni."))
        assertEquals(listOf(chiave(0), chiave(1), chiave(2), chiave(7)), giorniChiusi())
        // Four rows, one for each stored day, so the list is rebuilt after the save.
        assertEquals(4, righe(chiusure).size)

        // Tomorrow reopened.
        (righe(chiusure)[1].getChildAt(1) as Button).performClick()
        conferma()
        assertEquals(listOf(chiave(0), chiave(2), chiave(7)), giorniChiusi())
        // Row labels are expected as the full Italian weekday and date in Rome time, built from
        // the same midnight that ChiusurePunto uses.
        val formato = SimpleDateFormat("EEEE d MMMM yyyy", Locale.ITALIAN).apply { timeZone = TimeZone.getTimeZone("Europe/Rome") }
        assertEquals(listOf(chiave(0), chiave(2), chiave(7)).map { formato.format(ChiusurePunto.mezzanotte(it)) },
            righe(chiusure).map { (it.getChildAt(0) as TextView).text.toString() })
        assertEquals(View.GONE, chiusure.findViewById<View>(R.id.txtErroreChiusure).visibility)
    }

    @Test
    fun senzaGiorniEConIlPuntoMancanteSiVedeLErrore() {
        // Points the app at a mediator with no document, then opens the screen directly without
        // signing in: the list is empty, no orders match, and the save fails, which shows the
        // error text.
        preferenze.edit().putString("ID_MEDIATORE_ATTUALE", "MedInesistente0000001").commit()
        val chiusure = nav.avvia(ChiusureActivity::class.java)
        assertEquals(View.VISIBLE, chiusure.findViewById<View>(R.id.txtNessunaChiusura).visibility)

        chiusure.findViewById<View>(R.id.btnChiusoOggi).performClick()
        nav.attendi()
        assertTrue(conferma().endsWith("Nessun ordine del punto cade in quei giorni."))
        val errore = chiusure.findViewById<TextView>(R.id.txtErroreChiusure)
        assertEquals(View.VISIBLE, errore.visibility)
        assertEquals("Chiusura non salvata. Controlla la connessione e riprova.", errore.text.toString())
    }

    @Test
    fun regoleDeiGiorniDiChiusura() {
        // A period crossing the change to summer time keeps one key a day; reversed, it is empty.
        assertEquals(listOf("2027-03-27", "2027-03-28", "2027-03-29"), ChiusurePunto.giorniDelPeriodo("2027-03-27", "2027-03-29"))
        assertEquals(emptyList<String>(), ChiusurePunto.giorniDelPeriodo("2027-03-29", "2027-03-27"))

        // Only days from today on, one per date, in order; a day already held is not written twice.
        val oggi = ChiusurePunto.mezzanotte("2027-03-10")
        val giorni = listOf("2027-03-12", "2027-03-09", "2027-03-10", "2027-03-12").map { ChiusurePunto.mezzanotte(it) }
        assertEquals(listOf("2027-03-10", "2027-03-12"), ChiusurePunto.futuri(giorni, oggi).map { ChiusurePunto.chiave(it) })
        // Of the keys 10 and 11, the 10th is already among the held days, so only the 11th needs
        // writing.
        assertEquals(listOf("2027-03-11"), ChiusurePunto.daAggiungere(listOf("2027-03-10", "2027-03-11"), giorni))

        // An order counts for the leg the point handles, and never once closed or cancelled.
        val date = setOf("2027-03-10")
        val giorno = ChiusurePunto.mezzanotte("2027-03-10")
        val altro = ChiusurePunto.mezzanotte("2027-03-11")
        // Point P has the second leg, whose day is in the set, so the order counts even though the
        // first leg, on the 11th, belongs to Q.
        assertTrue(ChiusurePunto.ordineToccato("P", date, "qdZo2CVwDW4X8c3azNyf", "Q", altro, "P", giorno))
        // Here P's leg falls on the 11th, outside the set, so the order does not count even though
        // Q's leg is on the 10th.
        assertFalse(ChiusurePunto.ordineToccato("P", date, "qdZo2CVwDW4X8c3azNyf", "Q", giorno, "P", altro))
        // Both legs are P's and on the 10th, yet the result is false; only the third argument
        // differs from the cases above.
        assertFalse(ChiusurePunto.ordineToccato("P", date, "T5wdGNLRh1JI285AwVbS", "P", giorno, "P", giorno))
    }
}
