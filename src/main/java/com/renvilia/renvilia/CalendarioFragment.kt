/*
 * Shows a month grid marking the days with order pickups, and the orders for the selected day
 * below it. The grid is inflated once as six week rows. It is redrawn from meseMostrato,
 * giornoSelezionato and giorniConOrdini. Month changes go through CambiaMese into MostraMese,
 * which clears the month data, redraws the grid, starts a Firestore query and refreshes the day
 * list. The query fills ordiniDelMese through FiltroRuolo. Day rows are completed from two caches:
 * order states, read once per view, and client names, read as needed. Stale month responses are
 * dropped through richiestaMese, and callbacks check _binding before touching views.
 */
package com.renvilia.renvilia

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.renvilia.renvilia.adapter.AdapterOrdini
import com.renvilia.renvilia.classi.FiltroRuolo
import com.renvilia.renvilia.classi.OrdineMapper
import com.renvilia.renvilia.databinding.FragmentCalendarioBinding
import com.renvilia.renvilia.model.ordini_clienti_model
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Works on a copy, so the receiver keeps its time; all four time fields are zeroed, so for example
 * day 17 at 14:30 becomes day 17 at 00:00.
 */
private fun Calendar.aMezzanotte(): Calendar =
    (clone() as Calendar).apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }

/**
 * Midnight copy moved to day 1 of the same month, so day 17 at 14:30 becomes day 1 at 00:00.
 */
private fun Calendar.inizioMese(): Calendar =
    aMezzanotte().apply { set(Calendar.DAY_OF_MONTH, 1) }

/**
 * Compares only year and day of year, so the time of day does not affect the result.
 */
private fun Calendar.stessoGiorno(altro: Calendar): Boolean =
    get(Calendar.YEAR) == altro.get(Calendar.YEAR) && get(Calendar.DAY_OF_YEAR) == altro.get(Calendar.DAY_OF_YEAR)

/**
 * True when year and month match; used to decide whether today or the selected day falls in the
 * displayed month.
 */
private fun Calendar.stessoMese(altro: Calendar): Boolean =
    get(Calendar.YEAR) == altro.get(Calendar.YEAR) && get(Calendar.MONTH) == altro.get(Calendar.MONTH)

class CalendarioFragment : Fragment() {

    // Non-null only between onCreateView and onDestroyView.
    private var _binding: FragmentCalendarioBinding? = null
    // Throws if read outside that window, which is why the async paths test _binding first.
    private val binding get() = _binding!!

    // Set to null in onDestroyView together with the binding; MostraOrdiniDelGiorno calls it with
    // a safe call.
    private var adapterGiorno: AdapterOrdini? = null

    // Primo giorno del mese mostrato, a mezzanotte.
    private val meseMostrato: Calendar = Calendar.getInstance().inizioMese()

    // Giorno scelto dall'utente, a mezzanotte.
    private var giornoSelezionato: Calendar = Calendar.getInstance().aMezzanotte()

    // Cell index i sits in row i / 7 and column i % 7, the same index that each cell's click
    // passes to SelezionaCella.
    private val celle = ArrayList<View>(SETTIMANE * 7) //Una cella per ogni giorno di 6 settimane da 7 giorni
    // One LinearLayout per week, so DisegnaGriglia can hide trailing weeks.
    private val righe = ArrayList<LinearLayout>(SETTIMANE)

    // Role-filtered orders picked up in the displayed month; it is reset to empty while a new
    // month query is pending.
    private var ordiniDelMese: List<ordini_clienti_model> = emptyList()
    // Day-of-month numbers that have at least one pickup; it drives the booked-day circles.
    private var giorniConOrdini: Set<Int> = emptySet()
    // The adapter holds this list by reference, so it is cleared and refilled in place rather than
    // replaced.
    private val ordiniDelGiorno = ArrayList<ordini_clienti_model>()

    // Filled once by CaricaStati, keyed by state document id.
    private val stati = HashMap<String, Pair<String, String>>()         //idStato -> (descrizione, colore)
    // Failed reads are stored as a pair of empty strings, so an id present here is never read
    // again.
    private val clienti = HashMap<String, Pair<String, String>>()       //idCliente -> (nomeCognome, email)
    // Client ids with a read in flight; they keep a second MostraOrdiniDelGiorno from starting
    // duplicate reads.
    private val clientiInLettura = HashSet<String>()

    // If the user taps next twice, queries 1 and 2 start and richiestaMese becomes 2. When query 1
    // then answers, 1 != 2, so its result is thrown away.
    private var richiestaMese = 0     //Contatore per le query sul mese:
    //serve a scartare le risposte arrivate in ritardo quando l'operatore cambia mese più in fretta di quanto Firestore risponda

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflated with attachToRoot false; the fragment manager attaches the returned root.
        _binding = FragmentCalendarioBinding.inflate(inflater, container, false)
        binding.lblNessunOrdine.setTextColor(Color.LTGRAY)
        binding.lblNessunOrdine.setTypeface(null, Typeface.ITALIC)

        // The grid must exist before onResume calls MostraMese, which draws into celle and righe.
        CostruisciGriglia(inflater)

        // Each arrow moves the month by one; CambiaMese also resets the selected day.
        binding.btnMesePrecedente.setOnClickListener { CambiaMese(-1) }
        binding.btnMeseSuccessivo.setOnClickListener { CambiaMese(1) }

        // Adapter sopra una lista vuota; MostraOrdiniDelGiorno la riempirà.
        adapterGiorno = AdapterOrdini(requireContext(), R.layout.riga_elenco_ordini, ordiniDelGiorno)
        // The adapter is built once over ordiniDelGiorno; later updates only notify it.
        binding.listViewOrdiniCalendario.adapter = adapterGiorno
        // The clicked row's model comes from the adapter, and its ID is what ApriOrdine passes on.
        binding.listViewOrdiniCalendario.setOnItemClickListener { adapterView, _, i, _ ->
            ApriOrdine((adapterView.getItemAtPosition(i) as ordini_clienti_model).ID)
        }

        // States are requested once per view; when they arrive, the day list is redrawn with
        // descriptions and colours.
        CaricaStati()
        return binding.root
    }

    // Reloads the month on every resume, so returning from an order's detail screen shows fresh
    // data.
    override fun onResume() {
        super.onResume()
        // It also redraws the grid, which picks up a change of "today" across midnight.
        MostraMese()
    }

    // Releases the views of the destroyed layout.
    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
        adapterGiorno = null
        // CostruisciGriglia appends to these lists, so without clearing them a recreated view
        // would end up with 84 cells, half of them from the old layout.
        celle.clear()
        righe.clear()
    }

    // La griglia viene gonfiata una volta sola: cambiare mese o selezionare un giorno ridisegna, non ricostruisce.

    private fun CostruisciGriglia(inflater: LayoutInflater) {
        // Six rows of seven cells: 42 cells, enough for any month.
        for (riga in 0 until SETTIMANE) {
            val linea = LinearLayout(requireContext())
            linea.orientation = LinearLayout.HORIZONTAL
            linea.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )

            for (colonna in 0 until 7) {
                // Captured per cell; for example row 2, column 3 gives 17.
                val indiceCella = riga * 7 + colonna
                val cella = inflater.inflate(R.layout.cella_calendario, linea, false)
                // The click passes only the index; SelezionaCella maps it to a day of whatever
                // month is shown at the time.
                cella.setOnClickListener { SelezionaCella(indiceCella) }
                linea.addView(cella)
                celle.add(cella)
            }

            binding.contenitoreGriglia.addView(linea)
            righe.add(linea)
        }
    }

    //Celle vuote prima del giorno 1: la settimana del calendario parte dal lunedì
    private fun scostamentoPrimoGiorno(): Int = (meseMostrato.get(Calendar.DAY_OF_WEEK) + 5) % 7

    // Giorno del mese per la cella indicata. Fuori da 1..ultimo = cella vuota.
    private fun giornoDellaCella(indiceCella: Int): Int = indiceCella - scostamentoPrimoGiorno() + 1

    // Redraws every cell from the current state without inflating anything. The guard covers calls
    // from callbacks that arrive after the view is gone.
    private fun DisegnaGriglia() {
        if (_binding == null) return
        val ctx = requireContext()
        // The actual length of the displayed month, e.g. 28 or 29 for February.
        val ultimoGiorno = meseMostrato.getActualMaximum(Calendar.DAY_OF_MONTH)
        // Read again on each redraw, so the "today" mark follows the clock.
        val oggi = Calendar.getInstance().aMezzanotte()
        val colNormale = ContextCompat.getColor(ctx, R.color.teal_200)
        val colOggi = ContextCompat.getColor(ctx, R.color.purple_700)
        val colChiaro = ContextCompat.getColor(ctx, R.color.white)

        celle.forEachIndexed { indice, cella ->
            val giorno = giornoDellaCella(indice)
            val label = cella.findViewById<TextView>(R.id.txtGiorno)

            // Calendar.DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so the offset (x + 5) % 7
            // gives Monday 0 and Sunday 6. If a month starts on Wednesday (4), the offset is 2,
            // cells 0 and 1 are blank, and cell 2 shows day 1.
            if (giorno !in 1..ultimoGiorno) {
                // Cells are reused across months, so every property set for a real day is reset
                // here.
                label.text = ""
                label.background = null
                cella.isClickable = false
                cella.contentDescription = null
                return@forEachIndexed
            }

            // Clones the month start, which is at midnight, and sets the day, so stessoGiorno can
            // compare it with oggi and giornoSelezionato.
            val data = (meseMostrato.clone() as Calendar).apply { set(Calendar.DAY_OF_MONTH, giorno) }
            val selezionato = data.stessoGiorno(giornoSelezionato)
            val haOrdini = giorno in giorniConOrdini
            val oggiQuesto = data.stessoGiorno(oggi)

            label.text = giorno.toString()
            cella.isClickable = true
            cella.contentDescription = if (haOrdini) "$giorno, con ordini" else giorno.toString()

            // Order of precedence: selected, then today with orders, then orders, then today.
            // Today with orders and not selected gets cerchio_oggi_prenotato.
            label.background = when {
                selezionato -> ContextCompat.getDrawable(ctx, R.drawable.cerchio_giorno_selezionato)
                haOrdini && oggiQuesto -> ContextCompat.getDrawable(ctx, R.drawable.cerchio_oggi_prenotato)
                haOrdini -> ContextCompat.getDrawable(ctx, R.drawable.cerchio_giorno_prenotato)
                oggiQuesto -> ContextCompat.getDrawable(ctx, R.drawable.cerchio_oggi)
                else -> null
            }

            //Logica per la colorazione del testo:
            //Giorno selezionato → bianco
            //Oggi → viola
            //Altrimenti → teal
            label.setTextColor(
                when {
                    // White text on the selected-day circle, whatever else applies.
                    selezionato -> colChiaro
                    oggiQuesto -> colOggi
                    else -> colNormale
                }
            )
            // Only the selected day and today are bold.
            label.setTypeface(null, if (selezionato || oggiQuesto) Typeface.BOLD else Typeface.NORMAL)
        }

        // Le righe che iniziano dopo l'ultimo giorno del mese si nascondono.
        val celleVisibili = scostamentoPrimoGiorno() + ultimoGiorno
        // A row is shown if its first cell index is below offset + days. A 28-day month starting
        // Monday gives 0 + 28, so rows 0 to 3 show and row 4 (index 28) hides. A 31-day month
        // starting Sunday gives 6 + 31 = 37, so all six rows show.
        righe.forEachIndexed { riga, linea ->
            linea.visibility = if (riga * 7 < celleVisibili) View.VISIBLE else View.GONE
        }
    }

    private fun SelezionaCella(indiceCella: Int) {
        // Recomputed against the displayed month, so the same cell maps to different days in
        // different months.
        val giorno = giornoDellaCella(indiceCella)
        // Blank cells are already not clickable; this check also drops any stray click on them.
        if (giorno !in 1..meseMostrato.getActualMaximum(Calendar.DAY_OF_MONTH)) return

        // A clone, so later changes to meseMostrato do not move the selection.
        giornoSelezionato = (meseMostrato.clone() as Calendar).apply { set(Calendar.DAY_OF_MONTH, giorno) }
        DisegnaGriglia()
        MostraOrdiniDelGiorno()
        // Scrolls the order list back to the top for the new day.
        binding.listViewOrdiniCalendario.setSelection(0)
    }

    // Cambio mese

    private fun CambiaMese(quanti: Int) {
        // Mutates meseMostrato in place. Calendar.add carries into the year, so January with -1
        // becomes December of the previous year, and day 1 stays valid.
        meseMostrato.add(Calendar.MONTH, quanti)

        // Se il mese nuovo è quello attuale si riparte da oggi, altrimenti da giorno 1.
        giornoSelezionato = if (Calendar.getInstance().aMezzanotte().stessoMese(meseMostrato)) {
            Calendar.getInstance().aMezzanotte()
        } else {
            meseMostrato.clone() as Calendar
        }

        // MostraMese redraws the grid and loads the new month.
        MostraMese()
    }

    private fun MostraMese() {
        // Needed because onResume can fire before the view exists, or after it is gone.
        if (_binding == null) return

        // LLLL is the standalone month name, which is lower case in Italian; the first letter is
        // capitalised, so "marzo" becomes "Marzo".
        binding.lblMese.text = SimpleDateFormat("LLLL yyyy", ITALIANO).format(meseMostrato.time)
            .replaceFirstChar { it.titlecase(ITALIANO) }

        // Clears the old month's data first, so its booked days are not drawn on the new grid
        // while the query runs.
        ordiniDelMese = emptyList()
        giorniConOrdini = emptySet()
        DisegnaGriglia()
        // Starts the query before MostraOrdiniDelGiorno, so the progress bar is already visible
        // and the "no orders" label stays hidden during loading.
        CaricaOrdiniDelMese()
        MostraOrdiniDelGiorno()
    }

    // Carica gli ordini del mese
    private fun CaricaOrdiniDelMese() {
        // Each call takes a new number; the callbacks compare it with richiestaMese to detect a
        // newer request.
        val richiesta = ++richiestaMese
        // Half-open range from the first of the month (inclusive) to the first of the next month
        // (exclusive).
        val inizio = meseMostrato.time
        // Cloned so that adding a month does not move meseMostrato.
        val fine = (meseMostrato.clone() as Calendar).apply { add(Calendar.MONTH, 1) }.time

        binding.progressCalendario.visibility = View.VISIBLE

        // Both conditions are on Data_Ora_Ritiro, so only orders picked up in this month are
        // returned.
        Firebase.firestore.collection("Ordini_Clienti")
            .whereGreaterThanOrEqualTo("Data_Ora_Ritiro", inizio)
            .whereLessThan("Data_Ora_Ritiro", fine)
            .get()
            .addOnSuccessListener { risultato ->
                if (_binding == null || richiesta != richiestaMese) return@addOnSuccessListener

                // Built per response; ruolo::visibile decides which orders the current user may
                // see.
                val ruolo = FiltroRuolo(requireContext())

                // Si tengono solo gli ordini con un riferimento al cliente.
                val visibili = risultato.mapNotNull { doc ->
                    val cliente = doc.get("Cliente") as? DocumentReference ?: return@mapNotNull null
                    // Cliente is replaced by the referenced document's id, which is the key of the
                    // clienti cache and of the Utenti read.
                    OrdineMapper.daDocumento(doc).apply { Cliente = cliente.id }
                }
                // The role filter runs after mapping, so only visible orders reach the grid and
                // the list.
                ordiniDelMese = visibili.filter(ruolo::visibile)
                // Orders without a pickup date give null and mark no day.
                giorniConOrdini = ordiniDelMese.mapNotNull(::giornoDiRitiro).toSet()

                // Hidden before MostraOrdiniDelGiorno, so the "no orders" label can appear when
                // the day is empty.
                binding.progressCalendario.visibility = View.GONE
                DisegnaGriglia()
                MostraOrdiniDelGiorno()
            }
            .addOnFailureListener { errore ->
                Log.w(TAG, "Errore nel caricamento degli ordini del mese", errore)
                // Una risposta superata da una richiesta più recente si ignora.
                if (_binding == null || richiesta != richiestaMese) return@addOnFailureListener
                // The month data stays empty after the clear in MostraMese, so the grid shows no
                // booked days.
                binding.progressCalendario.visibility = View.GONE
                // Redraws the day list without the progress bar, so the "no orders" label appears.
                MostraOrdiniDelGiorno()
                Toast.makeText(
                    requireContext(),
                    "Impossibile caricare gli ordini del mese. Controlla la connessione.",
                    Toast.LENGTH_LONG
                ).show()
            }
    }

    // Rebuilds the selected day's list from ordiniDelMese without any query; it is called after
    // every change to the month data, states or clients.
    private fun MostraOrdiniDelGiorno() {
        if (_binding == null) return

        // Full Italian date with the weekday capitalised.
        binding.lblDataScelta.text = SimpleDateFormat("EEEE d MMMM yyyy", ITALIANO)
            .format(giornoSelezionato.time).replaceFirstChar { it.titlecase(ITALIANO) }

        // Selections made by CambiaMese and SelezionaCella always fall in the displayed month;
        // otherwise the list is empty.
        val giornoNelMese = giornoSelezionato.stessoMese(meseMostrato)
        val ordini = if (!giornoNelMese) {
            emptyList()
        } else {
            val giorno = giornoSelezionato.get(Calendar.DAY_OF_MONTH)
            // Orders without a date give null from giornoDiRitiro, never match the day, and so
            // never reach the sort.
            ordiniDelMese
                .filter { giornoDiRitiro(it) == giorno }
                .sortedBy { it.Data_Ora_Ritiro }
        }

        // Completa gli ordini con stato e cliente
        for (ordine in ordini) CompletaOrdine(ordine)

        // The progress bar doubles as the loading flag.
        val caricando = binding.progressCalendario.isVisible
        // The "no orders" label shows only when the list is empty and no query is running.
        binding.lblNessunOrdine.visibility = if (ordini.isNotEmpty() || caricando) View.GONE else View.VISIBLE
        binding.listViewOrdiniCalendario.visibility = if (ordini.isEmpty()) View.GONE else View.VISIBLE

        // Refilled in place because the adapter holds this list by reference.
        ordiniDelGiorno.clear()
        ordiniDelGiorno.addAll(ordini)
        // A safe call, because the adapter is null after onDestroyView.
        adapterGiorno?.notifyDataSetChanged()

        // Runs after the list is shown; when the reads finish, this method runs again and fills in
        // the names.
        CaricaClientiMancanti(ordini)
    }

    // Mutates the shared models in ordiniDelMese. A state or client not yet cached leaves the
    // fields unchanged until a later pass.
    private fun CompletaOrdine(ordine: ordini_clienti_model) {
        stati[ordine.Stato_Ordine]?.let { (descrizione, colore) ->
            ordine.Descrizione_Stato_Ordine = descrizione
            // The colour string is passed on as stored in Stati_Ordini.
            ordine.Colore_Stato_Ordine = colore
        }
        // An entry that failed to load has both parts empty, so the name field ends up empty.
        clienti[ordine.Cliente]?.let { (nomeCompleto, email) ->
            ordine.NomeCognomeCliente = listOf(nomeCompleto, email).filter { it.isNotBlank() }.joinToString(" ")
            // The email is also kept on its own in EmailCliente.
            ordine.EmailCliente = email
        }
    }

    // Nomi stati e clienti

    private fun CaricaStati() {
        // Reads all state documents; each document id is the key that orders keep in Stato_Ordine.
        Firebase.firestore.collection("Stati_Ordini")
            .get()
            .addOnSuccessListener { risultato ->
                for (doc in risultato) {
                    // Missing fields become empty strings.
                    stati[doc.id] = Pair(
                        doc.getString("Descrizione").orEmpty(),
                        doc.getString("Colore").orEmpty()
                    )
                }
                // Gli ordini già a schermo si completano appena i nomi arrivano.
                if (_binding != null) MostraOrdiniDelGiorno()
            }
            .addOnFailureListener { errore -> Log.w(TAG, "Stati ordine non caricati", errore) }
    }

    // Legge nome e email dei clienti che non sono ancora in cache, senza duplicati.
    private fun CaricaClientiMancanti(ordini: List<ordini_clienti_model>) {
        // Keeps ids that are not blank, not cached and not already being read; distinct stops
        // several orders of the same client from starting several reads.
        val daLeggere = ordini
            .map { it.Cliente }
            .filter { it.isNotBlank() && it !in clienti && it !in clientiInLettura }
            .distinct()

        // Nothing to read: the list is already complete.
        if (daLeggere.isEmpty()) return
        // Marked as in flight before the reads start, so a redraw meanwhile does not request them
        // again.
        clientiInLettura.addAll(daLeggere)

        // Shared by all callbacks of this batch. The complete listener runs on both success and
        // failure, so it reaches 0 once every read has ended.
        var rimasti = daLeggere.size
        // One document read per client id in Utenti.
        for (idCliente in daLeggere) {
            Firebase.firestore.collection("Utenti").document(idCliente)
                .get()
                .addOnSuccessListener { doc ->
                    val nomeCompleto = listOf(
                        doc.getString("Nome"),
                        doc.getString("Cognome")
                    ).filter { !it.isNullOrBlank() }.joinToString(" ")
                    // Name and surname joined with blanks skipped; a missing email becomes empty.
                    clienti[idCliente] = nomeCompleto to doc.getString("Email").orEmpty()
                }
                .addOnFailureListener { errore ->
                    Log.w(TAG, "Cliente $idCliente non letto", errore)
                    // Anche i fallimenti vanno in cache, così il cliente non viene riletto.
                    clienti[idCliente] = "" to ""
                }
                .addOnCompleteListener {
                    // Frees the id, so clienti alone now decides whether it is read again.
                    clientiInLettura.remove(idCliente)
                    // Only the last callback of the batch redraws, so the list is rebuilt once
                    // rather than once per client.
                    rimasti--
                    // Quando tutti i nomi sono arrivati si completa la lista e si ridisegna.
                    if (rimasti == 0 && _binding != null) MostraOrdiniDelGiorno()
                }
        }
    }

    // Navigazione

    private fun ApriOrdine(idOrdine: String) {
        // The order id is passed through the ID_Ordine preference rather than through the Intent.
        // apply writes to disk later, but the in-memory value is available right away.
        requireContext().getSharedPreferences("PREFERENCE_NAME", Context.MODE_PRIVATE)
            .edit()
            .putString("ID_Ordine", idOrdine)
            .apply()
        // Opens the detail screen, which reads ID_Ordine.
        DettaglioOrdineActivity.sendIntent(requireContext())
    }

    //Giorno del mese in cui “ritira” un ordine, oppure null se manca la data
    private fun giornoDiRitiro(ordine: ordini_clienti_model): Int? {
        // A missing pickup timestamp gives null, so the order marks no day.
        val data = ordine.Data_Ora_Ritiro?.toDate() ?: return null
        // Converted in the device's default time zone, so an order near midnight counts on the
        // local day.
        return Calendar.getInstance().apply { time = data }.get(Calendar.DAY_OF_MONTH)
    }

    companion object {
        /**
         * Log tag for the Firestore failures.
         */
        private const val TAG = "Calendario"
        /**
         * Used for the month and date labels and their capitalisation.
         */
        private val ITALIANO = Locale.ITALIAN
        /**
         * A 31-day month starting on Sunday needs 6 + 31 = 37 cells, which is more than the 35 of
         * five weeks.
         */
        private const val SETTIMANE = 6          // massimo di righe possibili in un mese
        /**
         * No arguments: all state is built in onCreateView and onResume.
         */
        fun newInstance() = CalendarioFragment()
    }
}
