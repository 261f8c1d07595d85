/*
 * Tests the calendar tab for two roles: the month label, which days carry the "con ordini" mark,
 * the today and selection markers, Monday-first columns, month paging, and the order list of a
 * chosen day. Each test signs in through avviaCome, taps the tab, and works on the fragment view
 * that apriCalendario returns. Expected days are computed from the Ordini_Clienti collection in
 * Archivio by giorni, so the assertions follow the data rather than fixed dates. Where a test
 * edits an order's pickup time, the edit is made before the screen opens so the fragment loads the
 * changed value.
 */
package com.renvilia.renvilia

import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentReference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import standin.Archivio
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * nav, preferenze and avviaCome come from ProvaApp.
 */
class CalendarioFragmentTest : ProvaApp() {

    private fun apriCalendario(email: String, password: String): View {
        val activity = avviaCome(email, password)
        activity.findViewById<View>(R.id.navigation_calendario).performClick()
        nav.attendi()
        // The calendar is the primary navigation fragment inside the NavHost fragment; the !! fail
        // the test if the tab did not open it.
        return activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment_activity_main)!!
            .childFragmentManager.primaryNavigationFragment!!.requireView()
    }

    private fun celle(schermo: View): List<TextView> {
        val griglia = schermo.findViewById<ViewGroup>(R.id.contenitoreGriglia)
        // The grid holds rows of cells in display order, so a cell's index modulo 7 is its column;
        // the day number is the cell's txtGiorno child.
        return (0 until griglia.childCount).map { griglia.getChildAt(it) as ViewGroup }
            .flatMap { riga -> (0 until riga.childCount).map { riga.getChildAt(it).findViewById<TextView>(R.id.txtGiorno) } }
    }

    /**
     * single throws unless exactly one cell shows the number, so padding cells must not repeat a
     * day of the month.
     */
    private fun cella(schermo: View, giorno: Int) = celle(schermo).single { it.text == giorno.toString() }

    /**
     * A day counts as marked when its cell container's contentDescription ends with "con ordini".
     * Its text is parsed with toInt, so every marked cell must show a number.
     */
    private fun segnati(schermo: View): Set<Int> = celle(schermo)
        .filter { (it.parent as View).contentDescription?.endsWith("con ordini") == true }
        .map { it.text.toString().toInt() }.toSet()

    /**
     * The days of the month [mesi] months from this one that hold the pickup of an order in the
     * stand-in whose [campi] point at [id].
     */
    private fun giorni(mesi: Int, id: String, vararg campi: String): Set<Int> {
        // Only the year and month of this Calendar are compared below; starting from day 1 keeps
        // the month arithmetic independent of today's date.
        val mese = Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1); add(Calendar.MONTH, mesi) }
        // An order counts when any of the given reference fields points at the ID. Only
        // Data_Ora_Ritiro is read, and it must be a Timestamp or the cast fails. The day is taken
        // in the default time zone.
        return Archivio.collezione("Ordini_Clienti").values
            .filter { ordine -> campi.any { (ordine[it] as? DocumentReference)?.id == id } }
            .map { Calendar.getInstance().apply { time = (it["Data_Ora_Ritiro"] as Timestamp).toDate() } }
            .filter { it.get(Calendar.YEAR) == mese.get(Calendar.YEAR) && it.get(Calendar.MONTH) == mese.get(Calendar.MONTH) }
            .map { it.get(Calendar.DAY_OF_MONTH) }.toSet()
    }

    /**
     * Days marked for the mediator's point: an order counts when the point is its main, pickup or
     * return mediator.
     */
    private fun delPunto(mesi: Int) =
        giorni(mesi, "MedCentraleMilano001", "Mediatore", "Mediatore_Ritiro", "Mediatore_Riconsegna")

    private fun nomeMese(mesi: Int): String {
        val mese = Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1); add(Calendar.MONTH, mesi) }
        // LLLL is the standalone month name, which Italian writes in lower case; the first letter
        // is upper-cased to match the label, so "marzo" becomes "Marzo".
        return SimpleDateFormat("LLLL yyyy", Locale.ITALIAN).format(mese.time).replaceFirstChar { it.titlecase(Locale.ITALIAN) }
    }

    /**
     * Resource ID the cell's background drawable was created from, or null when the cell has no
     * background.
     */
    private fun sfondo(cella: TextView) = cella.background?.let { shadowOf(it).createdFromResId }

    @Test
    fun ilMeseSegnaOggiLaSceltaEIGiorniConRitiriDelMediatore() {
        // Il ritiro del mese dopo il 10 del mese prossimo (nei dati è a oggi+35: a fine mese salterebbe un mese).
        Archivio.documento("Ordini_Clienti/ORD013BagDayMeseDopo")!!["Data_Ora_Ritiro"] =
            Timestamp(Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 10); add(Calendar.MONTH, 1) }.time)
        // Opened after the data edit above, so the grid is built from the moved pickup date.
        val schermo = apriCalendario("mediatore@renvilia.test", "mediatore123")
        val oggi = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)

        assertEquals(nomeMese(0), schermo.findViewById<TextView>(R.id.lblMese).text.toString())
        assertEquals(delPunto(0), segnati(schermo))
        assertEquals(R.drawable.cerchio_giorno_selezionato, sfondo(cella(schermo, oggi)))
        // Monday first: today's column is its weekday.
        val settimana = listOf(Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY,
            Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY)
        // Example: on a Wednesday DAY_OF_WEEK maps to index 2, so today's cell index modulo 7 must
        // be 2, which needs the padding before day 1 to fill the row from Monday.
        assertEquals(settimana.indexOf(Calendar.getInstance().get(Calendar.DAY_OF_WEEK)),
            celle(schermo).indexOf(cella(schermo, oggi)) % 7)

        // Another day chosen: today keeps its own mark, with orders.
        val altro = (1..28).first { it != oggi && it !in segnati(schermo) }
        (cella(schermo, altro).parent as View).performClick()
        // The selected marker moves to the tapped day.
        assertEquals(R.drawable.cerchio_giorno_selezionato, sfondo(cella(schermo, altro)))
        assertEquals(R.drawable.cerchio_oggi_prenotato, sfondo(cella(schermo, oggi)))
        val prenotato = segnati(schermo).firstOrNull { it != oggi }
        // Checked only when this month has a marked day other than today.
        if (prenotato != null) assertEquals(R.drawable.cerchio_giorno_prenotato, sfondo(cella(schermo, prenotato)))

        schermo.findViewById<View>(R.id.btnMeseSuccessivo).performClick()
        nav.attendi()
        assertEquals(nomeMese(1), schermo.findViewById<TextView>(R.id.lblMese).text.toString())
        assertEquals(delPunto(1), segnati(schermo))
        // Keeps the previous comparison from passing on two empty sets; the pickup moved at the
        // start of the test places at least one order in the next month.
        assertTrue(delPunto(1).isNotEmpty())

        // Two taps from the next month land on the previous month; a single attendi follows both.
        schermo.findViewById<View>(R.id.btnMesePrecedente).performClick()
        schermo.findViewById<View>(R.id.btnMesePrecedente).performClick()
        nav.attendi()
        assertEquals(nomeMese(-1), schermo.findViewById<TextView>(R.id.lblMese).text.toString())
        assertEquals(delPunto(-1), segnati(schermo))
    }

    @Test
    fun ilRiderVedeSoloIRitiriEleRiconsegneSue() {
        val schermo = apriCalendario("rider@renvilia.test", "rider123")
        val suoi = { mesi: Int -> giorni(mesi, "uidRider01", "Rider_Ritiro", "Rider_Riconsegna") }
        // The rider's days must differ from the point's, or matching them would not show that the
        // view is filtered by rider.
        assertTrue(suoi(0) != delPunto(0))
        assertEquals(suoi(0), segnati(schermo))
        schermo.findViewById<View>(R.id.btnMeseSuccessivo).performClick()
        nav.attendi()
        assertEquals(suoi(1), segnati(schermo))
    }

    @Test
    fun unGiornoElencaIRitiriInOrdineEApreIlDettaglio() {
        // The last of today's pickups moved to the earliest hour: the list follows the hour.
        Archivio.documento("Ordini_Clienti/OR3003BagTimeOggi003")!!["Data_Ora_Ritiro"] =
            Timestamp(Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 7); set(Calendar.MINUTE, 0) }.time)
        val schermo = apriCalendario("mediatore@renvilia.test", "mediatore123")
        val oggi = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
        val lista = schermo.findViewById<ListView>(R.id.listViewOrdiniCalendario)
        val nessuno = schermo.findViewById<View>(R.id.lblNessunOrdine)

        // Days 1 to 28 exist in every month; the first unmarked day other than today is expected
        // to have no pickups.
        val vuoto = (1..28).first { it != oggi && it !in segnati(schermo) }
        (cella(schermo, vuoto).parent as View).performClick()
        nav.attendi()
        assertEquals(View.VISIBLE, nessuno.visibility)
        assertEquals(View.GONE, lista.visibility)

        (cella(schermo, oggi).parent as View).performClick()
        nav.attendi()
        assertEquals(View.GONE, nessuno.visibility)
        // Rows come straight from the adapter rather than from the ListView's children, so rows
        // that are not laid out are checked too.
        val righe = (0 until lista.adapter.count).map { lista.adapter.getView(it, null, lista) }
        assertEquals(listOf("Luca Neri", "Marco Bianchi", "Giulia Verdi"),
            righe.map { it.findViewById<TextView>(R.id.txtNomeCognomeCliente).text.toString().substringBefore("\n") })
        assertEquals(listOf("Ordine confermato", "Assegnato rider trasferimento", "Bagagli depositati"),
            righe.map { it.findViewById<TextView>(R.id.txtStatoOrdine).text.toString() })

        // Tapping the third row should store its order ID in the ID_Ordine preference, which the
        // last assertion reads.
        lista.performItemClick(righe[2], 2, 0)
        nav.segui()
        assertTrue(nav.cima is DettaglioOrdineActivity)
        assertEquals("OR2002BagStopOggi002", preferenze.getString("ID_Ordine", ""))
    }
}
