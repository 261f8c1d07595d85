/*
 * Opens a customer order either by scanning a QR code with the camera or by typing a
 * four-character PIN that is matched against Firestore order ids. At creation the activity checks
 * the camera permission, then builds a QR-only barcode detector that feeds a camera source bound
 * to the SurfaceView. A single detected code is saved to shared preferences and the activity
 * finishes after one second. The PIN path queries recent orders, keeps those whose id slice equals
 * the PIN, and opens a single match directly or offers a choice. While a PIN dialog, search or
 * choice list is active, verificaPinInCorso makes the detector ignore frames, and
 * cameraSourceAvviata pairs each stop with a successful start.
 */
package com.renvilia.renvilia

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.SurfaceHolder
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.vision.CameraSource
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.renvilia.renvilia.classi.OrdineMapper
import com.renvilia.renvilia.databinding.ActivityQrReaderBinding
import com.renvilia.renvilia.model.ordini_clienti_model
import java.io.IOException
import java.util.Calendar
import java.util.Date

class QrReaderActivity : AppCompatActivity() {

    private lateinit var binding: ActivityQrReaderBinding
    private lateinit var cameraSource: CameraSource
    private lateinit var barcodeDetector: BarcodeDetector
    /**
     * Written on the detector's callback thread, then read inside the runnable posted to the UI
     * thread, which saves it as QrLetto.
     */
    private var scannedValue = ""
    private val requestCodeCameraPermission = 1001
    /**
     * Set while the PIN dialog, the Firestore search or the order chooser is active;
     * receiveDetections returns at once while it is true.
     */
    private var verificaPinInCorso = false
    /**
     * Becomes true only after start() returns without IOException, so FermaCameraSource never
     * touches cameraSource when it was never started or never initialized.
     */
    private var cameraSourceAvviata = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityQrReaderBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.btnPrendiInCaricoConPin.setOnClickListener { MostraDialogPin() }
        CompletoCaricamento()
    }

    /**
     * Without the permission, setupControls runs later from onRequestPermissionsResult; the
     * scan-line animation starts in either case.
     */
    fun CompletoCaricamento() {
        val context: Context = this

        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            askForCameraPermission()
        } else {
            setupControls()
        }
        val scannerAnimation: Animation =
            AnimationUtils.loadAnimation(context, R.anim.scanner_animation)
        binding.barcodeLine.startAnimation(scannerAnimation)



    }

    // I quattro caratteri dell'id del documento Ordini_Clienti dalla
    // posizione 2 alla 5 formano il PIN; null se l'id e' troppo corto.
    private fun PinDaIdOrdine(idOrdine: String): String? {
        // Example: for the id "ab12CDxyz", indices 2 to 5 give "12CD"; any id shorter than six
        // characters yields null and so never matches.
        if (idOrdine.length < 6) return null
        return idOrdine.substring(2, 6)
    }

    private fun MostraDialogPin() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_inserisci_pin, null)
        val txtPin = dialogView.findViewById<EditText>(R.id.txtPin)
        verificaPinInCorso = true ///Evita che un QR decodificato in background apra un ordine sopra il dialog

        // A null positive listener keeps the default auto-dismiss off. The dismiss listener clears
        // the guard when the dialog is cancelled with Annulla, back or an outside tap.
        val dialog = AlertDialog.Builder(this)
            .setTitle("Prendi in carico con PIN")
            .setView(dialogView)
            .setPositiveButton("Conferma", null)
            .setNegativeButton("Annulla") { d, _ -> d.dismiss() }
            .setOnDismissListener { verificaPinInCorso = false }
            .create()

        dialog.setOnShowListener {
            //listener impostato dopo show() perche' il dialog non si chiuda se il PIN non e' valido
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val pin = txtPin.text.toString().trim()
                // The input is trimmed before the length check, so "12CD " is accepted as "12CD";
                // case is kept and compared exactly later.
                if (pin.length != LUNGHEZZA_PIN) {
                    txtPin.error = "Il PIN e' di 4 caratteri"
                    return@setOnClickListener
                }
                // Il dismiss listener arriva dopo: tolto, non azzera la guardia della ricerca
                dialog.setOnDismissListener(null)
                dialog.dismiss()
                // CercaOrdineDaPin sets the guard again itself, so detections stay blocked without
                // a gap through the network request.
                CercaOrdineDaPin(pin)
            }
        }
        dialog.show()
    }

    private fun CercaOrdineDaPin(pin: String) {
        verificaPinInCorso = true
        binding.progressBarPin.visibility = View.VISIBLE
        // Disabling the button prevents a second search from starting while this one is pending.
        binding.btnPrendiInCaricoConPin.isEnabled = false

        /// Si considerano solo gli ordini con riconsegna a partire da
        /// GIORNI_FINESTRA_ORDINI giorni fa (da mezzanotte).
        val calDaTenere: Calendar = Calendar.getInstance()
        // Example: at 14:30 on the 20th of a month, the 15-day window starts at 00:00:00.000 on
        // the 5th, and older returns are not fetched.
        calDaTenere.add(Calendar.DATE, -GIORNI_FINESTRA_ORDINI)
        calDaTenere.set(Calendar.HOUR_OF_DAY, 0)
        calDaTenere.set(Calendar.MINUTE, 0)
        calDaTenere.set(Calendar.SECOND, 0)
        calDaTenere.set(Calendar.MILLISECOND, 0)
        val dataInizioFinestra: Date = calDaTenere.time

        // The PIN comes from the document id in code, so every order in the window is downloaded
        // and then filtered locally.
        Firebase.firestore
            .collection("Ordini_Clienti")
            .whereGreaterThanOrEqualTo("Data_Ora_Riconsegna", dataInizioFinestra)
            .get()
            .addOnSuccessListener { documenti ->
                if (isFinishing || isDestroyed) return@addOnSuccessListener
                // Runs only if the activity is still alive, before any view is touched. The guard
                // is cleared here; MostraSceltaOrdine sets it again if a choice is needed.
                ConcludiVerificaPin()
                // Several orders can share a PIN because only four characters of the id are used;
                // only matching documents go through OrdineMapper.
                val ordiniTrovati = documenti
                    .filter { PinDaIdOrdine(it.id) == pin }
                    .map { OrdineMapper.daDocumento(it) }
                Log.d("QrReader", "Ricerca PIN: ${ordiniTrovati.size} corrispondenze su ${documenti.size()} ordini in finestra")
                // No match shows a toast, exactly one match opens at once, and several matches
                // open a chooser.
                when {
                    ordiniTrovati.isEmpty() -> Toast.makeText(
                        this,
                        "Nessun ordine trovato con questo PIN. Controlla maiuscole e minuscole, oppure usa la scansione del QR code.",
                        Toast.LENGTH_LONG
                    ).show()
                    ordiniTrovati.size == 1 -> ApriOrdine(ordiniTrovati.first())
                    else -> MostraSceltaOrdine(ordiniTrovati)
                }
            }
            .addOnFailureListener { e ->
                Log.w("QrReader", "Errore nella ricerca dell'ordine da PIN", e)
                if (isFinishing || isDestroyed) return@addOnFailureListener
                // The failure path also skips UI work on a finishing activity, then restores the
                // button and guard like the success path.
                ConcludiVerificaPin()
                Toast.makeText(
                    this,
                    "Errore nella verifica del PIN. Controlla la connessione e riprova.",
                    Toast.LENGTH_LONG
                ).show()
            }
    }

    /**
     * Undoes the three changes made at the start of CercaOrdineDaPin; it is called on both success
     * and failure.
     */
    private fun ConcludiVerificaPin() {
        verificaPinInCorso = false
        binding.progressBarPin.visibility = View.GONE
        binding.btnPrendiInCaricoConPin.isEnabled = true
    }

    private fun MostraSceltaOrdine(ordini: List<ordini_clienti_model>) {
        ///Piu' ordini con lo stesso PIN: si chiede quale aprire
        val etichette = ordini.map { ordine ->
            ///Ogni voce mostra tipo servizio, data e ora del ritiro e
            ///indirizzo completo del ritiro, o la sola citta' se manca
            val quando = listOf(ordine.Data_Ritiro, ordine.Ora_Ritiro)
                .filter { !it.isNullOrBlank() }
                .joinToString(" ")
            // A blank full pickup address falls back to the pickup city. Null or blank parts are
            // dropped, so a label has at most three lines.
            val dove = ordine.IndirizzoCompleto_Ritiro.ifBlank { ordine.Citta_Ritiro }
            listOf(ordine.Descrizione_TipoServizio, quando, dove)
                .filter { !it.isNullOrBlank() }
                .joinToString("\n")
        }.toTypedArray()

        // The guard stays on while the list is shown; dismissal, including after a tap on an item,
        // clears it.
        verificaPinInCorso = true
        AlertDialog.Builder(this)
            .setTitle("Piu' ordini con questo PIN")
            .setItems(etichette) { _, index ->
                ApriOrdine(ordini[index])
            }
            .setNegativeButton("Annulla") { d, _ -> d.dismiss() }
            .setOnDismissListener { verificaPinInCorso = false }
            .show()
    }

    private fun ApriOrdine(ordine: ordini_clienti_model) {
        // commit() writes synchronously, so the order id, ApertoQr "SI" and an emptied QrLetto are
        // stored before the next activity is started and this one finishes.
        getSharedPreferences("PREFERENCE_NAME", Context.MODE_PRIVATE).edit()
            .putString("ID_Ordine", ordine.ID)
            .putString("ApertoQr", "SI")
            .putString("QrLetto", "")
            .commit()
        DettaglioOrdineActivity.sendIntent(this)
        finish()
    }

    private fun setupControls() {
        val context: Context = this

        barcodeDetector =
            BarcodeDetector.Builder(context).setBarcodeFormats(Barcode.QR_CODE).build()

        // Returning here leaves cameraSource uninitialized, so onDestroy releases only the
        // detector.
        if (!barcodeDetector.isOperational) {
            Toast.makeText(
                context,
                "Il detector delle barcode non è operativo. Prova a riavviare l'app.",
                Toast.LENGTH_LONG
            ).show()
            return
        }

        // Requests a 1920x1080 preview with autofocus; the source sends its frames to
        // barcodeDetector.
        cameraSource = CameraSource.Builder(context, barcodeDetector)
            .setRequestedPreviewSize(1920, 1080)
            .setAutoFocusEnabled(true)
            .build()

        val richiamoSuperficie = object : SurfaceHolder.Callback {
            @SuppressLint("MissingPermission")
            override fun surfaceCreated(holder: SurfaceHolder) {
                try {

                    // If start throws IOException the flag stays false and the user is pointed to
                    // the PIN path.
                    cameraSource.start(holder)
                    cameraSourceAvviata = true
                } catch (e: IOException) {
                    e.printStackTrace()
                    ErroreFotocamera()
                }
            }

            @SuppressLint("MissingPermission")
            override fun surfaceChanged(
                holder: SurfaceHolder,
                format: Int,
                width: Int,
                height: Int
            ) {
                try {

                    // Repeats the start with the same flag and error handling as surfaceCreated.
                    cameraSource.start(holder)
                    cameraSourceAvviata = true
                } catch (e: IOException) {
                    e.printStackTrace()
                    ErroreFotocamera()
                }
            }

            // The stop goes through FermaCameraSource so that it only happens after a successful
            // start.
            override fun surfaceDestroyed(holder: SurfaceHolder) {
                ///Ferma la source quando la superficie viene distrutta
                FermaCameraSource()
            }
        }
        binding.cameraSurfaceView.holder.addCallback(richiamoSuperficie)
        ///Col permesso appena dato la superficie c'e' gia': surfaceCreated non arriverebbe piu'
        if (binding.cameraSurfaceView.holder.surface?.isValid == true) {
            // The callback is invoked directly because it was registered after the surface became
            // valid.
            richiamoSuperficie.surfaceCreated(binding.cameraSurfaceView.holder)
        }

        barcodeDetector.setProcessor(object : Detector.Processor<Barcode> {
            override fun release() {
            }

            // Detections arrive off the main thread, so view and preference work is posted with
            // runOnUiThread.
            override fun receiveDetections(detections: Detector.Detections<Barcode>) {
                ///Con la verifica del PIN in corso si ignora la scansione QR
                if (verificaPinInCorso) return
                // A frame is used only when it holds exactly one code; frames with zero or several
                // codes are ignored.
                if (detections.detectedItems.size() == 1) {

                    scannedValue = detections.detectedItems.valueAt(0).rawValue

                    runOnUiThread {
                        ///Ferma la fotocamera e salva il QR letto
                        FermaCameraSource()
                        getSharedPreferences("PREFERENCE_NAME", Context.MODE_PRIVATE)
                            .edit()
                            .putString("QrLetto", scannedValue)
                            .commit()
                        ///Chiude l'activity dopo un secondo
                        Handler(Looper.getMainLooper()).postDelayed({
                            // The check skips finish() if the activity has already finished or
                            // been destroyed during the one-second delay.
                            if (!isFinishing && !isDestroyed) finish()
                        }, 1000)
                    }
                }
            }


        })
    }

    /**
     * Called when start() fails in either surface callback.
     */
    private fun ErroreFotocamera() {
        Toast.makeText(
            this,
            "Impossibile avviare la fotocamera. Puoi prendere in carico l'ordine con il PIN.",
            Toast.LENGTH_LONG
        ).show()
    }

    private fun FermaCameraSource() {
        // The flag is cleared even when stop() throws; the exception is only logged.
        if (!cameraSourceAvviata) return
        try {
            cameraSource.stop()
        } catch (e: Exception) {
            Log.w("QrReader", "Errore nella chiusura della fotocamera", e)
        }
        cameraSourceAvviata = false
    }

    private fun askForCameraPermission() {
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.CAMERA),
            requestCodeCameraPermission
        )
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result array is ignored. Only the first entry is checked because the request
        // asks for a single permission.
        if (requestCode == requestCodeCameraPermission && grantResults.isNotEmpty()) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Denial leaves the camera unbuilt, and only the PIN path remains available.
                setupControls()
            } else {
                Toast.makeText(
                    this,
                    "Senza accesso alla fotocamera puoi comunque prendere in carico l'ordine con il PIN.",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The camera is stopped before release. The else branch covers a detector that was built
        // but reported as not operational, so no source exists.
        FermaCameraSource()
        ///Libera la fotocamera e il detector, che la source libera con se'
        if (::cameraSource.isInitialized) cameraSource.release()
        else if (::barcodeDetector.isInitialized) barcodeDetector.release()
    }

    companion object {
        /**
         * Must equal the four characters that PinDaIdOrdine cuts from the id, or no typed PIN
         * could ever match.
         */
        private const val LUNGHEZZA_PIN = 4
        /**
         * The number of days back, counted from midnight, used for the Data_Ora_Riconsegna lower
         * bound.
         */
        private const val GIORNI_FINESTRA_ORDINI = 15
        fun sendIntent(context: Context) {
            context.startActivity(Intent(context, QrReaderActivity::class.java))
        }
    }

}
