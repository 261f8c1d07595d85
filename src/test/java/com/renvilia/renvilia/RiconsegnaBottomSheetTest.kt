/*
 * Drives the return and extension bottom sheet through the Home screen under Robolectric, using
 * order data in Archivio and checking outcomes through Portale. Each test first calls home(),
 * which adds an overdue Bag Time order, signs in as admin and returns the Home fragment. It then
 * taps an action on that order's row with apri(), which waits for the quote to load. The
 * assertions read the quote rows, the amount to charge, the dialogs and toasts, the order
 * documents left afterwards and whether the row disappears from the list. The last test calls
 * Riconsegna.esitoRegistrato directly on hand-built log entries.
 */
package com.renvilia.renvilia

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.timepicker.MaterialTimePicker
import com.google.firebase.Timestamp
import com.renvilia.renvilia.classi.Riconsegna
import com.renvilia.renvilia.ui.home.HomeFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import standin.Archivio
import standin.Portale
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class RiconsegnaBottomSheetTest : ProvaApp() {

    private val bagTime = "ORR016BagTimeRicons" // Marco Bianchi, Bag Time, 1 L, Visa salvata, 3 € pagati
    private val bagDay = "OR8008BagDayChiud008"  // Giulia Verdi, Bag Day, 1 L, nessun metodo salvato

    /** Un Bag Time scaduto ieri e ancora in deposito, con la carta salvata. */
    private fun bagTimeDaChiudere() {
        val ordini = Archivio.collezione("Ordini_Clienti")
        // Shallow copy of the Bag Day order, so the new order takes over every field it does not
        // override; the bagDay document must already exist or !! throws.
        ordini[bagTime] = LinkedHashMap(ordini[bagDay]!!).apply {
            put("TipoServizio", "3")
            put("Cliente", Archivio.riferimento("Utenti/uidCliente01"))
            put("Data_Ora_Ritiro", Timestamp(Archivio.istante("oggi-1T10:00")))
            put("Data_Ora_Riconsegna", Timestamp(Archivio.istante("oggi-1T11:00")))
            put("totaleCostoCliente", "3.00")
            put("Metodo_Pagamento_Autorizzato", true)
            put("Metodo_Pagamento_Descrizione", "Visa •••• 4242")
        }
    }

    private fun home(): HomeFragment {
        // Must run before sign-in so that Home's first load already includes the Bag Time order.
        bagTimeDaChiudere()
        val activity = avviaCome("admin@renvilia.test", "admin123")
        nav.attendi()
        return activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment_activity_main)!!
            .childFragmentManager.primaryNavigationFragment as HomeFragment
    }

    /** Le righe della fascia "Da chiudere" (quelle con i pulsanti delle azioni). */
    private fun fascia(home: HomeFragment): List<View> {
        val lista = home.requireView().findViewById<ListView>(R.id.ListViewOrdini)
        // Each row is inflated fresh, with a null convertView. Only rows that have the main action
        // button are kept, which are the rows of the to-close band.
        return (0 until lista.adapter.count).map { lista.adapter.getView(it, null, lista) }
            .filter { it.findViewById<View?>(R.id.btnAzionePrincipale) != null }
    }

    /** Tocca [pulsante] sulla riga di [cliente] nella fascia e restituisce il foglio aperto. */
    private fun apri(home: HomeFragment, cliente: String, pulsante: Int): RiconsegnaBottomSheet {
        // Matches on the start of the name text, so the row can carry more after the name. If no
        // row matches, first() throws NoSuchElementException.
        fascia(home).first { it.testo(R.id.txtNomeCognomeCliente).startsWith(cliente) }
            .findViewById<View>(pulsante).performClick()
        nav.attendi()
        val foglio = home.childFragmentManager.findFragmentByTag("riconsegna") as RiconsegnaBottomSheet
        // The sheet is found by its "riconsegna" tag. The quote counts as loaded once the progress
        // bar is GONE.
        aspetta { foglio.view?.findViewById<View>(R.id.progressPreventivo)?.visibility == View.GONE }
        return foglio
    }

    private fun aspetta(condizione: () -> Boolean) {
        // Runs the main looper up to 60 times and stops as soon as the condition holds. If it
        // never holds, it returns without failing, so callers still assert afterwards.
        repeat(60) { if (condizione()) return; nav.attendi() }
    }

    /**
     * Non-breaking spaces become plain spaces, so the expected strings can write amounts like
     * "19,00 €" with an ordinary space.
     */
    private fun View.testo(id: Int) = findViewById<TextView>(id).text.toString().replace('\u00a0', ' ')

    private fun righe(foglio: RiconsegnaBottomSheet): List<String> {
        val contenitore = foglio.requireView().findViewById<LinearLayout>(R.id.contenitoreRighePreventivo)
        // Each quote row becomes the texts of its TextView children joined by single spaces, for
        // example "Già pagato" and "-3,00 €" give "Già pagato -3,00 €".
        return (0 until contenitore.childCount).map { i ->
            val riga = contenitore.getChildAt(i) as ViewGroup
            (0 until riga.childCount).joinToString(" ") { (riga.getChildAt(it) as TextView).text }.replace('\u00a0', ' ')
        }
    }

    /**
     * Pre-order walk: the view itself comes first, then every descendant, depth first.
     */
    private fun tutte(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { tutte(v.getChildAt(it)) } else emptyList()

    private inline fun <reified T : View> viste(v: View): List<T> = tutte(v).filterIsInstance<T>()

    /**
     * The test at 223 changes Stato_Ordine through this same map, and the app then sees the new
     * state.
     */
    private fun ordine(id: String) = Archivio.conLock { Archivio.collezione("Ordini_Clienti")[id]!! }

    private fun dialogo() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    /** Sceglie il giorno nel calendario e l'ora con la tastiera del selettore, come farebbe il punto. */
    private fun scegliGiornoEOra(foglio: RiconsegnaBottomSheet, giorno: Date, ora: String, minuti: String) {
        foglio.requireView().findViewById<View>(R.id.btnDataRiconsegna).performClick()
        nav.attendi()
        val calendario = (foglio.childFragmentManager.findFragmentByTag("giorno_riconsegna") as MaterialDatePicker<*>)
            .dialog!!.window!!.decorView
        val locale = Calendar.getInstance().apply { time = giorno }
        val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            // The calendar grid identifies days by midnight UTC in millis. The local day, month
            // and year are therefore copied onto a cleared UTC calendar, so yesterday gives the
            // same grid key whatever the device time zone.
            clear(); set(locale.get(Calendar.YEAR), locale.get(Calendar.MONTH), locale.get(Calendar.DAY_OF_MONTH))
        }.timeInMillis
        // Il calendario si apre sul mese di oggi: un giorno del mese prima si raggiunge con la freccia.
        if (viste<GridView>(calendario).none { g -> (0 until g.adapter.count).any { g.adapter.getItem(it) == utc } }) {
            // Steps back by one month only, so the chosen day must fall in the current or the
            // previous month.
            calendario.findViewById<View>(R.id.month_navigation_previous).performClick()
            nav.attendi()
        }
        val griglia = viste<GridView>(calendario).first { g -> (0 until g.adapter.count).any { g.adapter.getItem(it) == utc } }
        val posizione = (0 until griglia.adapter.count).first { griglia.adapter.getItem(it) == utc }
        // Adapter positions count from the start of the grid, while child views count from the
        // first visible one, hence the subtraction.
        griglia.performItemClick(griglia.getChildAt(posizione - griglia.firstVisiblePosition), posizione, 0)
        calendario.findViewById<View>(R.id.confirm_button).performClick()
        nav.attendi()

        val orologio = (foglio.childFragmentManager.findFragmentByTag("ora_riconsegna") as MaterialTimePicker)
            .dialog!!.window!!.decorView
        // Switches the time picker to keyboard entry so the hour and minute can be typed rather
        // than dialled.
        orologio.findViewById<View>(R.id.material_timepicker_mode_button).performClick()
        nav.attendi()
        viste<EditText>(orologio.findViewById(R.id.material_hour_text_input)).first().setText(ora)
        viste<EditText>(orologio.findViewById(R.id.material_minute_text_input)).first().setText(minuti)
        orologio.findViewById<View>(R.id.material_timepicker_ok_button).performClick()
        nav.attendi()
        // A new day and time triggers a new quote; this waits for it to load before the caller
        // asserts.
        aspetta { foglio.requireView().findViewById<View>(R.id.progressPreventivo).visibility == View.GONE }
    }

    @Test
    fun ilPreventivoDellaRiconsegnaSegueIlGiornoELOraScelti() {
        val foglio = apri(home(), "Marco Bianchi", R.id.btnAzionePrincipale)
        val v = foglio.requireView()
        // Yesterday is the booked day, so it is formatted as dd/MM to build the expected
        // "Prenotato" line.
        val ieri = Calendar.getInstance().apply { add(Calendar.DATE, -1) }.time
        val giorno = SimpleDateFormat("dd/MM", Locale.ITALIAN).format(ieri)
        assertEquals("Riconsegna bagagli", v.testo(R.id.txtTitoloRiconsegna))
        assertEquals("Marco Bianchi · Bag Time · 1 bagaglio", v.testo(R.id.txtOrdineRiconsegna))
        assertEquals("Prenotato: $giorno 10:00 → $giorno 11:00", v.testo(R.id.txtPeriodoPrenotato))

        // Riconsegna adesso: dal ritiro di ieri il Bag Time costerebbe più di due Bag Day.
        assertTrue(v.testo(R.id.btnDataRiconsegna).startsWith("Oggi alle "))
        // From 10:00 yesterday until now, Bag Time would cost more than Bag Day. The quote
        // therefore charges two days at 11,00 € (22,00 €), less the 3,00 € already paid, which
        // leaves 19,00 €.
        assertEquals(listOf("Bagagli grandi: 1 × 2 giorni 22,00 €", "Già pagato -3,00 €"), righe(foglio))
        assertEquals("19,00 €", v.testo(R.id.txtDaAddebitare))
        assertEquals("Carta salvata: Visa •••• 4242", v.testo(R.id.txtMetodoPagamento))
        assertTrue(v.testo(R.id.txtAvvisoPreventivo).startsWith("Il Bag Time costerebbe più del Bag Day: si paga come Bag Day."))
        assertEquals("Addebita 19,00 € e chiudi", v.testo(R.id.btnAddebitaEChiudi))
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.btnLinkPagamento).visibility)

        // Riconsegnati ieri alle 12:00: due ore di Bag Time.
        scegliGiornoEOra(foglio, ieri, "12", "00")
        assertTrue(v.testo(R.id.btnDataRiconsegna).endsWith(" alle 12:00"))
        // A return at 12:00 yesterday is two hours after pickup: 6,00 € less the 3,00 € paid
        // leaves 3,00 €, and the Bag Day notice goes away.
        assertEquals(listOf("Bagagli grandi: 1 × 2 ore 6,00 €", "Già pagato -3,00 €"), righe(foglio))
        assertEquals("3,00 €", v.testo(R.id.txtDaAddebitare))
        assertFalse(v.testo(R.id.txtAvvisoPreventivo).contains("Bag Day"))
        assertEquals("Addebita 3,00 € e chiudi", v.testo(R.id.btnAddebitaEChiudi))
    }

    @Test
    fun lAddebitoRifiutatoChiudeLOrdineConIlLinkDiPagamento() {
        val home = home()
        val foglio = apri(home, "Marco Bianchi", R.id.btnAzionePrincipale)
        // The first tap only opens a confirmation dialog; the charge runs after its positive
        // button is pressed.
        foglio.requireView().findViewById<View>(R.id.btnAddebitaEChiudi).performClick()
        assertEquals("Addebito 19,00 € su Visa •••• 4242 e chiudo l'ordine di Marco Bianchi?",
            shadowOf(dialogo()).message.toString().replace('\u00a0', ' '))
        dialogo().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The sheet closing is the sign that the operation has finished.
        aspetta { home.childFragmentManager.findFragmentByTag("riconsegna") == null }

        assertEquals("La carta del cliente ha rifiutato l'addebito. Link di pagamento inviato al cliente. " +
            "Ordine chiuso, il pagamento resta in sospeso.", ShadowToast.getTextOfLatestToast())
        val o = ordine(bagTime)
        assertEquals(Portale.STATO_COMPLETATO, Portale.stato(o))
        val registro = o["Riconsegna_Registro"] as Map<*, *>
        assertEquals("link_pagamento", registro["Azione"])
        // The log stores the amount with a dot as the decimal mark, while the UI shows "19,00 €".
        assertEquals("19.00", registro["Importo"])
        val sospeso = o["Pagamento_In_Sospeso"] as Map<*, *>
        assertEquals(1L, sospeso["Tentativi"])
        assertEquals("19.00", sospeso["Importo"])
        // The order must also show a "link_pagamento" mail in Portale.postaInviata.
        assertTrue(Portale.postaInviata.any { it.idOrdine == bagTime && it.modello == "link_pagamento" })
        // Home ha ricaricato: l'ordine chiuso esce dalla fascia.
        aspetta { fascia(home).none { it.testo(R.id.txtNomeCognomeCliente).startsWith("Marco Bianchi") } }
        assertTrue(fascia(home).none { it.testo(R.id.txtNomeCognomeCliente).startsWith("Marco Bianchi") })
    }

    @Test
    fun laProrogaSenzaAddebitoSpostaLaRiconsegna() {
        val home = home()
        val prevista = (ordine(bagDay)["Data_Ora_Riconsegna"] as Timestamp).toDate()
        val foglio = apri(home, "Giulia Verdi", R.id.btnAncoraInDeposito)
        val v = foglio.requireView()
        // Whole days late, rounded up. For example, 1.2 days late gives (1.2 + 0.99999…) days
        // divided by one day, which is 2. Exactly one day gives 1.
        val giorni = (System.currentTimeMillis() - prevista.time + 86_399_999L) / 86_400_000L
        assertEquals("Ancora in deposito", v.testo(R.id.txtTitoloRiconsegna))
        assertEquals(View.GONE, v.findViewById<View>(R.id.gruppoDataRiconsegna).visibility)
        assertTrue(v.testo(R.id.txtInfoProroga).startsWith("$giorni giorni di ritardo · nuova riconsegna "))
        // The late fee is 11 € per large bag per day, so 2 days late reads "1 × 2 giorni 22,00 €".
        assertEquals(listOf("Ritardo · Bagagli grandi: 1 × $giorni giorni ${11 * giorni},00 €"), righe(foglio))
        assertEquals("Nessun metodo di pagamento salvato", v.testo(R.id.txtMetodoPagamento))
        assertEquals("Invia link di pagamento (${11 * giorni},00 €)", v.testo(R.id.btnAddebitaEChiudi))

        v.findViewById<View>(R.id.btnChiudiSenzaAddebito).performClick()
        viste<EditText>(dialogo().window!!.decorView).first().setText("  Cliente abituale ")
        dialogo().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        aspetta { home.childFragmentManager.findFragmentByTag("riconsegna") == null }

        assertEquals("Deposito prolungato.", ShadowToast.getTextOfLatestToast())
        val o = ordine(bagDay)
        val proroga = (o["Proroghe"] as List<*>).last() as Map<*, *>
        assertEquals("senza_addebito", proroga["Azione"])
        assertEquals("Cliente abituale", proroga["Motivo"])
        // The new return time is the old one moved forward by exactly the rounded-up days.
        assertEquals(Date(prevista.time + giorni * 86_400_000L), (o["Data_Ora_Riconsegna"] as Timestamp).toDate())
        // After the extension the order is in the state with this id, and its row leaves the
        // to-close band.
        assertEquals("E4PhSmYGawmnwd9hB0yh", Portale.stato(o))
        aspetta { fascia(home).none { it.testo(R.id.txtNomeCognomeCliente).startsWith("Giulia Verdi") } }
        assertTrue(fascia(home).none { it.testo(R.id.txtNomeCognomeCliente).startsWith("Giulia Verdi") })
    }

    @Test
    fun erroriDelPortale_riprovaEOrdineCambiatoNelFrattempo() {
        val home = home()
        val o = ordine(bagTime)
        // Qualcuno ha chiuso l'ordine dopo che Home lo ha caricato: niente preventivo, si può riprovare.
        Archivio.conLock { o["Stato_Ordine"] = Portale.rifStato(Portale.STATO_COMPLETATO) }
        val foglio = apri(home, "Marco Bianchi", R.id.btnAzionePrincipale)
        val v = foglio.requireView()
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.txtErroreRiconsegna).visibility)
        assertEquals("L'ordine non è in uno stato che permette questa operazione.", v.testo(R.id.txtErroreRiconsegna))
        assertEquals("Riprova", v.testo(R.id.btnAddebitaEChiudi))

        // Putting this state back makes the order closable again, so Riprova must reload a valid
        // quote.
        Archivio.conLock { o["Stato_Ordine"] = Portale.rifStato("E4PhSmYGawmnwd9hB0yh") }
        v.findViewById<View>(R.id.btnAddebitaEChiudi).performClick()
        // Riprova reloads the quote; the test waits for that reload to end.
        aspetta { v.findViewById<View>(R.id.progressPreventivo).visibility == View.GONE }
        assertEquals(View.GONE, v.findViewById<View>(R.id.txtErroreRiconsegna).visibility)
        assertEquals("Addebita 19,00 € e chiudi", v.testo(R.id.btnAddebitaEChiudi))

        // Lo stato cambia fra preventivo ed esecuzione: si avvisa e il foglio si chiude.
        Archivio.conLock { o["Stato_Ordine"] = Portale.rifStato("Gbb5NHsqBg33VsMz0WRm") }
        v.findViewById<View>(R.id.btnChiudiSenzaAddebito).performClick()
        // The quote was built before the state change at 237, so the confirmed action must be
        // refused with the "updated by someone else" toast.
        dialogo().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        aspetta { home.childFragmentManager.findFragmentByTag("riconsegna") == null }
        assertEquals("L'ordine è stato aggiornato da qualcun altro nel frattempo.", ShadowToast.getTextOfLatestToast())
        // A refused action leaves no Riconsegna_Registro on the order.
        assertNull(o["Riconsegna_Registro"])
    }

    @Test
    fun lEsitoIncertoSiRicostruisceDalRegistroDellOrdine() {
        val chiusura = mapOf("Preventivo" to "p1", "Azione" to "addebita", "Importo" to "12,50")
        // The close log counts only when its Preventivo matches the quote asked for. The amount
        // "12,50", written with a comma, comes back as BigDecimal 12.50.
        val ok = Riconsegna.esitoRegistrato(chiusura, null, Riconsegna.CHIUDI, "p1")!!
        assertTrue(ok.addebitato)
        assertEquals(BigDecimal("12.50"), ok.importoAddebitato)
        assertNull(Riconsegna.esitoRegistrato(chiusura, null, Riconsegna.CHIUDI, "p2"))
        // Per la proroga conta l'ultima voce di quel preventivo.
        val proroghe = listOf(
            mapOf("Preventivo" to "p2", "Azione" to "addebita"),
            mapOf("Preventivo" to "p2", "Azione" to "link_pagamento", "Importo" to "8.00"),
            mapOf("Preventivo" to "p3", "Azione" to "senza_addebito"))
        // Two p2 entries exist; the later one, link_pagamento, decides, so the result is not
        // charged but has the link sent.
        val proroga = Riconsegna.esitoRegistrato(chiusura, proroghe, Riconsegna.PROLUNGA, "p2")!!
        assertFalse(proroga.addebitato)
        assertTrue(proroga.linkInviato)
        // With no close log and no extension entry for p1, there is no recorded outcome, so the
        // result is null.
        assertNull(Riconsegna.esitoRegistrato(null, proroghe, Riconsegna.PROLUNGA, "p1"))
    }
}
