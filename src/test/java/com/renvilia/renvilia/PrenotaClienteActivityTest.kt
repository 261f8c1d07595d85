/*
 * Tests the counter booking screen a mediator opens from Home. It covers the pickup point and
 * services loaded from the portal, the luggage counters and their limit of 20, the pickup day and
 * time pickers, the portal's quote, order creation and the portal's refusal, and the parsing
 * helpers in ServizioDiretto. Each test opens the screen through apriPrenota and waits with
 * aspetta until loading ends, because the portal's answers arrive asynchronously. The pickers are
 * driven by reflection into the Material date and time pickers, and days are handled as UTC
 * midnights, the form MaterialDatePicker selections use. Setup changes go straight into Archivio's
 * tables, some of them under Archivio.conLock.
 */
package com.renvilia.renvilia

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.timepicker.MaterialTimePicker
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentReference
import com.renvilia.renvilia.classi.ServizioDiretto
import com.renvilia.renvilia.ui.home.HomeFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.json.JSONObject
import org.robolectric.shadows.ShadowAlertDialog
import standin.Archivio
import java.math.BigDecimal
import java.util.Calendar
import java.util.TimeZone

class PrenotaClienteActivityTest : ProvaApp() {

    /**
     * Checks the condition up to 60 times, running nav.attendi between checks. If the condition
     * never holds, it returns quietly and the assertion that follows reports the failure.
     */
    private fun aspetta(condizione: () -> Boolean) {
        repeat(60) { if (condizione()) return; nav.attendi() }
    }

    /** Il mediatore entra e tocca la riga di prenotazione in Home. */
    private fun apriPrenota(): PrenotaClienteActivity {
        // The mediator's Home shows the booking row only once its data has arrived, hence the wait
        // before the row is checked.
        val main = avviaCome("mediatore@renvilia.test", "mediatore123")
        val riga = main.findViewById<View>(R.id.rigaPrenotaCliente)
        aspetta { riga.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, riga.visibility)
        riga.performClick()
        nav.segui()
        val prenota = nav.cima as PrenotaClienteActivity
        // The progress bar disappears once the portal's point and services have been loaded.
        aspetta { prenota.findViewById<View>(R.id.progressPrenota).visibility == View.GONE }
        return prenota
    }

    private fun <T : View> PrenotaClienteActivity.v(id: Int): T = findViewById(id)
    private fun PrenotaClienteActivity.testo(id: Int) = v<TextView>(id).text.toString()
    /**
     * Taps the view volte times in a row, then lets the looper and the pending tasks run once for
     * all of the taps.
     */
    private fun PrenotaClienteActivity.tocca(id: Int, volte: Int = 1) {
        repeat(volte) { v<View>(id).performClick() }
        nav.attendi()
    }

    /** Mezzanotte UTC del giorno locale fra [giorni] giorni, come la vuole il calendario. */
    private fun giornoUtc(giorni: Int): Long = mezzanotteUtc(Calendar.getInstance().apply { add(Calendar.DATE, giorni) })

    /**
     * Copies only the local year, month and day into a cleared UTC calendar. For example, 00:30
     * local time at +02:00 still maps to that same day's 00:00 UTC, not to the day before.
     */
    private fun mezzanotteUtc(locale: Calendar): Long = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
        clear(); set(locale.get(Calendar.YEAR), locale.get(Calendar.MONTH), locale.get(Calendar.DAY_OF_MONTH))
    }.timeInMillis

    /** I giorni fino all'ultimo del ritiro, quello fra 60 × 24 ore (il 59° o il 61° se in mezzo cambia l'ora e si è vicini alla mezzanotte). */
    private fun giorniAlLimite(): Int =
        ((mezzanotteUtc(Calendar.getInstance().apply { timeInMillis += 60 * 86_400_000L }) - giornoUtc(0)) / 86_400_000L).toInt()

    /**
     * The screen shows its date picker under the tag "giorno_ritiro".
     */
    private fun PrenotaClienteActivity.calendario() =
        supportFragmentManager.findFragmentByTag("giorno_ritiro") as MaterialDatePicker<*>

    /** Sceglie il ritiro coi due selettori: il giorno fra [giorni] giorni, poi l'ora; dà l'ora da cui partiva l'orologio. */
    private fun PrenotaClienteActivity.scegliRitiro(giorni: Int, ora: Int, minuto: Int): Pair<Int, Int> {
        // Tapping the pickup button shows the date picker. The day is set through its private
        // dateSelector field instead of by clicking the calendar grid.
        tocca(R.id.btnRitiroPrevisto)
        val calendario = calendario()
        val selettore = MaterialDatePicker::class.java.getDeclaredField("dateSelector")
            .apply { isAccessible = true }.get(calendario)
        // select takes the UTC midnight of the wanted day, as built by giornoUtc.
        selettore.javaClass.getMethod("select", Long::class.javaPrimitiveType).invoke(selettore, giornoUtc(giorni))
        // Confirming the date opens the time picker, which is then found by its own tag.
        calendario.dialog!!.findViewById<View>(com.google.android.material.R.id.confirm_button).performClick()
        nav.attendi()
        val orologio = supportFragmentManager.findFragmentByTag("ora_ritiro") as MaterialTimePicker
        // Read before any change, so callers can check which time the clock started from.
        val partenza = orologio.hour to orologio.minute
        // Hour and minute are set on the picker's private time model, and then its OK button is
        // pressed.
        val modello = MaterialTimePicker::class.java.getDeclaredField("time").apply { isAccessible = true }.get(orologio)
        modello.javaClass.getMethod("setHourOfDay", Int::class.javaPrimitiveType).apply { isAccessible = true }.invoke(modello, ora)
        modello.javaClass.getMethod("setMinute", Int::class.javaPrimitiveType).apply { isAccessible = true }.invoke(modello, minuto)
        orologio.dialog!!.findViewById<View>(com.google.android.material.R.id.material_timepicker_ok_button).performClick()
        nav.attendi()
        return partenza
    }

    @Test
    fun puntoEServiziDalPortale() {
        val prenota = apriPrenota()
        // With only one point, the screen shows it as text and hides the spinner.
        assertEquals(View.VISIBLE, prenota.v<View>(R.id.txtPuntoUnico).visibility)
        assertEquals("RenviLia Point Centrale · Via Torino 12, 20123 Milano", prenota.testo(R.id.txtPuntoUnico))
        assertEquals(View.GONE, prenota.v<View>(R.id.spinnerPunto).visibility)
        assertTrue(prenota.v<View>(R.id.btnBagDay).isEnabled)
        assertTrue(prenota.v<View>(R.id.btnBagTime).isEnabled)
        assertTrue(prenota.v<View>(R.id.btnPrincipalePrenota).isEnabled)
        assertEquals(View.GONE, prenota.v<View>(R.id.txtErrorePrenota).visibility)

        // Il portale spegne il servizio mentre Home mostra ancora la riga.
        prenota.tocca(R.id.btnAnnullaPrenota)
        // Cancelling returns to Home, whose booking row is still visible.
        nav.segui()
        @Suppress("UNCHECKED_CAST")
        Archivio.conLock { (Archivio.tabelle["_Tariffe"] as MutableMap<String, Any?>)["Punti"] = emptyMap<String, Any?>() }
        // Reopening the screen from the stale Home row shows the error and disables the main
        // button.
        nav.cima.findViewById<View>(R.id.rigaPrenotaCliente).performClick()
        nav.segui()
        val spenta = nav.cima as PrenotaClienteActivity
        aspetta { spenta.v<View>(R.id.txtErrorePrenota).visibility == View.VISIBLE }
        assertEquals("La prenotazione per i clienti al banco non è attiva per il tuo account.", spenta.testo(R.id.txtErrorePrenota))
        assertFalse(spenta.v<View>(R.id.btnPrincipalePrenota).isEnabled)
    }

    @Test
    fun bagagliERitiro() {
        val prenota = apriPrenota()
        // Almeno un bagaglio: il meno sull'unico piccolo non toglie nulla.
        prenota.tocca(R.id.btnMenoPiccoli)
        // The count starts at one small item; the minus button leaves it at 1.
        assertEquals("1", prenota.testo(R.id.txtPiccoli))
        // Il personalizzato del punto (Bag Day) conta nel massimo di 20.
        assertEquals(View.VISIBLE, prenota.v<View>(R.id.rigaPersonalizzati).visibility)
        // The row for the point's custom item appears for the btnBagDay service, with the name the
        // portal gives it.
        assertEquals("Bicicletta", prenota.testo(R.id.txtNomePersonalizzati))
        prenota.tocca(R.id.btnPiuPersonalizzati, 2)
        prenota.tocca(R.id.btnPiuPiccoli, 20)
        // With 2 custom items, twenty taps on small stop at 18, so the total stays at 20.
        assertEquals("18", prenota.testo(R.id.txtPiccoli))
        assertEquals("2", prenota.testo(R.id.txtPersonalizzati))
        // At 20 the large counter cannot go up, and its plus button is disabled.
        prenota.tocca(R.id.btnPiuGrandi)
        assertEquals("0", prenota.testo(R.id.txtGrandi))
        assertFalse(prenota.v<View>(R.id.btnPiuGrandi).isEnabled)
        // Col Bag Time la riga sparisce e i personalizzati non contano più.
        prenota.tocca(R.id.btnBagTime)
        // For btnBagTime the custom items are hidden and do not count, so the 18 small items leave
        // room for 2 large ones.
        assertEquals(View.GONE, prenota.v<View>(R.id.rigaPersonalizzati).visibility)
        assertTrue(prenota.v<View>(R.id.btnPiuGrandi).isEnabled)
        // Riempiti i 20 col Bag Time, tornando al Bag Day i personalizzati si tagliano al massimo.
        prenota.tocca(R.id.btnPiuGrandi, 2)
        // Back on btnBagDay, 18 + 2 = 20 are already taken, so the custom items are cut from 2 to
        // 0 and their plus button is disabled.
        prenota.tocca(R.id.btnBagDay)
        assertEquals("0", prenota.testo(R.id.txtPersonalizzati))
        assertFalse(prenota.v<View>(R.id.btnPiuPersonalizzati).isEnabled)

        // Il ritiro proposto dal punto per il Bag Day: la chiusura delle 19:30.
        val proposto = prenota.testo(R.id.btnRitiroPrevisto)
        // The proposed pickup is the point's closing time for this service.
        assertTrue(proposto, proposto.endsWith("alle 19:30"))
        prenota.tocca(R.id.btnRitiroPrevisto)
        val calendario = prenota.calendario()
        // The calendar opens on the proposed day: today if the label starts with "Oggi", otherwise
        // tomorrow.
        assertEquals(giornoUtc(if (proposto.startsWith("Oggi")) 0 else 1), calendario.selection)
        // Reads the constraints the picker was built with, so the date validator can be tested
        // directly.
        val vincoli = calendario.requireArguments().getParcelable<CalendarConstraints>("CALENDAR_CONSTRAINTS_KEY")!!
        // Valid days run from today through giorniAlLimite days ahead; yesterday and the day after
        // the limit are rejected.
        assertTrue(vincoli.dateValidator.isValid(giornoUtc(0)))
        assertTrue(vincoli.dateValidator.isValid(giornoUtc(giorniAlLimite())))
        assertFalse(vincoli.dateValidator.isValid(giornoUtc(-1)))
        assertFalse(vincoli.dateValidator.isValid(giornoUtc(giorniAlLimite() + 1)))
        calendario.dismiss()
        nav.attendi()

        // The clock opened on the proposed 19:30. After picking 10:15 two days ahead, the label
        // shows that time with a date not worded as Oggi or Domani.
        assertEquals(19 to 30, prenota.scegliRitiro(2, 10, 15))
        assertTrue(prenota.testo(R.id.btnRitiroPrevisto), prenota.testo(R.id.btnRitiroPrevisto).endsWith("alle 10:15"))
        assertFalse(prenota.testo(R.id.btnRitiroPrevisto).startsWith("Oggi") || prenota.testo(R.id.btnRitiroPrevisto).startsWith("Domani"))
    }

    @Test
    fun preventivoDelPortale() {
        val prenota = apriPrenota()
        // One small item by default plus one custom item, with pickup two days ahead at 12:00.
        prenota.tocca(R.id.btnPiuPersonalizzati)
        prenota.scegliRitiro(2, 12, 0)
        prenota.tocca(R.id.btnPrincipalePrenota)
        aspetta { prenota.v<View>(R.id.riquadroPreventivo).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, prenota.v<View>(R.id.riquadroPreventivo).visibility)
        // Tre giorni di calendario: 1 piccolo a 8 € e una bicicletta a 10 € al giorno.
        val righe = prenota.v<LinearLayout>(R.id.contenitoreRighe)
        // One line per kind of item; the total is 3 × 8 + 3 × 10 = 54,00 €.
        assertEquals(2, righe.childCount)
        assertEquals("Bagagli piccoli: 1 × 3 giorni", ((righe.getChildAt(0) as LinearLayout).getChildAt(0) as TextView).text)
        assertEquals("Bicicletta: 1 × 3 giorni", ((righe.getChildAt(1) as LinearLayout).getChildAt(0) as TextView).text)
        assertEquals("54,00\u00a0€", prenota.testo(R.id.txtTotale))
        // Once the quote is shown, the main button confirms the cash taken.
        assertEquals("Incassato 54,00\u00a0€, prendi in carico", prenota.testo(R.id.btnPrincipalePrenota))

        // Un ritiro fra meno di 15 minuti, o oltre i 60 giorni, non si manda al portale.
        val adesso = Calendar.getInstance()
        // Today at the current hour and minute is less than 15 minutes away, so the portal is not
        // asked.
        prenota.scegliRitiro(0, adesso.get(Calendar.HOUR_OF_DAY), adesso.get(Calendar.MINUTE))
        prenota.tocca(R.id.btnPrincipalePrenota)
        assertEquals("Il ritiro deve essere fra 15 minuti e 60 giorni da adesso.", prenota.testo(R.id.txtErrorePrenota))
        // The quote is dropped when the time is refused.
        assertEquals(View.GONE, prenota.v<View>(R.id.riquadroPreventivo).visibility)
        // The last allowed day at 23:59 lies beyond 60 × 24 hours from now, so it is refused too,
        // and the button goes back to "Calcola".
        prenota.scegliRitiro(giorniAlLimite(), 23, 59)
        prenota.tocca(R.id.btnPrincipalePrenota)
        assertEquals(View.VISIBLE, prenota.v<View>(R.id.txtErrorePrenota).visibility)
        assertEquals("Calcola", prenota.testo(R.id.btnPrincipalePrenota))
    }

    @Test
    fun creaLOrdineEApreIlDeposito() {
        val prenota = apriPrenota()
        // The default small item plus one large item, with pickup tomorrow at 18:00.
        prenota.tocca(R.id.btnPiuGrandi)
        prenota.scegliRitiro(1, 18, 0)
        prenota.tocca(R.id.btnPrincipalePrenota)
        aspetta { prenota.v<View>(R.id.riquadroPreventivo).visibility == View.VISIBLE }

        // Email sbagliata, poi consenso mancante: niente ordine.
        prenota.v<EditText>(R.id.txtEmailCliente).setText("nuovo.cliente@")
        // First an incomplete email, then a valid one without consent: each press stops with a
        // message and creates no order.
        prenota.tocca(R.id.btnPrincipalePrenota)
        assertEquals("Controlla l'email del cliente.", prenota.testo(R.id.txtErrorePrenota))
        prenota.v<EditText>(R.id.txtEmailCliente).setText("nuovo.cliente@example.com")
        prenota.v<EditText>(R.id.txtNomeCliente).setText("Elena")
        prenota.tocca(R.id.btnPrincipalePrenota)
        assertEquals("Fai spuntare al cliente l'autorizzazione al trattamento dei dati.", prenota.testo(R.id.txtErrorePrenota))
        // Records the order keys before confirming, so the new order can be found as the set
        // difference.
        val ordiniPrima = Archivio.collezione("Ordini_Clienti").keys.toSet()

        prenota.v<CheckBox>(R.id.chkConsensoDati).isChecked = true
        prenota.tocca(R.id.btnPrincipalePrenota)
        // With consent given, the press asks for confirmation in a framework AlertDialog.
        val conferma = ShadowAlertDialog.getLatestDialog() as AlertDialog
        conferma.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Waits until either the detail screen opens or a new order appears, then follows
        // navigation.
        aspetta { nav.cima is DettaglioOrdineActivity || Archivio.collezione("Ordini_Clienti").size > ordiniPrima.size }
        nav.segui()

        val id = (Archivio.collezione("Ordini_Clienti").keys - ordiniPrima).single()
        val ordine = Archivio.collezione("Ordini_Clienti")[id]!!
        // The order has service "4", one item of each counted kind, and the pickup hour stays at
        // 18 in local time.
        assertEquals("4", ordine["TipoServizio"])
        assertEquals(1L, ordine["NumeroS"])
        assertEquals(1L, ordine["NumeroL"])
        val ritiro = Calendar.getInstance().apply { time = (ordine["Data_Ora_Riconsegna"] as Timestamp).toDate() }
        assertEquals(18, ritiro.get(Calendar.HOUR_OF_DAY))
        // The client's record is created from the email and name typed in.
        val cliente = Archivio.documento((ordine["Cliente"] as DocumentReference).path)!!
        assertEquals("nuovo.cliente@example.com", cliente["Email"])
        assertEquals("Elena", cliente["Nome"])

        // Il dettaglio si apre sull'ordine, in deposito guidato (aperto come da QR).
        assertTrue(nav.cima is DettaglioOrdineActivity)
        // The detail screen works on the order id saved in preferences; the new-photo button shows
        // it opened for drop-off.
        assertEquals(id, preferenze.getString("ID_Ordine", ""))
        assertEquals(View.VISIBLE, nav.cima.findViewById<View>(R.id.btnNuovaFoto).visibility)

        // Tornati in Home l'elenco si ricarica e mostra l'ordine.
        nav.cima.finish()
        // Finishing the detail resumes Home.
        nav.segui()
        val main = nav.cima as MainActivity
        // HomeFragment is the nav host's primary navigation fragment.
        val home = main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment_activity_main)!!
            .childFragmentManager.primaryNavigationFragment as HomeFragment
        // Waits until the reload includes the new order; the consumed flag is then left as "".
        aspetta { home.storageOrdiniTotale.orEmpty().any { it.ID == id } }
        assertEquals("", preferenze.getString("ListaDaAggiornare", ""))
        // The order appears among today's orders, with the point's street as its pickup address.
        assertEquals("Via Torino", home.storageOrdiniOggi.orEmpty().single { it.ID == id }.Indirizzo_Ritiro)
    }

    @Test
    fun piuPuntiNelloSpinnerCoiLoroServizi() {
        // Col gruppo il mediatore ha anche il punto Stazione, che fa solo il Bag Day.
        Archivio.documento("Utenti/uidMediatore01")!!["Gruppo"] = Archivio.riferimento("Anagrafica_Gruppi/GrpNavigliMilano0001")
        // Qui Centrale fa solo il Bag Time: passando a Stazione resta acceso il solo Bag Day.
        @Suppress("UNCHECKED_CAST")
        ((Archivio.tabelle["_Tariffe"] as Map<String, Map<String, MutableMap<String, Any?>>>)["Punti"]!!["MedCentraleMilano001"]!!)["Servizi"] = mutableListOf("3")
        // With the group set, the spinner offers two points.
        val prenota = apriPrenota()
        val spinner = prenota.v<Spinner>(R.id.spinnerPunto)
        assertEquals(View.VISIBLE, spinner.visibility)
        assertEquals(View.GONE, prenota.v<View>(R.id.txtPuntoUnico).visibility)
        assertEquals(2, spinner.adapter.count)
        // Each entry shows a point's name and address; the mediator's own point comes first.
        assertEquals("RenviLia Point Centrale · Via Torino 12, 20123 Milano", spinner.adapter.getItem(0))

        // btnBagTime is chosen on the first point, then the spinner switches to the second point,
        // which does not offer it.
        prenota.tocca(R.id.btnBagTime)
        spinner.setSelection(1)
        nav.attendi()
        // The unavailable service is disabled, and the selection moves to btnBagDay.
        assertFalse(prenota.v<View>(R.id.btnBagTime).isEnabled)
        assertTrue(prenota.v<View>(R.id.btnBagDay).isEnabled)
        assertEquals(R.id.btnBagDay, prenota.v<MaterialButtonToggleGroup>(R.id.gruppoServizio).checkedButtonId)
        assertFalse(prenota.v<MaterialButton>(R.id.btnBagTime).isChecked)
        assertEquals(View.GONE, prenota.v<View>(R.id.rigaPersonalizzati).visibility)
        // Il ritiro proposto è la chiusura del punto Stazione.
        assertTrue(prenota.testo(R.id.btnRitiroPrevisto).endsWith("alle 21:00"))
    }

    @Test
    fun bagTimeStimatoECreazioneRifiutataSeIlPuntoChiude() {
        val prenota = apriPrenota()
        // btnBagTime with one small item and pickup tomorrow at 12:00.
        prenota.tocca(R.id.btnBagTime)
        prenota.scegliRitiro(1, 12, 0)
        prenota.tocca(R.id.btnPrincipalePrenota)
        aspetta { prenota.v<View>(R.id.riquadroPreventivo).visibility == View.VISIBLE }
        // Da ore a domani il Bag Time supera due giorni di Bag Day: si paga come Bag Day, al ritiro.
        assertEquals("Totale stimato", prenota.testo(R.id.lblTotale))
        // Two calendar days at 8 € make 16,00 €, labelled as an estimate that is collected at
        // pickup.
        assertEquals("16,00\u00a0€", prenota.testo(R.id.txtTotale))
        assertEquals(
            "Stima: si incassa al ritiro sul tempo effettivo.\nIl Bag Time costerebbe più del Bag Day: si paga come Bag Day.",
            prenota.testo(R.id.txtNotaPreventivo)
        )
        assertEquals("Prendi in carico, si incassa al ritiro", prenota.testo(R.id.btnPrincipalePrenota))

        // Nel frattempo il punto segna chiuso il giorno del ritiro: il portale rifiuta e il preventivo decade.
        val domani = Calendar.getInstance().apply { add(Calendar.DATE, 1) }.time
        // After the quote was given, tomorrow is marked under the lock as a closing day of the
        // point.
        Archivio.conLock { Archivio.documento("Anagrafica_Mediatori/MedCentraleMilano001")!!["Giorni_Chiusura"] = mutableListOf(Timestamp(domani)) }
        // Counts the orders before confirming, to prove that none is created.
        val ordiniPrima = Archivio.collezione("Ordini_Clienti").size
        prenota.v<EditText>(R.id.txtEmailCliente).setText("cliente@example.com")
        prenota.v<CheckBox>(R.id.chkConsensoDati).isChecked = true
        prenota.tocca(R.id.btnPrincipalePrenota)
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        aspetta { prenota.v<View>(R.id.txtErrorePrenota).visibility == View.VISIBLE }
        // ServizioDiretto.messaggio turns the portal's refusal code into its message; the quote is
        // cleared and the button goes back to "Calcola".
        assertEquals(ServizioDiretto.messaggio("PUNTO_CHIUSO_AL_RITIRO"), prenota.testo(R.id.txtErrorePrenota))
        assertEquals(View.GONE, prenota.v<View>(R.id.riquadroPreventivo).visibility)
        assertEquals("Calcola", prenota.testo(R.id.btnPrincipalePrenota))
        assertEquals(ordiniPrima, Archivio.collezione("Ordini_Clienti").size)
        // The booking screen stays open after the refusal.
        assertTrue(nav.cima is PrenotaClienteActivity)
    }

    @Test
    fun letturaDelleRisposteDelPortale() {
        // Importi con la virgola; mancanti, nulli o illeggibili danno null.
        val importi = JSONObject("""{"a": "12,50", "b": "1.234,50", "c": null, "d": 8}""")
        // A comma decimal becomes a BigDecimal that keeps its scale: "12,50" becomes 12.50.
        assertEquals(BigDecimal("12.50"), ServizioDiretto.importo(importi, "a"))
        // A thousands dot makes the text unreadable, so the result is null.
        assertNull(ServizioDiretto.importo(importi, "b"))
        assertNull(ServizioDiretto.importo(importi, "c"))
        assertNull(ServizioDiretto.importo(importi, "x"))
        // A JSON number is accepted as it is.
        assertEquals(BigDecimal("8"), ServizioDiretto.importo(importi, "d"))

        // Ritiri proposti: solo Bag Day e Bag Time con una data leggibile; senza campo, null.
        val punto = JSONObject("""{"ritiro_proposto": {"4": "2026-05-05T19:30:00+02:00", "3": "domani", "5": "2026-05-05T19:30:00Z"}}""")
        // Only key "4" is kept: "3" has no readable date, and "5" is neither of the two services.
        val proposti = ServizioDiretto.ritiriProposti(punto)!!
        assertEquals(setOf("4"), proposti.keys)
        // The +02:00 offset in the text is honoured, so the instant equals 17:30 UTC on that day.
        assertEquals(1778002200000L, proposti["4"]!!.time)
        // Without a ritiro_proposto field the result is null, not an empty map.
        assertNull(ServizioDiretto.ritiriProposti(JSONObject()))

        // Un preventivo scarno: le righe non oggetto si saltano, gli importi illeggibili valgono zero.
        val p = ServizioDiretto.leggiPreventivo(JSONObject("""{"servizio": "4", "righe": [{"descrizione": "x", "importo": "?"}, 5], "totale": "8,00"}"""))
        // The number 5 in righe is skipped, and the remaining line's "?" amount becomes zero.
        assertEquals(1, p.righe.size)
        assertEquals(BigDecimal.ZERO, p.righe[0].importo)
        assertEquals(BigDecimal("8.00"), p.totale)
        // Missing fields take defaults: nothing to collect now, EUR as the currency, and
        // diventaBagDay false.
        assertEquals(BigDecimal.ZERO, p.daIncassareOra)
        assertEquals("EUR", p.valuta)
        assertFalse(p.diventaBagDay)
    }
}
