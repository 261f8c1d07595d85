/*
 * Shows a bottom sheet that closes an order, or extends its storage when operazione is "prolunga".
 * It first fetches a quote through Riconsegna.preventivo, then runs the chosen action through
 * Riconsegna.esegui. The order arrives as fragment arguments built by nuova and is rebuilt in
 * onCreateView, which starts CaricaPreventivo; a current reply fills the rows through Mostra and
 * picks the main button through AggiornaPulsanti. The fields preventivo, inCorso,
 * addebitoRifiutato and richiesta are shared state that decide which buttons appear and which
 * async replies count. Picking a new day (ScegliData, then ScegliOra for Bag Time) clamps the date
 * with limita and reloads the quote. A finished action sends the order id to the parent fragment
 * manager under RISULTATO and dismisses the sheet.
 */
package com.renvilia.renvilia

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.os.bundleOf
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.CompositeDateValidator
import com.google.android.material.datepicker.DateValidatorPointBackward
import com.google.android.material.datepicker.DateValidatorPointForward
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.timepicker.MaterialTimePicker
import com.google.android.material.timepicker.TimeFormat
import com.renvilia.renvilia.classi.OrdineDaRiconsegnare
import com.renvilia.renvilia.classi.PreventivoRiconsegna
import com.renvilia.renvilia.classi.Riconsegna
import com.renvilia.renvilia.databinding.BottomSheetRiconsegnaBinding
import java.math.BigDecimal
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Currency
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Foglio per chiudere (riconsegna) o prolungare (`operazione = prolunga`) un ordine:
 * mostra il preventivo del server e lancia l'azione scelta dal punto.
 */
class RiconsegnaBottomSheet : BottomSheetDialogFragment() {

    /**
     * Non-null only between onCreateView and onDestroyView. Async callbacks check _binding for
     * null before touching views, because the binding getter throws once the view is gone.
     */
    private var _binding: BottomSheetRiconsegnaBinding? = null
    private val binding get() = _binding!!

    /**
     * Both are set in onCreateView from the arguments. Anything that reads them, including the
     * bagTime and proroga getters, must run after the view is created.
     */
    private lateinit var ordine: OrdineDaRiconsegnare
    private lateinit var operazione: String

    /**
     * Null while a quote is loading or after a failed load. Conferma, ConfermaSenzaAddebito and
     * Esegui all return early without doing anything while it is null.
     */
    private var preventivo: PreventivoRiconsegna? = null
    /** Data di riconsegna effettiva scelta dal punto. */
    private var riconsegnaEffettiva: Date = Date()
    /**
     * True while Esegui waits for the server. During that time AggiornaPulsanti disables the main
     * button, hides the side buttons and disables the date button, and the date click listener
     * ignores taps.
     */
    private var inCorso = false

    /**
     * Un addebito e' stato rifiutato: "addebita" non viene piu' proposta come azione
     * principale finche' non si ricarica il preventivo.
     */
    private var addebitoRifiutato = false

    /** Numero dell'ultima richiesta di preventivo: le risposte precedenti si ignorano. */
    private var richiesta = 0

    /**
     * Service type "3" counts as Bag Time. It also asks for a time of day, and DescriviData
     * includes the time by default for it.
     */
    private val bagTime get() = ordine.tipoServizio == "3"
    /**
     * Any operazione other than "prolunga" behaves as a closing, including the default "chiudi".
     */
    private val proroga get() = operazione == Riconsegna.PROLUNGA

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // Missing string arguments become empty strings. Missing longs read as 0, which makes the
        // dates fall on the epoch.
        _binding = BottomSheetRiconsegnaBinding.inflate(inflater, container, false)
        val argomenti = requireArguments()
        ordine = OrdineDaRiconsegnare(
            id = argomenti.getString(ARG_ID).orEmpty(),
            cliente = argomenti.getString(ARG_CLIENTE).orEmpty(),
            tipoServizio = argomenti.getString(ARG_TIPO).orEmpty(),
            bagagli = argomenti.getInt(ARG_BAGAGLI),
            ritiro = Date(argomenti.getLong(ARG_RITIRO)),
            riconsegnaPrevista = Date(argomenti.getLong(ARG_RICONSEGNA)),
        )
        // Without an explicit operation, the sheet closes the order.
        operazione = argomenti.getString(ARG_OPERAZIONE) ?: Riconsegna.CHIUDI
        // Starts from the current moment each time the view is created, so the first quote is for
        // returning right now.
        riconsegnaEffettiva = Date()

        binding.txtTitoloRiconsegna.text = if (proroga) "Ancora in deposito" else "Riconsegna bagagli"
        val servizio = if (bagTime) "Bag Time" else "Bag Day"
        // The count picks the singular or the plural: 1 gives "1 bagaglio", 3 gives "3 bagagli",
        // and 0 also takes the plural form.
        val pezzi = if (ordine.bagagli == 1) "1 bagaglio" else "${ordine.bagagli} bagagli"
        binding.txtOrdineRiconsegna.text = "${ordine.cliente} · $servizio · $pezzi"

        // Uses the device time zone. For example, a pickup at 09:15 shows as day/month followed by
        // 09:15.
        val prenotato = SimpleDateFormat("dd/MM HH:mm", ITALIANO)
        binding.txtPeriodoPrenotato.text =
            "Prenotato: ${prenotato.format(ordine.ritiro)} → ${prenotato.format(ordine.riconsegnaPrevista)}"

        // Una proroga non ha una data di riconsegna da scegliere.
        binding.gruppoDataRiconsegna.visibility = if (proroga) View.GONE else View.VISIBLE
        // Taps are ignored during an operation; AggiornaPulsanti also disables this button then.
        binding.btnDataRiconsegna.setOnClickListener { if (!inCorso) ScegliData() }

        binding.btnAnnullaRiconsegna.setOnClickListener { dismiss() }
        // Opens a dialog that asks for an optional reason before running "senza_addebito".
        binding.btnChiudiSenzaAddebito.setOnClickListener { ConfermaSenzaAddebito() }
        // The side link button always goes through the confirmation dialog.
        binding.btnLinkPagamento.setOnClickListener { Conferma(Riconsegna.LINK_PAGAMENTO) }

        // The first quote request starts before the view is returned. Its callback checks
        // _binding, so a reply that arrives after the view is destroyed is ignored.
        CaricaPreventivo()
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /** Chiede al server il preventivo per la data di riconsegna scelta. */
    private fun CaricaPreventivo() {
        // Each call takes a new number, and a reply is used only if no later request has started.
        // After two quick date changes, the first reply is dropped. Clearing preventivo and
        // addebitoRifiutato first makes AggiornaPulsanti show the disabled "calculating" state.
        val mio = ++richiesta
        preventivo = null
        addebitoRifiutato = false
        // The label shows the date this quote is for, with the time only for Bag Time.
        binding.btnDataRiconsegna.text = DescriviData(riconsegnaEffettiva)
        binding.progressPreventivo.visibility = View.VISIBLE
        binding.txtErroreRiconsegna.visibility = View.GONE
        AggiornaPulsanti()

        Riconsegna.preventivo(
            idOrdine = ordine.id,
            operazione = operazione,
            // Una proroga non ha data.
            riconsegnaEffettiva = if (proroga) null else riconsegnaEffettiva,
        ) { esito ->
            if (_binding == null || mio != richiesta) return@preventivo // sheet chiuso o superato
            binding.progressPreventivo.visibility = View.GONE
            // A failed load leaves preventivo null and turns the main button into a retry that
            // calls CaricaPreventivo again.
            when (esito) {
                is Riconsegna.EsitoPreventivo.Ok -> {
                    // Stored before AggiornaPulsanti runs, because that method reads the field to
                    // choose the action.
                    preventivo = esito.preventivo
                    Mostra(esito.preventivo)
                    AggiornaPulsanti()
                }
                is Riconsegna.EsitoPreventivo.Errore -> MostraErrore(esito.messaggio, riprova = true)
            }
        }
    }

    private fun Mostra(p: PreventivoRiconsegna) {
        // Rows are rebuilt from scratch on each quote, so nothing from a previous date remains.
        binding.contenitoreRighePreventivo.removeAllViews()
        for (riga in p.righe) {
            // La riga "base" a zero si mostra senza importo.
            val importoRiga = if (riga.tipo == "base" && riga.importo.signum() == 0) ""
            else Importo(riga.importo, p.valuta)
            // Rows of type "sospeso" are drawn in the highlight colour. A "base" row whose amount
            // is exactly zero shows only its description.
            binding.contenitoreRighePreventivo.addView(
                RigaPreventivo(riga.descrizione, importoRiga, evidenza = riga.tipo == "sospeso"))
        }
        // Senza righe si mostra almeno quanto e' gia' stato pagato.
        if (p.righe.isEmpty() && p.giaPagato != null) {
            // Runs only when the server sent no rows but did report a paid amount.
            binding.contenitoreRighePreventivo.addView(
                RigaPreventivo("Già pagato", Importo(p.giaPagato, p.valuta), false))
        }

        // The main total always comes from daAddebitare, whatever rows were shown above.
        binding.txtDaAddebitare.text = Importo(p.daAddebitare, p.valuta)

        // Nel servizio diretto l'importo si incassa dal cliente.
        binding.lblDaAddebitare.text = if (p.servizioDiretto) "Da incassare dal cliente" else "Da addebitare"

        // Il metodo di pagamento si mostra solo quando non e' un servizio diretto.
        binding.txtMetodoPagamento.visibility = if (p.servizioDiretto) View.GONE else View.VISIBLE
        // The text is set even when the view is hidden for direct service. A method that cannot be
        // recharged shows its raw value; a rechargeable one gets the saved-card prefix.
        binding.txtMetodoPagamento.text = when {
            p.metodoPagamento == null -> "Nessun metodo di pagamento salvato"
            !p.metodoRiaddebitabile -> p.metodoPagamento
            else -> "Carta salvata: ${p.metodoPagamento}"
        }

        // Per la proroga: giorni di ritardo e, se nota, la nuova riconsegna.
        if (proroga) {
            // For example, 1 gives "1 giorno di ritardo" and 3 gives "3 giorni di ritardo". A
            // known new return date adds a suffix whose first letter is lowercased, so "Oggi alle
            // 18:00" becomes "oggi alle 18:00".
            val ritardo = if (p.giorniRitardo == 1) "1 giorno di ritardo"
            else "${p.giorniRitardo} giorni di ritardo"
            val nuova = p.nuovaRiconsegna?.let { " · nuova riconsegna " +
                DescriviData(it, true).replaceFirstChar { c -> c.lowercase() } }
                .orEmpty()
            binding.txtInfoProroga.text = "$ritardo$nuova"
            // Made visible only for an extension; for a closing the view keeps whatever visibility
            // the layout gives it.
            binding.txtInfoProroga.visibility = View.VISIBLE
        }

        // Each warning is kept only when its flag is true, and both are joined by a newline. The
        // block reason is added after a colon only when the server gives one; otherwise the line
        // ends right after "Cliente bloccato".
        val avvisi = listOfNotNull(
            "Il Bag Time costerebbe più del Bag Day: si paga come Bag Day."
                .takeIf { p.diventaBagDay },
            "Cliente bloccato${p.motivoBlocco?.let { ": $it" }.orEmpty()}."
                .takeIf { p.clienteBloccato },
        )
        binding.txtAvvisoPreventivo.text = avvisi.joinToString("\n")
        binding.txtAvvisoPreventivo.visibility = if (avvisi.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * With riprova set, the main button becomes a retry. The next AggiornaPulsanti call, which
     * CaricaPreventivo makes at once, replaces that label and listener again.
     */
    private fun MostraErrore(messaggio: String, riprova: Boolean = false) {
        binding.txtErroreRiconsegna.text = messaggio
        binding.txtErroreRiconsegna.visibility = View.VISIBLE
        if (riprova) {
            binding.btnAddebitaEChiudi.isEnabled = true
            binding.btnAddebitaEChiudi.text = "Riprova"
            binding.btnAddebitaEChiudi.setOnClickListener { CaricaPreventivo() }
        }
    }

    /**
     * Sceglie l'azione principale tra quelle che il preventivo dichiara ammesse e
     * aggiorna testi, visibilita' e abilitazione dei pulsanti.
     */
    private fun AggiornaPulsanti() {
        // Actions are tried in priority order: addebita (unless refused), incassato_dal_punto,
        // conferma, then link_pagamento. For example, the allowed set {addebita, link_pagamento}
        // picks addebita and shows the link as a side button. After a refusal, the same set picks
        // link_pagamento as the main action.
        val p = preventivo
        val ammesse = p?.azioniAmmesse ?: emptySet()
        // The formatted total used in button labels; it is empty while there is no quote.
        val importo = if (p != null) Importo(p.daAddebitare, p.valuta) else ""
        val verbo = if (proroga) "prolunga" else "chiudi"

        val azione = when {
            // No action is chosen while the quote is loading or an operation is running.
            p == null || inCorso -> null
            !addebitoRifiutato && Riconsegna.ADDEBITA in ammesse -> Riconsegna.ADDEBITA
            // Dopo un addebito rifiutato si passa alle altre azioni ammesse.
            Riconsegna.INCASSATO_DAL_PUNTO in ammesse -> Riconsegna.INCASSATO_DAL_PUNTO
            Riconsegna.CONFERMA in ammesse -> Riconsegna.CONFERMA
            Riconsegna.LINK_PAGAMENTO in ammesse -> Riconsegna.LINK_PAGAMENTO
            else -> null
        }

        // This is the loading state: no quote and nothing running. While inCorso is true, the else
        // branch runs instead, shows "Attendere…" and disables the button.
        if (p == null && !inCorso) {
            binding.btnAddebitaEChiudi.isEnabled = false
            binding.btnAddebitaEChiudi.text = "Calcolo dell'importo…"
        } else {
            binding.btnAddebitaEChiudi.isEnabled = azione != null
            binding.btnAddebitaEChiudi.text = when (azione) {
                // Registra un incasso gia' fatto dal punto.
                Riconsegna.INCASSATO_DAL_PUNTO -> "Incassato, $verbo"
                Riconsegna.ADDEBITA -> "Addebita $importo e $verbo"
                Riconsegna.CONFERMA ->
                    if (proroga) "Conferma proroga" else "Conferma riconsegna"
                Riconsegna.LINK_PAGAMENTO -> "Invia link di pagamento ($importo)"
                else -> if (inCorso) "Attendere…" else "Nessuna operazione possibile"
            }
            // The listener captures the action chosen in this call, so a null action leaves the
            // click with no effect.
            binding.btnAddebitaEChiudi.setOnClickListener {
                if (azione != null) Conferma(azione)
            }
        }

        // Il link si offre accanto all'addebito quando e' ammesso.
        binding.btnLinkPagamento.visibility =
            if (!inCorso && azione == Riconsegna.ADDEBITA && Riconsegna.LINK_PAGAMENTO in ammesse) View.VISIBLE
            else View.GONE
        // The label follows the operation even while the button is hidden.
        binding.btnChiudiSenzaAddebito.text =
            if (proroga) "Prolunga senza addebito" else "Chiudi senza addebito"
        // Shown only when the quote allows "senza_addebito" and nothing is running.
        binding.btnChiudiSenzaAddebito.visibility =
            if (!inCorso && Riconsegna.SENZA_ADDEBITO in ammesse) View.VISIBLE else View.GONE

        // The date can be changed only when no operation is in progress.
        binding.btnDataRiconsegna.isEnabled = !inCorso
    }

    /**
     * Chiede conferma prima di eseguire l'azione; l'importo mostrato e' quello del
     * preventivo.
     */
    private fun Conferma(azione: String) {
        // Without a quote the dialog never opens. Otherwise the positive button runs Esegui with
        // the same action.
        val p = preventivo ?: return
        // The amount comes from the quote loaded now, which is the same one whose id Esegui will
        // send.
        val importo = Importo(p.daAddebitare, p.valuta)
        val effetto = if (proroga) "prolungo il deposito" else "chiudo l'ordine"
        // For "addebita", the saved method is named when known; otherwise a generic wording is
        // used.
        val messaggio = when (azione) {
            Riconsegna.LINK_PAGAMENTO ->
                "Mando a ${ordine.cliente} un link per pagare $importo e $effetto?" +
                    "\n\nFinché non paga, il cliente non può fare nuovi ordini."
            Riconsegna.INCASSATO_DAL_PUNTO ->
                "Hai incassato $importo da ${ordine.cliente}?\n\nPoi $effetto."
            Riconsegna.ADDEBITA ->
                "Addebito $importo su ${p.metodoPagamento ?: "metodo salvato"} e $effetto" +
                    " di ${ordine.cliente}?"
            else ->
                "${if (proroga) "Prolungo il deposito di " else "Chiudo l'ordine di "}" +
                    "${ordine.cliente}?"
        }

        // Cancel does nothing, and the sheet stays open with its current quote.
        AlertDialog.Builder(requireContext())
            .setTitle(if (proroga) "Ancora in deposito" else "Riconsegna")
            .setMessage(messaggio)
            .setPositiveButton("Conferma") { _, _ -> Esegui(azione) }
            .setNegativeButton("Annulla", null)
            .show()
    }

    /**
     * Chiude (o prolunga) senza addebito, con un motivo facoltativo.
     */
    private fun ConfermaSenzaAddebito() {
        // Without a quote, nothing happens. The reason field is wrapped in a FrameLayout only to
        // give it side and top padding in pixels.
        val p = preventivo ?: return
        val motivo = EditText(requireContext()).apply {
            hint = "Motivo (facoltativo)"
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        }
        val contenitore = FrameLayout(requireContext()).apply {
            setPadding(60, 10, 60, 0)
            addView(motivo)
        }
        // The reason is trimmed before it is sent, so a blank entry goes as an empty string, not
        // null.
        AlertDialog.Builder(requireContext())
            .setTitle(if (proroga) "Prolunga senza addebito" else "Chiudi senza addebito")
            .setMessage("Non addebito ${Importo(p.daAddebitare, p.valuta)} a ${ordine.cliente}.")
            .setView(contenitore)
            .setPositiveButton("Conferma") { _, _ ->
                Esegui(Riconsegna.SENZA_ADDEBITO, motivo.text.toString().trim())
            }
            .setNegativeButton("Annulla", null)
            .show()
    }

    /**
     * @param dopoRifiuto messaggio del rifiuto quando il link di pagamento parte dopo
     *   un addebito rifiutato.
     */
    private fun Esegui(
        azione: String,
        motivo: String? = null,
        dopoRifiuto: String? = null,
    ) {
        // Needs a quote because the request sends its id. inCorso is set and the buttons are
        // refreshed before the call, so a second action cannot start meanwhile.
        val p = preventivo ?: return
        inCorso = true
        binding.progressPreventivo.visibility = View.VISIBLE
        binding.txtErroreRiconsegna.visibility = View.GONE
        AggiornaPulsanti()
        // Durante l'operazione il foglio non si puo' chiudere.
        setCancelable(false)

        // The callback runs the result branches below; each one ends with a dismiss, a retry, a
        // reload or a refreshed error state.
        Riconsegna.esegui(
            idOrdine = ordine.id,
            operazione = operazione,
            preventivoId = p.id,
            azione = azione,
            motivo = motivo,
        ) { esito ->
            inCorso = false
            // inCorso and cancelability are reset before the binding check, so they are restored
            // even when the view is already gone.
            setCancelable(true)
            if (_binding == null) return@esegui // sheet gia' chiuso
            binding.progressPreventivo.visibility = View.GONE

            when (esito) {
                is Riconsegna.EsitoEsecuzione.Ok -> {
                    // The first matching case wins: text from a refusal followed by a link, then a
                    // charge, a collection at the point, a sent link, and finally the plain
                    // outcome.
                    val messaggio = when {
                        dopoRifiuto != null ->
                            "$dopoRifiuto Link di pagamento inviato al cliente. ${if (proroga) "Deposito prolungato" else "Ordine chiuso"}, il pagamento resta in sospeso."
                        // The amount reported by the server is preferred; if it is null, the
                        // quoted amount is shown instead.
                        esito.addebitato -> "Addebitati " +
                            "${Importo(esito.importoAddebitato ?: p.daAddebitare, p.valuta)}. " +
                            if (proroga) "Deposito prolungato." else "Ordine chiuso."
                        azione == Riconsegna.INCASSATO_DAL_PUNTO ->
                            "Incassati ${Importo(p.daAddebitare, p.valuta)} dal cliente. " +
                            if (proroga) "Deposito prolungato." else "Ordine chiuso."
                        esito.linkInviato -> "Link di pagamento inviato al cliente. " +
                            if (proroga) "Deposito prolungato." else "Ordine chiuso."
                        proroga -> "Deposito prolungato."
                        else -> "Ordine chiuso."
                    }
                    Toast.makeText(requireContext(), messaggio, Toast.LENGTH_LONG).show()
                    // The parent learns which order changed, in the same way as for
                    // STATO_CAMBIATO, and then the sheet closes.
                    parentFragmentManager.setFragmentResult(RISULTATO, bundleOf(ARG_ID to ordine.id))
                    dismiss()
                }

                is Riconsegna.EsitoEsecuzione.Rifiutato -> {
                    // Addebito rifiutato: se ammesso, si manda subito il link di pagamento.
                    addebitoRifiutato = true
                    // addebitoRifiutato stays set until the next CaricaPreventivo. A refused
                    // charge is retried once at once as link_pagamento, carrying the refusal text.
                    // Because dopoRifiuto is then non-null, a refused link cannot start another
                    // chain and lands in the else branch.
                    if (azione == Riconsegna.ADDEBITA && dopoRifiuto == null &&
                        Riconsegna.LINK_PAGAMENTO in p.azioniAmmesse) {
                        Esegui(Riconsegna.LINK_PAGAMENTO, dopoRifiuto = esito.messaggio)
                    } else {
                        // The error text adds a payment-link hint when the link is allowed.
                        // AggiornaPulsanti then moves to the next allowed action, because the flag
                        // is now set.
                        MostraErrore(
                            esito.messaggio +
                                if (Riconsegna.LINK_PAGAMENTO in p.azioniAmmesse)
                                    " Puoi mandare al cliente un link di pagamento: potrà pagare anche subito dal suo telefono."
                                else "")
                        AggiornaPulsanti()
                    }
                }

                is Riconsegna.EsitoEsecuzione.Errore ->
                    when (esito.codice) {
                        // Preventivo scaduto: si ricarica e si chiede una nuova conferma.
                        "PREVENTIVO_SCADUTO" -> {
                            // CaricaPreventivo hides the error text, so MostraErrore must come
                            // after it for the message to stay visible. The new quote's reply
                            // never touches that text.
                            CaricaPreventivo()
                            MostraErrore(
                                "Il preventivo era scaduto: controlla l'importo aggiornato" +
                                    " e conferma di nuovo.")
                        }
                        "STATO_CAMBIATO" -> {
                            // L'ordine e' cambiato nel frattempo: si notifica il risultato
                            // e si chiude il foglio.
                            Toast.makeText(
                                requireContext(), esito.messaggio, Toast.LENGTH_LONG).show()
                            // A changed order is reported to the parent just like a success, so
                            // the caller can refresh it.
                            parentFragmentManager.setFragmentResult(
                                RISULTATO, bundleOf(ARG_ID to ordine.id))
                            dismiss()
                        }
                        else -> {
                            // Any other error keeps the current quote, so the same action can be
                            // tried again.
                            MostraErrore(esito.messaggio)
                            AggiornaPulsanti()
                        }
                    }
            }
        }
    }

    /**
     * Sceglie il giorno della riconsegna, tra il ritiro e oggi; per il Bag Time chiede
     * poi anche l'ora.
     */
    private fun ScegliData() {
        // The picker works with UTC midnights, so the pickup day and today are converted with utc.
        // The range limits navigation and the validators limit which days can be picked. The
        // backward bound sits one millisecond past today's UTC midnight, so today stays
        // selectable.
        val prima = utc(ordine.ritiro)
        val oggi = utc(Date())
        val vincoli = CalendarConstraints.Builder()
            .setStart(prima)
            .setEnd(oggi)
            .setOpenAt(utc(riconsegnaEffettiva))
            .setValidator(CompositeDateValidator.allOf(listOf(
                DateValidatorPointForward.from(prima),
                DateValidatorPointBackward.before(oggi + 1)))) // giorni tra il ritiro e oggi
            .build()

        // Opens on the day currently chosen.
        val selettore = MaterialDatePicker.Builder.datePicker()
            .setTitleText("Giorno della riconsegna")
            .setSelection(utc(riconsegnaEffettiva))
            .setCalendarConstraints(vincoli)
            .build()
        // The millis are a UTC midnight, and locale turns them into local midnight of the same
        // day.
        selettore.addOnPositiveButtonClickListener { millis ->
            // Ricaviamo il giorno scelto in orario locale, a mezzanotte.
            val giorno = locale(millis)
            // Il Bag Time chiede anche l'ora.
            if (bagTime) ScegliOra(giorno)
            else {
                // Per il Bag Day si tiene l'ora della riconsegna prevista.
                riconsegnaEffettiva = limita(conOra(giorno, ordine.riconsegnaPrevista))
                // For example, with a planned time of 18:00 and today picked at 15:00, the result
                // is 18:00 today. limita then pulls it back to now (15:00), and the quote is
                // reloaded.
                CaricaPreventivo()
            }
        }
        // Shown through the child fragment manager, so it belongs to this sheet.
        selettore.show(childFragmentManager, "giorno_riconsegna")
    }

    /**
     * The time picker starts at the hour and minute of the current riconsegnaEffettiva, not at the
     * planned return time.
     */
    private fun ScegliOra(giorno: Date) {
        val attuale = Calendar.getInstance().apply { time = riconsegnaEffettiva }
        val selettore = MaterialTimePicker.Builder()
            .setTimeFormat(TimeFormat.CLOCK_24H)
            .setHour(attuale.get(Calendar.HOUR_OF_DAY))
            .setMinute(attuale.get(Calendar.MINUTE))
            .setTitleText("Ora della riconsegna")
            .build()
        selettore.addOnPositiveButtonClickListener {
            // Seconds and milliseconds stay as in giorno. That value is a local midnight from
            // locale, so they are zero.
            val scelta = Calendar.getInstance().apply {
                time = giorno
                set(Calendar.HOUR_OF_DAY, selettore.hour)
                set(Calendar.MINUTE, selettore.minute)
            }.time
            // A time before pickup on the pickup day becomes the pickup instant, and a time later
            // than now today becomes now.
            riconsegnaEffettiva = limita(scelta)
            CaricaPreventivo()
        }
        selettore.show(childFragmentManager, "ora_riconsegna")
    }

    /**
     * Tiene la data tra il ritiro e adesso.
     */
    private fun limita(data: Date): Date = when {
        // For example, with pickup at 10:00 today and now 16:00, a chosen 08:00 becomes 10:00 and
        // 19:00 becomes 16:00.
        data.before(ordine.ritiro) -> ordine.ritiro
        data.after(Date()) -> Date()
        else -> data
    }

    /**
     * The description takes the remaining width through weight 1 with zero width, and the amount
     * sits at the right at its natural width. Both parts share the row colour.
     */
    private fun RigaPreventivo(descrizione: String, importo: String, evidenza: Boolean): View {
        val ctx = requireContext()
        val colore = ctx.getColor(if (evidenza) R.color.arancio_da_chiudere else R.color.teal_200)
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, 2, 0, 2)
            addView(TextView(ctx).apply {
                text = descrizione
                setTextColor(colore)
                textSize = 14f
                layoutParams = LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            })
            addView(TextView(ctx).apply {
                text = importo
                setTextColor(colore)
                textSize = 14f
            })
        }
    }

    /**
     * Descrive la data ("Oggi" o il giorno per esteso), con l'ora se richiesta.
     */
    private fun DescriviData(data: Date, conOra: Boolean = bagTime): String {
        // "Today" means the same year and day of year in the device time zone. Without the time,
        // today reads "Oggi, " followed by the formatted weekday, day and month. Other days show
        // that text with its first letter capitalised. With the time, " alle HH:mm" is appended,
        // for example "Oggi alle 18:30".
        val cal = Calendar.getInstance()
        val giorno = Calendar.getInstance().apply { time = data }
        val oggi = cal.get(Calendar.YEAR) == giorno.get(Calendar.YEAR) &&
            cal.get(Calendar.DAY_OF_YEAR) == giorno.get(Calendar.DAY_OF_YEAR)
        val dicitura = if (oggi) "Oggi"
            else SimpleDateFormat("EEEE d MMMM", ITALIANO).format(data)
                .replaceFirstChar { it.titlecase(ITALIANO) }
        val quando = if (oggi && !conOra) "Oggi, ${SimpleDateFormat("EEEE d MMMM", ITALIANO).format(data)}"
            else dicitura
        if (!conOra) return quando
        return "$quando alle ${SimpleDateFormat("HH:mm", ITALIANO).format(data)}"
    }

    /** Il picker restituisce la mezzanotte UTC del giorno scelto: la si riporta allo
     *  stesso giorno, a mezzanotte, nel fuso del dispositivo. */
    private fun locale(millisUtcMezzanotte: Long): Date {
        // Reads year, month and day in UTC, then sets them on a cleared calendar in the device
        // zone, which gives local midnight. Without this, in a zone behind UTC the picked day
        // would become the previous evening.
        val dalPicker = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            .apply { timeInMillis = millisUtcMezzanotte }
        return Calendar.getInstance().apply {
            clear()
            set(dalPicker.get(Calendar.YEAR), dalPicker.get(Calendar.MONTH),
                dalPicker.get(Calendar.DAY_OF_MONTH))
        }.time
    }

    companion object {
        private const val ARG_ID = "id"
        private const val ARG_CLIENTE = "cliente"
        private const val ARG_TIPO = "tipo"
        private const val ARG_BAGAGLI = "bagagli"
        private const val ARG_RITIRO = "ritiro"
        private const val ARG_RICONSEGNA = "riconsegna"
        private const val ARG_OPERAZIONE = "operazione"

        /** Chiave del risultato inviato al fragment manager padre, con l'id dell'ordine. */
        const val RISULTATO = "riconsegna_esito"

        /**
         * Dates travel as epoch milliseconds under the same keys that onCreateView reads.
         */
        fun nuova(ordine: OrdineDaRiconsegnare, operazione: String) = RiconsegnaBottomSheet()
            .apply {
                arguments = bundleOf(
                    ARG_ID to ordine.id,
                    ARG_CLIENTE to ordine.cliente,
                    ARG_TIPO to ordine.tipoServizio,
                    ARG_BAGAGLI to ordine.bagagli,
                    ARG_RITIRO to ordine.ritiro.time,
                    ARG_RICONSEGNA to ordine.riconsegnaPrevista.time,
                    ARG_OPERAZIONE to operazione,
                )
            }

        /** Importo formattato nella valuta indicata; se la valuta non e' valida resta
         *  quella predefinita. */
        fun Importo(importo: BigDecimal, valuta: String): String =
            NumberFormat.getCurrencyInstance(Locale.ITALY).apply {
                // An unknown code makes Currency.getInstance throw IllegalArgumentException. The
                // exception is ignored, so the amount is formatted in the Italy locale's default
                // currency, with a comma as decimal separator.
                try { currency = Currency.getInstance(valuta) } catch (e: IllegalArgumentException) { /* mantiene quella di default */ }
            }.format(importo)

        private val ITALIANO = Locale.ITALIAN

        /** Tiene il giorno scelto e rimette l'ora della consegna prevista. */
        private fun conOra(giorno: Date, ora: Date): Date {
            // Keeps giorno's date and takes only the hour and minute from ora. For example, giorno
            // at local midnight and ora at 18:45:30 give 18:45:00.000 on giorno.
            val o = Calendar.getInstance().apply { time = ora }
            return Calendar.getInstance().apply {
                time = giorno
                set(Calendar.HOUR_OF_DAY, o.get(Calendar.HOUR_OF_DAY))
                set(Calendar.MINUTE, o.get(Calendar.MINUTE))
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }.time
        }

        /** La data come mezzanotte UTC dello stesso giorno locale, come la vuole il
         *  date picker. */
        private fun utc(data: Date): Long {
            // The reverse of locale: the local year, month and day are set on a cleared UTC
            // calendar, so any time of day is dropped and the result is that day's UTC midnight.
            val locale = Calendar.getInstance().apply { time = data }
            return Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
                clear()
                set(locale.get(Calendar.YEAR), locale.get(Calendar.MONTH),
                    locale.get(Calendar.DAY_OF_MONTH))
            }.timeInMillis
        }
    }
}
