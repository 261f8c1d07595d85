/*
 * Collects the document data for a set of payable items and submits it through
 * PagamentiCompensi.registra. The data is an invoice or self-invoice number, two dates, the amount
 * paid and notes. Arguments packed by nuova are unpacked in onCreateView into voci, somma and a
 * proposed number. The "non fatturare" checkbox switches the form between document mode and
 * close-without-compensation mode through MostraModalita. The register button runs Riepilogo, then
 * a confirmation dialog, then Registra, which validates, sends, and on a duplicate number retries
 * through ConfermaNumeroDuplicato. The inCorso flag blocks repeat submissions until the callback
 * arrives, and a RISULTATO result tells the parent to refresh.
 */
package com.renvilia.renvilia

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.os.bundleOf
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.DateValidatorPointBackward
import com.google.android.material.datepicker.MaterialDatePicker
import com.renvilia.renvilia.classi.PagamentiCompensi
import com.renvilia.renvilia.databinding.BottomSheetRegistraPagamentoBinding
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Raccoglie i dati di fattura/autofattura e registra il pagamento delle voci.
 */
class RegistraPagamentoBottomSheet : BottomSheetDialogFragment() {
    /**
     * Non-null only between onCreateView and onDestroyView; the binding getter throws outside that
     * window, which is why the registra callback checks _binding before touching views.
     */
    private var _binding: BottomSheetRegistraPagamentoBinding? = null
    private val binding get() = _binding!!

    /**
     * Both lateinit values are assigned in onCreateView, so no method that reads them may run
     * before the view exists.
     */
    private lateinit var voci: List<PagamentiCompensi.Voce>
    private lateinit var somma: BigDecimal
    /**
     * Null when no next self-invoice number was supplied; then choosing autofattura leaves the
     * number field as it is.
     */
    private var prossimoNumero: String? = null
    /**
     * Set just before the request is sent and cleared in its callback; Riepilogo and Registra both
     * return immediately while it is true, so a second tap cannot send twice.
     */
    private var inCorso = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = BottomSheetRegistraPagamentoBinding.inflate(inflater, container, false)

        val args = requireArguments()
        // Missing arrays become empty, giving zero items rather than a crash.
        val ordini = args.getStringArray(ARG_ORDINI).orEmpty()
        val ruoli = args.getStringArray(ARG_RUOLI).orEmpty()
        // Pairs the two arrays by index, so ruoli must be at least as long as ordini; nuova builds
        // both from the same list, so their lengths match.
        voci = ordini.indices.map { PagamentiCompensi.Voce(ordini[it], ruoli[it]) }
        // somma travels as a plain string to keep its exact decimal value; a missing value becomes
        // zero.
        somma = BigDecimal(args.getString(ARG_SOMMA) ?: "0")
        prossimoNumero = args.getString(ARG_PROSSIMO_NUMERO)

        binding.txtBeneficiarioPagamento.setText(args.getString(ARG_NOME))
        binding.txtRiepilogoVoci.setText(
            "${if (voci.size == 1) "1 voce" else "${voci.size} voci"} · " +
                "compensi ${RiconsegnaBottomSheet.Importo(somma, "EUR")}"
        )

        // Precompila secondo la preferenza del beneficiario, ma lascia la scelta evidente.
        val autofatturaPreferita = args.getString(ARG_DOCUMENTO) == "autofattura"
        // The checked-button listener is attached only after this call, so the initial selection
        // does not trigger it; the next statement fills the number for that case.
        binding.gruppoDocumento.check(
            if (autofatturaPreferita) R.id.btnAutofattura else R.id.btnFattura
        )
        // Autofattura: proponi subito il prossimo numero.
        if (autofatturaPreferita) prossimoNumero?.let { binding.txtNumeroDocumento.setText(it) }
        // The listener also fires when a button is unchecked, so selezionato filters for checks. The
        // next number is proposed only into an empty field and never overwrites what was typed.
        binding.gruppoDocumento.addOnButtonCheckedListener { _, checkedId, selezionato ->
            if (selezionato && checkedId == R.id.btnAutofattura && binding.txtNumeroDocumento.text.isBlank()) {
                prossimoNumero?.let { binding.txtNumeroDocumento.setText(it) }
            }
        }

        // setScale(2) without a rounding mode throws ArithmeticException when somma has more than
        // two decimals; for example 12.5 becomes "12.50" and then "12,50".
        binding.txtImportoPagato.setText(
            somma.setScale(2).toPlainString().replace('.', ',')
        )

        // Called once directly as well, so the initial layout matches the checkbox before any
        // change.
        binding.chkNonFatturare.setOnCheckedChangeListener { _, _ -> MostraModalita() }
        MostraModalita()

        // Le date scelte restano quando il foglio si ricrea, per esempio ruotando.
        savedInstanceState?.let {
            // onSaveInstanceState always writes both keys, so when a saved state exists both dates
            // are present; they are restored before MostraDate so the buttons show them.
            dataDocumento = Date(it.getLong(STATO_DATA_DOCUMENTO))
            dataPagamento = Date(it.getLong(STATO_DATA_PAGAMENTO))
        }
        MostraDate()
        // Each picker updates only its own date, then both labels are redrawn.
        binding.btnDataDocumento.setOnClickListener { ScegliData(dataDocumento) { dataDocumento = it; MostraDate() } }
        binding.btnDataPagamento.setOnClickListener { ScegliData(dataPagamento) { dataPagamento = it; MostraDate() } }

        binding.btnAnnullaPagamento.setOnClickListener { dismiss() }
        binding.btnRegistraPagamento.setOnClickListener { Riepilogo() }

        return binding.root
    }

    /**
     * Only the two dates are written here; everything else is rebuilt from the arguments in
     * onCreateView.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putLong(STATO_DATA_DOCUMENTO, dataDocumento.time)
        outState.putLong(STATO_DATA_PAGAMENTO, dataPagamento.time)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    // --- Modalità documento vs pagamento senza compenso --------------------------------

    private val senzaCompenso: Boolean
        get() = binding.chkNonFatturare.isChecked

    /**
     * Also hides any error so that a message from the other mode does not linger after toggling.
     */
    private fun MostraModalita() {
        val senza = senzaCompenso
        // Senza compenso non si scelgono fattura/autofattura.
        binding.btnFattura.isEnabled = !senza
        binding.btnAutofattura.isEnabled = !senza
        binding.gruppoDocumento.alpha = if (senza) 0.4f else 1f

        // I campi del documento e l'importo sono inutili quando non c'è alcun compenso.
        binding.txtSpiegazioneNonFatturare.visibility = if (senza) View.VISIBLE else View.GONE
        binding.txtNumeroDocumento.visibility = if (senza) View.GONE else View.VISIBLE
        binding.colonnaDataDocumento.visibility = if (senza) View.GONE else View.VISIBLE
        binding.txtImportoPagato.visibility = if (senza) View.GONE else View.VISIBLE

        binding.lblDataPagamento.text = if (senza) "Data" else "Data del pagamento"
        binding.txtNotePagamento.hint = if (senza) "Note (facoltative)"
                                        else "Note (obbligatorie se l'importo è diverso)"
        binding.btnRegistraPagamento.text = if (senza) "Chiudi senza compenso" else "Registra pagamento"
        binding.txtErrorePagamento.visibility = View.GONE
    }

    // --- Date --------------------------------------------------------------------------

    var dataDocumento: Date = Date()
    /**
     * Both dates start at the moment the sheet is created; a date chosen through ScegliData
     * replaces them with local midnight of the picked day.
     */
    var dataPagamento: Date = Date()

    fun MostraDate() {
        val fmtData = SimpleDateFormat("dd/MM/yyyy", Locale.ITALIAN)
        binding.btnDataDocumento.text = fmtData.format(dataDocumento)
        binding.btnDataPagamento.text = fmtData.format(dataPagamento)
    }

    /** Parti dalla data attuale senza superare quella odierna. */
    private fun ScegliData(attuale: Date, scelta: (Date) -> Unit) {
        val oggiUtc = utc(Date())
        // setEnd stops navigation after the current month, and the validator accepts days whose
        // UTC midnight is before oggiUtc + 1, meaning today and earlier.
        val picker = MaterialDatePicker.Builder.datePicker()
            .setSelection(utc(attuale))
            .setCalendarConstraints(
                CalendarConstraints.Builder()
                    .setEnd(oggiUtc)
                    .setValidator(DateValidatorPointBackward.before(oggiUtc + 1))
                    .build()
            )
            .build()
        // Reading UTC midnight in a zone west of UTC would land on the previous evening; taking
        // year, month and day in UTC and rebuilding them locally keeps the picked day.
        picker.addOnPositiveButtonClickListener { millis ->
            // Il selettore restituisce la mezzanotte UTC: riporta lo stesso giorno nel fuso locale.
            val giornoUtc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            giornoUtc.timeInMillis = millis
            val locale = Calendar.getInstance()
            // clear() zeroes the time fields, so the result is local midnight instead of the
            // current time of day.
            locale.clear()
            locale.set(
                giornoUtc.get(Calendar.YEAR),
                giornoUtc.get(Calendar.MONTH),
                giornoUtc.get(Calendar.DAY_OF_MONTH)
            )
            scelta(locale.time)
        }
        picker.show(childFragmentManager, "data_pagamento")
    }

    /** Mezzanotte UTC dello stesso giorno di calendario che d ha nel fuso locale. */
    private fun utc(d: Date): Long {
        // Takes the calendar fields in the local zone; for example 01:30 on day 10 in UTC+2 is
        // 23:30 UTC on day 9, yet this returns UTC midnight of day 10, matching what the picker
        // shows.
        val locale = Calendar.getInstance()
        locale.time = d
        val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        utc.clear()
        utc.set(
            locale.get(Calendar.YEAR),
            locale.get(Calendar.MONTH),
            locale.get(Calendar.DAY_OF_MONTH)
        )
        return utc.timeInMillis
    }

    // --- Riepilogo prima di scrivere ---------------------------------------------------

    private fun Riepilogo() {
        // While a request is pending, taps are ignored.
        if (inCorso) return

        // Chiusura senza compenso: nessun documento, nessuna sorpresa sull'importo.
        if (senzaCompenso) {
            RiepilogoSenzaCompenso()
            return
        }

        val numero = binding.txtNumeroDocumento.text.toString().trim()
        val importo = binding.txtImportoPagato.text.toString()
            .trim().replace(',', '.').toBigDecimalOrNull()
        val note = binding.txtNotePagamento.text.toString().trim()

        // compareTo ignores scale, so 12.5 and 12.50 are equal; a null importo also counts as
        // different because null is not 0.
        val diverso = importo?.compareTo(somma) != 0

        // Dati non validi: Registra mostra l'errore senza chiedere conferma.
        if (numero.isEmpty() || importo == null || importo.signum() <= 0 || (diverso && note.isEmpty())) {
            // Registra repeats the same checks, shows the matching message and returns before
            // sending, so the error texts live in one place.
            Registra(forzaNumero = false)
            return
        }

        val tipo = if (binding.gruppoDocumento.checkedButtonId == R.id.btnAutofattura) "Autofattura" else "Fattura"
        val fmtData = SimpleDateFormat("dd/MM/yyyy", Locale.ITALIAN)
        val messaggio = "$tipo n. $numero del ${fmtData.format(dataDocumento)}\n" +
            "Importo pagato: ${RiconsegnaBottomSheet.Importo(importo, "EUR")} il ${fmtData.format(dataPagamento)}\n" +
            "${if (voci.size == 1) "1 voce" else "${voci.size} voci"}" +
            if (diverso) "\n\nAttenzione: diverso dalla somma dei compensi " +
                "(${RiconsegnaBottomSheet.Importo(somma, "EUR")})." else ""

        // Only the positive button proceeds; the negative one just closes the dialog and leaves
        // the form as typed.
        AlertDialog.Builder(requireContext())
            .setTitle("Registro il pagamento?")
            .setMessage(messaggio)
            .setPositiveButton("Registra") { _, _ -> Registra(forzaNumero = false) }
            .setNegativeButton("Correggo", null)
            .show()
    }

    /**
     * Uses only the payment date and somma, since no document fields apply in this mode.
     */
    private fun RiepilogoSenzaCompenso() {
        val fmtData = SimpleDateFormat("dd/MM/yyyy", Locale.ITALIAN)
        val messaggio = "${if (voci.size == 1) "1 voce chiusa" else "${voci.size} voci chiuse"} " +
            "il ${fmtData.format(dataPagamento)} senza riconoscere il compenso " +
            "di ${RiconsegnaBottomSheet.Importo(somma, "EUR")}.\n\n" +
            "Nessun documento: non contano nei totali e non saranno più da pagare."
        AlertDialog.Builder(requireContext())
            .setTitle("Chiudo senza compenso?")
            .setMessage(messaggio)
            .setPositiveButton("Chiudi senza compenso") { _, _ -> Registra(forzaNumero = false) }
            .setNegativeButton("Correggo", null)
            .show()
    }

    // --- Registrazione -----------------------------------------------------------------

    private fun Registra(forzaNumero: Boolean) {
        // Also guards calls coming from the confirmation dialogs.
        if (inCorso) return

        val senza = senzaCompenso
        val numero = binding.txtNumeroDocumento.text.toString().trim()
        // In no-compensation mode zero is sent, which keeps importo!! below from failing; in the
        // other mode the checks guarantee a non-null value before sending.
        val importo = if (senza) BigDecimal.ZERO
                      else binding.txtImportoPagato.text.toString().trim().replace(',', '.').toBigDecimalOrNull()
        val note = binding.txtNotePagamento.text.toString().trim()

        // Controlli di forma prima dell'invio.
        val erroreLocale = when {
            // The first matching branch wins, so only one message appears; no-compensation mode
            // skips every check, so an empty number is allowed there.
            senza -> null
            numero.isEmpty() -> "Scrivi il numero del documento."
            importo == null || importo.signum() <= 0 -> "L'importo deve essere maggiore di zero."
            // Example: somma 100 and importo 90 with empty notes stops here; any note text lets it
            // through.
            importo.compareTo(somma) != 0 && note.isEmpty() ->
                "L'importo è diverso dalla somma dei compensi " +
                    "(${RiconsegnaBottomSheet.Importo(somma, "EUR")}): scrivi il motivo nelle note."
            else -> null
        }
        if (erroreLocale != null) {
            MostraErrore(erroreLocale)
            return
        }

        // Missing arguments are sent as empty strings.
        val args = requireArguments()
        val tipo = args.getString(ARG_TIPO).orEmpty()
        val beneficiarioId = args.getString(ARG_ID).orEmpty()

        // isCancelable false keeps the sheet from being dismissed while the request is pending.
        inCorso = true
        isCancelable = false
        binding.progressPagamento.visibility = View.VISIBLE
        binding.txtErrorePagamento.visibility = View.GONE
        binding.btnRegistraPagamento.isEnabled = false

        PagamentiCompensi.registra(
            PagamentiCompensi.Registrazione(
                tipo,
                beneficiarioId,
                voci,
                when {
                    // NON_FATTURARE replaces the document type whenever the checkbox is ticked,
                    // whatever button is checked.
                    senza -> PagamentiCompensi.NON_FATTURARE
                    binding.gruppoDocumento.checkedButtonId == R.id.btnAutofattura -> "autofattura"
                    else -> "fattura"
                },
                numero,
                dataDocumento,
                dataPagamento,
                importo!!,
                note,
                forzaNumero
            )
        ) { esito ->
            inCorso = false
            isCancelable = true
            // The flags are reset even if the view was destroyed meanwhile; in that case nothing
            // else in the callback runs.
            if (_binding == null) return@registra
            binding.progressPagamento.visibility = View.GONE
            binding.btnRegistraPagamento.isEnabled = true

            when (esito) {
                is PagamentiCompensi.Esito.Ok -> {
                    // The count comes from the result, not from voci.size.
                    Toast.makeText(
                        requireContext(),
                        "${if (senza) "Chiuse senza compenso" else "Pagamento registrato"}: " +
                            "${esito.voci} voci.",
                        Toast.LENGTH_LONG
                    ).show()
                    // An empty bundle under RISULTATO is only a signal for the parent to reload.
                    parentFragmentManager.setFragmentResult(RISULTATO, Bundle())
                    dismiss()
                }
                is PagamentiCompensi.Esito.DaCorreggere -> {
                    // A duplicate number asks for confirmation and may resend with forzaNumero
                    // true; any other code shows its message and leaves the sheet open for
                    // correction.
                    if (esito.codice == "NUMERO_DUPLICATO") {
                        ConfermaNumeroDuplicato(numero)
                    } else MostraErrore(esito.messaggio)
                }
                is PagamentiCompensi.Esito.Errore -> {
                    // The error is shown first; for the two item codes the sheet also reports
                    // RISULTATO and closes, since the items cannot be paid as listed.
                    MostraErrore(esito.messaggio)
                    // Voce già pagata o non valida: si chiude segnalando il risultato
                    // così la schermata di partenza può aggiornarsi.
                    if (esito.codice == "VOCE_GIA_PAGATA" || esito.codice == "VOCE_NON_VALIDA") {
                        Toast.makeText(requireContext(), esito.messaggio, Toast.LENGTH_LONG).show()
                        parentFragmentManager.setFragmentResult(RISULTATO, Bundle())
                        dismiss()
                    }
                }
            }
        }
    }

    /** Chiede conferma prima di registrare con un numero già usato quest'anno. */
    private fun ConfermaNumeroDuplicato(numero: String) {
        // Confirming runs the whole of Registra again, local checks included, with forzaNumero
        // true; declining keeps the sheet open to change the number.
        AlertDialog.Builder(requireContext())
            .setTitle("Numero già usato")
            .setMessage(
                "Il numero $numero è già stato usato per un altro documento di " +
                    "quest'anno. Registro comunque?"
            )
            .setPositiveButton("Registra comunque") { _, _ -> Registra(forzaNumero = true) }
            .setNegativeButton("Correggo il numero", null)
            .show()
    }

    /**
     * The message stays visible until MostraModalita or the next submission hides it.
     */
    private fun MostraErrore(testo: String) {
        binding.txtErrorePagamento.text = testo
        binding.txtErrorePagamento.visibility = View.VISIBLE
    }

    companion object {
        private const val ARG_TIPO = "tipo"
        private const val ARG_ID = "id"
        private const val ARG_NOME = "nome"
        private const val ARG_ORDINI = "ordini"
        private const val ARG_RUOLI = "ruoli"
        private const val ARG_SOMMA = "somma"
        private const val ARG_DOCUMENTO = "documento"
        private const val ARG_PROSSIMO_NUMERO = "prossimo_numero"
        private const val STATO_DATA_DOCUMENTO = "data_documento"
        private const val STATO_DATA_PAGAMENTO = "data_pagamento"

        /**
         * Key of the fragment result the parent listens for after items are paid or closed.
         */
        const val RISULTATO = "pagamento_registrato"

        /**
         * Splits voci into two parallel arrays for the bundle, and onCreateView rebuilds them by
         * index; prossimoNumeroAutofattura may be null.
         */
        fun nuova(
            beneficiarioTipo: String,
            beneficiarioId: String,
            nome: String,
            voci: List<PagamentiCompensi.Voce>,
            somma: BigDecimal,
            documentoPreferito: String,
            prossimoNumeroAutofattura: String?
        ): RegistraPagamentoBottomSheet = RegistraPagamentoBottomSheet().apply {
            arguments = bundleOf(
                ARG_TIPO to beneficiarioTipo,
                ARG_ID to beneficiarioId,
                ARG_NOME to nome,
                ARG_ORDINI to voci.map { it.idOrdine }.toTypedArray(),
                ARG_RUOLI to voci.map { it.ruolo }.toTypedArray(),
                ARG_SOMMA to somma.toPlainString(),
                ARG_DOCUMENTO to documentoPreferito,
                ARG_PROSSIMO_NUMERO to prossimoNumeroAutofattura
            )
        }
    }
}
