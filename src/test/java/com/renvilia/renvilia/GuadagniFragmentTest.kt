/*
 * Robolectric tests for GuadagniFragment, the earnings screen, driven through MainActivity as an
 * admin or a mediator. Each test opens the tab, waits for the list to load, then reads the
 * rendered header (adapter position 0) and the rows below it as flat " | "-joined text. Amounts
 * are compared through euro(), so the currency format never has to be hard-coded. The @Before step
 * moves closed orders' redelivery timestamps into fixed months, so the monthly totals do not
 * depend on today's date. The finche, tocca, premi and motivo helpers chain the asynchronous
 * loads, list taps and AlertDialog buttons that each scenario needs, in that order.
 */
package com.renvilia.renvilia

import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.firebase.Timestamp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import standin.Archivio
import java.math.BigDecimal
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

// Con la grafica nativa le forme dei pulsanti Material si calcolano in fretta.
class GuadagniFragmentTest : ProvaApp() {

    /**
     * Set by apriGuadagni; reassigned after recreate(), because the old instance no longer hosts
     * the fragment.
     */
    private lateinit var activity: MainActivity

    /**
     * Gli ordini chiusi dei conti qui sotto, riconsegnati nei mesi che i conti si aspettano
     * qualunque sia oggi (nei dati sono a oggi-4, -3, -40, -30: a inizio mese cambierebbero mese):
     * TO1001 e OR7007 il primo di questo mese, ORB011 e ORF015 nel mese scorso.
     */
    @Before
    fun riconsegneNeiMesi() {
        // Moves to day 1 before shifting the month, so the shift never clamps or skips a month.
        // For example, on 31 March with mesi = -1 it lands on 1 February, then giorno 12 and ora
        // 19 give 12 February at 19:00.
        fun riconsegna(id: String, mesi: Int, giorno: Int, ora: Int) {
            val quando = Calendar.getInstance().apply {
                set(Calendar.DAY_OF_MONTH, 1); add(Calendar.MONTH, mesi); set(Calendar.DAY_OF_MONTH, giorno)
                set(Calendar.HOUR_OF_DAY, ora); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
            }
            // Writes under Archivio's lock; the !! makes the test fail at once if an order id is
            // missing from the data.
            Archivio.conLock { Archivio.documento("Ordini_Clienti/$id")!!["Data_Ora_Riconsegna"] = Timestamp(quando.time) }
        }
        // Offset 0 with day 1 puts both orders in the current month at 00:00 and 01:00, whatever
        // day the test runs.
        riconsegna("TO1001BagStopPinDopp", 0, 1, 0)
        riconsegna("OR7007BagStopPass007", 0, 1, 1)
        // Offset -1 puts these two in the previous month, which the "mese scorso" button selects.
        riconsegna("ORB011BagStopVecchio", -1, 2, 18)
        riconsegna("ORF015BagDayDirChius", -1, 12, 19)
    }

    /** Job 1: il riepilogo del mese, gli altri periodi, il filtro "solo da pagare" ricordato, l'errore. */
    @Test
    fun riepilogoDelPeriodo() {
        // apriGuadagni returns only after the list or the error message has become visible.
        val f = apriGuadagni("admin")
        val oggi = Calendar.getInstance()
        // The label spans day 1 to the month's real last day, for example "Dal 1 al 30" in a
        // 30-day month, followed by the month name in Italian.
        assertEquals("Dal 1 al ${oggi.getActualMaximum(Calendar.DAY_OF_MONTH)} " +
            SimpleDateFormat("MMMM yyyy", Locale.ITALIAN).format(oggi.time), testi(vista(f, R.id.lblPeriodo)))
        // Questo mese: OR7007 e TO1001, 8 € ciascuno; la fattura 15 paga il fornitore di Milano,
        // la trattenuta del gruppo è chiusa senza compenso.
        assertEquals("Compensi del periodo, tutti i beneficiari | ${euro("6.80")} | 2 ordini chiusi | " +
            "Incassato dai clienti ${euro("16.00")} | Mediatori\u00a0${euro("4.40")} · Fornitori\u00a0${euro("2.40")} · " +
            "Gruppi\u00a0${euro("0.00")} | Deposito ${euro("2.80")} · Segnalazione ${euro("1.60")} | " +
            "di cui già pagati ${euro("1.20")} | Beneficiari", testata(f))
        // substringBefore(" | ") keeps only the first visible text of each row: an uppercase
        // section header or a beneficiary name, grouped as mediators, suppliers and groups.
        assertEquals(listOf("MEDIATORI", "RenviLia Point Centrale", "RenviLia Point Porta Nuova", "FORNITORI",
            "Milano Bagagli S.r.l.", "Torino Bagagli S.r.l.", "GRUPPI", "Gruppo Navigli"),
            righe(f).map { it.substringBefore(" | ") })

        // Il mese scorso: ORB011 e il servizio diretto ORF015 (20 €).
        clic(f, R.id.btnMeseScorso)
        // Changing the period reloads asynchronously, so the test waits for the list to be shown
        // again before it reads the header.
        finche { lista(f).visibility == View.VISIBLE }
        // The id overload reads one header field instead of the whole header text.
        assertEquals(euro("12.60"), testata(f, R.id.txtTotaleCompenso))
        // The direct-service line shows only the amount collected for ORF015, the order that has
        // no beneficiary split.
        assertEquals("SERVIZIO DIRETTO · incassato ${euro("20.00")}", testata(f, R.id.txtServiziDiretti))
        // In the previous month part of the compensation is already paid: 4.60 of the 12.60 total.
        assertEquals("di cui già pagati ${euro("4.60")}", testata(f, R.id.txtGiaPagato))

        // Solo da pagare: restano segnalazioni, fornitori e trattenuta del gruppo.
        clic(f, R.id.btnSoloDaPagare)
        // With the "to pay" filter the header wording changes and the "di cui già pagati" line
        // disappears from the joined text.
        assertEquals("Da pagare nel periodo, tutti i beneficiari | ${euro("8.00")} | 2 ordini da pagare | " +
            "Incassato dai clienti ${euro("28.00")} | Mediatori\u00a0${euro("2.80")} · Fornitori\u00a0${euro("4.20")} · " +
            "Gruppi\u00a0${euro("1.00")} | Deposito ${euro("0.00")} · Segnalazione ${euro("2.80")} | Beneficiari",
            testata(f))
        // No row for this deposit point may still show a paid share once the paid items are
        // filtered out.
        assertFalse(righe(f).any { it.startsWith("RenviLia Point Porta Nuova | ") && it.contains("già pagati") })

        // Il filtro resta scelto quando la scheda si riapre (sul mese corrente).
        activity.findViewById<View>(R.id.navigation_home).performClick()
        nav.attendi()
        activity.findViewById<View>(R.id.navigation_guadagni).performClick()
        nav.attendi()
        // A new GuadagniFragment instance, so g is used from here on instead of f.
        val g = frammento()
        finche { lista(g).visibility == View.VISIBLE }
        // The "to pay" choice survives the new instance.
        assertEquals(R.id.btnSoloDaPagare, (vista(g, R.id.gruppoMaturato) as MaterialButtonToggleGroup).checkedButtonId)
        // Current month, to pay only: 6.80 total minus 1.20 already paid gives 5.60.
        assertEquals(euro("5.60"), testata(g, R.id.txtTotaleCompenso))

        // Periodo: il selettore parte dal periodo in vista e alla conferma ricarica.
        clic(g, R.id.btnPeriodo)
        // The period picker is a child DialogFragment; confirming it untouched keeps the period
        // already in view.
        val selettore = g.childFragmentManager.findFragmentByTag("periodo_guadagni") as androidx.fragment.app.DialogFragment
        selettore.requireDialog().findViewById<View>(R.id.confirm_button).performClick()
        nav.attendi()
        finche { lista(g).visibility == View.VISIBLE }
        // The custom-period button is now checked, yet the total is unchanged because the range is
        // the same month.
        assertEquals(R.id.btnPeriodo, (vista(g, R.id.gruppoPeriodo) as MaterialButtonToggleGroup).checkedButtonId)
        assertEquals(euro("5.60"), testata(g, R.id.txtTotaleCompenso))

        // Senza portale, o se la connessione cade a metà risposta: dopo i tentativi il messaggio al
        // posto dell'elenco.
        for ((porta, periodo) in listOf(portaChiusa() to R.id.btnMeseScorso, portaCheTronca() to R.id.btnQuestoMese)) {
            // Points the summary endpoint property at the local port before the period click
            // triggers a new load.
            System.setProperty("renvilia.portale.riepilogo", "http://127.0.0.1:$porta/gestori/RiepilogoVendite.ashx")
            clic(g, periodo)
            // Advances the main looper by 11 seconds four times, running nav.attendi after each
            // step, so that delayed retries get to run.
            repeat(4) { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(11)); nav.attendi() }
            // The error label replaces the list only after the attempts have ended, hence the
            // polling wait.
            finche { vista(g, R.id.lblMessaggioGuadagni).visibility == View.VISIBLE }
            assertEquals("Impossibile caricare i guadagni. Controlla la connessione e riprova.",
                testi(vista(g, R.id.lblMessaggioGuadagni)))
            // On failure the list is hidden, not left showing stale data.
            assertEquals(View.GONE, lista(g).visibility)
        }
    }

    /** Job 2: un beneficiario si apre con i suoi ordini e si torna all'elenco; pagato e da pagare. */
    @Test
    fun unBeneficiario() {
        // The admin sees every beneficiary; tapping one switches the list to that beneficiary's
        // items.
        val f = apriGuadagni("admin")
        tocca(f, "RenviLia Point Centrale")
        // The header label now shows the beneficiary's name, and a back-to-list button appears.
        assertEquals("RenviLia Point Centrale", testata(f, R.id.lblEtichettaTotale))
        assertEquals(View.VISIBLE, vista(f, R.id.btnTornaBeneficiari).visibility)
        // Each row begins with the order's data and its 8.00 amount; the text after that shows the
        // role and its compensation, deposit 1.20 (0.40 withheld) and referral 0.80, 2.00 in all.
        assertEquals(listOf("COME PUNTO DI DEPOSITO · TRATTENUTA ${euro("0.40")} | ${euro("1.20")}",
            "COME SEGNALATORE | ${euro("0.80")}"), righe(f).map { it.substringAfter("${euro("8.00")} | ") })
        // Going back restores the "Beneficiari" list title.
        clic(f, R.id.btnTornaBeneficiari)
        assertEquals("Beneficiari", testata(f, R.id.lblTitoloElencoGuadagni))

        // Una voce pagata mostra il pagamento e apre l'ordine.
        tocca(f, "Milano Bagagli")
        // Tapping a paid row opens the payment dialog instead of the order.
        tocca(f, "PAGATO · FATTURA N. 15")
        // The document date and the payment date are both expected to be today in dd/MM/yyyy
        // format.
        val oggi = SimpleDateFormat("dd/MM/yyyy", Locale.ITALIAN).format(java.util.Date())
        val dialogo = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Pagamento registrato", shadowOf(dialogo).title.toString())
        assertEquals("Fattura n. 15 del $oggi\nImporto pagato: ${euro("1.20")}\nPagato il $oggi",
            shadowOf(dialogo).message.toString())
        // The neutral button opens the order linked to the paid item.
        dialogo.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        nav.attendi()
        // ordineAperto takes the next started activity intent, and the order id travels through
        // the ID_Ordine preference.
        assertEquals(DettaglioOrdineActivity::class.java.name, ordineAperto())
        assertEquals("OR7007BagStopPass007", preferenze.getString("ID_Ordine", null))

        // Indietro torna all'elenco; una voce da pagare apre subito l'ordine.
        activity.onBackPressedDispatcher.onBackPressed()
        // Back on the activity returns from the order to the beneficiary list without leaving the
        // tab.
        assertEquals("Beneficiari", testata(f, R.id.lblTitoloElencoGuadagni))
        // Clearing the preference proves that the next tap writes ID_Ordine again.
        preferenze.edit().remove("ID_Ordine").commit()
        tocca(f, "RenviLia Point Centrale")
        // An unpaid row opens the order directly, with no dialog in between.
        tocca(f, "COME SEGNALATORE")
        assertEquals(DettaglioOrdineActivity::class.java.name, ordineAperto())
        assertEquals("OR7007BagStopPass007", preferenze.getString("ID_Ordine", null))
    }

    /** Job 3: voci scelte, autofattura col numero proposto, numero già usato registrato comunque. */
    @Test
    fun registraUnPagamento() {
        val f = apriGuadagni("admin")
        tocca(f, "RenviLia Point Centrale")
        // The button label shows how many items are selected and their sum.
        val apri = vista(f, R.id.btnApriRegistraPagamento) as Button
        // Selecting one item: 1 item, 0.80.
        spunta(f, "COME SEGNALATORE")
        assertEquals("Registra pagamento (1 · ${euro("0.80")})", apri.text.toString())
        // Select all adds the deposit item: 2 items, 1.20 + 0.80 = 2.00.
        clic(f, R.id.btnSelezionaTutti)
        assertEquals("Registra pagamento (2 · ${euro("2.00")})", apri.text.toString())
        clic(f, R.id.btnApriRegistraPagamento)

        // The registration sheet is a child fragment found by its tag.
        val foglio = f.childFragmentManager.findFragmentByTag("registra_pagamento")!!.requireView()
        // Il mediatore preferisce l'autofattura: proposto il numero dopo la 7 di quest'anno.
        assertEquals(R.id.btnAutofattura, foglio.findViewById<MaterialButtonToggleGroup>(R.id.gruppoDocumento).checkedButtonId)
        // The proposed number follows the highest self-invoice number of this year, 7, so it is 8.
        assertEquals("8", foglio.findViewById<EditText>(R.id.txtNumeroDocumento).text.toString())
        // The amount is prefilled with the selected sum in Italian comma format.
        assertEquals("2,00", foglio.findViewById<EditText>(R.id.txtImportoPagato).text.toString())
        // Number 7 is already in use, which triggers the "Numero già usato" warning later.
        foglio.findViewById<EditText>(R.id.txtNumeroDocumento).setText("7")
        // La data del documento si sceglie col selettore, che parte da oggi.
        foglio.findViewById<View>(R.id.btnDataDocumento).performClick()
        // The date picker opens asynchronously as a child of the sheet, so the test waits before
        // confirming it.
        nav.attendi()
        (f.childFragmentManager.findFragmentByTag("registra_pagamento")!!.childFragmentManager
            .findFragmentByTag("data_pagamento") as androidx.fragment.app.DialogFragment)
            .requireDialog().findViewById<View>(R.id.confirm_button).performClick()
        nav.attendi()
        assertEquals(SimpleDateFormat("dd/MM/yyyy", Locale.ITALIAN).format(java.util.Date()),
            testi(foglio.findViewById(R.id.btnDataDocumento)))
        // Registration first asks for confirmation, then warns about the duplicate number;
        // accepting the warning saves anyway.
        foglio.findViewById<View>(R.id.btnRegistraPagamento).performClick()
        premi("Registro il pagamento?", AlertDialog.BUTTON_POSITIVE)
        finche { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title == "Numero già usato" }
        premi("Numero già usato", AlertDialog.BUTTON_POSITIVE)
        // Both selected rows now show the self-invoice with number 7.
        finche { righe(f).count { it.contains("PAGATO · AUTOFATTURA N. 7") } == 2 }

        assertEquals("Pagamento registrato: 2 voci.", ShadowToast.getTextOfLatestToast())
        assertEquals("RenviLia Point Centrale", testata(f, R.id.lblEtichettaTotale))
        // single() fails unless exactly one payment document exists for this beneficiary id.
        val pagamento = Archivio.collezione("Pagamenti_Compensi").values.single { it["Beneficiario_Id"] == "MedCentraleMilano001" }
        // The document type, the number and the amount are stored as strings, the amount with a
        // dot decimal.
        assertEquals(listOf("autofattura", "7", "2.00"), listOf(pagamento["Documento"], pagamento["Numero_Documento"], pagamento["Importo"]))
        // Voci holds one entry per selected item.
        assertEquals(2, (pagamento["Voci"] as List<*>).size)

        // Il giorno scelto resta quando la schermata si ricrea, per esempio ruotando.
        clic(f, R.id.btnTornaBeneficiari)
        tocca(f, "Torino Bagagli")
        clic(f, R.id.btnSelezionaTutti)
        clic(f, R.id.btnApriRegistraPagamento)
        // The test sets dataDocumento directly and refreshes the label with MostraDate, skipping
        // the picker.
        val ieri = Calendar.getInstance().apply { add(Calendar.DATE, -1) }.time
        (f.childFragmentManager.findFragmentByTag("registra_pagamento") as RegistraPagamentoBottomSheet)
            .apply { dataDocumento = ieri; MostraDate() }
        // recreate() rebuilds the activity; the restored sheet must still show yesterday, so the
        // chosen date has to survive the rebuild.
        activity.recreate()
        nav.attendi()
        // nav.cima is the rebuilt activity, and frammento() below looks up the restored fragment
        // through it.
        activity = nav.cima as MainActivity
        assertEquals(SimpleDateFormat("dd/MM/yyyy", Locale.ITALIAN).format(ieri), testi(frammento().childFragmentManager
            .findFragmentByTag("registra_pagamento")!!.requireView().findViewById(R.id.btnDataDocumento)))
    }

    /** Job 4: annullare un pagamento e una chiusura senza compenso, col motivo obbligatorio. */
    @Test
    fun annullaPagamentoEChiusura() {
        val f = apriGuadagni("admin")
        tocca(f, "Milano Bagagli")
        tocca(f, "PAGATO · FATTURA N. 15")
        // On the payment dialog the positive button leads to the cancellation dialog.
        premi("Pagamento registrato", AlertDialog.BUTTON_POSITIVE)
        // With an empty reason, cancelling shows a toast and keeps the payment document.
        premi("Annulla pagamento", AlertDialog.BUTTON_POSITIVE)
        assertEquals("Scrivi il motivo dell'annullamento.", ShadowToast.getTextOfLatestToast())
        assertTrue(Archivio.collezione("Pagamenti_Compensi").containsKey("PagFatturaFornMi001"))

        tocca(f, "PAGATO · FATTURA N. 15")
        premi("Pagamento registrato", AlertDialog.BUTTON_POSITIVE)
        // A reason must be written before cancelling; motivo fills the dialog's text field.
        motivo("Fattura intestata male")
        premi("Annulla pagamento", AlertDialog.BUTTON_POSITIVE)
        // Cancelling clears the paid mark on the rows after an asynchronous reload.
        finche { righe(f).none { it.contains("PAGATO") } }
        assertEquals("Pagamento annullato: 1 voci di nuovo da pagare.", ShadowToast.getTextOfLatestToast())
        assertFalse(Archivio.collezione("Pagamenti_Compensi").containsKey("PagFatturaFornMi001"))
        // The view stays on the same beneficiary after the reload.
        assertEquals("Milano Bagagli S.r.l.", testata(f, R.id.lblEtichettaTotale))

        clic(f, R.id.btnTornaBeneficiari)
        tocca(f, "Gruppo Navigli")
        // A close-without-compensation item opens its own dialog, with its own cancel step.
        tocca(f, "NON FATTURATO")
        premi("Non fatturato", AlertDialog.BUTTON_POSITIVE)
        motivo("Trattenuta dovuta")
        premi("Annulla la chiusura senza compenso", AlertDialog.BUTTON_POSITIVE)
        finche { righe(f).none { it.contains("NON FATTURATO") } }
        assertEquals("Chiusura annullata: 1 voci di nuovo da pagare.", ShadowToast.getTextOfLatestToast())
        assertFalse(Archivio.collezione("Pagamenti_Compensi").containsKey("PagSenzaCompGruppo1"))
        // Once reopened, the group's withheld 0.40 counts again in the total.
        assertEquals(euro("0.40"), testata(f, R.id.txtTotaleCompenso))
    }

    /** Il mediatore vede solo le sue voci, per ordine, senza beneficiari né selezione. */
    @Test
    fun ilMediatoreVedeSoloISuoiGuadagni() {
        // The mediator account sees only its own items.
        val f = apriGuadagni("mediatore")
        // The header for the mediator uses the singular wording, and has no "all beneficiaries"
        // text, no collected amount and no section split; the list title becomes "Ordini".
        assertEquals("Compenso del periodo | ${euro("2.00")} | 1 ordine chiuso | " +
            "Deposito ${euro("1.20")} · Segnalazione ${euro("0.80")} | Ordini", testata(f))
        assertEquals(listOf("COME PUNTO DI DEPOSITO · TRATTENUTA ${euro("0.40")} | ${euro("1.20")}",
            "COME SEGNALATORE | ${euro("0.80")}"), righe(f).map { it.substringAfter("${euro("8.00")} | ") })
        // Mediators get no selection bar, so they cannot register payments.
        assertEquals(View.GONE, vista(f, R.id.barraSelezione).visibility)
    }

    /** Il foglio: importo diverso senza note rifiutato; la chiusura senza compenso registra zero. */
    @Test
    fun importoDiversoEChiusuraSenzaCompenso() {
        val f = apriGuadagni("admin")
        tocca(f, "RenviLia Point Centrale")
        clic(f, R.id.btnSelezionaTutti)
        clic(f, R.id.btnApriRegistraPagamento)
        val foglio = f.childFragmentManager.findFragmentByTag("registra_pagamento")!!.requireView()
        // Switches the sheet from self-invoice to invoice with a free-form number.
        foglio.findViewById<View>(R.id.btnFattura).performClick()
        foglio.findViewById<EditText>(R.id.txtNumeroDocumento).setText("A-12")
        // 1,50 differs from the 2.00 sum, and without notes the sheet refuses to save.
        foglio.findViewById<EditText>(R.id.txtImportoPagato).setText("1,50")
        foglio.findViewById<View>(R.id.btnRegistraPagamento).performClick()
        nav.attendi()
        assertEquals("L'importo è diverso dalla somma dei compensi (${euro("2.00")}): scrivi il motivo nelle note.",
            testi(foglio.findViewById(R.id.txtErrorePagamento)))

        // Ticking "don't invoice" clears the error and hides the amount field, because nothing is
        // paid.
        foglio.findViewById<CheckBox>(R.id.chkNonFatturare).performClick()
        assertEquals("", testi(foglio.findViewById(R.id.txtErrorePagamento)))
        assertEquals(View.GONE, foglio.findViewById<View>(R.id.txtImportoPagato).visibility)
        foglio.findViewById<View>(R.id.btnRegistraPagamento).performClick()
        premi("Chiudo senza compenso?", AlertDialog.BUTTON_POSITIVE)
        // Both items now carry the "NON FATTURATO" mark.
        finche { righe(f).count { it.contains("NON FATTURATO") } == 2 }
        val chiusura = Archivio.collezione("Pagamenti_Compensi").values.single { it["Beneficiario_Id"] == "MedCentraleMilano001" }
        // The closure is stored with an empty number and a 0.00 amount.
        assertEquals(listOf("non_fatturare", "", "0.00"), listOf(chiusura["Documento"], chiusura["Numero_Documento"], chiusura["Importo"]))
        // Closed items no longer count as to pay, so the beneficiary's total drops to 0.00.
        assertEquals(euro("0.00"), testata(f, R.id.txtTotaleCompenso))
    }

    // ─── Aiuti ─────────────────────────────────────────────────────────────

    private fun apriGuadagni(account: String): GuadagniFragment {
        // Accounts follow the pattern <name>@renvilia.test with the password <name>123.
        activity = avviaCome("$account@renvilia.test", "${account}123")
        activity.findViewById<View>(R.id.navigation_guadagni).performClick()
        nav.attendi()
        val f = frammento()
        // The fragment either shows the list or the error message; the wait accepts both.
        finche { lista(f).visibility == View.VISIBLE || vista(f, R.id.lblMessaggioGuadagni).visibility == View.VISIBLE }
        return f
    }

    /**
     * The current tab fragment is the primary navigation fragment of the nav host.
     */
    private fun frammento() = activity.supportFragmentManager
        .findFragmentById(R.id.nav_host_fragment_activity_main)!!
        .childFragmentManager.primaryNavigationFragment as GuadagniFragment

    /**
     * Checks up to 80 times, letting pending work run between checks, then fails with "attesa
     * scaduta".
     */
    private fun finche(condizione: () -> Boolean) {
        repeat(80) { if (condizione()) return; nav.attendi() }
        assertTrue("attesa scaduta", condizione())
    }

    private fun vista(f: GuadagniFragment, id: Int): View = f.requireView().findViewById(id)
    /**
     * Clicks, then lets the resulting work settle before the caller inspects the view.
     */
    private fun clic(f: GuadagniFragment, id: Int) { vista(f, id).performClick(); nav.attendi() }
    private fun lista(f: GuadagniFragment) = vista(f, R.id.listaGuadagni) as ListView

    /** I testi visibili di una vista, separati da " | ". */
    private fun testi(v: View): String = when {
        v.visibility != View.VISIBLE -> ""
        v is TextView -> v.text.toString()
        v is ViewGroup -> (0 until v.childCount).map { testi(v.getChildAt(it)) }.filter { it.isNotEmpty() }.joinToString(" | ")
        else -> ""
    }

    /** Un testo della testata dell'elenco ("" se nascosto). */
    private fun testata(f: GuadagniFragment, id: Int) = lista(f).adapter.getView(0, null, lista(f)).findViewById<TextView>(id).let { testi(it) }
    private fun testata(f: GuadagniFragment) = testi(lista(f).adapter.getView(0, null, lista(f)))

    /** Le righe sotto la testata. */
    private fun righe(f: GuadagniFragment): List<String> = lista(f).let { l ->
        (1 until l.adapter.count).map { testi(l.adapter.getView(it, null, l)) }
    }

    /**
     * Adds 1 because righe leaves out the header; a missing text fails the assertion instead of
     * returning 0.
     */
    private fun posizione(f: GuadagniFragment, contiene: String): Int =
        1 + righe(f).indexOfFirst { it.contains(contiene) }.also { assertTrue("nessuna riga con $contiene", it >= 0) }

    private fun tocca(f: GuadagniFragment, contiene: String) {
        val l = lista(f)
        val p = posizione(f, contiene)
        // Clicks a freshly built view at the found position, passing the adapter's item id.
        l.performItemClick(l.adapter.getView(p, null, l), p, l.adapter.getItemId(p))
        nav.attendi()
    }

    private fun spunta(f: GuadagniFragment, contiene: String) {
        val l = lista(f)
        // Ticks the selection checkbox on a freshly built view for that row.
        l.adapter.getView(posizione(f, contiene), null, l).findViewById<CheckBox>(R.id.chkSelezioneGuadagno).performClick()
    }

    /** Preme un pulsante dell'ultimo dialogo, dopo averne controllato il titolo. */
    private fun premi(titolo: String, pulsante: Int) {
        // Checking the title first ensures the expected dialog is the latest one.
        val dialogo = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(titolo, shadowOf(dialogo).title.toString())
        dialogo.getButton(pulsante).performClick()
        nav.attendi()
    }

    /** Scrive il motivo nel dialogo di annullamento aperto. */
    private fun motivo(testo: String) {
        // The dialog's custom view has the reason EditText as its first child.
        val contenitore = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as ViewGroup
        (contenitore.getChildAt(0) as EditText).setText(testo)
    }

    /**
     * Consumes the next started-activity intent; returns null if nothing was started.
     */
    private fun ordineAperto(): String? =
        shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.component?.className

    /**
     * Port 0 makes the OS pick a free port; closing the socket leaves nothing listening on it.
     */
    private fun portaChiusa(): Int = java.net.ServerSocket(0).use { it.localPort }

    /**
     * Formats with Italian currency rules, comma decimals and the euro sign, from an exact
     * BigDecimal.
     */
    private fun euro(importo: String) = NumberFormat.getCurrencyInstance(Locale.ITALY).format(BigDecimal(importo))
}
