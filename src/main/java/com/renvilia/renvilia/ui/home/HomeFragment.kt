/*
 * Shows the signed-in user's orders from fifteen days ago onward in three tabs (today, upcoming,
 * past). Above the list sit a banner of orders to close, a pending-payments row and a
 * direct-booking row. Each resume checks sign-in, then privacy acceptance, then looks up the
 * user's role once per uid. CaricoOrdini resets the tab lists, starts the side loads and queries
 * Firestore, resolving each order's status and client asynchronously before MostroOrdini builds
 * the adapter. Shared preferences under "PREFERENCE_NAME" carry role IDs, the chosen order and
 * one-shot flags, and callbacks check _binding so late results leave destroyed views alone.
 */
package com.renvilia.renvilia.ui.home

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreSettings
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.renvilia.renvilia.AccettazionePrivacyTerminiActivity
import com.renvilia.renvilia.DettaglioOrdineActivity
import com.renvilia.renvilia.LoginActivity
import com.renvilia.renvilia.NotificheActivity
import com.renvilia.renvilia.PagamentiInSospesoActivity
import com.renvilia.renvilia.PrenotaClienteActivity
import com.renvilia.renvilia.R
import com.renvilia.renvilia.RiconsegnaBottomSheet
import com.renvilia.renvilia.adapter.AdapterOrdini
import com.renvilia.renvilia.classi.FiltroRuolo
import com.renvilia.renvilia.classi.FirestoreRepository
import com.renvilia.renvilia.classi.GruppoMediatori
import com.renvilia.renvilia.classi.OrdineDaRiconsegnare
import com.renvilia.renvilia.classi.OrdineMapper
import com.renvilia.renvilia.classi.OrdiniDaChiudere
import com.renvilia.renvilia.classi.PagamentiInSospeso
import com.renvilia.renvilia.classi.PenaleBagTime
import com.renvilia.renvilia.classi.ServizioDiretto
import com.renvilia.renvilia.databinding.FragmentHomeBinding
import com.renvilia.renvilia.model.ordini_clienti_model

import java.math.BigDecimal
import java.time.LocalDate
import java.time.ZoneId
import java.util.ArrayList
import java.util.Date
import kotlin.jvm.internal.Ref

class HomeFragment : Fragment() {

    /**
     * Set in onCreateView and nulled in onDestroyView; every asynchronous callback below tests it
     * before touching views.
     */
    internal var _binding: FragmentHomeBinding? = null

    // This property is only valid between onCreateView and
    // onDestroyView.
    private val binding get() = _binding!!
    private lateinit var auth: FirebaseAuth
    private lateinit var progressBar: ProgressBar

    private lateinit var btnNotifiche: ImageButton
    private lateinit var btnOggi: Button
    private lateinit var btnPassato: Button
    private lateinit var btnInArrivo: Button
    /**
     * Not a list of its own: MostroOrdini points it at one of the tab lists, so it shares their
     * contents. The banner and AggiornaVisibilitaElenco read it to decide what to show.
     */
    var storageOrdini: ArrayList<ordini_clienti_model>? = null
    var storageOrdiniTotale: ArrayList<ordini_clienti_model>? = null
    /**
     * CaricoOrdini replaces each of these with a new empty list before each load, so a refresh
     * never mixes old and new rows.
     */
    var storageOrdiniOggi: ArrayList<ordini_clienti_model>? = null
    var storageOrdiniPassato: ArrayList<ordini_clienti_model>? = null
    var storageOrdiniFuturo: ArrayList<ordini_clienti_model>? = null
    private lateinit var ListViewOrdini: ListView
    var adapterOrdini: AdapterOrdini? = null
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    var ID_AUTH_FIREBASE = ""
    var ID_RUOLO_UTENTE = ""
    var ID_MEDIATORE_ATTUALE = ""
    var ID_FORNITORE_ATTUALE = ""
    /**
     * Filled by OrdiniDaChiudere.carica and left empty for a mediator group; a non-empty list on
     * the today tab makes the banner take over the list view.
     */
    private var vociDaChiudere: List<OrdiniDaChiudere.Voce> = emptyList()
    private var pagamentiInSospeso: List<PagamentiInSospeso.Sospeso> = emptyList()
    /**
     * True from the moment a quick close starts until its outcome arrives; while it is set, every
     * quick action and ApriRiconsegna return at once, so a second tap cannot start a second
     * action.
     */
    private var azioneDaChiudereInCorso = false
    /**
     * Toggled by the banner's mostraTutti action: false shows only the first
     * VOCI_DA_CHIUDERE_INIZIALI entries, true shows all of them.
     */
    private var mostraTuttiDaChiudere = false
    /**
     * Holds "OGGI", "FUTURO" or "PASSATO"; the banner and the pending-payments row only appear
     * while it is "OGGI".
     */
    var OrdiniVisualizzati = "OGGI"
    private var UtenteCaricato = ""
    private val repository = FirestoreRepository()

    /**
     * Row actions handed to AdapterOggi. Opening goes through ApriDettaglio without the QR flag,
     * "still in storage" opens the return sheet on its "prolunga" action, and mostraTutti flips
     * the expanded state and redraws the banner.
     */
    private val azioniOggi = object : AdapterOggi.Azioni {
        override fun apri(ordine: ordini_clienti_model) =
            ApriDettaglio(ordine.ID, false)

        override fun riconsegnati(ordine: ordini_clienti_model) =
            ConfermaRiconsegnati(ordine)

        override fun nonPresentato(ordine: ordini_clienti_model) =
            ConfermaNonPresentato(ordine)

        override fun ancoraInDeposito(ordine: ordini_clienti_model) =
            ApriRiconsegna(ordine, "prolunga")

        override fun mostraTutti() {
            mostraTuttiDaChiudere = !mostraTuttiDaChiudere
            AggiornaFasciaDaChiudere()
        }
    }


    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        val homeViewModel =
                ViewModelProvider(this).get(HomeViewModel::class.java)

        _binding = FragmentHomeBinding.inflate(inflater, container, false)
        val root: View = binding.root


        // Turns off Firestore's on-disk cache, so the queries below read from the server.
        val settings = FirebaseFirestoreSettings.Builder().setPersistenceEnabled(false).build()
        val firestore = FirebaseFirestore.getInstance()
        firestore.setFirestoreSettings(settings)

        val lblNessunOrdine: TextView = binding.lblNessunOrdine2
        btnOggi = binding.btnOggi
        btnOggi.text = capitalizeFirstLetter(btnOggi.text.toString())
        btnInArrivo = binding.btnInArrivo
        btnInArrivo.text = capitalizeFirstLetter(btnInArrivo.text.toString())
        btnPassato = binding.btnPassato
        btnPassato.text = capitalizeFirstLetter(btnPassato.text.toString())
        ListViewOrdini = binding.ListViewOrdini
        binding.rigaPagamentiInSospeso.setOnClickListener {
            PagamentiInSospesoActivity.sendIntent(requireContext())
        }
        binding.rigaPrenotaCliente.setOnClickListener {
            PrenotaClienteActivity.sendIntent(requireContext())
        }
        // The return sheet is shown through childFragmentManager, so its "riconsegna_esito" result
        // arrives here and triggers a reload. Tying the listener to viewLifecycleOwner removes it
        // along with the view.
        childFragmentManager.setFragmentResultListener(
            "riconsegna_esito",
            viewLifecycleOwner
        ) { _, _ -> CaricoOrdini() }

        swipeRefreshLayout = binding.swipeRefreshLayout
        swipeRefreshLayout.setOnRefreshListener {
            CaricoOrdini()
        }
        lblNessunOrdine.visibility = View.VISIBLE
        ListViewOrdini.visibility = View.VISIBLE

        // Each tab button restyles itself, records the tab and redraws from the lists already
        // loaded, with no new query.
        btnOggi.setOnClickListener {
            onButtonClick(btnOggi)
            OrdiniVisualizzati = "OGGI"
            MostroOrdini(OrdiniVisualizzati)
        }
        btnInArrivo.setOnClickListener {
            onButtonClick(btnInArrivo)
            OrdiniVisualizzati = "FUTURO"
            MostroOrdini(OrdiniVisualizzati)
        }
        btnPassato.setOnClickListener {
            onButtonClick(btnPassato)
            OrdiniVisualizzati = "PASSATO"
            MostroOrdini(OrdiniVisualizzati)
        }

        // Starts all three buttons at normal size, then emphasises Oggi, because "OGGI" is the tab
        // selected at start.
        val normalTextSize = resources.getDimension(R.dimen.normal_text_size)
        btnOggi.setTextSize(TypedValue.COMPLEX_UNIT_PX, normalTextSize)
        btnInArrivo.setTextSize(TypedValue.COMPLEX_UNIT_PX, normalTextSize)
        btnPassato.setTextSize(TypedValue.COMPLEX_UNIT_PX, normalTextSize)

        btnOggi.setTypeface(null, Typeface.BOLD)
        val largerTextSize = resources.getDimension(R.dimen.larger_text_size)
        btnOggi.setTextSize(TypedValue.COMPLEX_UNIT_PX, largerTextSize)

        root.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        )

        lblNessunOrdine.setTextColor(Color.LTGRAY)
        lblNessunOrdine.setTypeface(null, Typeface.ITALIC)


        btnNotifiche = binding.btnNotifiche
        btnNotifiche.setOnClickListener {
            NotificheActivity.sendIntent(requireContext())
        }
        progressBar = binding.progressBar
        return root
    }

    fun showProgressBar() {
        // Show the progress bar
        progressBar.visibility = View.VISIBLE
    }

    fun hideProgressBar() {
        // Hide the progress bar
        progressBar.visibility = View.GONE
    }


    /**
     * Resets all three buttons to normal weight and size first, so exactly one button looks
     * selected after each click.
     */
    private fun onButtonClick(clickedButton: Button) {

        btnOggi.setTypeface(null, Typeface.NORMAL)
        btnInArrivo.setTypeface(null, Typeface.NORMAL)
        btnPassato.setTypeface(null, Typeface.NORMAL)

        val normalTextSize = resources.getDimension(R.dimen.normal_text_size)
        btnOggi.setTextSize(TypedValue.COMPLEX_UNIT_PX, normalTextSize)
        btnInArrivo.setTextSize(TypedValue.COMPLEX_UNIT_PX, normalTextSize)
        btnPassato.setTextSize(TypedValue.COMPLEX_UNIT_PX, normalTextSize)

        // Set the style of the clicked button
        clickedButton.setTypeface(null, Typeface.BOLD)
        val largerTextSize = resources.getDimension(R.dimen.larger_text_size)
        clickedButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, largerTextSize)
    }

    /**
     * The order matters: sign-in is checked first, so a signed-out user is sent to login. A
     * pending QR scan is then opened, and only after that is the reload flag consumed.
     */
    override fun onResume() {
        super.onResume()
        auth = Firebase.auth
        val context = this.requireContext()
        val btnEsci: ImageButton = binding.btnEsci
        btnEsci.setOnClickListener {
            logout()
        }

        VerificaLogin()
        VerificaQrCode()
        VerificoSeListaDaAggiornare()
        val sharedPrefs = requireContext().getSharedPreferences(
                "PREFERENCE_NAME", Context.MODE_PRIVATE
        )
    }

    /**
     * The flag is cleared with a synchronous commit before reloading, so it triggers one reload
     * and the next resume does not reload again.
     */
    private fun VerificoSeListaDaAggiornare() {
        val sharedPrefs = requireContext().getSharedPreferences(
                "PREFERENCE_NAME", Context.MODE_PRIVATE
        )
        val listaDaAggiornare = sharedPrefs.getString("ListaDaAggiornare", "")
        if (listaDaAggiornare == "SI") {
            val editor = sharedPrefs.edit()

            editor.putString("ListaDaAggiornare", "")
            editor.commit()
            CaricoOrdini()
        }
    }

    private fun VerificaQrCode() {
        val sharedPrefs = requireContext().getSharedPreferences(
                "PREFERENCE_NAME", Context.MODE_PRIVATE
        )
        // The order ID is the text between "ID=" and "&openQR"; for example "…?ID=abc123&openQR=1"
        // yields "abc123". If either marker is missing, the matching substring call keeps the
        // whole remaining text.
        val qrLetto = "${sharedPrefs.getString("QrLetto", "")}"
        if (qrLetto != "") {
            val editor = sharedPrefs.edit()
            val ID_Ordine = qrLetto.substringAfter("ID=").substringBefore("&openQR")

            editor.putString("ID_Ordine", ID_Ordine)
            // QrLetto is cleared and the ID stored in the same commit, so returning from the
            // detail screen does not open it again.
            editor.putString("QrLetto", "")
            editor.putString("ApertoQr", "SI")
            editor.commit()

            DettaglioOrdineActivity.sendIntent(requireContext())
        }
    }


    /**
     * Asks for confirmation first. On "Esci" it signs out and forgets the cached user, then
     * VerificaLogin finds no current user and opens LoginActivity.
     */
    fun logout() {
        val builder: AlertDialog.Builder = AlertDialog.Builder(requireActivity())
        builder.setPositiveButton("Esci",
            DialogInterface.OnClickListener { dialog, id ->  // User clicked OK button
                val auth = FirebaseAuth.getInstance()
                auth.signOut()
                DimenticaUtente()
                VerificaLogin()
            })
        builder.setNegativeButton("Annulla",
            DialogInterface.OnClickListener { dialog, id ->  // User cancelled the dialog
            })
        builder.setMessage("Sei sicuro?").setTitle("Logout")
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Clearing UtenteCaricato lets the next account run the role lookup. Removing the cached role
     * and user IDs keeps the role-based rows from using the previous account's values.
     */
    private fun DimenticaUtente() {
        UtenteCaricato = ""
        val editor = requireContext().getSharedPreferences("PREFERENCE_NAME", Context.MODE_PRIVATE).edit()
        editor.remove("ID_RUOLO_UTENTE")
            .remove("ID_AUTH_FIREBASE")
            .remove("ID_FORNITORE_ATTUALE")
            .remove("ID_MEDIATORE_ATTUALE")
            .remove("DatiUtente")
            .commit()
        GruppoMediatori.dimentica(requireContext())
    }

    /**
     * Re-reads FirebaseAuth each time instead of trusting a stored value, so a sign-out elsewhere
     * is noticed on the next resume.
     */
    private fun VerificaLogin() {
        auth = Firebase.auth
        val currentUser = auth.currentUser
        if (currentUser != null) {
            ID_AUTH_FIREBASE = currentUser.uid
            VerificoPrivacy(ID_AUTH_FIREBASE)
        } else {
            LoginActivity.sendIntent(requireContext())
        }
    }

    /**
     * The parameter shadows the property of the same name; the call below uses the property, which
     * VerificaLogin has just set to the same uid.
     */
    private fun VerificoPrivacy(ID_AUTH_FIREBASE: String) {
        val sharedPrefs = requireContext().getSharedPreferences(
                "PREFERENCE_NAME",
                Context.MODE_PRIVATE
        )

        val privAcc = sharedPrefs.getString("PrivacyAccettata", "")
        if (privAcc == "SI") {
            RicavoRuoloUtente(this.ID_AUTH_FIREBASE)
        } else {
            AccettazionePrivacyTerminiActivity.sendIntent(requireContext())
        }
    }

    private fun RicavoRuoloUtente(ID_AUTH_FIREBASE: String) {
        // onResume reaches here on every resume. This guard makes the role lookup and first load
        // run once per signed-in uid, and DimenticaUtente clears it so the next account loads
        // again. A lookup that ends without loading the orders clears it too, so the next resume
        // tries again.
        if (UtenteCaricato == ID_AUTH_FIREBASE) {
            return
        }
        UtenteCaricato = ID_AUTH_FIREBASE
        // Two chained lookups, user then role. Each branch that stops before the role callback
        // clears UtenteCaricato, and so does a role result that arrives after the view is gone.
        repository.getUtenteById(ID_AUTH_FIREBASE) { utente ->
            if (utente != null) {
                // Utente trovato
                Log.d("UtenteActivity", "Utente: $utente")
                val ruoloId = utente.ruolo
                if (ruoloId != null) {
                    repository.getRuolo(ruoloId) { ruolo ->
                        if (_binding == null) {
                            UtenteCaricato = ""
                            return@getRuolo
                        }
                        // Salvo il ruolo e i dati dell'utente, poi carico gli ordini
                        RicavoRuoloUtenteCallback(this, utente)(ruolo)
                    }
                } else {
                    UtenteCaricato = ""
                }
            } else {
                // Utente non trovato
                Log.d("UtenteActivity", "Utente non trovato")
                UtenteCaricato = ""
            }
        }
    }

    /**
     * The tab lists are replaced rather than cleared. The adapter holds its own copies, so rows
     * already on screen stay until MostroOrdini runs again.
     */
    fun CaricoOrdini() {
        storageOrdiniTotale = null
        storageOrdiniTotale = arrayListOf()
        storageOrdini = null
        storageOrdini = arrayListOf()
        storageOrdiniOggi = null
        storageOrdiniOggi = arrayListOf()
        storageOrdiniFuturo = null
        storageOrdiniFuturo = arrayListOf()
        storageOrdiniPassato = null
        storageOrdiniPassato = arrayListOf()
        // The banner, payments row and direct-booking row load in parallel with the order query,
        // each through its own callback.
        CaricoOrdiniDaChiudere()
        CaricoPagamentiInSospeso()
        VerificoServizioDiretto()

        val firestore = Firebase.firestore

        // Built once per load and shared by every client callback below.
        val filtro = FiltroRuolo(requireContext())
        val ordiniRef = firestore.collection("Ordini_Clienti")

        // Midnight, local time, fifteen days before today: for a load at any hour of day N, orders
        // due from the start of day N−15 are kept. There is no upper bound, so future orders come
        // back too.
        val dataMin = Date.from(LocalDate.now().minusDays(15L).atStartOfDay(ZoneId.systemDefault()).toInstant())

        // Newest return time first; the inequality and the ordering use the same field, as
        // Firestore requires for such a query.
        val query = ordiniRef
            .whereGreaterThanOrEqualTo("Data_Ora_Riconsegna", dataMin)
            .orderBy("Data_Ora_Riconsegna", Query.Direction.DESCENDING)

        // Orders without a Cliente field are dropped before counting, so the counter only waits
        // for orders that will look up a client.
        query.get()
            .addOnSuccessListener { snapshot ->
                val documenti = snapshot.filter { it.get("Cliente") != null }
                // The counter is shared by every client lookup launched below. The lists are
                // shown, the progress bar hidden and the refresh spinner stopped only when the
                // number of client callbacks reaches the number of documents kept at this point;
                // with no document they are shown at once. Firebase task listeners without an
                // executor run on the main thread, so the increment is never contended.
                var totale = documenti.size
                // IntRef gives the callbacks shared mutable counters that every callback created
                // in this loop reads and updates.
                val numeroOrdini = Ref.IntRef().apply { element = totale }
                val numeroOrdiniCaricati = Ref.IntRef()

                if (totale > 0) {
                    for (document in documenti) {
                        val elemento = OrdineMapper.daDocumento(document)

                        // --- STATO ORDINE ---
                        val statoRef = document.get("Stato_Ordine") as? DocumentReference
                        // The status lookup is separate from the counter. It writes the state
                        // into the same elemento whenever it arrives.
                        statoRef?.get()
                            ?.addOnSuccessListener(CaricoOrdiniStatoCallback(elemento))
                            ?.addOnFailureListener { e ->
                                Log.w("Firestore", "Errore nel recupero dello stato dell'ordine", e)
                            }

                        // --- CLIENTE ---
                        // A lookup that fails still calls back, with no client, so the count
                        // reaches the total and the order is shown without its client.
                        val caricoCliente = CaricoOrdiniClienteCallback(elemento, this, filtro, numeroOrdiniCaricati, numeroOrdini)
                        try {
                            // The cast throws if Cliente holds something other than a document
                            // reference. The catch then treats the order like a failed lookup, so
                            // the count still advances.
                            val clienteRef = document.get("Cliente") as DocumentReference
                            clienteRef.get()
                                .addOnSuccessListener(caricoCliente)
                                .addOnFailureListener { e ->
                                    Log.w("Firestore", "Errore nel recupero dei dettagli dell'utente", e)
                                    hideProgressBar()
                                    caricoCliente(null)
                                }
                        } catch (e: Exception) {
                            val errorMessage = e.toString()
                            hideProgressBar()
                            caricoCliente(null)
                        }
                    }
                } else {
                    // With nothing to resolve, the (empty) lists are shown at once and both
                    // spinners stop.
                    MostroOrdini(OrdiniVisualizzati)
                    swipeRefreshLayout.isRefreshing = false
                    hideProgressBar()
                }
            }
            .addOnFailureListener { exception ->
                Log.w("ERRORE", "Error getting documents: ", exception)
                // On a failed query the lists stay empty from the reset above. MostroOrdini is not
                // called, so the rows already on screen remain.
                swipeRefreshLayout.isRefreshing = false
                hideProgressBar()
            }
    }

    /**
     * Selects the list for the tab, builds the plain adapter, then lets the banner decide whether
     * it or the plain list occupies the list view. Called from tab clicks and after loads.
     */
    fun MostroOrdini(Quando: String) {
        // Se l'utente è uscito (logout) o la view è in distruzione, non possiamo fare operazioni sulla UI.
        if (_binding == null) return

        // Recupero dei dati in base all'elenco scelto
        when(Quando) {
            "OGGI" -> {
                // Re-bolds Oggi here as well, because this branch also runs after a load with no
                // button click.
                storageOrdini = storageOrdiniOggi
                btnOggi.setTypeface(null, Typeface.BOLD)
                val largerTextSize = resources.getDimension(R.dimen.larger_text_size)
                btnOggi.setTextSize(TypedValue.COMPLEX_UNIT_PX, largerTextSize)
            }
            "FUTURO" -> storageOrdini = storageOrdiniFuturo
            "PASSATO" -> storageOrdini = storageOrdiniPassato
        }

        // The adapter gets a copy, so later additions to the tab lists do not change the rows
        // already shown. Before the first load the tab's list is null and the copy is empty.
        adapterOrdini = AdapterOrdini(requireContext(), R.layout.riga_elenco_ordini, ArrayList(storageOrdini.orEmpty()))

        // Sezioni sopra l'elenco: la riga dei pagamenti da sistemare e la
        // fascia degli ordini da chiudere. Quando c'è la fascia, l'elenco
        // generale resta nascosto e riapparirà quando la fascia sarà spenta.
        AggiornaRigaPagamentiInSospeso()
        // The plain adapter is attached only when the banner is off; otherwise it waits in
        // adapterOrdini until AggiornaFasciaDaChiudere restores it.
        val fasciaAttiva = AggiornaFasciaDaChiudere()
        if (!fasciaAttiva) {
            ListViewOrdini.adapter = adapterOrdini
            AggiornaVisibilitaElenco(fasciaVisibile = false)
        }

        // Apertura del dettaglio al tocco di un ordine
        ListViewOrdini.setOnItemClickListener { parent, view, position, id ->
            val prefs = requireContext().getSharedPreferences("PREFERENCE_NAME", Context.MODE_PRIVATE)

            // Recupero l'item in modo sicuro
            val selectedItem = parent.getItemAtPosition(position) as? ordini_clienti_model

            // A row whose item is not an ordini_clienti_model is ignored. Otherwise the ID is
            // stored with a synchronous commit so DettaglioOrdineActivity can read it when it
            // starts.
            if (selectedItem != null) {
                val idOrdine = selectedItem.ID
                prefs.edit().apply {
                    putString("ID_Ordine", idOrdine)
                    commit()
                }
                DettaglioOrdineActivity.sendIntent(requireContext())
            }
        }
    }

    /**
     * A mediator group never gets the banner: the entries are emptied and the banner is removed at
     * once, without a lookup.
     */
    private fun CaricoOrdiniDaChiudere() {
        if (GruppoMediatori.eGruppo(requireContext())) {
            vociDaChiudere = emptyList()
            AggiornaFasciaDaChiudere()
            return
        }
        OrdiniDaChiudere(requireContext()).carica { voci ->
            if (_binding == null) return@carica
            vociDaChiudere = voci ?: emptyList()
            AggiornaFasciaDaChiudere()
        }
    }

    /**
     * Banner "Ordini da chiudere": quando nell'elenco di oggi ce n'è
     * almeno uno, la fascia prende il posto dell'elenco e li mostra in
     * cima con le azioni a un tocco; con la lista vuota la fascia
     * scompare e l'elenco torna quello normale.
     */
    private fun AggiornaFasciaDaChiudere(): Boolean {
        // Returns true when the banner now owns the list view. An AdapterOggi already attached is
        // refreshed in place and only swapped in when it is not already there. For example, 5
        // entries not expanded pass 3 visible items and a total of 5.
        if (_binding == null) return false
        if (OrdiniVisualizzati == "OGGI" && vociDaChiudere.isNotEmpty()) {
            val visibili = if (mostraTuttiDaChiudere) vociDaChiudere else vociDaChiudere.take(VOCI_DA_CHIUDERE_INIZIALI)
            val adapterOggi = ListViewOrdini.adapter as? AdapterOggi
                ?: AdapterOggi(requireContext(), azioniOggi)
            adapterOggi.aggiorna(visibili, vociDaChiudere.size, mostraTuttiDaChiudere, storageOrdini ?: emptyList())
            if (ListViewOrdini.adapter !== adapterOggi) {
                ListViewOrdini.adapter = adapterOggi
            }
            AggiornaVisibilitaElenco(fasciaVisibile = true)
            return true
        }
        // Turning the banner off puts the plain adapter back. When the plain list is showing
        // already, nothing changes.
        if (ListViewOrdini.adapter is AdapterOggi) {
            ListViewOrdini.adapter = adapterOrdini
            AggiornaVisibilitaElenco(fasciaVisibile = false)
        }
        return false
    }

    private fun AggiornaVisibilitaElenco(fasciaVisibile: Boolean) {
        // The list shows when the current tab has orders or the banner is on. INVISIBLE rather
        // than GONE keeps the list's space in the layout.
        val mostraElenco = (storageOrdini?.size ?: 0) > 0 || fasciaVisibile
        binding.ListViewOrdini.visibility = if (mostraElenco) View.VISIBLE else View.INVISIBLE
        binding.lblNessunOrdine2.visibility = if (mostraElenco) View.INVISIBLE else View.VISIBLE
        val context = context ?: return
        // A mediator group with no mediators gets its own empty-list message; every other empty
        // case uses the generic one.
        binding.lblNessunOrdine2.text =
            if (GruppoMediatori.eGruppo(context) && GruppoMediatori.mediatori(context).isEmpty()) {
                "Nessun mediatore nel gruppo"
            } else {
                "Nessun ordine presente"
            }
    }

    /** Azione veloce "Bagagli riconsegnati". */
    private fun ConfermaRiconsegnati(ordine: ordini_clienti_model) {
        if (azioneDaChiudereInCorso) return
        // Service types "4" and "3" go to the return sheet on its "chiudi" action; every other
        // type is closed directly after a confirmation dialog.
        if (ordine.TipoServizio != "4" && ordine.TipoServizio != "3") {
            android.app.AlertDialog.Builder(requireContext())
                .setTitle("Bagagli riconsegnati")
                .setMessage("Chiudo l'ordine di " + NomeCliente(ordine) + " come servizio completato?")
                .setPositiveButton("Sì, chiudi") { _, _ ->
                    EseguiAzioneDaChiudere(ConfermaRiconsegnatiCallback(this, ordine))
                }
                .setNegativeButton("Annulla", null)
                .show()
            return
        }
        ApriRiconsegna(ordine, "chiudi")
    }

    /** "Non presentato": ordine scaduto senza i bagagli lasciati, con la
     *  penale BagTime quando prevista. */
    private fun ConfermaNonPresentato(ordine: ordini_clienti_model) {
        if (azioneDaChiudereInCorso) return
        val builder = android.app.AlertDialog.Builder(requireContext())
            .setTitle("Cliente non presentato")
        val messaggio = StringBuilder("Segno l'ordine di ").append(NomeCliente(ordine))
            .append(" come scaduto? Vuol dire che i bagagli non sono mai stati lasciati.\n\nNessuna email al cliente.")
        // The penalty sentence is added only when PenaleBagTime.prevista says the order incurs
        // one; otherwise an empty string is appended.
        val penale = if (PenaleBagTime.prevista(ordine)) {
            "\n\nAl cliente verrà addebitata stanotte la penale di un'ora di servizio sulla carta autorizzata."
        } else {
            ""
        }
        builder.setMessage(messaggio.append(penale).toString())
            .setPositiveButton("Sì, segna") { _, _ ->
                EseguiAzioneDaChiudere(ConfermaNonPresentatoCallback(this, ordine))
            }
            .setNegativeButton("Annulla", null)
            .show()
    }

    /**
     * The action receives a completion callback. The flag clears when that callback runs, even if
     * the view is gone; the toast and the reload only run while the view exists. A null message
     * falls back to "Ordine chiuso.".
     */
    private fun EseguiAzioneDaChiudere(azione: ((OrdiniDaChiudere.Esito) -> Unit) -> Unit) {
        azioneDaChiudereInCorso = true
        showProgressBar()
        azione { esito ->
            azioneDaChiudereInCorso = false
            if (_binding != null) {
                hideProgressBar()
                Toast.makeText(requireContext(), esito.messaggio ?: "Ordine chiuso.", Toast.LENGTH_LONG).show()
                CaricoOrdini()
            }
        }
    }

    /** Pagamenti in sospeso: riga tappabile sopra l'elenco, caricata solo
     *  per il ruolo admin. */
    private fun CaricoPagamentiInSospeso() {
        val prefs = requireContext().getSharedPreferences("PREFERENCE_NAME", Context.MODE_PRIVATE)
        // Any role other than the admin ID clears the list and hides the row at once, without a
        // network call.
        if (prefs.getString("ID_RUOLO_UTENTE", "") != RUOLO_ADMIN) {
            pagamentiInSospeso = emptyList()
            AggiornaRigaPagamentiInSospeso()
            return
        }
        PagamentiInSospeso.elenco { esito ->
            if (_binding == null) return@elenco
            // Any outcome other than Ok counts as no pending payments, which hides the row.
            pagamentiInSospeso = (esito as? PagamentiInSospeso.Esito.Ok)?.valore ?: emptyList()
            AggiornaRigaPagamentiInSospeso()
        }
    }

    /** Riga di prenotazione diretta: la mostriamo solo ai mediatori con il
     *  servizio diretto attivo e almeno un punto. */
    private fun VerificoServizioDiretto() {
        val prefs = requireContext().getSharedPreferences("PREFERENCE_NAME", Context.MODE_PRIVATE)
        // For roles other than mediator the row is hidden at once and the service is never
        // queried.
        if (prefs.getString("ID_RUOLO_UTENTE", "") != RUOLO_MEDIATORE) {
            binding.rigaPrenotaCliente.visibility = View.GONE
            return
        }

        ServizioDiretto.servizi { esito ->
            if (_binding == null) return@servizi
            val servizi = esito as? ServizioDiretto.EsitoServizi.Ok
            // Shown only when the answer is Ok, the service is active and at least one point
            // exists; a failure hides the row.
            val mostra = servizi?.attivo == true && servizi.punti.isNotEmpty()
            binding.rigaPrenotaCliente.visibility = if (mostra) View.VISIBLE else View.GONE
        }
    }

    private fun AggiornaRigaPagamentiInSospeso() {
        if (_binding == null) return
        val riga = binding.rigaPagamentiInSospeso

        riga.visibility = if (OrdiniVisualizzati == "OGGI" && pagamentiInSospeso.isNotEmpty()) {
            View.VISIBLE
        } else {
            View.GONE
        }
        if (!riga.isVisible) return

        // Summed with BigDecimal so amounts add exactly: 12.50 and 7.00 give 19.50, shown as a
        // count of 2 with the total formatted by RiconsegnaBottomSheet.Importo.
        val totale = pagamentiInSospeso.fold(BigDecimal.ZERO) { acc, sospeso ->
            acc.add(sospeso.importo)
        }
        riga.text = "Pagamenti in sospeso: ${pagamentiInSospeso.size} · " +
            RiconsegnaBottomSheet.Importo(totale, "EUR") + "  ›"
    }

    /** Apre direttamente l'azione da fare su un ordine lasciato in deposito. */
    private fun ApriRiconsegna(ordine: ordini_clienti_model, azioneIniziale: String) {
        // Nothing opens while a quick action is running, or when OrdineDaRiconsegnare.da returns
        // null for this order.
        if (azioneDaChiudereInCorso) return
        val destinatario = OrdineDaRiconsegnare.da(ordine, NomeCliente(ordine)) ?: return
        RiconsegnaBottomSheet.nuova(destinatario, azioneIniziale)
            .show(childFragmentManager, "riconsegna")
    }

    /** Nome presentabile del cliente: se manca il nome vero usiamo l'email. */
    private fun NomeCliente(ordine: ordini_clienti_model): String {
        // When the stored name ends with the client's email, the email is cut off and the spaces
        // trimmed. A name that was only the email becomes blank and falls back to the email, and a
        // blank email falls back to "questo cliente".
        val nomeReale = ordine.NomeCognomeCliente
            .removeSuffix(ordine.EmailCliente)
            .trim()
        return nomeReale.ifBlank { ordine.EmailCliente }.ifBlank { "questo cliente" }
    }

    /**
     * Stores the ID, and the QR flag when asked, with a synchronous commit before the detail
     * activity starts, so it reads the new values.
     */
    private fun ApriDettaglio(idOrdine: String, apertoConQr: Boolean) {
        val prefs = requireContext().getSharedPreferences("PREFERENCE_NAME", Context.MODE_PRIVATE)
        prefs.edit().apply {
            putString("ID_Ordine", idOrdine)
            if (apertoConQr) putString("ApertoQr", "SI")
            commit()
        }
        DettaglioOrdineActivity.sendIntent(requireContext())
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null // Impedisce memory leak e riferimenti a view distrutte
    }

    private fun capitalizeFirstLetter(input: String): String {
        return input
    }

    /**
     * The role IDs are compared with the "ID_RUOLO_UTENTE" preference to choose which optional
     * rows load. The banner shows VOCI_DA_CHIUDERE_INIZIALI entries until it is expanded.
     */
    private companion object {
        const val RUOLO_ADMIN = "RyTqrDq6VoRm5rgYfImE"
        const val RUOLO_MEDIATORE = "eEAf67qBKZFZ20vTn2G2"
        const val VOCI_DA_CHIUDERE_INIZIALI = 3
    }

}
