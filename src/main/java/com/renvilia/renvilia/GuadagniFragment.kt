/*
 * Shows a summary of earnings for a chosen date range and lets an admin record or cancel payments.
 * Each change of period calls carica, which asks RiepilogoGuadagni.carica for the range and keeps
 * the last good result in riepilogo. mostra then fills the list header and the adapter from
 * vistaCorrente, which is either the loaded totals or totals rebuilt from unpaid entries only. The
 * list shows beneficiaries grouped into sections, or the entries of one opened beneficiary, and
 * the back callback is tied to that state. Selected unpaid entries go to
 * RegistraPagamentoBottomSheet, whose result reloads the data while keeping the same beneficiary
 * open.
 */
package com.renvilia.renvilia

import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StrikethroughSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.core.util.Pair
import androidx.fragment.app.Fragment
import com.google.android.material.datepicker.MaterialDatePicker
import com.renvilia.renvilia.classi.PagamentiCompensi
import com.renvilia.renvilia.classi.RiepilogoGuadagni
import com.renvilia.renvilia.databinding.FragmentGuadagniBinding
import java.math.BigDecimal
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Currency
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class GuadagniFragment : Fragment() {

    /**
     * Null between onDestroyView and the next onCreateView; binding throws in that window, so
     * callbacks that can arrive late test _binding first.
     */
    internal var _binding: FragmentGuadagniBinding? = null
    private val binding get() = _binding!!

    private var adapter: AdapterGuadagni? = null

    /**
     * List header inflated once per view; mostra writes every total into it and returns early
     * while it is null.
     */
    private var header: View? = null
    /**
     * Last successful load; an error sets it back to null, and then mostra draws nothing.
     */
    private var riepilogo: RiepilogoGuadagni.Riepilogo? = null
    /**
     * Request counter: each carica takes the next number, and a result is applied only if its
     * number is still the latest, so a slow earlier load cannot overwrite a newer period.
     */
    private var richiesta = 0
    /** Id del beneficiario aperto; null vuol dire schermata elenco. */
    private var idBeneficiarioAperto: String? = null
    /**
     * Starts disabled; mostra enables it only while a beneficiary is open, so the system back
     * button closes the beneficiary instead of leaving the screen.
     */
    private val tornaAiBeneficiari = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            apriBeneficiario(null)
        }
    }
    /**
     * Read from preferences in onCreateView; while true, totals, lists and labels come from unpaid
     * entries only.
     */
    private var soloDaPagare = false

    /**
     * dal and al start as now but are replaced by impostaMese in onCreateView before the first
     * load.
     */
    private var tipoPeriodo = TipoPeriodo.QUESTO_MESE
    private var dal: Date = Date()
    private var al: Date = Date()

    private enum class TipoPeriodo { QUESTO_MESE, MESE_SCORSO, ALTRE_DATE }

    /**
     * Builds the view, wires every listener, and ends with impostaMese, which starts the first
     * load; nothing is shown until that load answers.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentGuadagniBinding.inflate(inflater, container, false)

        header = inflater.inflate(R.layout.header_guadagni, binding.listaGuadagni, false)
        // Added as not selectable with no data, so it takes no clicks; getItemAtPosition on the
        // parent already accounts for this extra first row.
        binding.listaGuadagni.addHeaderView(header, null, false)

        adapter = AdapterGuadagni(requireContext())
        binding.listaGuadagni.adapter = adapter
        // Section rows give null from getItem and fall to the else branch; entries open the
        // payment dialog if they have a payment, otherwise the order if they have an id.
        binding.listaGuadagni.setOnItemClickListener { parent, _, position, _ ->
            when (val item = parent.getItemAtPosition(position)) {
                is RiepilogoGuadagni.Beneficiario -> apriBeneficiario(item.id)
                is RiepilogoGuadagni.Voce -> {
                    if (item.pagamento != null) dettaglioPagamento(item)
                    else if (item.idOrdine.isNotBlank()) apriOrdine(item.idOrdine)
                }
                else -> Unit
            }
        }

        // Nella schermata di un beneficiario la freccia indietro di sistema torna all'elenco.
        binding.btnTornaBeneficiari.setOnClickListener { apriBeneficiario(null) }
        // Bound to the view lifecycle, so the callback is removed with the view.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, tornaAiBeneficiari)

        // Dopo un pagamento dal foglio registra pagamento si ricarica da solo,
        // mantenendo aperto il beneficiario.
        childFragmentManager.setFragmentResultListener(
            RegistraPagamentoBottomSheet.RISULTATO, viewLifecycleOwner
        ) { _, _ -> carica(true) }
        binding.btnSelezionaTutti.setOnClickListener { selezionaTutti() }
        binding.btnApriRegistraPagamento.setOnClickListener { apriRegistrazione() }

        // The saved choice is checked before the listener is added, so restoring it does not write
        // the preference again.
        soloDaPagare = preferenze().getBoolean(PREF_SOLO_DA_PAGARE, false)
        binding.gruppoMaturato.check(
            if (soloDaPagare) R.id.btnSoloDaPagare else R.id.btnTuttoMaturato
        )
        // The toggle group also reports unchecked buttons, which are ignored; a real change is
        // saved and redrawn from the loaded data without reloading.
        binding.gruppoMaturato.addOnButtonCheckedListener { _, id, checked ->
            if (!checked) return@addOnButtonCheckedListener
            val nuovo = id == R.id.btnSoloDaPagare
            if (nuovo != soloDaPagare) {
                soloDaPagare = nuovo
                preferenze().edit().putBoolean(PREF_SOLO_DA_PAGARE, nuovo).apply()
                mostra()
                binding.listaGuadagni.setSelection(0)
            }
        }

        binding.gruppoPeriodo.check(R.id.btnQuestoMese)
        // Tapping the period already in use does nothing; btnPeriodo is not handled here but by
        // its own click listener.
        binding.gruppoPeriodo.addOnButtonCheckedListener { _, id, checked ->
            if (!checked) return@addOnButtonCheckedListener
            when (id) {
                R.id.btnQuestoMese ->
                    if (tipoPeriodo != TipoPeriodo.QUESTO_MESE) impostaMese(TipoPeriodo.QUESTO_MESE, 0)
                R.id.btnMeseScorso ->
                    if (tipoPeriodo != TipoPeriodo.MESE_SCORSO) impostaMese(TipoPeriodo.MESE_SCORSO, -1)
            }
        }
        binding.btnPeriodo.setOnClickListener { scegliDate() }

        // impostaPeriodo checks btnQuestoMese again, but the listener sees tipoPeriodo already set
        // and does not load twice.
        impostaMese(TipoPeriodo.QUESTO_MESE, 0)
        return binding.root
    }

    /**
     * Header and adapter are dropped with the view, so a late mostra call returns at its header
     * check.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
        header = null
        adapter = null
    }

    /**
     * Builds the first and last day of a month, at local midnight. Day 1 is set before adding
     * months so the day is always valid: on the 31st with mesi -1, it becomes the 1st of this
     * month, then the 1st of the previous month.
     */
    private fun impostaMese(tipo: TipoPeriodo, mesi: Int) {
        val primo = aMezzanotte(Calendar.getInstance()).apply {
            set(Calendar.DAY_OF_MONTH, 1)
            add(Calendar.MONTH, mesi)
        }
        // Cloned so setting the last day does not change primo; getActualMaximum gives 28 to 31
        // for that month.
        val ultimo = (primo.clone() as Calendar).apply {
            set(Calendar.DAY_OF_MONTH, getActualMaximum(Calendar.DAY_OF_MONTH))
        }
        impostaPeriodo(tipo, primo.time, ultimo.time)
    }

    /**
     * Opens a date range picker preset to the current range; the picker works with UTC millis,
     * hence utc and locale around it.
     */
    private fun scegliDate() {
        val picker = MaterialDatePicker.Builder.dateRangePicker()
            .setTitleText("Scegli il periodo")
            .setSelection(Pair(utc(dal), utc(al)))
            .build()
        // With no end date the range is a single day; with no start date the choice is ignored.
        picker.addOnPositiveButtonClickListener { range ->
            val inizio = range.first ?: return@addOnPositiveButtonClickListener
            val fine = range.second ?: inizio
            impostaPeriodo(TipoPeriodo.ALTRE_DATE, locale(inizio), locale(fine))
        }
        // Alla chiusura del selettore il gruppo torna a segnare il periodo in uso.
        picker.addOnDismissListener { segnaPulsantePeriodo() }
        picker.show(childFragmentManager, "periodo_guadagni")
    }

    /**
     * Every period change reloads and, since carica runs without mantieniAperto, always returns to
     * the beneficiary list.
     */
    private fun impostaPeriodo(tipo: TipoPeriodo, inizio: Date, fine: Date) {
        tipoPeriodo = tipo
        dal = inizio
        al = fine
        segnaPulsantePeriodo()
        binding.lblPeriodo.text = descriviPeriodo()
        carica()
    }

    /**
     * The picker's dismiss listener can run after the view is gone, hence the guard. Checking the
     * button also fires the group listener, which reloads nothing because tipoPeriodo already
     * matches.
     */
    private fun segnaPulsantePeriodo() {
        if (_binding == null) return
        binding.gruppoPeriodo.check(when (tipoPeriodo) {
            TipoPeriodo.QUESTO_MESE -> R.id.btnQuestoMese
            TipoPeriodo.MESE_SCORSO -> R.id.btnMeseScorso
            TipoPeriodo.ALTRE_DATE -> R.id.btnPeriodo
        })
    }

    /**
     * Four cases: different days in one month give "Dal d al d MMMM yyyy"; the same day gives one
     * full date; months in one year drop the year from the start; otherwise both dates are full.
     */
    private fun descriviPeriodo(): String {
        val da = Calendar.getInstance().apply { time = dal }
        val a = Calendar.getInstance().apply { time = al }
        // Formats in the default time zone, the same one the Calendars above use.
        val giornoMese = SimpleDateFormat("d MMMM yyyy", ITALIANO)
        val stessoMese = da.get(Calendar.YEAR) == a.get(Calendar.YEAR) &&
            da.get(Calendar.MONTH) == a.get(Calendar.MONTH)
        return when {
            stessoMese && da.get(Calendar.DAY_OF_MONTH) != a.get(Calendar.DAY_OF_MONTH) ->
                "Dal ${da.get(Calendar.DAY_OF_MONTH)} al ${giornoMese.format(al)}"
            stessoMese -> giornoMese.format(dal)
            da.get(Calendar.YEAR) == a.get(Calendar.YEAR) ->
                "Dal ${SimpleDateFormat("d MMMM", ITALIANO).format(dal)} al ${giornoMese.format(al)}"
            else -> "Dal ${giornoMese.format(dal)} al ${giornoMese.format(al)}"
        }
    }

    /**
     * Resets the screen to loading, clears the selection and closes any beneficiary, then loads
     * dal..al. Only the payment sheet result passes true, so the opened beneficiary is reopened
     * once data arrive.
     */
    internal fun carica(mantieniAperto: Boolean = false) {
        // Number of this request, compared in the callback with the latest one.
        val mia = ++richiesta
        val dovevoRestareAperto = if (mantieniAperto) idBeneficiarioAperto else null
        selezionate.clear()
        idBeneficiarioAperto = null
        tornaAiBeneficiari.isEnabled = false
        binding.btnTornaBeneficiari.visibility = View.GONE
        binding.barraSelezione.visibility = View.GONE
        binding.progressGuadagni.visibility = View.VISIBLE
        binding.lblMessaggioGuadagni.visibility = View.GONE
        binding.listaGuadagni.visibility = View.GONE

        // Results that arrive after the view is destroyed or after a newer request are dropped.
        RiepilogoGuadagni.carica(dal, al) { esito ->
            if (_binding == null || mia != richiesta) return@carica
            binding.progressGuadagni.visibility = View.GONE
            when (esito) {
                is RiepilogoGuadagni.Esito.Errore -> {
                    // With riepilogo null, later filter taps draw nothing and the list stays
                    // hidden until a new load succeeds.
                    riepilogo = null
                    binding.lblMessaggioGuadagni.text = esito.messaggio
                    binding.lblMessaggioGuadagni.visibility = View.VISIBLE
                }
                is RiepilogoGuadagni.Esito.Ok -> {
                    riepilogo = esito.riepilogo
                    // Also makes the list visible through mostra; a null id, or an id missing from
                    // the new data, shows the beneficiary list.
                    apriBeneficiario(dovevoRestareAperto)
                }
            }
        }
    }

    /**
     * The selection is cleared only when a different beneficiary is opened, so redrawing the same
     * one keeps the ticked rows.
     */
    private fun apriBeneficiario(id: String?) {
        if (id != idBeneficiarioAperto) selezionate.clear()
        idBeneficiarioAperto = id
        mostra()
        binding.listaGuadagni.setSelection(0)
    }

    /**
     * Totali, beneficiari e voci da mostrare: con il solo da pagare si ricalcolano
     * dalle voci non ancora pagate.
     */
    private fun vistaCorrente(r: RiepilogoGuadagni.Riepilogo): Vista {
        // Without the filter, the loaded totals are used unchanged.
        if (!soloDaPagare) {
            return Vista(
                r.totaleCompenso, r.totaleOrdini, r.totaleMediatori, r.totaleFornitori,
                r.totaleGruppi, r.beneficiari, r.voci,
            )
        }
        // pagato is nullable; null counts as unpaid.
        val voci = r.voci.filter { it.pagato != true }
        // A null beneficiary list stays null. Otherwise it is rebuilt from unpaid entries, taking
        // names and documents from the full list: with unpaid entries of 20 and 10 on two orders,
        // totale is 30 and ordini is 2. Beneficiaries whose unpaid total is zero or less are
        // dropped, and the rest are sorted by total, largest first.
        val beneficiari = r.beneficiari?.let { tutti ->
            voci.groupBy { it.beneficiarioId }.map { (id, proprie) ->
                val b = tutti.find { it.id == id }
                // The entry's type wins; the loaded beneficiary's type is used only when it is
                // blank.
                val tipo = proprie.first().beneficiarioTipo.ifBlank { b?.tipo ?: "" }
                RiepilogoGuadagni.Beneficiario(
                    tipo,
                    id,
                    b?.nome ?: proprie.first().beneficiario,
                    b?.ragioneSociale ?: "",
                    Somma(proprie),
                    proprie.map { it.idOrdine }.distinct().size,
                    b?.documentoPreferito ?: "",
                    b?.prossimoNumeroAutofattura,
                )
            }.filter { (it.totale ?: BigDecimal.ZERO).signum() > 0 }
                .sortedByDescending { it.totale }
        }
        // ordini counts distinct order ids, so an order with two roles counts once.
        return Vista(
            Somma(voci),
            voci.map { it.idOrdine }.distinct().size,
            Somma(voci.filter { it.beneficiarioTipo == "mediatore" }),
            Somma(voci.filter { it.beneficiarioTipo == "fornitore" }),
            Somma(voci.filter { it.beneficiarioTipo == "gruppo" }),
            beneficiari,
            voci,
        )
    }

    /** Riempie la testata e l'elenco con il riepilogo caricato. */
    private fun mostra() {
        // Does nothing until a load succeeds or once the view is gone.
        val dati = riepilogo ?: return
        val header = this.header ?: return
        val valuta = dati.valuta
        val vista = vistaCorrente(dati)
        // Un beneficiario che non compare più nella lista non si apre su un elenco vuoto.
        val aperto = idBeneficiarioAperto?.let { id ->
            vista.beneficiari?.find { it.id == id }
        }
        // With the unpaid filter, a beneficiary whose entries are all paid disappears, so the
        // screen falls back to the list.
        if (aperto == null) idBeneficiarioAperto = null
        tornaAiBeneficiari.isEnabled = aperto != null
        // Entries for the list: only the opened beneficiary's, or all of them.
        val vociElenco = if (aperto != null) vista.voci.filter { it.beneficiarioId == aperto.id }
                         else vista.voci

        // In vista gruppo, senza un beneficiario aperto, totali e ripartizione
        // partono dalle sole voci del gruppo.
        val quotaDelGruppo = dati.vistaGruppo && aperto == null
        // Used when quotaDelGruppo is true, and for the group's mediator share.
        val vociGruppi = vista.voci.filter { it.beneficiarioTipo == "gruppo" }
        val vociMediatori = vista.voci.filter { it.beneficiarioTipo == "mediatore" }

        // Three sources: the opened beneficiary's total, the group's share (the loaded
        // totaleGruppo if present and not filtering, else the sum of group entries), or the view's
        // total.
        val totale: BigDecimal?
        val ordini: Int
        if (aperto != null) {
            totale = aperto.totale
            ordini = aperto.ordini
        } else if (quotaDelGruppo) {
            totale = if (soloDaPagare) Somma(vociGruppi)
                     else dati.totaleGruppo ?: Somma(vociGruppi)
            ordini = vociGruppi.map { it.idOrdine }.distinct().size
        } else {
            totale = vista.totale
            ordini = vista.ordini
        }
        // The return button is visible exactly when the back callback is enabled.
        binding.btnTornaBeneficiari.visibility =
            if (aperto != null) View.VISIBLE else View.GONE

        // The first matching case wins, so an opened beneficiary's name and company take priority
        // over every view label.
        header.findViewById<TextView>(R.id.lblEtichettaTotale).text = when {
            aperto != null -> listOfNotNull(
                aperto.nome.ifBlank { "Beneficiario senza nome" },
                RagioneSocialeDaMostrare(aperto),
            ).joinToString(" · ")
            quotaDelGruppo && soloDaPagare -> "Parte del gruppo da pagare nel periodo"
            quotaDelGruppo -> "Parte del gruppo nel periodo"
            dati.vistaAdmin && soloDaPagare -> "Da pagare nel periodo, tutti i beneficiari"
            dati.vistaAdmin -> "Compensi del periodo, tutti i beneficiari"
            soloDaPagare -> "Da pagare nel periodo"
            else -> "Compenso del periodo"
        }
        // A missing total shows as zero.
        header.findViewById<TextView>(R.id.txtTotaleCompenso)
            .text = FormattaImporto(totale ?: BigDecimal.ZERO, valuta)

        // Example: 1 gives "1 ordine chiuso", 3 gives "3 ordini chiusi", 0 gives the "Nessun
        // ordine" text for the active filter.
        header.findViewById<TextView>(R.id.txtTotaleOrdini).text = when {
            ordini == 0 -> if (soloDaPagare) "Nessun ordine da pagare" else "Nessun ordine chiuso"
            soloDaPagare -> if (ordini == 1) "1 ordine da pagare" else "$ordini ordini da pagare"
            else -> if (ordini == 1) "1 ordine chiuso" else "$ordini ordini chiusi"
        }

        val txtIncasso = header.findViewById<TextView>(R.id.txtIncassatoClienti)
        // Shown only to admins at list level and when the load gave a value; the text is set even
        // when hidden.
        txtIncasso.visibility = if (dati.vistaAdmin && aperto == null &&
            dati.totaleIncassato != null) View.VISIBLE else View.GONE
        txtIncasso.text = "Incassato dai clienti " +
            FormattaImporto(dati.totaleIncassato ?: BigDecimal.ZERO, valuta)

        // Riga sotto il totale: in vista gruppo la ripartizione delle voci del gruppo,
        // altrimenti quanto finisce a mediatori, fornitori e gruppi.
        val sottototali = header.findViewById<TextView>(R.id.txtSottototali)
        // Shown only when the data have beneficiaries and none is open.
        sottototali.visibility =
            if (dati.conBeneficiari && aperto == null) View.VISIBLE else View.GONE
        // Group view shows the group entries' breakdown, or zero for both amounts when they have
        // none. Otherwise mediators and suppliers always appear, and groups only when the load
        // gave totaleGruppi or the sum is positive.
        sottototali.text = if (quotaDelGruppo) {
            Ripartizione(vociGruppi, valuta)
                ?: ("Trattenute " + FormattaImporto(BigDecimal.ZERO, valuta) +
                    " · Over commission " + FormattaImporto(BigDecimal.ZERO, valuta))
        } else {
            listOfNotNull(
                "Mediatori\u00a0" + FormattaImporto(vista.mediatori ?: BigDecimal.ZERO, valuta),
                "Fornitori\u00a0" + FormattaImporto(vista.fornitori ?: BigDecimal.ZERO, valuta),
                vista.gruppi?.takeIf { dati.totaleGruppi != null || it.signum() > 0 }
                    ?.let { "Gruppi\u00a0" + FormattaImporto(it, valuta) },
            ).joinToString(" · ")
        }

        // In vista gruppo dice quanto va ai mediatori del gruppo.
        val ripartizione = header.findViewById<TextView>(R.id.txtRipartizione)
        // Group view shows the mediators' share, taken from the load unless filtering; otherwise
        // the breakdown of the listed entries, or nothing when they have no breakdown roles.
        ripartizione.text = if (quotaDelGruppo) {
            val quotaMediatori = if (soloDaPagare) Somma(vociMediatori)
                                 else dati.totaleMediatoriGruppo ?: Somma(vociMediatori)
            "Mediatori del gruppo " + FormattaImporto(quotaMediatori, valuta)
        } else Ripartizione(vociElenco, valuta) ?: ""
        ripartizione.visibility = if (ripartizione.text.isNotEmpty()) View.VISIBLE else View.GONE

        // Quanto si è incassato sugli ordini di servizio diretto.
        val serviziDiretti = if (aperto == null && !soloDaPagare && dati.totaleServiziDiretti != null)
            // The loaded total is used only at list level without the filter; otherwise it is the
            // sum of importoBase, not compenso, of direct-service entries shown.
            dati.totaleServiziDiretti
        else vociElenco.filter { it.ruolo == "servizio_diretto" }
            .fold(BigDecimal.ZERO) { acc, v -> acc.add(v.importoBase ?: BigDecimal.ZERO) }
        val txtServiziDiretti = header.findViewById<TextView>(R.id.txtServiziDiretti)
        // Hidden when the amount is zero.
        txtServiziDiretti.visibility = if (serviziDiretti.signum() > 0) View.VISIBLE else View.GONE
        txtServiziDiretti.text = "SERVIZIO DIRETTO · incassato " +
                FormattaImporto(serviziDiretti, valuta)

        // Quanto del maturato è già stato segnato come pagato.
        val giaPagato = if (soloDaPagare) BigDecimal.ZERO
                        else GiaPagato(if (quotaDelGruppo) vociGruppi else vociElenco)
        // Always zero under the unpaid filter, which hides the line.
        val txtGiaPagato = header.findViewById<TextView>(R.id.txtGiaPagato)
        txtGiaPagato.visibility = if (giaPagato.signum() > 0) View.VISIBLE else View.GONE
        txtGiaPagato.text = "di cui già pagati " + FormattaImporto(giaPagato, valuta)

        // Con i beneficiari e nessuno aperto l'elenco mostra i beneficiari,
        // altrimenti gli ordini.
        val elencoBeneficiari = dati.conBeneficiari && aperto == null
        header.findViewById<TextView>(R.id.lblTitoloElencoGuadagni).text =
            if (elencoBeneficiari) "Beneficiari" else "Ordini"
        // Empty state follows what the list would show: beneficiaries or entries.
        val vuoto = if (elencoBeneficiari) vista.beneficiari.isNullOrEmpty() else vociElenco.isEmpty()
        header.findViewById<View>(R.id.lblTitoloElencoGuadagni).visibility =
            if (vuoto) View.GONE else View.VISIBLE
        // Header message replaces the list title when there is nothing to show.
        header.findViewById<TextView>(R.id.lblNessunGuadagno).apply {
            visibility = if (vuoto) View.VISIBLE else View.GONE
            text = if (soloDaPagare) "Niente da pagare in questo periodo"
                   else "Nessun ordine chiuso in questo periodo"
        }

        // Kept for the adapter, which sums holdbacks and breakdowns per beneficiary from the
        // current view's entries.
        vociVista = vista.voci
        adapter?.valuta = valuta
        // True exactly when the list shows entries, not beneficiaries.
        adapter?.mostraRuolo = !dati.conBeneficiari || aperto != null
        adapter?.mostraPagato = !soloDaPagare
        // Entries sorted newest first; sortedByDescending puts entries with a null date last.
        adapter?.imposta(
            if (elencoBeneficiari) RigheBeneficiari(vista.beneficiari ?: emptyList(), dati.vistaGruppo)
            else vociElenco.sortedByDescending { it.data }.map { Riga.Ordine(it) }
        )

        // La selezione per registrare un pagamento c'è solo per l'admin,
        // con un beneficiario aperto, e solo sulle voci ancora da pagare.
        val selezionabili = dati.vistaAdmin && aperto != null
        // Checkboxes and the selection bar appear only for admins with a beneficiary open.
        adapter?.selezionabile = selezionabili
        binding.barraSelezione.visibility = if (selezionabili) View.VISIBLE else View.GONE
        // Drops keys of entries no longer listed or already paid, so the bar never counts hidden
        // rows.
        selezionate.retainAll(vociElenco.filter { it.pagato != true }.map { chiave(it) }.toSet())
        aggiornaBarraSelezione()

        // The list was hidden by carica; mostra shows it again.
        binding.listaGuadagni.visibility = View.VISIBLE
    }

    /** Righe dell'elenco beneficiari, divise in sezioni per tipo. */
    private fun RigheBeneficiari(
        beneficiari: List<RiepilogoGuadagni.Beneficiario>, vistaGruppo: Boolean,
    ): List<Riga> {
        // Example outside group view: two suppliers and one mediator give MEDIATORI, the mediator,
        // FORNITORI, the two suppliers. Empty sections get no heading.
        val righe = ArrayList<Riga>()
        // In vista gruppo le sezioni sono solo il gruppo e i mediatori.
        val sezioni = if (vistaGruppo) listOf(
            "gruppo" to "IL GRUPPO",
            "mediatore" to "MEDIATORI",
        ) else listOf(
            "mediatore" to "MEDIATORI",
            "fornitore" to "FORNITORI",
            "gruppo" to "GRUPPI",
        )
        for ((tipo, titolo) in sezioni) {
            val delTipo = beneficiari.filter { it.tipo == tipo }
            if (delTipo.isEmpty()) continue
            righe.add(Riga.Sezione(titolo))
            delTipo.forEach { righe.add(Riga.DiBeneficiario(it)) }
        }
        // Types outside the sections go under ALTRI, so no beneficiary is left out.
        val altri = beneficiari.filter { b -> sezioni.none { it.first == b.tipo } }
        if (altri.isNotEmpty()) {
            righe.add(Riga.Sezione("ALTRI"))
            altri.forEach { righe.add(Riga.DiBeneficiario(it)) }
        }
        return righe
    }

    // --- Pagamento guadagni (beneficiario aperto, vista admin) ---

    private var vociVista: List<RiepilogoGuadagni.Voce> = emptyList()

    /** Voci non ancora pagate del beneficiario aperto. */
    private fun vociApertoDaPagare(): List<RiepilogoGuadagni.Voce> {
        // Reads the full loaded entries; unpaid entries are the same with or without the filter.
        val dati = riepilogo ?: return emptyList()
        val aperto = idBeneficiarioAperto ?: return emptyList()
        return dati.voci.filter { it.beneficiarioId == aperto && it.pagato != true }
    }

    /** Righe spuntate: la chiave (ordine, ruolo) identifica una voce sola. */
    private val selezionate = mutableSetOf<String>()

    /**
     * One order can yield several entries with different roles, so the key joins order id and
     * role, e.g. an order with "punto" and "procacciatore" gives two keys.
     */
    private fun chiave(v: RiepilogoGuadagni.Voce) = v.idOrdine + "|" + v.ruolo

    /**
     * Keys whose entry is no longer unpaid or no longer loaded are left out here.
     */
    private fun vociSelezionate() = vociApertoDaPagare()
        .filter { selezionate.contains(chiave(it)) }

    /**
     * Label reads "Deseleziona" only when every unpaid entry is ticked; the register button shows
     * the count and total, e.g. 2 entries of 15 and 25 show 2 and 40 in the loaded currency.
     */
    private fun aggiornaBarraSelezione() {
        if (_binding == null) return
        val scelte = vociSelezionate()
        val disponibili = vociApertoDaPagare()
        binding.btnSelezionaTutti.text =
            if (disponibili.isNotEmpty() && scelte.size == disponibili.size) "Deseleziona"
            else "Seleziona tutti"
        binding.btnSelezionaTutti.isEnabled = disponibili.isNotEmpty()
        binding.btnApriRegistraPagamento.isEnabled = scelte.isNotEmpty()
        binding.btnApriRegistraPagamento.text = if (scelte.isEmpty()) "Registra pagamento"
        else "Registra pagamento (${scelte.size} · ${FormattaImporto(Somma(scelte), riepilogo?.valuta ?: "EUR")})"
    }

    /**
     * If every available key is already ticked it clears all, otherwise it ticks all; with no
     * unpaid entries it clears, but the button is then disabled.
     */
    private fun selezionaTutti() {
        val disponibili = vociApertoDaPagare().map { chiave(it) }
        if (selezionate.containsAll(disponibili)) selezionate.clear()
        else selezionate.addAll(disponibili)
        // Redraws rows so their checkboxes follow the new set.
        adapter?.notifyDataSetChanged()
        aggiornaBarraSelezione()
    }

    /**
     * Only the bar is updated; the tapped checkbox already shows the new state.
     */
    private fun cambiaSelezione(voce: RiepilogoGuadagni.Voce, scelta: Boolean) {
        if (scelta) selezionate.add(chiave(voce)) else selezionate.remove(chiave(voce))
        aggiornaBarraSelezione()
    }

    /**
     * Looks up the opened beneficiary in the loaded list and passes the ticked entries as order
     * and role pairs with their summed compenso; it returns silently when nothing is ticked.
     */
    private fun apriRegistrazione() {
        val dati = riepilogo ?: return
        val aperto = dati.beneficiari?.firstOrNull { it.id == idBeneficiarioAperto } ?: return
        val scelte = vociSelezionate()
        if (scelte.isEmpty()) return
        RegistraPagamentoBottomSheet.nuova(
            aperto.tipo,
            aperto.id,
            listOfNotNull(
                aperto.nome.ifBlank { null },
                RagioneSocialeDaMostrare(aperto),
            ).joinToString(" · "),
            scelte.map { PagamentiCompensi.Voce(it.idOrdine, it.ruolo) },
            Somma(scelte),
            aperto.documentoPreferito,
            aperto.prossimoNumeroAutofattura,
        ).show(childFragmentManager, "registra_pagamento")
    }

    /**
     * Entries closed without an invoice get their own dialog; the others list document, amount
     * paid and payment date, dropping lines whose value is null.
     */
    private fun dettaglioPagamento(voce: RiepilogoGuadagni.Voce) {
        val p = voce.pagamento ?: return
        val fmt = SimpleDateFormat("dd/MM/yyyy", ITALIANO)

        if (voce.nonFatturato) {
            dettaglioSenzaCompenso(voce, p)
            return
        }

        // Any document other than "autofattura" is labelled as an invoice.
        val etichetta = if (p.documento == "autofattura") "Autofattura" else "Fattura"
        val testo = listOfNotNull(
            "$etichetta n. ${p.numeroDocumento}" + (p.dataDocumento?.let { " del ${fmt.format(it)}" } ?: ""),
            p.importoPagato?.let { "Importo pagato: ${FormattaImporto(it, riepilogo?.valuta ?: "EUR")}" },
            p.dataPagamento?.let { "Pagato il ${fmt.format(it)}" },
        ).joinToString("\n")

        val dialog = AlertDialog.Builder(requireContext())
            .setTitle("Pagamento registrato")
            .setMessage(testo)
            .setNeutralButton("Apri l'ordine") { _, _ -> apriOrdine(voce.idOrdine) }
            .setNegativeButton("Chiudi", null)
        // Only admins get the cancel button.
        if (riepilogo?.vistaAdmin == true) {
            dialog.setPositiveButton("Annulla pagamento") { _, _ -> confermaAnnullamento(p) }
        }
        dialog.show()
    }

    /**
     * The forgone amount is listed only when compensoCalcolato is present and not zero.
     */
    private fun dettaglioSenzaCompenso(
        voce: RiepilogoGuadagni.Voce, p: RiepilogoGuadagni.Pagamento,
    ) {
        val fmt = SimpleDateFormat("dd/MM/yyyy", ITALIANO)
        val testo = listOfNotNull(
            "Chiuso senza compenso" + (p.dataPagamento?.let { " il ${fmt.format(it)}" } ?: ""),
            voce.compensoCalcolato?.takeIf { it.signum() != 0 }
                ?.let { "Compenso non riconosciuto: ${FormattaImporto(it, riepilogo?.valuta ?: "EUR")}" },
        ).joinToString("\n")

        val dialog = AlertDialog.Builder(requireContext())
            .setTitle("Non fatturato")
            .setMessage(testo)
            .setNeutralButton("Apri l'ordine") { _, _ -> apriOrdine(voce.idOrdine) }
            .setNegativeButton("Chiudi", null)
        if (riepilogo?.vistaAdmin == true) {
            dialog.setPositiveButton("Annulla") { _, _ -> confermaAnnullamento(p) }
        }
        dialog.show()
    }

    /**
     * Asks for a reason before calling PagamentiCompensi.annulla. An empty reason shows a toast
     * and the call is skipped; the dialog still closes, as AlertDialog buttons do.
     */
    private fun confermaAnnullamento(p: RiepilogoGuadagni.Pagamento) {
        val senzaFattura = p.documento == PagamentiCompensi.NON_FATTURARE
        val nota = EditText(requireContext()).apply {
            hint = "Motivo (obbligatorio)"
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        }
        // I margini li mette il padding del contenitore.
        val contenitore = FrameLayout(requireContext()).apply {
            setPadding(60, 10, 60, 0)
            addView(nota)
        }
        AlertDialog.Builder(requireContext())
            .setTitle(if (senzaFattura) "Annulla la chiusura senza compenso" else "Annulla pagamento")
            .setMessage(
                if (senzaFattura) "Rimette da pagare tutte le voci chiuse insieme a questa, anche quelle fuori dal periodo in vista."
                else "Toglie il pagato da tutte le voci del documento n. ${p.numeroDocumento}, anche quelle fuori dal periodo in vista."
            )
            .setView(contenitore)
            .setPositiveButton(if (senzaFattura) "Annulla chiusura" else "Annulla pagamento") { _, _ ->
                val motivo = nota.text.toString().trim()
                if (motivo.isEmpty()) {
                    Toast.makeText(requireContext(), "Scrivi il motivo dell'annullamento.", Toast.LENGTH_LONG).show()
                    return@setPositiveButton
                }
                PagamentiCompensi.annulla(p.id, motivo, EsitoAnnullaListener(this, senzaFattura))
            }
            .setNegativeButton("Indietro", null)
            .show()
    }

    /**
     * Same preferences file for the filter choice and the order id handed to the detail screen.
     */
    private fun preferenze(): SharedPreferences =
        requireContext().getSharedPreferences("PREFERENCE_NAME", Context.MODE_PRIVATE)

    private fun apriOrdine(idOrdine: String) {
        // The order id is written under "ID_Ordine" before DettaglioOrdineActivity.sendIntent is
        // called.
        preferenze().edit().putString("ID_Ordine", idOrdine).apply()
        DettaglioOrdineActivity.sendIntent(requireContext())
    }

    /**
     * Totals, beneficiaries and entries for the current filter, as built by vistaCorrente.
     */
    private class Vista(
        val totale: BigDecimal?,
        val ordini: Int,
        val mediatori: BigDecimal?,
        val fornitori: BigDecimal?,
        val gruppi: BigDecimal?,
        val beneficiari: List<RiepilogoGuadagni.Beneficiario>?,
        val voci: List<RiepilogoGuadagni.Voce>,
    )

    /**
     * Rows of the list: section headings, beneficiaries or entries.
     */
    private sealed class Riga {
        class Sezione(val titolo: String) : Riga()
        class DiBeneficiario(val beneficiario: RiepilogoGuadagni.Beneficiario) : Riga()
        class Ordine(val voce: RiepilogoGuadagni.Voce) : Riga()
    }

    /**
     * Inner class, so rows read the fragment's selection, riepilogo and vociVista directly; mostra
     * sets its flags before imposta.
     */
    private inner class AdapterGuadagni(private val context: Context) : BaseAdapter() {
        private val inflater = LayoutInflater.from(context)
        private var righe: List<Riga> = emptyList()
        var valuta = "EUR"
        var mostraRuolo = true
        var mostraPagato = true
        var selezionabile = false

        fun imposta(nuove: List<Riga>) {
            righe = nuove
            notifyDataSetChanged()
        }

        /**
         * One view type per row kind, so a recycled convertView always has the layout its row
         * expects.
         */
        override fun getViewTypeCount() = 3
        override fun getItemViewType(position: Int) = when (righe[position]) {
            is Riga.Sezione -> 0
            is Riga.DiBeneficiario -> 1
            is Riga.Ordine -> 2
        }

        override fun getCount() = righe.size
        /**
         * The click listener relies on this value to tell beneficiaries from entries.
         */
        override fun getItem(position: Int): Any? = when (val riga = righe[position]) {
            is Riga.DiBeneficiario -> riga.beneficiario
            is Riga.Ordine -> riga.voce
            is Riga.Sezione -> null
        }
        override fun getItemId(position: Int) = position.toLong()
        /** Le sezioni non si cliccano. */
        override fun areAllItemsEnabled() = false
        /**
         * Sections are disabled, so they get no click.
         */
        override fun isEnabled(position: Int) = righe[position] !is Riga.Sezione

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
            when (val riga = righe[position]) {
                is Riga.Sezione -> (convertView
                    ?: inflater.inflate(R.layout.riga_sezione_guadagni, parent, false)).apply {
                    (this as TextView).text = riga.titolo
                }
                is Riga.DiBeneficiario -> vistaBeneficiario(riga.beneficiario, convertView, parent)
                is Riga.Ordine -> vistaOrdine(riga.voce, convertView, parent)
            }

        private fun vistaBeneficiario(
            beneficiario: RiepilogoGuadagni.Beneficiario, convertView: View?, parent: ViewGroup
        ): View {
            // Recycled views are fully rewritten, including hidden fields.
            val view = convertView
                ?: inflater.inflate(R.layout.riga_beneficiario, parent, false)
            view.findViewById<TextView>(R.id.txtNomeBeneficiario)
                .text = beneficiario.nome.ifBlank { "Senza nome" }
            view.findViewById<TextView>(R.id.txtRagioneSocialeBeneficiario).apply {
                text = RagioneSocialeDaMostrare(beneficiario).orEmpty()
                visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
            }
            // Con il solo da pagare il già pagato non si mostra.
            val giaPagato = if (!mostraPagato) BigDecimal.ZERO
                else GiaPagato(
                    (this@GuadagniFragment.riepilogo?.voci ?: emptyList())
                        .filter { it.beneficiarioId == beneficiario.id }
                )
            // Somma delle trattenute del gruppo sulle voci del beneficiario.
            val trattenuta = vociVista
                .filter { it.beneficiarioId == beneficiario.id }
                .fold(BigDecimal.ZERO) { acc, v -> acc.add(v.trattenutaGruppo ?: BigDecimal.ZERO) }
            // Parts with zero or less are dropped, e.g. "3 ordini · già pagati …".
            view.findViewById<TextView>(R.id.txtOrdiniBeneficiario).text = listOfNotNull(
                if (beneficiario.ordini == 1) "1 ordine" else "${beneficiario.ordini} ordini",
                trattenuta.takeIf { it.signum() > 0 }
                    ?.let { "trattenuta del gruppo ${FormattaImporto(it, valuta)}" },
                giaPagato.takeIf { it.signum() > 0 }
                    ?.let { "già pagati ${FormattaImporto(it, valuta)}" },
            ).joinToString(" · ")
            // Text is blank when the entries have no breakdown roles, which hides the line.
            view.findViewById<TextView>(R.id.txtRipartizioneBeneficiario).apply {
                text = Ripartizione(vociVista.filter { it.beneficiarioId == beneficiario.id }, valuta) ?: ""
                visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
            }
            // A null total shows as a dash.
            view.findViewById<TextView>(R.id.txtTotaleBeneficiario)
                .text = beneficiario.totale?.let { FormattaImporto(it, valuta) } ?: "—"
            return view
        }

        private fun vistaOrdine(
            voce: RiepilogoGuadagni.Voce, convertView: View?, parent: ViewGroup
        ): View {
            val view = convertView ?: inflater.inflate(R.layout.riga_guadagno, parent, false)

            view.findViewById<TextView>(R.id.txtClienteGuadagno).text =
                voce.cliente.takeIf { it.isNotBlank() } ?: "Cliente non indicato"

            // Falls back to dataTesto when the date could not be parsed.
            val dataTesto = voce.data?.let {
                SimpleDateFormat("dd/MM/yyyy", ITALIANO).format(it)
            } ?: voce.dataTesto
            view.findViewById<TextView>(R.id.txtDettagliGuadagno).text = listOfNotNull(
                dataTesto.takeIf { it.isNotBlank() },
                NOMI_SERVIZIO[voce.tipoServizio],
                voce.importoBase?.let { "ordine ${FormattaImporto(it, valuta)}" },
            ).joinToString(" · ")

            // Lo sconto se c'è, altrimenti il codice sconto.
            val txtSconto = view.findViewById<TextView>(R.id.txtCodiceScontoGuadagno)
            // The discount text wins; the code is shown only when it is empty.
            txtSconto.text = voce.sconto.ifEmpty {
                voce.codiceSconto.takeIf { it.isNotEmpty() }?.let { "Codice sconto: $it" }.orEmpty()
            }
            txtSconto.visibility = if (txtSconto.text.isEmpty()) View.GONE else View.VISIBLE

            // Etichetta del ruolo svolto nell'ordine, quando va mostrata.
            val etichettaRuolo = if (!mostraRuolo) null else when (voce.ruolo) {
                "servizio_diretto" -> "SERVIZIO DIRETTO" + voce.importoBase?.let {
                    " · incassato ${FormattaImporto(it, valuta)}"
                }.orEmpty()
                "procacciatore" -> "COME SEGNALATORE"
                "punto" -> "COME PUNTO DI DEPOSITO"
                "fornitore" -> "COME FORNITORE"
                "trattenuta" -> "TRATTENUTA SUL MEDIATORE"
                "over_commission" -> "OVER COMMISSION"
                else -> null
            }
            // La trattenuta del gruppo si mostra solo se positiva.
            val trattenutaGruppo = voce.trattenutaGruppo?.takeIf { it.signum() > 0 }
            // Holdback label only for positive amounts.
            val etichettaTrattenuta = trattenutaGruppo?.let { "TRATTENUTA ${FormattaImporto(it, valuta)}" }
            val txtRuolo = view.findViewById<TextView>(R.id.txtRuoloGuadagno)
            // Stato del pagamento; il servizio diretto non ne ha.
            val etichettaPagato = when {
                // Checked in order: unpaid and direct service get no label, then closed without
                // invoice, then invoice or self-invoice with its number, then a plain "paid".
                voce.pagato != true || voce.ruolo == "servizio_diretto" -> null
                voce.nonFatturato -> "NON FATTURATO"
                voce.pagamento != null -> "PAGATO · " + (
                    if (voce.pagamento.documento == "autofattura") "AUTOFATTURA" else "FATTURA"
                ) + " N. ${voce.pagamento.numeroDocumento}"
                else -> "GIÀ PAGATO"
            }
            // Null parts are skipped, so an entry with no role, holdback, reason or payment hides
            // the line.
            txtRuolo.text = listOfNotNull(
                etichettaRuolo, etichettaTrattenuta,
                when (voce.motivo) {
                    "penale_mancata_presentazione" -> "PENALE"
                    "bagagli_abbandonati" -> "ABBANDONATI"
                    else -> null
                },
                etichettaPagato,
            ).joinToString(" · ")
            txtRuolo.visibility = if (txtRuolo.text.isEmpty()) View.GONE else View.VISIBLE

            // Solo le voci ancora da pagare si possono spuntare, quando la selezione è attiva.
            view.findViewById<CheckBox>(R.id.chkSelezioneGuadagno).apply {
                // The listener is removed first, otherwise setting isChecked on a recycled row
                // would change the previous entry's selection.
                setOnCheckedChangeListener(null)
                // Paid entries never show a checkbox, even in selection mode.
                visibility = if (selezionabile && voce.pagato != true) View.VISIBLE else View.GONE
                // State comes from the key set, not the view, so scrolling keeps ticks.
                isChecked = this@GuadagniFragment.selezionate.contains(chiave(voce))
                setOnCheckedChangeListener { _, checked -> cambiaSelezione(voce, checked) }
            }

            // Il servizio diretto senza compenso non mostra alcun importo.
            val txtCompenso = view.findViewById<TextView>(R.id.txtCompensoGuadagno)
            val compenso = voce.compenso
            val compensoCalcolato = voce.compensoCalcolato
            // A direct service with zero or null compenso shows nothing; otherwise a null amount
            // shows a dash.
            val testoCompenso = if (voce.ruolo == "servizio_diretto" && (compenso ?: BigDecimal.ZERO).signum() == 0) ""
                                else compenso?.let { FormattaImporto(it, valuta) } ?: "—"
            // Non fatturato: il compenso calcolato barrato e attenuato sopra quello effettivo.
            txtCompenso.text = if (voce.nonFatturato && compensoCalcolato != null && compensoCalcolato.signum() != 0) {
                SpannableStringBuilder().apply {
                    append(FormattaImporto(compensoCalcolato, valuta))
                    setSpan(StrikethroughSpan(), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    setSpan(RelativeSizeSpan(0.8f), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    setSpan(ForegroundColorSpan(context.getColor(R.color.testo_secondario)), 0, length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    append("\n").append(testoCompenso)
                }
            } else testoCompenso
            return view
        }
    }

    /**
     * Helpers shared by the fragment and its adapter.
     */
    private companion object {
        /** Chiave della preferenza che ricorda il filtro "solo da pagare". */
        const val PREF_SOLO_DA_PAGARE = "GuadagniSoloDaPagare"

        /**
         * Fixed Italian locale for month names and dates, whatever the device language.
         */
        val ITALIANO: Locale = Locale.ITALIAN

        /**
         * Service codes with no entry give null and are left out of the details line.
         */
        val NOMI_SERVIZIO = mapOf(
            "1" to "Bag Transfer",
            "2" to "Bag Stop",
            "3" to "Bag Time",
            "4" to "Bag Day",
        )

        /** La ragione sociale, solo se non vuota e diversa dal nome. */
        fun RagioneSocialeDaMostrare(b: RiepilogoGuadagni.Beneficiario): String? {
            // Compared trimmed and ignoring case, so a company equal to the name is not shown
            // twice.
            val ragione = b.ragioneSociale.trim()
            if (ragione.isEmpty() || ragione.equals(b.nome.trim(), ignoreCase = true)) return null
            return ragione
        }

        /**
         * Null amounts count as zero; an empty list gives zero.
         */
        fun Somma(voci: List<RiepilogoGuadagni.Voce>): BigDecimal =
            voci.fold(BigDecimal.ZERO) { acc, v -> acc.add(v.compenso ?: BigDecimal.ZERO) }

        /** Sotto-totali di una lista di voci, solo per i casi che hanno una ripartizione. */
        fun Ripartizione(
            voci: List<RiepilogoGuadagni.Voce>, valuta: String
        ): String? {
            // Deposit and referral roles are checked first; a list mixing them with holdbacks
            // shows only deposit and referral.
            if (voci.any { it.ruolo == "punto" || it.ruolo == "procacciatore" }) {
                return "Deposito " + FormattaImporto(Somma(voci.filter { it.ruolo == "punto" }), valuta) +
                    " · Segnalazione " +
                    FormattaImporto(Somma(voci.filter { it.ruolo == "procacciatore" }), valuta)
            }
            if (voci.any { it.ruolo == "trattenuta" || it.ruolo == "over_commission" }) {
                return "Trattenute " + FormattaImporto(Somma(voci.filter { it.ruolo == "trattenuta" }), valuta) +
                    " · Over commission " +
                    FormattaImporto(Somma(voci.filter { it.ruolo == "over_commission" }), valuta)
            }
            return null
        }

        /** Quanto del maturato è già stato segnato come pagato. */
        fun GiaPagato(voci: List<RiepilogoGuadagni.Voce>) =
            Somma(voci.filter { it.pagato == true })

        /**
         * Italian grouping and decimal comma; an unknown currency code keeps the Italian locale's
         * currency.
         */
        fun FormattaImporto(importo: BigDecimal, valuta: String): String =
            NumberFormat.getCurrencyInstance(Locale.ITALY).apply {
                try {
                    currency = Currency.getInstance(valuta)
                } catch (e: IllegalArgumentException) {
                    // valuta sconosciuta: resta quella italiana
                }
            }.format(importo)

        /**
         * Changes the given Calendar in place and returns it.
         */
        fun aMezzanotte(data: Calendar): Calendar = data.apply {
            set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }

        // Il selettore di date lavora in UTC: utc e locale passano da un fuso
        // all'altro mantenendo anno, mese e giorno.
        fun utc(data: Date): Long {
            // Example: local midnight of a day becomes UTC midnight of the same calendar day;
            // clear resets the time fields first.
            val giorno = Calendar.getInstance().apply { time = data }
            return Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
                clear()
                set(giorno.get(Calendar.YEAR), giorno.get(Calendar.MONTH), giorno.get(Calendar.DAY_OF_MONTH))
            }.timeInMillis
        }

        /**
         * Inverse of utc: reads the UTC calendar day and builds local midnight of that day.
         */
        fun locale(millisUtc: Long): Date = Calendar.getInstance(TimeZone.getTimeZone("UTC")).let { u ->
            u.timeInMillis = millisUtc
            Calendar.getInstance().apply {
                clear()
                set(u.get(Calendar.YEAR), u.get(Calendar.MONTH), u.get(Calendar.DAY_OF_MONTH))
            }.time
        }
    }
}
