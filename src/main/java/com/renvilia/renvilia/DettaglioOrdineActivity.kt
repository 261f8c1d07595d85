/*
 * Shows one customer order, chosen by the ID_Ordine preference, and lets the operator attach
 * photos and move the order to its next state. On each resume it paints a cached copy from the
 * ElencoOrdiniJson preference when one exists, then reloads the order from Firestore, reads its
 * client and state references in parallel and repaints through completaSePronto.
 * GestisciStatoOrdinePulsanti sets StatoDestinazione from service type and current state, and the
 * QR, photo and manage buttons, the guided deposit flow and AggiornaStatoOrdine all read that
 * value, so it must run before them. A confirmed change writes Firestore, patches the cached list,
 * may send a customer email guarded by a timeout, and ends by setting ListaDaAggiornare and
 * finishing. Saving a photo also starts a remote closing call over HTTP, at most once per order
 * through a transaction flag.
 */
package com.renvilia.renvilia

import android.Manifest
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.FirebaseStorage
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.renvilia.renvilia.classi.ColoriStato
import com.renvilia.renvilia.classi.CompensiOrdine
import com.renvilia.renvilia.classi.GruppoMediatori
import com.renvilia.renvilia.classi.IconaServizio
import com.renvilia.renvilia.classi.IntestazioneCliente
import com.renvilia.renvilia.classi.InvioEmailOrdine
import com.renvilia.renvilia.classi.OrdineDaRiconsegnare
import com.renvilia.renvilia.classi.OrdineMapper
import com.renvilia.renvilia.classi.PenaleBagTime
import com.renvilia.renvilia.classi.ServizioDiretto
import com.renvilia.renvilia.classi.StatiOrdine
import com.renvilia.renvilia.classi.VistaBagagli
import com.renvilia.renvilia.model.ordini_clienti_model
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.SocketTimeoutException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import kotlin.jvm.internal.Ref

/**
 * Firestore task listeners, Glide and the two handlers call back on the main thread, and they can
 * arrive after the screen has closed, which is why most callbacks below check isFinishing or
 * isDestroyed before touching views.
 */
class DettaglioOrdineActivity : AppCompatActivity() {

    companion object {
        /**
         * Chiave delle preferenze che chiede di avviare il deposito guidato.
         */
        const val DEPOSITO_GUIDATO = "DepositoGuidato"

        /**
         * Attesa massima della risposta all'invio dell'email al cliente.
         */
        private const val TIMEOUT_INVIO_EMAIL_MS = 120_000L

        /**
         * Dopo questo tempo senza dati dell'ordine viene mostrato un avviso.
         */
        private const val TIMEOUT_CARICAMENTO_MS = 10_000L

        /**
         * One OkHttp client held in the companion, so every instance of the screen shares it
         * instead of building its own.
         */
        internal val httpClient = OkHttpClient()

        /**
         * Client usato per la chiamata alla Cloud Function di chiusura automatica.
         */
        private val httpClientChiusura: OkHttpClient by lazy {
            // Built on first use. A call timeout of 0 removes OkHttp's limit on the whole call,
            // while the builder's default connect, read and write timeouts still apply.
            OkHttpClient.Builder()
                .callTimeout(0, TimeUnit.SECONDS)
                .build()
        }

        /**
         * Starts the screen with no extras: the order to show is taken from the ID_Ordine
         * preference, so callers must write that key before calling this.
         */
        fun sendIntent(context: Context) {
            val intent = Intent(context, DettaglioOrdineActivity::class.java)
            context.startActivity(intent)
        }
    }

    private lateinit var txtDescrizioneTipoServizio: TextView
    private lateinit var txtNomeCognomeClienteDettaglio: TextView
    private lateinit var bagagliDettaglio: View
    private lateinit var txtDatiRitiroDettaglio: TextView
    private lateinit var txtDatiRiconsegnaDettaglio: TextView
    private lateinit var txtStatoOrdineDettaglio: TextView
    private lateinit var txtIndirizzoRitiro: TextView
    private lateinit var txtIndirizzoRiconsegna: TextView
    private lateinit var btnMappaRitiro: Button
    private lateinit var btnMappaRiconsegna: Button
    private lateinit var btnQrCode: ImageButton
    private lateinit var btnNuovaFoto: Button
    private lateinit var btnInserisciPin: Button
    private lateinit var btnApriDettaglioSito: Button
    private lateinit var btnGestisciOrdine: Button
    private lateinit var imgTipoServizioDettaglio: ImageView
    private lateinit var imgRiconsegnaDettaglio: ImageView
    private lateinit var imgFoto1: ImageView
    private lateinit var imgFoto2: ImageView
    private lateinit var imgFoto3: ImageView
    private var photoURI: Uri? = null
    /**
     * Request code shared by the camera launchers; onActivityResult matches on it both to upload
     * the photo and to advance the guided deposit step.
     */
    private val REQUEST_IMAGE_CAPTURE = 1
    /**
     * Request code for the permission prompt issued in onCreate.
     */
    private val requestCodeCameraPermission = 1001
    /**
     * The three photo slots, filled in order by CaricoFotoOrdine. An empty string marks a free
     * slot: apriFoto then offers the camera, and the manage button logic counts it as no photo.
     */
    private var UrlFoto1 = ""
    private var UrlFoto2 = ""
    private var UrlFoto3 = ""
    private lateinit var progressBar: ProgressBar
    /**
     * Reread from the ID_Ordine preference on every onResume; the Firestore paths, the Storage
     * folder and the remote closing call all use it.
     */
    private var IdOrdine: String = ""
    /**
     * Assigned either from the cache in onResume or by completaSePronto. It is lateinit, so
     * MostraDatiOrdine, the QR logic and the state logic may only run after one of those
     * assignments.
     */
    internal lateinit var ordineScelto: ordini_clienti_model
    /**
     * "SI" when the screen was opened from a QR scan; it unlocks photo taking and the manage
     * button. It survives recreation through the saved state bundle.
     */
    private var ApertoQr = ""
    /**
     * Guided deposit step: "" is off, "FOTO" is requested, "SCATTO" means the camera was opened,
     * "CONFERMA" means a photo was taken and the manage action is awaited, and it returns to ""
     * when the state change starts or the flow is dropped.
     */
    private var depositoGuidato = ""
    /**
     * True once MostraDatiOrdine has run. From then on a missing document or a failed reload keeps
     * the screen open on the data already shown instead of finishing, and the slow-load warning is
     * skipped.
     */
    private var datiOrdineMostrati = false
    /**
     * Cleared when a Firestore load starts and set by ConcludiCaricamento, so the slow-load
     * runnable stays silent for a load that has already ended.
     */
    private var caricamentoTerminato = false
    /**
     * MostraDatiOrdine can run twice, once from the cache and once after the Firestore reload, so
     * this flag keeps the compensation request to one per activity instance.
     */
    private var compensiChiesti = false
    /**
     * True from the moment the customer email is started until its first outcome;
     * ConcludiInvioEmail uses it so that only one of the send callback and the timeout closes the
     * flow.
     */
    private var emailInCorso = false
    private val handlerCaricamento = Handler(Looper.getMainLooper())
    /**
     * Posted TIMEOUT_CARICAMENTO_MS after a load starts. It only hides the spinner and shows a
     * toast; the request keeps running, so a late answer still fills the screen.
     */
    private val avvisoCaricamentoLento = Runnable {
        if (!caricamentoTerminato && !datiOrdineMostrati && !isFinishing && !isDestroyed) {
            hideProgressBar()
            Toast.makeText(
                this,
                "Caricamento dell'ordine troppo lento. Controlla la connessione e riprova.",
                Toast.LENGTH_LONG
            ).show()
        }
    }
    /**
     * Main-thread handler used only for the email timeout, kept apart from the loading handler so
     * each can be cancelled on its own.
     */
    private val handlerEmail = Handler(Looper.getMainLooper())
    /**
     * After TIMEOUT_INVIO_EMAIL_MS without an outcome this closes the flow as not sent. If the
     * result arrived first, emailInCorso is already false and nothing happens.
     */
    private val timeoutInvioEmail = Runnable {
        if (emailInCorso) {
            Log.w("DettaglioOrdine", "Timeout nell'invio email per l'ordine $IdOrdine")
            ConcludiInvioEmail(false)
        }
    }
    /**
     * Built in onCreate from the preference order ID, with the QR flag appended when the screen
     * was opened by QR; btnApriDettaglioSito opens it in a browser.
     */
    private var linkDettaglioSito: String = ""

    /**
     * ID of the next state document in Stati_Ordini, chosen by GestisciStatoOrdinePulsanti. Empty
     * means the current state has no next step, which keeps the manage button hidden.
     */
    var StatoDestinazione: String = ""

    private fun InviaEmailCliente(numeroEmail: Int) {
        // numeroEmail is a template constant from InvioEmailOrdine. The callback first logs any
        // photo shortfall, then closes the flow with the send outcome and the message the sender
        // returned.
        InvioEmailOrdine.invia(IdOrdine, numeroEmail) { esito ->
            VerificaFotoAllegate(esito.fotoAllegate)
            ConcludiInvioEmail(esito.inviata, esito.messaggio)
        }
    }

    // Segnala nel log se l'email ha allegato meno foto di quelle presenti nell'ordine
    private fun VerificaFotoAllegate(fotoAllegate: Int) {
        // A negative count is treated as unknown and skips the check. Example: two filled slots
        // and one attached photo log a warning; two slots and two photos log nothing.
        if (fotoAllegate < 0) return
        val fotoOrdine = listOf(UrlFoto1, UrlFoto2, UrlFoto3).count { it.isNotEmpty() }
        if (fotoAllegate < fotoOrdine) {
            Log.w(
                "DettaglioOrdine",
                "L'ordine $IdOrdine ha $fotoOrdine foto ma ne sono state allegate $fotoAllegate"
            )
        }
    }

    private fun ConcludiInvioEmail(inviata: Boolean, messaggio: String? = null) {
        // Reached from both the send callback and the timeout. Whichever comes first clears the
        // flag, so the second call returns here and the screen is not closed twice.
        if (!emailInCorso) return
        emailInCorso = false
        handlerEmail.removeCallbacks(timeoutInvioEmail)
        // The flag and the pending timeout are already cleared at this point; only the UI work
        // below is skipped for a screen that is closing.
        if (isFinishing || isDestroyed) return
        hideProgressBar()
        if (!inviata) {
            // A message from the sender is shown after a fixed prefix; without one a generic
            // warning is used. A successful send shows no toast at all.
            val testo = messaggio?.let { "Stato aggiornato. Email al cliente non inviata: $it" }
                ?: "Stato aggiornato, ma l'email al cliente potrebbe non essere partita."
            Toast.makeText(this, testo, Toast.LENGTH_LONG).show()
        }
        // The state was written before the email started, so the screen closes whether or not the
        // email went out.
        ImpostoListaDaAggiornareEChiudo()
    }

    /**
     * Only the QR flag, the guided step and the email flag survive recreation; the order itself is
     * reloaded in onResume.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("ApertoQr", ApertoQr)
        outState.putString("depositoGuidato", depositoGuidato)
        outState.putBoolean("emailInCorso", emailInCorso)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dettaglio_ordine)

        progressBar = findViewById(R.id.progressBarDetttaglioOrdine)
        btnNuovaFoto = findViewById(R.id.btnNuovaFoto)
        btnInserisciPin = findViewById(R.id.btnInserisciPin)
        btnApriDettaglioSito = findViewById(R.id.btnApriDettaglioSito)

        // All shared values of this screen live in the PREFERENCE_NAME preferences file, which
        // other screens also read and write.
        val sp: SharedPreferences = this.getSharedPreferences("PREFERENCE_NAME", Context.MODE_PRIVATE)
        val spLocal: SharedPreferences.Editor = sp.edit()
        val TipoUtente = sp.getString("ID_RUOLO_UTENTE", "")

        // solo questo ruolo può aprire il dettaglio sul sito
        btnApriDettaglioSito.visibility = if(TipoUtente == "RyTqrDq6VoRm5rgYfImE"){
            // The role check compares the stored role ID with a fixed ID; the same ID unlocks the
            // compensation box and the QR button further down.
            View.VISIBLE
        }else{
            View.GONE
        }

        btnGestisciOrdine = findViewById(R.id.btnGestisciOrdine)
        btnQrCode = findViewById(R.id.btnQrCode)

        // Read once here for the photo query and the site link; onResume rereads the same key into
        // IdOrdine.
        val IDDaPreferenze = sp.getString("ID_Ordine", "").toString()

        // A restored bundle takes priority over preferences, because the first launch already
        // cleared the preference values.
        if (savedInstanceState != null) {
            // Riavvio dell'activity: leggo i valori che avevo salvato
            ApertoQr = savedInstanceState.getString("ApertoQr", "")
            depositoGuidato = savedInstanceState.getString("depositoGuidato", "")
            emailInCorso = savedInstanceState.getBoolean("emailInCorso", false)

        } else {
            // Primo avvio: leggo e azzero i valori nelle preferenze
            ApertoQr = sp.getString("ApertoQr", "").toString()
            // Clearing right after reading makes both requests one-shot, so a later opening of
            // this screen from elsewhere starts without them.
            spLocal.putString("ApertoQr", "")
            // "SI" in the preference starts the guided flow at its first step; any other value
            // leaves it off.
            if (sp.getString(DEPOSITO_GUIDATO, "") == "SI") {
                depositoGuidato = "FOTO"
            }
            spLocal.putString(DEPOSITO_GUIDATO, "")
            spLocal.apply()
        }

        // Per i gruppi di mediatori l'apertura da QR non vale
        if (GruppoMediatori.eGruppo(this)) {
            // Runs after both branches, so it also overrides a QR flag restored from the bundle.
            ApertoQr = ""
        }

        // Conclusa la riconsegna aggiorno la lista e chiudo
        supportFragmentManager.setFragmentResultListener(
            "riconsegna_esito",
            this
        ) { _, _ ->
            ImpostoListaDaAggiornareEChiudo()
        }

        // The QR branch shows the photo button and adds the QR flag to the site link; the other
        // branch starts with photo taking hidden.
        if (ApertoQr == "SI")
        {
            // Aperto da QR: non faccio inserire il pin
            btnInserisciPin.visibility = View.GONE
            // e imposto che si possono scattare nuove foto
            btnNuovaFoto.visibility = View.VISIBLE
            linkDettaglioSito= "https://portale-ordini.example/admin/dettaglio-ordine?ID=$IDDaPreferenze&openQR=1"
        }else{
            //altrimenti non mostro come scattare le foto, va inserito il pin
            btnInserisciPin.visibility = View.VISIBLE
            btnNuovaFoto.visibility = View.GONE
            linkDettaglioSito = "https://portale-ordini.example/admin/dettaglio-ordine?ID=$IDDaPreferenze"
        }

        // il pin non viene mai fatto inserire
        btnInserisciPin.visibility = View.GONE

        // Carico le foto dell'ordine
        CaricoFotoOrdine(IDDaPreferenze)

        // Camera and storage are requested together when either is missing. The result callback
        // takes no action, and the guided flow checks the camera permission again before opening
        // the camera.
        if (!allPermissionsGranted()) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                requestCodeCameraPermission
            )
        }
    }

    private fun showProgressBar() {
        progressBar.visibility = View.VISIBLE
    }

    private fun hideProgressBar() {
        progressBar.visibility = View.GONE
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == requestCodeCameraPermission) {
            if (grantResults.isEmpty() || grantResults.any { it != PackageManager.PERMISSION_GRANTED }) {
            }
        }
    }

    /**
     * resolveActivity keeps the intent from being started when no app can take a picture; the
     * result comes back to onActivityResult under REQUEST_IMAGE_CAPTURE.
     */
    private fun ScattaNuovaFoto() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (intent.resolveActivity(packageManager) != null) {
            startActivityForResult(intent, REQUEST_IMAGE_CAPTURE)
        } else {
            Toast.makeText(this, "Nessuna fotocamera disponibile.", Toast.LENGTH_SHORT).show()
        }
    }


    private fun dispatchTakePictureIntent() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        try {
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, "Camera not available.", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * True only when both camera and storage are granted; a single missing permission is enough to
     * trigger the prompt in onCreate.
     */
    private fun allPermissionsGranted(): Boolean {
        return arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE).all {
            ContextCompat.checkSelfPermission(baseContext, it) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Runs on first show and after every return to the screen, including from the camera, so the
     * order is reloaded from Firestore each time.
     */
    override fun onResume() {
        super.onResume()

        // Logiche di inizializzazione delle variabili
        imgTipoServizioDettaglio = findViewById(R.id.imgTipoServizioDettalio)
        // Views used by MostraDatiOrdine and PulisciCampiOrdine are bound here, before the cache
        // or Firestore can deliver data to display.
        txtDescrizioneTipoServizio = findViewById(R.id.txtDescrizioneTipoServizio)
        txtNomeCognomeClienteDettaglio = findViewById(R.id.txtNomeCognomeClienteDettaglio)
        bagagliDettaglio = findViewById(R.id.bagagliDettaglio)
        txtDatiRitiroDettaglio = findViewById(R.id.txtDatiRitiroDettaglio)
        txtDatiRiconsegnaDettaglio = findViewById(R.id.txtDatiRiconsegnaDettalio)
        txtStatoOrdineDettaglio = findViewById(R.id.txtStatoOrdineDettaglio)
        txtIndirizzoRitiro = findViewById(R.id.txtIndirizzoRitiro)
        txtIndirizzoRiconsegna = findViewById(R.id.txtIndirizzoRiconsegna)
        btnMappaRitiro = findViewById(R.id.btnMappaRitiro)
        btnMappaRiconsegna = findViewById(R.id.btnMappaRiconsegna)

        imgFoto1 = findViewById(R.id.imgFoto1)
        imgFoto2 = findViewById(R.id.imgFoto2)
        imgFoto3 = findViewById(R.id.imgFoto3)

        // Foto presente: la apro a schermo intero; foto assente: ne scatto una se permesso
        fun apriFoto(view: View): Unit{
            // Local helper shared by the three photo views; the clicked view's id selects its
            // slot. Example: a tap on imgFoto2 with UrlFoto2 empty opens the camera only when the
            // photo button is visible, and otherwise does nothing.
            var imageResUrl = ""
            when (view.id) {
                R.id.imgFoto1 -> imageResUrl = UrlFoto1
                R.id.imgFoto2 -> imageResUrl = UrlFoto2
                R.id.imgFoto3 -> imageResUrl = UrlFoto3
            }

            if(imageResUrl.isEmpty()){
                if(btnNuovaFoto.visibility == View.VISIBLE)
                {
                    ScattaNuovaFoto()
                }
            }else{
                // The URL reaches the full-screen viewer through the imageResUrl preference;
                // commit writes it synchronously before the activity is started.
                val sp: SharedPreferences = this.getSharedPreferences("PREFERENCE_NAME", Context.MODE_PRIVATE)
                val spLocal: SharedPreferences.Editor = sp.edit()
                spLocal.putString("imageResUrl", imageResUrl)
                spLocal.commit()
                startActivity(
                    Intent(this, FullScreenImageActivity::class.java)
                )
            }
        }

        // The same helper serves all three views because it branches on the id of the view it
        // receives.
        imgFoto1.setOnClickListener { view -> apriFoto(view)}
        imgFoto2.setOnClickListener { view -> apriFoto(view)}
        imgFoto3.setOnClickListener { view -> apriFoto(view)}


        imgRiconsegnaDettaglio = findViewById(R.id.imageView9Dettalio)

        val sp: SharedPreferences = getSharedPreferences("PREFERENCE_NAME", Context.MODE_PRIVATE)
        // Reread on every resume from the same preference key onCreate used for the photos.
        IdOrdine = sp.getString("ID_Ordine", "").toString()

        // Prima prova a recuperare l'ordine dalla lista salvata in cache
        val ordineInCache: ordini_clienti_model? = TrovaOrdineInCache(IdOrdine)
        // Cached data appears at once; without a cache entry the fields are cleared and the
        // spinner shown, so nothing from a previously displayed order remains while Firestore
        // loads.
        if (ordineInCache != null) {
            ordineScelto = ordineInCache
            MostraDatiOrdine()
        } else {
            PulisciCampiOrdine()
            showProgressBar()
        }

        // In ogni caso aggiorno l'ordine da Firestore
        CaricaOrdineDaFirestore(IdOrdine)

    }

    /**
     * Scans the cached list for an exact ID match and returns the first one. An empty or
     * unparseable cache, or no match, yields null, which makes onResume clear the fields and wait
     * for Firestore.
     */
    private fun TrovaOrdineInCache(IdOrdine: String): ordini_clienti_model? {
        val sp: SharedPreferences = getSharedPreferences("PREFERENCE_NAME", Context.MODE_PRIVATE)
        val jsonOrdini: String = sp.getString("ElencoOrdiniJson", "").toString()

        try {
            val gson: Gson = GsonBuilder().create()
            val ordini: Array<ordini_clienti_model>? =
                gson.fromJson(jsonOrdini, Array<ordini_clienti_model>::class.java)

            if (ordini != null) {
                for (ordine in ordini) {
                    if (ordine.ID == IdOrdine) {
                        return ordine
                    }
                }
            }
        } catch (e: Exception) {
            // A parse error is only logged; the caller handles it like a cache miss.
            Log.d("DettaglioOrdine", "Cache ordini non leggibile", e)
        }

        return null
    }

    /**
     * Resets every field MostraDatiOrdine fills, visibility included, so a screen waiting for
     * Firestore shows nothing stale.
     */
    private fun PulisciCampiOrdine() {
        txtDescrizioneTipoServizio.text = ""
        txtNomeCognomeClienteDettaglio.text = ""
        bagagliDettaglio.visibility = View.GONE
        txtDatiRitiroDettaglio.text = ""
        txtDatiRiconsegnaDettaglio.text = ""
        txtIndirizzoRitiro.text = ""
        txtIndirizzoRiconsegna.text = ""
        txtStatoOrdineDettaglio.text = ""
        btnMappaRitiro.visibility = View.GONE
        btnMappaRiconsegna.visibility = View.GONE
        btnQrCode.visibility = View.GONE
        btnGestisciOrdine.visibility = View.GONE

        // Nascondo anche i campi che compaiono solo se valorizzati
        txtDescrizioneTipoServizio.visibility = View.GONE
        txtIndirizzoRitiro.visibility = View.GONE
        txtIndirizzoRiconsegna.visibility = View.GONE
        imgRiconsegnaDettaglio.visibility = View.GONE
        txtDatiRiconsegnaDettaglio.visibility = View.GONE
    }

    /**
     * Called from the cache path in onResume and again by completaSePronto after the reload, so
     * each step must tolerate repetition: listeners are replaced rather than added, and the
     * compensation and guided flows guard themselves.
     */
    internal fun MostraDatiOrdine() {
        txtDescrizioneTipoServizio.text = ordineScelto.Descrizione_TipoServizio
        txtNomeCognomeClienteDettaglio.text = IntestazioneCliente.testo(
            ordineScelto.NomeCognomeCliente, ordineScelto.EmailCliente
        )

        // Riepilogo dei bagagli dell'ordine
        VistaBagagli.mostra(bagagliDettaglio, ordineScelto)
        // VistaBagagli fills the block from the order; it is made visible here because
        // PulisciCampiOrdine may have hidden it.
        bagagliDettaglio.visibility = View.VISIBLE

        // Date and time are joined with a space and trimmed, so a missing part leaves no stray
        // space: an empty date with time 10:30 gives "10:30", and both empty give "".
        val dataOraRitiro: String = (ordineScelto.Data_Ritiro + " " + ordineScelto.Ora_Ritiro).trim()
        val dataOraRiconsegna: String = (ordineScelto.Data_Riconsegna + " " + ordineScelto.Ora_Riconsegna).trim()

        txtIndirizzoRitiro.text = ordineScelto.IndirizzoCompleto_Ritiro
        txtIndirizzoRiconsegna.text = ordineScelto.IndirizzoCompleto_Riconsegna

        txtDatiRitiroDettaglio.text = dataOraRitiro
        txtDatiRiconsegnaDettaglio.text = dataOraRiconsegna

        // Righe accessorie sotto lo stato: penale e data di abbandono dei bagagli
        val righeAccessorie = listOf(
            PenaleBagTime.riga(ordineScelto),
            ordineScelto.Bagagli_Abbandonati_Data
                ?.takeIf { ordineScelto.Stato_Ordine == StatiOrdine.BAGAGLI_ABBANDONATI }
                ?.let {
                    "Bagagli abbandonati il " +
                        SimpleDateFormat("dd/MM/yyyy", Locale.ITALIAN).format(it.toDate())
                },
        ).filterNotNull().joinToString("\n").takeIf { it.isNotEmpty() }

        val statoEtichetta = ServizioDiretto.conEtichetta(
            ordineScelto.Descrizione_Stato_Ordine,
            ordineScelto.Servizio_Diretto
        )
        // righeAccessorie is null when neither the penalty line nor the abandonment line exists,
        // and then the plain label is used. The abandonment line only appears while the state is
        // BAGAGLI_ABBANDONATI, formatted dd/MM/yyyy.
        txtStatoOrdineDettaglio.text = if (righeAccessorie == null) {
            statoEtichetta
        } else {
            SpannableStringBuilder(statoEtichetta).apply {
                append("\n")
                // inizio marks where the accessory text starts, so both spans cover only those
                // lines, at 80% size and normal style, and leave the label untouched.
                val inizio = length
                append(righeAccessorie)
                setSpan(RelativeSizeSpan(0.8f), inizio, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                setSpan(StyleSpan(Typeface.NORMAL), inizio, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }

        // Leggo l'icona del tipo servizio tramite il mapping centralizzato.
        val IdIconaServizio = IconaServizio.per(ordineScelto.TipoServizio)

        // A service type with no icon mapping returns null and leaves the image currently in the
        // view.
        if (IdIconaServizio != null) {
            imgTipoServizioDettaglio.setImageResource(IdIconaServizio)
        }

        txtStatoOrdineDettaglio.setTextColor(ColoriStato.colore(ordineScelto.Colore_Stato_Ordine))

        // A blank return date and time hide the return icon, text and map button together; the
        // return map button also needs a non-blank address.
        val riconsegnaVuota = dataOraRiconsegna.isBlank()

        txtDescrizioneTipoServizio.visibility =
            if (ordineScelto.Descrizione_TipoServizio.isNotBlank()) View.VISIBLE else View.GONE
        txtIndirizzoRitiro.visibility =
            if (ordineScelto.IndirizzoCompleto_Ritiro.isNotBlank()) View.VISIBLE else View.GONE
        txtIndirizzoRiconsegna.visibility =
            if (ordineScelto.IndirizzoCompleto_Riconsegna.isNotBlank()) View.VISIBLE else View.GONE
        imgRiconsegnaDettaglio.visibility =
            if (!riconsegnaVuota) View.VISIBLE else View.GONE
        txtDatiRiconsegnaDettaglio.visibility =
            if (!riconsegnaVuota) View.VISIBLE else View.GONE
        btnMappaRitiro.visibility =
            if (ordineScelto.IndirizzoCompleto_Ritiro.isNotBlank()) View.VISIBLE else View.GONE
        btnMappaRiconsegna.visibility =
            if (!riconsegnaVuota && ordineScelto.IndirizzoCompleto_Riconsegna.isNotBlank()) View.VISIBLE else View.GONE


        // Set on every call; setOnClickListener replaces the previous listener, so each button
        // keeps one listener that reads the current ordineScelto.
        btnMappaRitiro.setOnClickListener {
            apriMappa(ordineScelto.IndirizzoCompleto_Ritiro)
        }
        btnMappaRiconsegna.setOnClickListener {
            apriMappa(ordineScelto.IndirizzoCompleto_Riconsegna)
        }

        btnNuovaFoto.setOnClickListener {
            ScattaNuovaFoto()
        }

        btnApriDettaglioSito.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(linkDettaglioSito)))
        }

        // GestisciStatoOrdinePulsanti must run first: it sets StatoDestinazione, which the QR,
        // manage button and guided deposit steps below read.
        GestisciStatoOrdinePulsanti()
        VerificoSeMostrareQrCode()

        // From here on a missing document or failed Firestore reload no longer finishes the
        // screen.
        datiOrdineMostrati = true
        VerificoSeMostrarePulsanteGestioneOrdine()
        CaricoCompensiOrdine()
        AvviaDepositoGuidato()
    }

    /**
     * Mostra i compensi dell'ordine, una riga per compenso, solo al ruolo abilitato.
     */
    private fun CaricoCompensiOrdine() {
        // Hidden for any other role or for a blank order ID; only the role compared below sees the
        // box.
        val sp = getSharedPreferences("PREFERENCE_NAME", Context.MODE_PRIVATE)
        val ruolo = sp.getString("ID_RUOLO_UTENTE", "")
        val riquadro = findViewById<TextView>(R.id.txtCompensiOrdine)

        if (ruolo != "RyTqrDq6VoRm5rgYfImE" || IdOrdine.isBlank()) {
            riquadro.visibility = View.GONE
            return
        }
        // Una sola richiesta per activity
        if (compensiChiesti) return
        // Set before the request starts, so a second MostraDatiOrdine arriving during the request
        // does not send another one.
        compensiChiesti = true

        CompensiOrdine.carica(IdOrdine) { esito ->
            // Risponde dopo un giro di rete: l'activity può essere finita.
            if (isFinishing || isDestroyed) return@carica
            // Ok shows one line per entry from CompensiOrdine.righe with the first line in bold;
            // Errore shows its message as plain text. Either way the box becomes visible.
            riquadro.text = when (esito) {
                is CompensiOrdine.Esito.Ok -> {
                    // la prima riga in grassetto
                    val righe = CompensiOrdine.righe(esito.compensi)
                    SpannableStringBuilder(righe.joinToString("\n")).apply {
                        setSpan(
                            StyleSpan(Typeface.BOLD), 0,
                            righe.first().length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }
                }
                is CompensiOrdine.Esito.Errore -> esito.messaggio
            }
            riquadro.visibility = View.VISIBLE
        }
    }

    /**
     * Deposito guidato: se l'ordine è stato aperto da QR e va portato nello stato
     * di deposito, apre subito la fotocamera. Altrimenti annulla il flusso.
     */
    private fun AvviaDepositoGuidato() {
        // Only the "FOTO" step proceeds; "SCATTO" and "CONFERMA" return here, so the repeated call
        // after the Firestore reload does not reopen the camera.
        if (depositoGuidato != "FOTO") return

        // Needs both a QR opening and BAGAGLI_DEPOSITATI as next state, otherwise the request is
        // dropped for good. Example: a service 1 order already in BAGAGLI_DEPOSITATI has
        // BAGAGLI_IN_CONSEGNA as next state, so the flow is cancelled.
        val statoNonAmmesso = StatoDestinazione != StatiOrdine.BAGAGLI_DEPOSITATI
        if (ApertoQr != "SI" || statoNonAmmesso) {
            depositoGuidato = ""
            return
        }

        // Senza permesso della fotocamera il flusso guidato non parte
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED
        ) {
            depositoGuidato = ""
            return
        }
        // The step advances before the camera opens, so onActivityResult knows the returned photo
        // belongs to the guided flow.
        depositoGuidato = "SCATTO"
        ScattaNuovaFoto()
    }

    private fun CaricaOrdineDaFirestore(IdOrdine: String) {
        // A blank ID ends loading and closes the screen at once, without a Firestore request.
        if (IdOrdine.isBlank()) {
            ConcludiCaricamento()
            Toast.makeText(this, "Ordine non valido", Toast.LENGTH_LONG).show()
            finish()
            return
        }

        // Re-arming the timer removes one left from an earlier load, so only the latest load can
        // trigger the slow-load warning.
        caricamentoTerminato = false
        handlerCaricamento.removeCallbacks(avvisoCaricamentoLento)
        handlerCaricamento.postDelayed(avvisoCaricamentoLento, TIMEOUT_CARICAMENTO_MS)
        Firebase.firestore
            .collection("Ordini_Clienti")
            .document(IdOrdine)
            .get()
            .addOnSuccessListener { ordineDoc ->
                if (isFinishing || isDestroyed) return@addOnSuccessListener

                // A missing document closes the screen only when nothing is displayed yet; with
                // cached data shown, the user keeps seeing it.
                if (ordineDoc == null || !ordineDoc.exists()) {
                    ConcludiCaricamento()
                    Toast.makeText(this, "Ordine non trovato su Firestore", Toast.LENGTH_LONG).show()
                    if (!datiOrdineMostrati) finish()
                    return@addOnSuccessListener
                }

                // Client and state are read as DocumentReference fields; a field of any other type
                // becomes null through the as? cast and is handled as absent.
                val ordine = OrdineMapper.daDocumento(ordineDoc)
                val clienteRef = ordineDoc.get("Cliente") as? DocumentReference
                val statoRef = ordineDoc.get("Stato_Ordine") as? DocumentReference

                // Letture pendenti: cliente e stato. Ognuna conclusa, anche se assente o fallita, scala il contatore.
                val letturePendenti = Ref.IntRef().apply { element = 2 }

                // Success goes to ClienteSnapshotListener, which receives the same counter; a
                // failure or a missing reference calls completaSePronto directly, so the order is
                // still shown without client data.
                if (clienteRef != null) {
                    clienteRef.get()
                        .addOnSuccessListener(ClienteSnapshotListener(ordine, letturePendenti, this))
                        .addOnFailureListener { e ->
                            Log.w("DettaglioOrdine", "Cliente non recuperato per l'ordine $IdOrdine", e)
                            completaSePronto(letturePendenti, this, ordine)
                        }
                } else {
                    completaSePronto(letturePendenti, this, ordine)
                }

                // Same pattern for the state document and the same counter, so the order is shown
                // only after both reads have ended in some way.
                if (statoRef != null) {
                    statoRef.get()
                        .addOnSuccessListener(StatoOrdineSnapshotListener(ordine, letturePendenti, this))
                        .addOnFailureListener { e ->
                            Log.w("DettaglioOrdine", "Stato non recuperato per l'ordine $IdOrdine", e)
                            completaSePronto(letturePendenti, this, ordine)
                        }
                } else {
                    completaSePronto(letturePendenti, this, ordine)
                }
            }
            .addOnFailureListener { e ->
                Log.w("DettaglioOrdine", "Errore nel recupero dell'ordine da Firestore", e)
                // A read failure is handled like a missing document: the screen closes only when
                // no data is on display.
                if (isFinishing || isDestroyed) return@addOnFailureListener
                ConcludiCaricamento()
                Toast.makeText(this, "Errore nel caricamento dell'ordine", Toast.LENGTH_LONG).show()
                if (!datiOrdineMostrati) finish()
            }
    }

    /**
     * Used by every end of a load, successful or not; setting the flag and cancelling the runnable
     * both keep the slow-load toast from appearing afterwards.
     */
    internal fun ConcludiCaricamento() {
        caricamentoTerminato = true
        handlerCaricamento.removeCallbacks(avvisoCaricamentoLento)
        hideProgressBar()
    }
    /**
     * Pending runnables are cancelled so they cannot fire for a destroyed screen; the Firestore
     * callbacks and ConcludiInvioEmail check isFinishing or isDestroyed themselves.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Annullo gli avvisi ancora in attesa
        handlerCaricamento.removeCallbacks(avvisoCaricamentoLento)
        handlerEmail.removeCallbacks(timeoutInvioEmail)
    }

    /**
     * Reads the cached list, appends the order only when no entry has its ID, and writes the whole
     * list back. An entry with the same ID stays as it was. Example: a cache of three orders
     * without this ID becomes four; an unparseable cache becomes a list holding only this order.
     */
    internal fun AggiungiOrdineAllaCache(ordineDaAggiungere: ordini_clienti_model) {
        val sp: SharedPreferences = getSharedPreferences("PREFERENCE_NAME", Context.MODE_PRIVATE)
        val jsonOrdini: String = sp.getString("ElencoOrdiniJson", "").toString()
        val gson: Gson = GsonBuilder().create()
        var listaOrdini = ArrayList<ordini_clienti_model>()

        try {
            val ordini: Array<ordini_clienti_model>? =
                gson.fromJson(jsonOrdini, Array<ordini_clienti_model>::class.java)
            if (ordini != null) {
                listaOrdini = ArrayList(ordini.toList())
            }
        } catch (e: Exception) {
            listaOrdini = ArrayList()
        }

        val giaPresente = listaOrdini.any { it.ID == ordineDaAggiungere.ID }
        if (!giaPresente) {
            listaOrdini.add(ordineDaAggiungere)
        }

        val jsonAggiornato = gson.toJson(listaOrdini)
        val spEditor: SharedPreferences.Editor = sp.edit()
        spEditor.putString("ElencoOrdiniJson", jsonAggiornato)
        spEditor.apply()
    }



    /**
     * Visibility is decided in three layers: the per-state rule, then a completed service always
     * allows it, then the role compared below always allows it; the button appears only if the QR
     * URL is also non-blank.
     */
    private fun VerificoSeMostrareQrCode() {
        var MostraBtnQrCode = false

        val sp: SharedPreferences = this.getSharedPreferences("PREFERENCE_NAME", Context.MODE_PRIVATE)
        val ID_RUOLO_UTENTE_ATTUALE = sp.getString("ID_RUOLO_UTENTE", "").toString()
        val ID_MEDIATORE_ATTUALE = sp.getString("ID_MEDIATORE_ATTUALE", "").toString()
        val ID_FORNITORE_ATTUALE = sp.getString("ID_FORNITORE_ATTUALE", "").toString()
        val ID_AUTH_FIREBASE = sp.getString("ID_AUTH_FIREBASE", "").toString()


        // Without a QR URL the per-state rules are skipped; the role override below can still set
        // the flag, but the final check hides the button anyway.
        if (!ordineScelto.Url_QrCode.isNullOrEmpty()) {
            // Controllo in base a tipo servizio e stato
            MostraBtnQrCode = mostraBtnQrCodePerStato(
                ID_RUOLO_UTENTE_ATTUALE,
                ID_FORNITORE_ATTUALE,
                ID_AUTH_FIREBASE,
                ID_MEDIATORE_ATTUALE
            )

            if (ordineScelto.Stato_Ordine == StatiOrdine.SERVIZIO_COMPLETATO) {
                MostraBtnQrCode = true
            }
        }

        // Questo ruolo vede sempre il QR code
        if (ID_RUOLO_UTENTE_ATTUALE == "RyTqrDq6VoRm5rgYfImE") {
            MostraBtnQrCode = true
        }

        // Se ho il link dell'immagine e ho trovato che posso mostrarla, allora la visualizzo
        if (!ordineScelto.Url_QrCode.isNullOrBlank() && MostraBtnQrCode) {
            // Glide loads the QR image into the button itself. A click passes the URL to
            // QrCodeOrdineActivity through the UrlQrCode preference, written with commit before
            // the activity starts.
            Glide.with(this)
                .load(ordineScelto.Url_QrCode) // URL dell'immagine su Firebase
                .into(btnQrCode)

            btnQrCode.visibility = View.VISIBLE
            btnQrCode.setOnClickListener {
                val sp: SharedPreferences = this.getSharedPreferences("PREFERENCE_NAME", Context.MODE_PRIVATE)
                val spLocal: SharedPreferences.Editor = sp.edit()
                var UrlQrCodeDaMostrare = ordineScelto.Url_QrCode
                spLocal.putString("UrlQrCode", UrlQrCodeDaMostrare)
                spLocal.commit()
                QrCodeOrdineActivity.sendIntent(this)
            }
        } else {
            btnQrCode.visibility = View.GONE
        }
    }

    // Decide, in base al tipo servizio e allo stato dell'ordine, se mostrare il QR code
    private fun mostraBtnQrCodePerStato(
        ID_RUOLO_UTENTE_ATTUALE: String,
        ID_FORNITORE_ATTUALE: String,
        ID_AUTH_FIREBASE: String,
        ID_MEDIATORE_ATTUALE: String
    ): Boolean {

        // Any case not listed falls to the final false. Service 1: ready for pickup only for the
        // role compared here; picked up, deposited and in delivery for everyone.
        if (ordineScelto.TipoServizio == "1") {

            if (ordineScelto.Stato_Ordine == StatiOrdine.PRONTI_PER_IL_RITIRO) {
                return ID_RUOLO_UTENTE_ATTUALE == "eEAf67qBKZFZ20vTn2G2"
            }

            if (ordineScelto.Stato_Ordine == StatiOrdine.BAGAGLI_RITIRATI ||
                ordineScelto.Stato_Ordine == StatiOrdine.BAGAGLI_DEPOSITATI ||
                ordineScelto.Stato_Ordine == StatiOrdine.BAGAGLI_IN_CONSEGNA){
                return  true
            }

            return false
        }
        else if (ordineScelto.TipoServizio == "2") {

            // Service 2: ready to transfer and transferred for everyone; in transfer only for the
            // matching supplier or pickup rider; deposited, ready for pickup and picked up only
            // for the compared role whose Mediatore_Ritiro matches. Example: in transfer with
            // neither match falls through the later ifs to false.
            if (ordineScelto.Stato_Ordine == StatiOrdine.ASSEGNATO_RIDER_TRASFERIMENTO) {
                return false
            }
            else if(ordineScelto.Stato_Ordine == StatiOrdine.BAGAGLI_PRONTI_DA_TRASFERIRE) {
                return true

            }
            else if (ordineScelto.Stato_Ordine == StatiOrdine.BAGAGLI_IN_TRASFERIMENTO) {
                // Ordine assegnato a me come fornitore oppure a me come rider del ritiro
                if (ordineScelto.Fornitore == ID_FORNITORE_ATTUALE) {
                    return true
                }
                else if(ordineScelto.Rider_Ritiro == ID_AUTH_FIREBASE) {
                    return true
                }
            }
            else if(ordineScelto.Stato_Ordine == StatiOrdine.BAGAGLI_TRASFERITI) {
                return true
            }
            else if (ordineScelto.Stato_Ordine == StatiOrdine.BAGAGLI_DEPOSITATI && ID_RUOLO_UTENTE_ATTUALE == "eEAf67qBKZFZ20vTn2G2") {
                // Il QR si vede solo se sono il mediatore del ritiro
                if (ordineScelto.Mediatore_Ritiro == ID_MEDIATORE_ATTUALE) {
                    return true
                }
            }
            if (ordineScelto.Stato_Ordine == StatiOrdine.PRONTI_PER_IL_RITIRO && ID_RUOLO_UTENTE_ATTUALE == "eEAf67qBKZFZ20vTn2G2") {
                // Il QR si vede solo se sono il mediatore del ritiro
                if (ordineScelto.Mediatore_Ritiro == ID_MEDIATORE_ATTUALE) {
                    return true
                }
            }
            if (ordineScelto.Stato_Ordine == StatiOrdine.BAGAGLI_RITIRATI && ID_RUOLO_UTENTE_ATTUALE == "eEAf67qBKZFZ20vTn2G2") {
                // Il QR si vede solo se sono il mediatore del ritiro
                if (ordineScelto.Mediatore_Ritiro == ID_MEDIATORE_ATTUALE) {
                    return true
                }
            }
        }
        else if (ordineScelto.TipoServizio == "3" || ordineScelto.TipoServizio == "4") {
            // Services 3 and 4: only the deposited state shows the QR; confirmed and every other
            // state end in false.
            if (ordineScelto.Stato_Ordine == StatiOrdine.ORDINE_CONFERMATO) {
                return false
            }
            else if(ordineScelto.Stato_Ordine == StatiOrdine.BAGAGLI_DEPOSITATI) {
                return true
            }

        }
        return false
    }



    /**
     * The guided step reacts to any camera result, while the upload runs only for RESULT_OK with a
     * thumbnail, so a cancelled photo ends the guided flow and uploads nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_IMAGE_CAPTURE) {
            // Deposito guidato: con la foto scattata si passa alla conferma, altrimenti si annulla
            if (depositoGuidato == "SCATTO") {
                depositoGuidato = if (resultCode == RESULT_OK) "CONFERMA" else ""
            }
        }

        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            // Without EXTRA_OUTPUT the camera returns only a small thumbnail in the "data" extra,
            // and that thumbnail is what gets uploaded; without one there is nothing to upload.
            val imageBitmap = data?.extras?.get("data") as? Bitmap ?: return
            uploadImageToFirebase(imageBitmap)
        }
    }

    /**
     * The file is named after the current time in milliseconds and stored under the order's
     * Immagini folder in Storage; ImmagineCaricataListener handles the successful upload.
     */
    private fun uploadImageToFirebase(imageBitmap: Bitmap) {
        // Genera un nome univoco per l'immagine
        val imageFileName = "${Date().time}.jpg"

        // Crea un riferimento a Firebase Storage
        val storageReference = FirebaseStorage.getInstance().reference
        val imageRef = storageReference.child("Ordini/${IdOrdine}/Immagini/$imageFileName")

        // Ottieni i dati dell'immagine in formato byte array
        val baos = ByteArrayOutputStream()
        // JPEG at quality 60 keeps the upload small; the bytes are sent directly from memory
        // without a local file.
        imageBitmap.compress(Bitmap.CompressFormat.JPEG, 60, baos)
        val data = baos.toByteArray()

        // Carica l'immagine su Firebase
        val uploadTask = imageRef.putBytes(data)

        // Gestisci il risultato del caricamento
        uploadTask.addOnFailureListener { exception ->
            Toast.makeText(this, "Foto non caricata: controlla la connessione e scattala di nuovo.", Toast.LENGTH_LONG).show()
        }.addOnSuccessListener(ImmagineCaricataListener(imageRef, this))
    }

    /**
     * Avvia la chiusura automatica dell'ordine una sola volta: una transazione
     * imposta il flag `Chiusura_Automatica_Avviata` e solo chi lo imposta chiama
     * la Cloud Function.
     */
    private fun AvviaChiusuraAutomaticaSeNecessario() {
        // Without an order ID there is no document to mark, so nothing is started.
        if (IdOrdine.isBlank()) {
            Log.e("DettaglioOrdine", "IdOrdine vuoto, impossibile avviare chiusura automatica")
            return
        }

        val firestore = Firebase.firestore
        val ordineRef = firestore.collection("Ordini_Clienti").document(IdOrdine)

        // Firestore may rerun the transaction body on contention, and the result comes from the
        // run that commits. Example: two devices saving a photo together; one commits true and
        // calls the function, the other reads the flag already set and gets false.
        firestore.runTransaction { transaction ->
            val snapshot = transaction.get(ordineRef)
            val gia = snapshot.getBoolean("Chiusura_Automatica_Avviata") ?: false
            if (gia) {
                // Già avviata: niente da fare.
                false
            } else {
                // La marco come avviata: solo chi riesce riceve `true`.
                transaction.update(ordineRef, "Chiusura_Automatica_Avviata", true)
                true
            }
        }.addOnSuccessListener { deveChiamare ->
            if (deveChiamare) {
                ChiamaCloudFunctionChiusuraAutomatica()
            } else {
                Log.d("DettaglioOrdine", "Chiusura automatica già avviata per ordine $IdOrdine")
            }
        }.addOnFailureListener { e ->
            Log.e("DettaglioOrdine", "Errore nella transaction per chiusura automatica", e)
        }
    }
    /**
     * The base URL comes from a system property with a built-in default; the order ID and service
     * type are encoded with Uri.encode so special characters survive in the query.
     */
    private fun ChiamaCloudFunctionChiusuraAutomatica() {
        try {
            val encodedIdOrdine = Uri.encode(IdOrdine)
            val encodedTipoServizio = Uri.encode(ordineScelto.TipoServizio)
            // URL completo
            val url = System.getProperty("renvilia.portale.chiusura", "https://funzioni-cloud.example/ChiudiOrdineDopo3Minuti") +
                    "?idordine=$encodedIdOrdine" +
                    "&tiposervizio=$encodedTipoServizio"

            val request = Request.Builder().url(url).build()

            // Chiamata asincrona
            HttpClientChiusura().newCall(request).enqueue(object : Callback {
                // OkHttp calls back on its own worker thread, so toasts go through runOnUiThread,
                // and the screen may already be closed by then.
                override fun onFailure(call: Call, e: IOException) {
                    // A socket timeout counts as delivered: the flag in Firestore stays true and
                    // nothing is reset.
                    if (e is SocketTimeoutException) {
                        // Timeout atteso: la richiesta è partita e la funzione risponde più tardi.
                        Log.i(
                            "DettaglioOrdine",
                            "ChiudiOrdineDopo3Minuti: richiesta consegnata, nessuna risposta entro il timeout (atteso: la funzione risponde dopo ~3 minuti)"
                        )
                        return
                    }
                    Log.e("DettaglioOrdine", "Errore chiamata ChiudiOrdineDopo3Minuti: ${e.message}", e)
                    runOnUiThread {
                        if (isFinishing || isDestroyed) return@runOnUiThread
                        Toast.makeText(
                            this@DettaglioOrdineActivity,
                            "Errore durante la chiamata della funzione",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    // Any other failure clears the flag, so a later photo save can start the
                    // closing again.
                    ResetFlagChiusuraAutomatica()
                }

                override fun onResponse(call: Call, response: Response) {
                    response.use {
                        // A non-2xx status is handled like a failure and also clears the flag;
                        // response.use closes the body on every path.
                        if (!response.isSuccessful) {
                            // Risposta HTTP non riuscita
                            Log.e("DettaglioOrdine", "Cloud Function errore: ${response.message}")
                            runOnUiThread {
                                if (isFinishing || isDestroyed) return@runOnUiThread
                                Toast.makeText(
                                    this@DettaglioOrdineActivity,
                                    "Errore durante la chiamata della funzione",
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                            ResetFlagChiusuraAutomatica()
                            return
                        }

                        // Richiesta accettata: leggo, se c'è, quando è programmata la chiusura
                        val programmataPer = try {
                            // The optional programmata_per field is only used in the log; an empty
                            // body, invalid JSON or a blank value all give null.
                            response.body?.string()
                                ?.let { JSONObject(it).optString("programmata_per") }
                                ?.takeIf { it.isNotBlank() }
                        } catch (e: Exception) {
                            null
                        }
                        Log.d(
                            "DettaglioOrdine",
                            "ChiudiOrdineDopo3Minuti accettata per l'ordine $IdOrdine (HTTP ${response.code})" +
                                    (programmataPer?.let { ", chiusura programmata per $it" } ?: "")
                        )
                    }
                }
            })
        } catch (e: Exception) {
            // Catches errors raised while building or queueing the request, such as an invalid
            // URL; they are only logged.
            Log.e("DettaglioOrdine", "Errore durante l'esecuzione della chiamata Cloud Function: ${e.message}", e)
        }
    }

    /**
     * Writes false back to the flag so a later load can try to start the closing again.
     */
    private fun ResetFlagChiusuraAutomatica() {
        // Così un caricamento successivo può riprovare ad avviare la chiusura.
        Firebase.firestore.collection("Ordini_Clienti")
            .document(IdOrdine)
            .update("Chiusura_Automatica_Avviata", false)
            .addOnFailureListener { resetError ->
                // Flag bloccato a `true`: serve un intervento manuale.
                Log.e(
                    "DettaglioOrdine",
                    "Impossibile resettare Chiusura_Automatica_Avviata per ordine $IdOrdine. Sarà necessario un intervento manuale.",
                    resetError
                )
            }
    }
    /**
     * Stores a photo record in Ordini_Foto that links the URL to the order by reference, the same
     * link CaricoFotoOrdine queries on. Closing is started first and not awaited, so it runs
     * whether or not the record is added.
     */
    internal fun saveImageUrlToFirestore(imageUrl: String) {
        // Crea un riferimento all'oggetto del database Firestore
        val db = Firebase.firestore

        // Crea un documento di riferimento per l'ordine
        val ordineRef = db.collection("Ordini_Clienti").document(IdOrdine)

        // Crea un nuovo documento per le foto
        val fotoMap = hashMapOf(
            "Ordine" to ordineRef,
            "Url_Foto" to imageUrl
        )

        // Avvio la chiusura automatica, poi aggiungo il documento della foto
        AvviaChiusuraAutomaticaSeNecessario()
        db.collection("Ordini_Foto").add(fotoMap)
            .addOnSuccessListener { documentReference ->
                runOnUiThread {
                    // All three slots are emptied and reset before the reload; otherwise
                    // CaricoFotoOrdine would skip the filled slots and the new photo could find
                    // none free.
                    Log.d("Firestore", "Documento aggiunto con successo")

                    // Ripulisco le variabili
                    UrlFoto1 = ""
                    UrlFoto2 = ""
                    UrlFoto3 = ""

                    imgFoto1.setImageResource(R.drawable.empty)
                    imgFoto2.setImageResource(R.drawable.empty)
                    imgFoto3.setImageResource(R.drawable.empty)

                    Toast.makeText(this, "Ricarico le foto", Toast.LENGTH_LONG).show()

                    CaricoFotoOrdine(IdOrdine)
                }
            }
            .addOnFailureListener { e ->
                Log.d("Firestore", "Errore nell'aggiungere il documento", e)
                runOnUiThread {
                    Toast.makeText(
                        this,
                        "Errore nel caricare le foto",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
    }

    /**
     * Fills the first empty slot for each record the query returns, in result order; records
     * beyond the third find no free slot and are ignored.
     */
    private fun CaricoFotoOrdine(IdOrdine: String) {
        // Crea un riferimento a Firestore
        val db = Firebase.firestore

        // Crea un riferimento alla collezione e al documento per la query
        val ordineRef = db.collection("Ordini_Foto")
            .whereEqualTo("Ordine", db.collection("Ordini_Clienti").document(IdOrdine))

        // Esegui la query per ottenere le foto
        ordineRef.get()
            .addOnSuccessListener { result ->

                for (document in result) {
                    val fotoUrl = document.getString("Url_Foto")
                    // Gestisci l'URL dell'immagine
                    if(UrlFoto1 == "") {
                        UrlFoto1 = fotoUrl.toString()
                        Glide.with(this)
                            .load(UrlFoto1) // URL dell'immagine su Firebase
                            .into(imgFoto1)
                    }
                    else if(UrlFoto2 == "") {
                        UrlFoto2 = fotoUrl.toString()
                        Glide.with(this)
                            .load(UrlFoto2) // URL dell'immagine su Firebase
                            .into(imgFoto2)
                    }
                    else if(UrlFoto3 == "") {
                        UrlFoto3 = fotoUrl.toString()
                        Glide.with(this)
                            .load(UrlFoto3) // URL dell'immagine su Firebase
                            .into(imgFoto3)
                    }
                }

                // With all three slots filled the photo button is hidden, since no slot is left.
                // Example: two records fill slots 1 and 2 and the button keeps its visibility.
                if(UrlFoto1.length > 0 && UrlFoto2.length > 0 && UrlFoto3.length > 0) {
                    btnNuovaFoto.visibility = View.GONE
                }
                // Rechecked here because photos and order data load in parallel; whichever
                // finishes later sees both the photos and StatoDestinazione.
                VerificoSeMostrarePulsanteGestioneOrdine()
            }
            .addOnFailureListener { exception ->
                // Gestisci errori
                Log.d("Firestore", "Errore nel caricamento delle foto: ", exception)
                runOnUiThread {
                    Toast.makeText(
                        this,
                        "Errore nel recuperare le foto dal server: " + exception.toString(),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
    }

    /**
     * Visible only when opened by QR, a next state exists, and there is a photo or the next state
     * is SERVIZIO_COMPLETATO. Example: next state BAGAGLI_DEPOSITATI with no photos stays hidden
     * until the upload reloads the slots.
     */
    private fun VerificoSeMostrarePulsanteGestioneOrdine() {
        // E' stato aperto il qr?
        if( ApertoQr == "SI" ) {
            // le foto sono presenti, oppure sono al consegnato al cliente?
            val fotoPresenti = UrlFoto1.length > 0 || UrlFoto2.length > 0 || UrlFoto3.length > 0
            val statoConsegnato = StatoDestinazione == StatiOrdine.SERVIZIO_COMPLETATO

            // allora mostro il bottone che permette di cambiare lo stato dell'ordine
            if(  StatoDestinazione.length > 0
                && ( fotoPresenti || statoConsegnato )
            ) {
                btnGestisciOrdine.visibility = View.VISIBLE
            }
            else {
                btnGestisciOrdine.visibility = View.GONE
            }
        }
        else {
            btnGestisciOrdine.visibility = View.GONE
        }

        // Deposito guidato: foto scattata, procedo senza attendere il clic sul bottone
        if (depositoGuidato == "CONFERMA" && btnGestisciOrdine.visibility == View.VISIBLE) {
            // CONFERMA is consumed only for a deposit; the step is cleared before starting so a
            // later recheck does not open the dialog again. For other next states CONFERMA stays
            // set.
            if (StatoDestinazione == StatiOrdine.BAGAGLI_DEPOSITATI) {
                depositoGuidato = ""
                GestiscoOrdineFunzione()
            }
        }
    }


    /**
     * The address is encoded once and used both in the geo URI and in the web query.
     */
    private fun apriMappa(indirizzo: String) {
        val indirizzoCodificato = Uri.encode(indirizzo)
        // geo:0,0 with q= asks the map app to search for the address rather than centre on
        // coordinates.
        val gmmIntentUri = Uri.parse("geo:0,0?q=$indirizzoCodificato")

        // Prima prova ad aprire direttamente l'app Google Maps
        val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
        mapIntent.setPackage("com.google.android.apps.maps")

        // When no activity handles the Google Maps app intent, the Google Maps web search opens
        // instead.
        if (mapIntent.resolveActivity(packageManager) != null) {
            startActivity(mapIntent)
        } else {
            // Se Maps non è disponibile, apro la ricerca di Google Maps via web
            val genericMapIntent =
                Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/search/?api=1&query=$indirizzoCodificato"))
            startActivity(genericMapIntent)
        }
    }
    private fun askForCameraPermission() {
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), requestCodeCameraPermission)
    }

    /**
     * Sets button text, StatoDestinazione and hiding only; it never makes the manage button
     * visible, which is left to VerificoSeMostrarePulsanteGestioneOrdine.
     */
    private fun GestisciStatoOrdinePulsanti(){
        //in base al tipo di servizio e allo stato imposto il testo e lo stato di destinazione;
        //uno stato senza passo successivo non ne ha, anche se l'ordine era mostrato in un altro
        StatoDestinazione = ""
        // Service 1 chain: ready for pickup, picked up, deposited, in delivery, completed.
        if(ordineScelto.TipoServizio == "1"){

            if(ordineScelto.Stato_Ordine == StatiOrdine.PRONTI_PER_IL_RITIRO ){
                btnGestisciOrdine.text = "Ritiro Bagagli"
                StatoDestinazione = StatiOrdine.BAGAGLI_RITIRATI
            }else if(ordineScelto.Stato_Ordine == StatiOrdine.BAGAGLI_RITIRATI ){
                btnGestisciOrdine.text = "Ritiro Bagagli"
                StatoDestinazione = StatiOrdine.BAGAGLI_DEPOSITATI
            }
            else if(ordineScelto.Stato_Ordine == StatiOrdine.BAGAGLI_DEPOSITATI ){
                btnGestisciOrdine.text = "Ritiro Bagagli"
                StatoDestinazione = StatiOrdine.BAGAGLI_IN_CONSEGNA
            }//riconsegna
            else if(ordineScelto.Stato_Ordine == StatiOrdine.BAGAGLI_IN_CONSEGNA ){
                btnGestisciOrdine.text = "Consegna bagagli"
                StatoDestinazione = StatiOrdine.SERVIZIO_COMPLETATO
            }
        }
        else if(ordineScelto.TipoServizio == "2"){

            // Service 2 chain: confirmed to picked up, picked up and ready for pickup to in
            // transfer, in transfer to in delivery, in delivery to completed.
            if(ordineScelto.Stato_Ordine == StatiOrdine.ORDINE_CONFERMATO ){
                btnGestisciOrdine.text = "Ritiro Bagagli"
                StatoDestinazione = StatiOrdine.BAGAGLI_RITIRATI
            }
            else if(ordineScelto.Stato_Ordine == StatiOrdine.BAGAGLI_RITIRATI ){
                btnGestisciOrdine.text = "Ritiro Bagagli"
                StatoDestinazione = StatiOrdine.BAGAGLI_IN_TRASFERIMENTO
            }
            else if(ordineScelto.Stato_Ordine == StatiOrdine.BAGAGLI_IN_TRASFERIMENTO ){
                btnGestisciOrdine.text = "Ritiro Bagagli"
                StatoDestinazione = StatiOrdine.BAGAGLI_IN_CONSEGNA
                // While in transfer no new photos are offered.
                btnNuovaFoto.visibility = View.GONE
            }
            else if(ordineScelto.Stato_Ordine == StatiOrdine.PRONTI_PER_IL_RITIRO ){
                btnGestisciOrdine.text = "Ritiro Bagagli"
                StatoDestinazione = StatiOrdine.BAGAGLI_IN_TRASFERIMENTO
            }//riconsegna
            else if(ordineScelto.Stato_Ordine == StatiOrdine.BAGAGLI_IN_CONSEGNA ){
                btnGestisciOrdine.text = "Consegna bagagli"
                StatoDestinazione = StatiOrdine.SERVIZIO_COMPLETATO
            }
        }
        else if(ordineScelto.TipoServizio == "3"
            || ordineScelto.TipoServizio == "4"){

            // Services 3 and 4: confirmed goes to deposited, and any state listed in
            // BAGAGLI_IN_CUSTODIA goes straight to completed.
            if(ordineScelto.Stato_Ordine == StatiOrdine.ORDINE_CONFERMATO ){
                btnGestisciOrdine.text = "Ritiro Bagagli"
                StatoDestinazione = StatiOrdine.BAGAGLI_DEPOSITATI
            }//riconsegna
            else if(StatiOrdine.BAGAGLI_IN_CUSTODIA.contains(ordineScelto.Stato_Ordine)){
                btnGestisciOrdine.text = "Consegna bagagli"
                StatoDestinazione = StatiOrdine.SERVIZIO_COMPLETATO
            }
        }

        //non mostro il bottone per scattare le foto negli stati in cui non sono permesse
        if(!StatiOrdine.FOTO_PERMESSE.contains(ordineScelto.Stato_Ordine))
        {
            // Applied after the chains, so a state outside FOTO_PERMESSE hides the photo button
            // even when opened by QR.
            btnNuovaFoto.visibility = View.GONE
        }

        // Se lo stato non permette modifiche allora non mostrare pulsante
        if(StatoDestinazione.length == 0){
            btnGestisciOrdine.visibility = View.GONE
        }

        // A completed order never shows the button, whatever the chains above set.
        if (ordineScelto.Stato_Ordine == StatiOrdine.SERVIZIO_COMPLETATO ){
            btnGestisciOrdine.visibility = View.GONE
        }

        btnGestisciOrdine.setOnClickListener{
            GestiscoOrdineFunzione()
        }
    }

    /**
     * Completion of services 3 and 4 goes through RiconsegnaBottomSheet when
     * OrdineDaRiconsegnare.da returns data; in every other case a confirmation dialog leads to
     * AggiornaStatoOrdine.
     */
    private fun GestiscoOrdineFunzione(){
        // Consegna al cliente per questi servizi: si passa dal foglio di riconsegna
        if (StatoDestinazione == StatiOrdine.SERVIZIO_COMPLETATO &&
            (ordineScelto.TipoServizio == "3"
                || ordineScelto.TipoServizio == "4")
        ) {
            val nominativoCliente = ordineScelto.NomeCognomeCliente
                .removeSuffix(ordineScelto.EmailCliente)
                .trim()
                .ifBlank { ordineScelto.EmailCliente }
                .ifBlank { "questo cliente" }
            val daRiconsegnare = OrdineDaRiconsegnare.da(ordineScelto, nominativoCliente)
            if (daRiconsegnare != null) {
                // The sheet reports back under riconsegna_esito, whose listener registered in
                // onCreate closes this screen.
                RiconsegnaBottomSheet.nuova(daRiconsegnare, "chiudi")
                    .show(supportFragmentManager, "riconsegna")
                return
            }
        }

        // Crea il costruttore di dialog
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Conferma")
        builder.setMessage("Confermi di voler procedere?")

        // Aggiungi un pulsante per confermare
        builder.setPositiveButton("Si") { dialog, which ->
            AggiornaStatoOrdine()
        }
        builder.setNegativeButton("No") { dialog, which ->
            dialog.dismiss()
        }
        // Crea e mostra il dialog
        val dialog = builder.create()
        dialog.show()
    }


    /**
     * Picks how to write the new state: a deposit for service 3 also records pickup date and time,
     * everything else updates only the state reference.
     */
    private fun AggiornaStatoOrdine(){
        val db = Firebase.firestore
        showProgressBar()

        // La consegna al cliente per questi servizi non si chiude dall'app
        if (StatoDestinazione == StatiOrdine.SERVIZIO_COMPLETATO
            && (ordineScelto.TipoServizio == "3" || ordineScelto.TipoServizio == "4")) {
            // Reached only when OrdineDaRiconsegnare.da returned null in GestiscoOrdineFunzione,
            // so the completion is refused here.
            hideProgressBar()
            Toast.makeText(
                this,
                "Dati dell'ordine incompleti (manca la data di ritiro): chiudilo dal portale.",
                Toast.LENGTH_LONG
            ).show()
            return
        }

        if(ordineScelto.TipoServizio == "3" && StatoDestinazione == StatiOrdine.BAGAGLI_DEPOSITATI) {
            FaccioRitiroBagTime()
        }
        else {
            FaccioAggiornaStatoOrdine()
        }
    }

    /**
     * The state is stored as a reference to the Stati_Ordini document named by StatoDestinazione,
     * so that value must be a document ID.
     */
    private fun FaccioAggiornaStatoOrdine() {
        // Aggiorna lo stato dell'ordine su Firestore
        val db = Firebase.firestore
        val ordineRef = db.collection("Ordini_Clienti").document(IdOrdine)
        val statoRef = db.collection("Stati_Ordini").document(StatoDestinazione)

        ordineRef.update("Stato_Ordine", statoRef)
            .addOnSuccessListener {
                Log.d("Firestore", "Documento aggiornato con successo")

                // aggiorno lo stato nelle copie locali degli ordini
                val sp: SharedPreferences = this.getSharedPreferences("PREFERENCE_NAME", Context.MODE_PRIVATE)

                val jsonOrdini: String = sp.getString("ElencoOrdiniJson", "").toString()
                //Converto in oggetti json
                val gson: Gson = GsonBuilder().create()
                val ordini: Array<ordini_clienti_model> = gson.fromJson(jsonOrdini, Array<ordini_clienti_model>::class.java)

                // The ArrayList copy holds the same objects as the array, so setting Stato_Ordine
                // here changes the array serialized below; the cached copy gets the state ID
                // string, not the reference.
                ArrayList(ordini.toList()).forEach {
                    if(it.ID == IdOrdine) {
                        it.Stato_Ordine = StatoDestinazione
                    }
                }
                sp.edit().putString("ElencoOrdiniJson", gson.toJson(ordini)).apply()

                // Email al cliente solo per questo servizio quando entra nello stato di deposito
                var sendEmail = false
                var IdTemplateEmail = 0
                // Only service 4 entering BAGAGLI_DEPOSITATI sends an email; the template constant
                // comes from InvioEmailOrdine.
                if(ordineScelto.TipoServizio == "4" && StatoDestinazione == StatiOrdine.BAGAGLI_DEPOSITATI){
                    IdTemplateEmail = InvioEmailOrdine.EMAIL_BAGAGLI_DEPOSITATI
                    sendEmail = true
                }

                runOnUiThread {
                    Toast.makeText(
                        this,
                        "Stato ordine impostato con successo: $StatoDestinazione",
                        Toast.LENGTH_LONG
                    ).show()
                }

                if(sendEmail == true){
                    // Set before the send starts so ConcludiInvioEmail accepts the first outcome;
                    // the timeout is armed right after, replacing any earlier one.
                    emailInCorso = true
                    Log.d("DettaglioOrdine", "Avvio invio email: template=$IdTemplateEmail")
                    runOnUiThread {
                        InviaEmailCliente(IdTemplateEmail)
                        // Se la risposta non arriva, il timeout chiude comunque l'invio
                        handlerEmail.removeCallbacks(timeoutInvioEmail)
                        handlerEmail.postDelayed(timeoutInvioEmail, TIMEOUT_INVIO_EMAIL_MS)
                    }
                    // Il ritorno alla lista parte dall'esito (vedi [ConcludiInvioEmail]).
                    return@addOnSuccessListener
                }

                runOnUiThread {
                    hideProgressBar()

                    // Aggiorno la lista ordini e chiudo l'activity dopo qualche secondo.
                    window.decorView.postDelayed({
                        // Without an email the screen closes after 2 seconds, leaving the success
                        // toast on screen for a moment.
                        ImpostoListaDaAggiornareEChiudo()
                    }, 2000) // 2000 millisecondi = 2 secondi
                }
            }
            .addOnFailureListener { e ->
                Log.d("Firestore", "Errore nell'aggiornare il documento", e)
                // On failure the screen stays open so the user can retry from the same state.
                hideProgressBar()
                Toast.makeText(this, "Stato non aggiornato: controlla la connessione e riprova.", Toast.LENGTH_LONG).show()
            }
    }

    /**
     * Writes the new state with the pickup time in three forms, a Timestamp and dd/MM/yyyy and
     * HH:mm strings in the device locale, all from one Date so they agree.
     */
    private fun FaccioRitiroBagTime() {
        // Oltre allo stato servono la data e l'ora di ritiro
        val db = Firebase.firestore

        // Recupera la data e l'ora corrente
        val currentDate = Date()
        val dateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

        // Formatta la data e l'ora
        val dataRitiro = dateFormat.format(currentDate)
        val oraRitiro = timeFormat.format(currentDate)

        // Informazioni da aggiornare
        val updatedInfo = hashMapOf<String, Any>(
            "Stato_Ordine" to db.collection("Stati_Ordini").document(StatoDestinazione),
            "Data_Ora_Ritiro" to Timestamp(currentDate),
            "Data_Ritiro" to dataRitiro,
            "Ora_Ritiro" to oraRitiro
        )

        // Aggiorna il documento nel database Firestore
        db.collection("Ordini_Clienti").document(IdOrdine)
            .update(updatedInfo)
            .addOnSuccessListener {
                println("Documento aggiornato con successo")
                // aggiorno lo stato nelle copie locali degli ordini
                val sp: SharedPreferences = this.getSharedPreferences("PREFERENCE_NAME", Context.MODE_PRIVATE)

                val jsonOrdini: String = sp.getString("ElencoOrdiniJson", "").toString()
                //Converto in oggetti json
                val gson: Gson = GsonBuilder().create()
                val ordini: Array<ordini_clienti_model> = gson.fromJson(jsonOrdini, Array<ordini_clienti_model>::class.java)

                // Same shared-object update as in FaccioAggiornaStatoOrdine: the array written
                // back already carries the new state ID.
                ArrayList(ordini.toList()).forEach {
                    if(it.ID == IdOrdine) {
                        it.Stato_Ordine = StatoDestinazione
                    }
                }
                sp.edit().putString("ElencoOrdiniJson", gson.toJson(ordini)).apply()

                // This path always sends the deposit email and closes only through
                // ConcludiInvioEmail, from the send result or the timeout.
                emailInCorso = true
                Log.d("DettaglioOrdine", "Avvio invio email: template=59")
                runOnUiThread {
                    InviaEmailCliente(InvioEmailOrdine.EMAIL_BAG_TIME_DEPOSITATO)
                    handlerEmail.removeCallbacks(timeoutInvioEmail)
                    handlerEmail.postDelayed(timeoutInvioEmail, TIMEOUT_INVIO_EMAIL_MS)
                }
            }
            .addOnFailureListener { e ->
                val errorMessage = "Errore nell'aggiornamento del documento: $e"
                println(errorMessage)
                hideProgressBar()
                Toast.makeText(this, "Stato non aggiornato: controlla la connessione e riprova.", Toast.LENGTH_LONG).show()
            }
    }

    /**
     * Each successful state change from this screen ends here, setting ListaDaAggiornare to SI
     * before finishing.
     */
    private fun ImpostoListaDaAggiornareEChiudo(){
        val sp: SharedPreferences = this.getSharedPreferences("PREFERENCE_NAME", Context.MODE_PRIVATE)
        val spLocal: SharedPreferences.Editor = sp.edit()
        spLocal.putString("ListaDaAggiornare", "SI")
        spLocal.apply()

        finish()
    }

}

/**
 * Each of the two reads (client and state) calls this exactly once, whether it succeeds, fails or
 * has no reference to read. Only the second call publishes the order (counter 2 → 1 → 0). If both
 * references are missing, the two calls run back to back and the order is shown at once. The
 * Firestore listeners run on the main thread, so the counter needs no locking.
 */
internal fun completaSePronto(letturePendenti: Ref.IntRef, activity: DettaglioOrdineActivity, ordine: ordini_clienti_model) {
    // A finishing activity still consumes its count but shows nothing and writes nothing to the
    // cache.
    letturePendenti.element--
    if (letturePendenti.element > 0 || activity.isFinishing || activity.isDestroyed) return

    // The cache and ordineScelto are set before ConcludiCaricamento and MostraDatiOrdine, because
    // MostraDatiOrdine reads ordineScelto.
    activity.AggiungiOrdineAllaCache(ordine)
    activity.ordineScelto = ordine
    activity.ConcludiCaricamento()
    activity.MostraDatiOrdine()
}
