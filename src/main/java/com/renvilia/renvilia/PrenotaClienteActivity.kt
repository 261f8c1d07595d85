/*
 * Lets staff book a luggage deposit for a walk-in customer. The screen loads the account's pickup
 * points and lets the user choose a point, one of two service codes, bag counts and a pickup date
 * and time. It then asks ServizioDiretto for a quote and finally creates the order. All choices
 * live in mutable fields of the activity, and every change goes through Invalida, which drops the
 * current quote so the single main button goes back to calculating. Network results arrive in
 * callbacks that first check the activity is still alive, while inCorso blocks further actions
 * during a call. A created order is handed to DettaglioOrdineActivity through shared preferences
 * before this screen closes.
 */
package com.renvilia.renvilia

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.CompositeDateValidator
import com.google.android.material.datepicker.DateValidatorPointBackward
import com.google.android.material.datepicker.DateValidatorPointForward
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.timepicker.MaterialTimePicker
import com.google.android.material.timepicker.TimeFormat
import com.renvilia.renvilia.classi.ServizioDiretto
import com.renvilia.renvilia.databinding.ActivityPrenotaClienteBinding
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Prenotazione al banco per un cliente, dal gestionale.
 *
 * Il gestore sceglie punto, servizio, bagagli e ritiro e compila i dati del cliente.
 * Il preventivo e l'ordine li calcola e crea il server.
 */
class PrenotaClienteActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any listener is registered; every other method reads its views
     * through it.
     */
    private lateinit var binding: ActivityPrenotaClienteBinding

    /** I punti dove si può prenotare. */
    private var punti: List<ServizioDiretto.Punto> = emptyList()
    /**
     * Null until the points have loaded and ScegliPunto runs. While it is null, richiesta()
     * returns null and Attesa keeps the main button disabled.
     */
    private var punto: ServizioDiretto.Punto? = null

    /**
     * Il servizio scelto: Bag Day nel codice 4, Bag Time nel codice 3. Si parte dal Bag Day.
     */
    private var servizio = ServizioDiretto.BAG_DAY

    /**
     * Kept by CambiaBagagli and MostraBagagli so that each count stays within 0..MASSIMO_BAGAGLI
     * and the counted total stays between 1 and MASSIMO_BAGAGLI. Starting with one small bag
     * satisfies the at-least-one rule from the first draw.
     */
    private var piccoli = 1
    private var grandi = 0
    /**
     * Kept even when the current point or service hides the custom row. It enters totals and
     * requests only through personalizzatiValidi, so switching back to a point that offers it
     * restores the earlier count.
     */
    private var personalizzati = 0
    /**
     * Sent as riconsegnaPrevista. It is null when the point's proposal falls outside the allowed
     * window; the button then asks for a choice and Calcola refuses to run.
     */
    private var ritiro: Date? = null
    /**
     * Set to true only in ScegliOra and never cleared in this class. After a manual pick, later
     * changes of point or service keep that time instead of recomputing the default.
     */
    private var ritiroScelto = false

    /**
     * Non-null means the shown quote still matches the choices, so Principale confirms instead of
     * calculating. Invalida sets it back to null on every change.
     */
    private var preventivo: ServizioDiretto.Preventivo? = null
    /**
     * True while a network call runs. It is set only through Attesa and checked by Principale and
     * ScegliGiorno, which ignore taps meanwhile.
     */
    private var inCorso = false

    /**
     * Chiave della creazione dell'ordine: resta la stessa quando si riprova dopo un errore di
     * rete o di risposta.
     */
    private var richiestaId = ServizioDiretto.nuovaRichiestaId()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPrenotaClienteBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Each button passes a single delta. CambiaBagagli rejects the change as a whole if it
        // would leave no bags or exceed the limit.
        binding.btnMenoPiccoli.setOnClickListener { CambiaBagagli(dPiccoli = -1) }
        binding.btnPiuPiccoli.setOnClickListener { CambiaBagagli(dPiccoli = +1) }
        binding.btnMenoGrandi.setOnClickListener { CambiaBagagli(dGrandi = -1) }
        binding.btnPiuGrandi.setOnClickListener { CambiaBagagli(dGrandi = +1) }
        binding.btnMenoPersonalizzati.setOnClickListener { CambiaBagagli(dPersonalizzati = -1) }
        binding.btnPiuPersonalizzati.setOnClickListener { CambiaBagagli(dPersonalizzati = +1) }

        binding.gruppoServizio.addOnButtonCheckedListener { _, idScelto, scelto ->
            if (!scelto) return@addOnButtonCheckedListener
            val nuovoServizio = if (idScelto == R.id.btnBagTime) ServizioDiretto.BAG_TIME else ServizioDiretto.BAG_DAY
            if (nuovoServizio == servizio) return@addOnButtonCheckedListener
            servizio = nuovoServizio
            // Se il ritiro non l'ha scelto il gestore, si riprende quello proposto per il
            // nuovo servizio.
            if (!ritiroScelto) ritiro = RitiroPredefinito(servizio)
            // Bags are redrawn because the custom row exists only for service 4. Invalida is
            // needed because the old quote was for the other service.
            MostraRitiro()
            MostraBagagli()
            Invalida()
        }

        binding.btnRitiroPrevisto.setOnClickListener { ScegliGiorno() }
        binding.btnAnnullaPrenota.setOnClickListener { finish() }
        binding.btnPrincipalePrenota.setOnClickListener { Principale() }

        // Appena si ritocca l'email l'errore sparisce.
        binding.txtEmailCliente.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                binding.txtErrorePrenota.visibility = View.GONE
            }

            override fun beforeTextChanged(cs: CharSequence?, s: Int, c: Int, a: Int) {}
            override fun onTextChanged(cs: CharSequence?, s: Int, b: Int, c: Int) {}
        })

        // Il ritiro proposto si mostra subito, prima che arrivino i punti.
        ritiro = RitiroPredefinito(servizio)
        MostraBagagli()
        MostraRitiro()
        // CaricaPunti runs last. Until it answers, punto is null, so the default pickup above used
        // the time-of-day rules rather than a point's proposal.
        CaricaPunti()
    }

    // --- Punti di ritiro ---------------------------------------------------------------

    private fun CaricaPunti() {
        // The button is disabled explicitly because Attesa(false) re-enables it only once a point
        // is selected; after an error it therefore stays disabled.
        Attesa(true)
        binding.btnPrincipalePrenota.isEnabled = false

        ServizioDiretto.servizi { esito ->
            if (isFinishing || isDestroyed) return@servizi
            // The callback may arrive after the screen has closed, and the guard just before this
            // line stops it from touching views in that case.
            Attesa(false)

            when (esito) {
                is ServizioDiretto.EsitoServizi.Errore -> MostraErrore(esito.messaggio)
                is ServizioDiretto.EsitoServizi.Ok -> {
                    punti = esito.punti
                    // An inactive account or an empty list both end here with the button left
                    // disabled, because punto stays null.
                    if (!esito.attivo || punti.isEmpty()) {
                        MostraErrore(
                            "La prenotazione per i clienti al banco non è attiva per il tuo account."
                        )
                        return@servizi
                    }
                    // MostraPunti always selects a point, so the button can be enabled right after
                    // it.
                    MostraPunti()
                    binding.btnPrincipalePrenota.isEnabled = true
                }
            }
        }
    }

    private fun MostraPunti() {
        // With exactly one point, the spinner is hidden and the point is shown as plain text.
        // punti is never empty here, because CaricaPunti returns before calling this on an empty
        // list.
        val unico = punti.size == 1
        binding.spinnerPunto.visibility = if (unico) View.GONE else View.VISIBLE
        binding.txtPuntoUnico.visibility = if (unico) View.VISIBLE else View.GONE

        if (unico) {
            binding.txtPuntoUnico.text = DescriviPunto(punti[0])
            ScegliPunto(punti[0])
            return
        }

        binding.spinnerPunto.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            punti.map { DescriviPunto(it) }
        )
        // Spinner positions match punti indexes because the adapter was built from punti.map in
        // the same order.
        binding.spinnerPunto.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(a: AdapterView<*>?, v: View?, posizione: Int, id: Long) {
                ScegliPunto(punti[posizione])
            }

            override fun onNothingSelected(a: AdapterView<*>?) {}
        }
        // Selecting the first point directly sets punto, the services and the default pickup at
        // once, without depending on when the spinner reports its initial selection.
        ScegliPunto(punti[0])
    }

    /** Nome e indirizzo del punto, senza le parti vuote. */
    private fun DescriviPunto(punto: ServizioDiretto.Punto): String =
        listOf(punto.nome, punto.indirizzo).filter { it.isNotBlank() }.joinToString(" · ")

    /**
     * Order matters here: punto is set first because personalizzato, RitiroPredefinito and
     * richiesta all read it.
     */
    private fun ScegliPunto(nuovo: ServizioDiretto.Punto) {
        punto = nuovo

        // Si abilitano solo i servizi che il punto offre; se quello scelto manca si passa al
        // primo disponibile.
        // For example, a point offering only "3" while servizio is "4" switches to "3" and
        // disables the Bag Day button. first() throws on an empty list, so every point must list
        // at least one service.
        if (servizio !in nuovo.servizi) servizio = nuovo.servizi.first()
        // check() also triggers the group listener, which returns early because servizio already
        // holds the new value. Both buttons are enabled before it and disabled after it as the
        // point asks: a disabled button, left so by the previous point, ignores being checked or
        // unchecked.
        binding.btnBagDay.isEnabled = true
        binding.btnBagTime.isEnabled = true
        binding.gruppoServizio.check(
            if (servizio == ServizioDiretto.BAG_TIME) R.id.btnBagTime else R.id.btnBagDay
        )
        binding.btnBagDay.isEnabled = ServizioDiretto.BAG_DAY in nuovo.servizi
        binding.btnBagTime.isEnabled = ServizioDiretto.BAG_TIME in nuovo.servizi

        // La data proposta dipende anche dal punto.
        if (!ritiroScelto) ritiro = RitiroPredefinito(servizio)

        MostraRitiro()
        MostraBagagli()
        Invalida()
    }

    // --- Bagagli -----------------------------------------------------------------------

    /** Il bagaglio personalizzato del punto, solo per il Bag Day. */
    private val personalizzato: ServizioDiretto.Personalizzato?
        get() = punto?.personalizzato?.takeIf { servizio == ServizioDiretto.BAG_DAY }

    /** I personalizzati contano solo se il punto li offre per il servizio scelto. */
    private val personalizzatiValidi: Int
        get() = if (personalizzato != null) personalizzati else 0

    /**
     * Computes all three new counts, each clamped to 0..MASSIMO_BAGAGLI, then accepts or rejects
     * them together. With 1 small bag, 0 large and no custom bags, minus on small gives a total of
     * 0 and nothing changes. With 20 bags in total, any plus gives 21 and is rejected.
     */
    private fun CambiaBagagli(dPiccoli: Int = 0, dGrandi: Int = 0, dPersonalizzati: Int = 0) {
        val nuoviPiccoli = (piccoli + dPiccoli).coerceIn(0, MASSIMO_BAGAGLI)
        val nuoviGrandi = (grandi + dGrandi).coerceIn(0, MASSIMO_BAGAGLI)
        val nuoviPersonalizzati = (personalizzati + dPersonalizzati).coerceIn(0, MASSIMO_BAGAGLI)

        // Almeno un bagaglio, al massimo MASSIMO_BAGAGLI in tutto.
        val totale = nuoviPiccoli + nuoviGrandi +
            (if (personalizzato != null) nuoviPersonalizzati else 0)
        // Custom bags count toward the limit only when the current point offers them, matching
        // personalizzatiValidi.
        if (totale == 0 || totale > MASSIMO_BAGAGLI) return

        piccoli = nuoviPiccoli
        grandi = nuoviGrandi
        personalizzati = nuoviPersonalizzati
        MostraBagagli()
        Invalida()
    }

    private fun MostraBagagli() {
        // Restores the at-least-one rule after a point or service change has hidden the custom
        // bags. For example, 0 small, 0 large and 2 custom, followed by a switch to service 3,
        // gives a counted total of 0, so piccoli becomes 1. The at-most rule too, once they show
        // again: 18 small and 2 large filled with service 3, then service 4, cut 2 custom to 0.
        if (piccoli + grandi + personalizzatiValidi == 0) piccoli = 1
        if (piccoli + grandi + personalizzatiValidi > MASSIMO_BAGAGLI) personalizzati = MASSIMO_BAGAGLI - piccoli - grandi
        val totale = piccoli + grandi + personalizzatiValidi

        binding.txtPiccoli.text = piccoli.toString()
        binding.txtGrandi.text = grandi.toString()
        // Minus stays enabled only when that count is positive and removing one would still leave
        // a bag. Plus is disabled for every type once the total reaches the limit.
        binding.btnMenoPiccoli.isEnabled = piccoli > 0 && totale > 1
        binding.btnMenoGrandi.isEnabled = grandi > 0 && totale > 1
        binding.btnPiuPiccoli.isEnabled = totale < MASSIMO_BAGAGLI
        binding.btnPiuGrandi.isEnabled = totale < MASSIMO_BAGAGLI

        // La riga dei personalizzati si vede solo se il punto li offre.
        val personalizzato = personalizzato
        // The local copy of the computed property made above lets the null checks smart-cast it
        // and reads the getter only once.
        binding.rigaPersonalizzati.visibility =
            if (personalizzato != null) View.VISIBLE else View.GONE
        if (personalizzato != null) {
            binding.txtNomePersonalizzati.text = personalizzato.nome
            // Nome e prezzo vengono dal punto.
            binding.txtPrezzoPersonalizzati.text = when {
                // A free bag takes precedence over a price. With neither, the text is empty and
                // the price label is hidden below.
                personalizzato.gratuito -> "gratuito"
                personalizzato.prezzo != null ->
                    "${RiconsegnaBottomSheet.Importo(personalizzato.prezzo, "EUR")} al giorno"
                else -> ""
            }
            binding.txtPrezzoPersonalizzati.visibility =
                if (binding.txtPrezzoPersonalizzati.text.isNotEmpty()) View.VISIBLE else View.GONE
            binding.txtPersonalizzati.text = personalizzati.toString()
            binding.btnMenoPersonalizzati.isEnabled = personalizzati > 0 && totale > 1
            binding.btnPiuPersonalizzati.isEnabled = totale < MASSIMO_BAGAGLI
        }
    }

    // --- Il ritiro ---------------------------------------------------------------------

    /**
     * Il ritiro proposto. Se il punto ne indica uno, vale quello quando cade nella finestra
     * ammessa, altrimenti nessuno. Senza indicazioni del punto: fra due ore al quarto d'ora
     * per il Bag Time, alle 19 per il Bag Day.
     */
    private fun RitiroPredefinito(servizio: String): Date? {
        val adesso = Calendar.getInstance()

        // When the point supplies a proposal map at all, its answer is final. A missing entry for
        // this service, or a time outside MINIMO_MS..MASSIMO_MS, gives null, and the time-of-day
        // rules below are never used.
        punto?.ritiroProposto?.let { proposti ->
            val proposto = proposti[servizio]
            if (proposto != null) {
                val distanza = proposto.time - adesso.timeInMillis
                // For example, a proposal 10 minutes away gives distanza 600,000 ms, below
                // MINIMO_MS of 900,000, so no pickup is preset.
                if (distanza >= MINIMO_MS && distanza <= MASSIMO_MS) return proposto
            }
            return null
        }

        return when (servizio) {
            // Fra due ore, arrotondato al quarto d'ora successivo.
            ServizioDiretto.BAG_TIME -> {
                // The clone leaves adesso unchanged. At 10:07:30 the clone becomes 12:07:30, then
                // 12:07:00; 7 % 15 is 7, so 8 minutes are added, giving 12:15. At 10:30 the result
                // stays 12:30.
                val tra2ore = adesso.clone() as Calendar
                tra2ore.add(Calendar.HOUR_OF_DAY, 2)
                tra2ore.set(Calendar.SECOND, 0)
                tra2ore.set(Calendar.MILLISECOND, 0)
                val minuti = tra2ore.get(Calendar.MINUTE) % 15
                if (minuti != 0) tra2ore.add(Calendar.MINUTE, 15 - minuti)
                tra2ore.time
            }

            // Le 19 di oggi, o di domani se mancano meno di quindici minuti.
            else -> {
                val sera = adesso.clone() as Calendar
                sera.set(Calendar.HOUR_OF_DAY, 19)
                sera.set(Calendar.MINUTE, 0)
                sera.set(Calendar.SECOND, 0)
                sera.set(Calendar.MILLISECOND, 0)
                // At 18:50 the gap to 19:00 is 600,000 ms, less than MINIMO_MS, so the pickup
                // moves to 19:00 tomorrow. After 19:00 the gap is negative, and the same step
                // applies.
                if (sera.timeInMillis - adesso.timeInMillis < MINIMO_MS) sera.add(Calendar.DATE, 1)
                sera.time
            }
        }
    }

    private fun MostraRitiro() {
        // Copied to a local val so the null check smart-casts it.
        val data = ritiro
        if (data == null) {
            binding.btnRitiroPrevisto.text = "Scegli giorno e ora del ritiro"
            return
        }

        // The labels compare calendar days in the device's time zone. A pickup tomorrow at 9:05
        // reads "Domani alle 09:05". One further out shows the weekday, day number and month name
        // with the weekday capitalized, followed by the time.
        val quando = Calendar.getInstance().apply { time = data }
        val oggi = Calendar.getInstance()
        val domani = (oggi.clone() as Calendar).apply { add(Calendar.DATE, 1) }
        val oraLabel = SimpleDateFormat("HH:mm", Locale.ITALIAN).format(data)

        binding.btnRitiroPrevisto.text = when {
            stessoGiorno(quando, oggi) -> "Oggi alle $oraLabel"
            stessoGiorno(quando, domani) -> "Domani alle $oraLabel"
            else -> {
                val giorno = SimpleDateFormat("EEEE d MMMM", Locale.ITALIAN).format(data)
                val giornoMaiuscolo = giorno.replaceFirstChar { it.uppercase() }
                "$giornoMaiuscolo alle $oraLabel"
            }
        }
    }

    /**
     * Year and day of year together identify the day, so the same day in a different year does not
     * match.
     */
    private fun stessoGiorno(a: Calendar, b: Calendar): Boolean =
        a.get(Calendar.YEAR) == b.get(Calendar.YEAR) &&
            a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)

    /**
     * Si sceglie prima il giorno, fra oggi e il limite massimo, poi l'ora.
     */
    private fun ScegliGiorno() {
        // Works together with Attesa, which also disables the pickup button, so no picker opens
        // while a call is running.
        if (inCorso) return

        // MaterialDatePicker lavora con la mezzanotte UTC del giorno.
        val oggi = utc(Date())
        // The upper bound is 60 days from now, the same MASSIMO_MS limit that Calcola enforces,
        // converted to that day's UTC midnight.
        val limite = utc(Date(System.currentTimeMillis() + MASSIMO_MS))

        // Start and end limit the months that can be shown. The composite validator greys out
        // single days before today or after the limit.
        val calendario = MaterialDatePicker.Builder.datePicker()
            .setTitleText("Giorno del ritiro")
            .setSelection(utc(ritiro ?: Date()))
            .setCalendarConstraints(
                CalendarConstraints.Builder()
                    .setStart(oggi)
                    .setEnd(limite)
                    .setValidator(
                        CompositeDateValidator.allOf(
                            listOf(
                                DateValidatorPointForward.from(oggi),
                                // Il giorno limite è compreso.
                                DateValidatorPointBackward.before(limite + 1)
                            )
                        )
                    )
                    .build()
            )
            .build()

        // Picking a day only opens the time picker. ritiro changes only once the time is confirmed
        // as well, so cancelling either dialog keeps the previous pickup.
        calendario.addOnPositiveButtonClickListener { giornoUtc -> ScegliOra(giornoUtc) }
        calendario.show(supportFragmentManager, "giorno_ritiro")
    }

    /**
     * L'ora del ritiro nel giorno scelto, partendo da quella già impostata o da fra un'ora.
     */
    private fun ScegliOra(giornoUtc: Long) {
        // The clock starts from the current pickup, or from one hour ahead when none is set.
        val ora = Calendar.getInstance().apply {
            time = ritiro ?: Date(System.currentTimeMillis() + 60 * 60 * 1000)
        }

        val picker = MaterialTimePicker.Builder()
            .setTimeFormat(TimeFormat.CLOCK_24H)
            .setHour(ora.get(Calendar.HOUR_OF_DAY))
            .setMinute(ora.get(Calendar.MINUTE))
            .setTitleText("Ora del ritiro")
            .build()

        picker.addOnPositiveButtonClickListener {
            // The day is read in UTC because the picker returns UTC midnight; reading it in local
            // time west of UTC would give the previous day. For example, midnight UTC of the 5th
            // gives day 5, and with 14:30 picked, ritiro becomes 14:30 local time on the 5th.
            val giorno = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
                timeInMillis = giornoUtc
            }
            ritiro = Calendar.getInstance().run {
                // clear() zeroes the seconds and milliseconds, which a five-field set() would
                // otherwise leave at their current values.
                clear()
                set(giorno.get(Calendar.YEAR), giorno.get(Calendar.MONTH), giorno.get(Calendar.DAY_OF_MONTH), picker.hour, picker.minute)
                time
            }
            // From now on, changing the point or the service no longer replaces this time.
            ritiroScelto = true
            MostraRitiro()
            // The new time may fall outside the 15-minute to 60-day window. Calcola checks that;
            // this picker does not.
            Invalida()
        }

        picker.show(supportFragmentManager, "ora_ritiro")
    }

    // La mezzanotte UTC dello stesso giorno di calendario locale della data.
    private fun utc(data: Date): Long {
        // For example, 00:30 local time on the 1st in a zone ahead of UTC is still the 1st here,
        // so the result is midnight UTC of the 1st. The raw instant, read in UTC, would fall on
        // the previous day.
        val locale = Calendar.getInstance().apply { time = data }
        return Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            clear()
            set(locale.get(Calendar.YEAR), locale.get(Calendar.MONTH), locale.get(Calendar.DAY_OF_MONTH))
        }.timeInMillis
    }

    // --- Preventivo --------------------------------------------------------------------

    private fun Invalida() {
        // Called after every change that affects the price: the quote is dropped, its box is
        // hidden and the button reverts to Calcola.
        preventivo = null
        binding.riquadroPreventivo.visibility = View.GONE
        binding.txtErrorePrenota.visibility = View.GONE
        AggiornaPulsante()
    }

    /** Il testo del pulsante dice cosa farà: calcolare o prendere in carico. */
    private fun AggiornaPulsante() {
        val p = preventivo
        // A quote for service 4 with daIncassareOra at zero reads "Prendi in carico". With a
        // positive amount, the label states the amount already collected.
        binding.btnPrincipalePrenota.text = when {
            p == null -> "Calcola"
            p.servizio == ServizioDiretto.BAG_TIME -> "Prendi in carico, si incassa al ritiro"
            p.daIncassareOra.signum() == 0 -> "Prendi in carico"
            else -> "Incassato ${RiconsegnaBottomSheet.Importo(p.daIncassareOra, p.valuta)}, prendi in carico"
        }
    }

    /** Il pulsante fa due cose, scelte dallo stato dello schermo. */
    private fun Principale() {
        // Taps are ignored while a call runs, so a double tap cannot send two quote or creation
        // requests.
        if (inCorso) return
        val p = preventivo
        if (p == null) Calcola() else ConfermaPresaInCarico()
    }

    /** La richiesta corrente, o null se mancano il punto o il ritiro. */
    private fun richiesta(): ServizioDiretto.Richiesta? {
        // Both values are required. The counts sent always satisfy the limits kept by
        // CambiaBagagli, and custom bags are sent as zero where they are not offered.
        val punto = punto ?: return null
        val ora = ritiro ?: return null

        return ServizioDiretto.Richiesta(
            idPunto = punto.id,
            servizio = servizio,
            numeroS = piccoli,
            numeroL = grandi,
            riconsegnaPrevista = ora,
            numeroPersonalizzato = personalizzatiValidi
        )
    }

    private fun Calcola() {
        // Checked separately so that a missing pickup shows a message; richiesta() alone would
        // return null silently.
        if (ritiro == null) {
            MostraErrore("Scegli giorno e ora del ritiro.")
            return
        }
        val r = richiesta() ?: return

        // Il ritiro deve cadere fra quindici minuti e sessanta giorni da adesso.
        val distanza = r.riconsegnaPrevista.time - System.currentTimeMillis()
        // A pickup 10 minutes ahead is rejected, and so is one 61 days ahead, which exceeds
        // MASSIMO_MS of 5,184,000,000 ms.
        if (distanza < MINIMO_MS || distanza > MASSIMO_MS) {
            MostraErrore(ServizioDiretto.messaggio("DATA_NON_VALIDA"))
            return
        }

        Attesa(true)
        ServizioDiretto.preventivo(r) { esito ->
            if (isFinishing || isDestroyed) return@preventivo
            Attesa(false)

            // Se nel frattempo la richiesta è cambiata, questo preventivo non vale più.
            if (richiesta() != r) return@preventivo

            when (esito) {
                is ServizioDiretto.EsitoPreventivo.Errore -> MostraErrore(esito.messaggio)
                is ServizioDiretto.EsitoPreventivo.Ok -> MostraPreventivo(esito.preventivo)
            }
        }
    }

    private fun MostraPreventivo(p: ServizioDiretto.Preventivo) {
        // Setting preventivo first lets AggiornaPulsante below choose the confirm label.
        preventivo = p
        binding.txtErrorePrenota.visibility = View.GONE

        // Rows from any earlier quote are removed before the new ones are added.
        binding.contenitoreRighe.removeAllViews()
        for (riga in p.righe) {
            // La voce base a zero si mostra senza importo.
            val importo = if (riga.tipo == "base" && riga.importo.signum() == 0) ""
            else RiconsegnaBottomSheet.Importo(riga.importo, p.valuta)
            binding.contenitoreRighe.addView(Riga(riga.descrizione, importo))
        }

        // For service 3 the total is an estimate collected at pickup; otherwise it is the amount
        // to collect now.
        val bagTime = p.servizio == ServizioDiretto.BAG_TIME
        binding.lblTotale.text = if (bagTime) "Totale stimato" else "Da incassare ora"
        binding.txtTotale.text = RiconsegnaBottomSheet.Importo(p.totale, p.valuta)

        // Both notes can apply at once. They are joined by newlines, and the view is hidden when
        // the list is empty.
        val note = buildList {
            if (bagTime) add("Stima: si incassa al ritiro sul tempo effettivo.")
            if (p.diventaBagDay) add("Il Bag Time costerebbe più del Bag Day: si paga come Bag Day.")
        }
        binding.txtNotaPreventivo.text = note.joinToString("\n")
        binding.txtNotaPreventivo.visibility = if (note.isNotEmpty()) View.VISIBLE else View.GONE

        binding.riquadroPreventivo.visibility = View.VISIBLE
        AggiornaPulsante()
        // Posted so the scroll runs after the newly shown box has been laid out. It requires the
        // layout's root to be a ScrollView.
        binding.root.post { (binding.root as ScrollView).fullScroll(View.FOCUS_DOWN) }
    }

    /**
     * Controlla email e consenso, poi chiede conferma prima di creare l'ordine.
     */
    private fun ConfermaPresaInCarico() {
        // The request is rebuilt from the current choices. Every path that changes them calls
        // Invalida, which clears preventivo.
        val p = preventivo ?: return
        val r = richiesta() ?: return
        val email = binding.txtEmailCliente.text.toString().trim()

        // The trimmed text must match Android's EMAIL_ADDRESS pattern. On failure, focus moves to
        // the field, and the watcher hides the error on the next edit.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            MostraErrore(ServizioDiretto.messaggio("EMAIL_NON_VALIDA"))
            binding.txtEmailCliente.requestFocus()
            return
        }

        // Senza il consenso al trattamento dei dati non si crea l'ordine.
        if (!binding.chkConsensoDati.isChecked) {
            MostraErrore("Fai spuntare al cliente l'autorizzazione al trattamento dei dati.")
            return
        }

        // consensoDati can be true unconditionally because this point is reached only when
        // the consent box is checked. Name, surname and phone are sent trimmed and may be empty.
        val cliente = ServizioDiretto.Cliente(
            email = email,
            nome = binding.txtNomeCliente.text.toString().trim(),
            cognome = binding.txtCognomeCliente.text.toString().trim(),
            telefono = binding.txtTelefonoCliente.text.toString().trim(),
            consensoDati = true
        )

        // Si incassa subito solo fuori dal Bag Time e con un importo da pagare.
        val incassaOra = p.servizio != ServizioDiretto.BAG_TIME && p.daIncassareOra.signum() > 0

        // Service 4 with a positive amount asks whether the money was collected. Service 3 says
        // the balance is collected at pickup. A zero amount says nothing is due.
        val messaggio = if (incassaOra) {
            "Hai incassato ${RiconsegnaBottomSheet.Importo(p.daIncassareOra, p.valuta)} dal cliente?\n\n" +
                "Creo l'ordine per $email."
        } else {
            if (p.servizio == ServizioDiretto.BAG_TIME) "Creo l'ordine per $email.\n\nIl saldo lo incassi tu al ritiro dei bagagli."
            else "Creo l'ordine per $email.\n\nNon c'è niente da incassare."
        }

        // The order is created only from the positive button; Annulla just closes the dialog and
        // keeps the quote.
        AlertDialog.Builder(this)
            .setTitle("Prendi in carico")
            .setMessage(messaggio)
            .setPositiveButton(if (incassaOra) "Sì, incassato" else "Prendi in carico") { _, _ ->
                Crea(r, cliente)
            }
            .setNegativeButton("Annulla", null)
            .show()
    }

    private fun Crea(r: ServizioDiretto.Richiesta, cliente: ServizioDiretto.Cliente) {
        Attesa(true)
        // richiestaId is read from the field, so a retry after RETE or RISPOSTA sends the same key
        // as the failed attempt.
        ServizioDiretto.crea(r, cliente, richiestaId) { esito ->
            if (isFinishing || isDestroyed) return@crea
            Attesa(false)

            when (esito) {
                is ServizioDiretto.EsitoCrea.Ok -> ApriDeposito(esito.idOrdine)

                is ServizioDiretto.EsitoCrea.Errore -> {
                    // Dopo un errore di rete o di risposta si riprova con la stessa chiave;
                    // negli altri casi ne serve una nuova.
                    if (esito.codice != "RETE" && esito.codice != "RISPOSTA") {
                        // For any other code, the next creation uses a fresh key rather than the
                        // one that just failed.
                        richiestaId = ServizioDiretto.nuovaRichiestaId()
                    }

                    // Con questi errori il preventivo non vale più: va ricalcolato.
                    val invecchiato = setOf(
                        "DATA_NON_VALIDA",
                        "TARIFFA_MANCANTE",
                        "PUNTO_CHIUSO_AL_RITIRO",
                        "PUNTO_CHIUSO_OGGI",
                        "PERSONALIZZATO_NON_DISPONIBILE"
                    )
                    // Invalida hides the quote and resets the button to Calcola. It runs before
                    // MostraErrore because it also hides the error text, which would otherwise
                    // vanish at once.
                    if (esito.codice in invecchiato) Invalida()

                    MostraErrore(esito.messaggio)
                }
            }
        }
    }

    /**
     * Apre il dettaglio dell'ordine appena creato, per il deposito guidato, e chiude questa
     * schermata.
     */
    private fun ApriDeposito(idOrdine: String) {
        // The order id and flags go to the "PREFERENCE_NAME" file under these keys. commit()
        // writes synchronously, so they are stored before the next activity is started.
        getSharedPreferences("PREFERENCE_NAME", Context.MODE_PRIVATE).edit()
            .putString("ID_Ordine", idOrdine)
            .putString("ApertoQr", "SI")
            .putString("DepositoGuidato", "SI")
            .putString("ListaDaAggiornare", "SI")
            .commit()

        startActivity(Intent(this, DettaglioOrdineActivity::class.java))
        // finish() removes this screen, so going back from the order detail does not return to the
        // booking form.
        finish()
    }

    // --- Utilità -----------------------------------------------------------------------

    private fun Attesa(attiva: Boolean) {
        // The only place inCorso changes. The main button is enabled only when no call is running
        // and a point is selected, and starting a call also hides any earlier error.
        inCorso = attiva
        binding.progressPrenota.visibility = if (attiva) View.VISIBLE else View.GONE
        binding.btnPrincipalePrenota.isEnabled = !attiva && punto != null
        binding.btnRitiroPrevisto.isEnabled = !attiva
        if (attiva) binding.txtErrorePrenota.visibility = View.GONE
    }

    /**
     * Leaves the quote as it is; callers that need it dropped call Invalida first.
     */
    private fun MostraErrore(testo: String) {
        binding.txtErrorePrenota.text = testo
        binding.txtErrorePrenota.visibility = View.VISIBLE
    }

    private fun Riga(descrizione: String, importo: String): View =
        LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            // These padding values are in pixels.
            setPadding(0, 4, 0, 4)

            addView(TextView(context).apply {
                text = descrizione
                textSize = 15f
                setTextColor(ContextCompat.getColor(context, R.color.teal_200))
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            })
            addView(TextView(context).apply {
                text = importo
                textSize = 15f
                setTextColor(ContextCompat.getColor(context, R.color.teal_200))
            })
        }

    companion object {
        /**
         * Upper limit on the counted total of bags, and also on each single count.
         */
        private const val MASSIMO_BAGAGLI = 20
        /**
         * 15 minutes, or 900,000 ms: the earliest accepted pickup, also used to push the 19:00
         * default to the next day.
         */
        private const val MINIMO_MS = 15L * 60 * 1000
        /**
         * 60 days, or 5,184,000,000 ms. The leading 60L keeps the product in Long, since it
         * exceeds Int's maximum of 2,147,483,647.
         */
        private const val MASSIMO_MS = 60L * 24 * 60 * 60 * 1000

        /**
         * Opens a new booking screen from any Context. Each launch starts with fresh field values,
         * including a new richiestaId.
         */
        fun sendIntent(context: Context) {
            context.startActivity(Intent(context, PrenotaClienteActivity::class.java))
        }
    }
}
