/*
 * Lists the pickup point's closure days from today on, and lets the user close the point today or
 * over a chosen date range, or reopen a single day. onCreate reads the mediator ID from shared
 * preferences, and every ChiusurePunto call uses it. Loads, additions and removals are
 * asynchronous and all report to Mostra, which stores the returned days in esistenti and rebuilds
 * the rows, or shows the error text. Additions and removals both take esistenti, so they start
 * from the last successful result. Attesa shows the spinner before each call, and Mostra or the
 * count callback hides it.
 */
package com.renvilia.renvilia

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.firebase.Timestamp
import com.renvilia.renvilia.classi.ChiusurePunto
import com.renvilia.renvilia.databinding.ActivityChiusureBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/*
   Giorni di chiusura del punto ritiro del mediatore: elenco dei giorni futuri,
   chiusura di oggi o di un periodo, riapertura di un giorno.
*/
class ChiusureActivity : AppCompatActivity() {

    companion object {

        /**
         * Starts the screen with no extras, because the mediator ID comes from preferences and not
         * from the intent.
         */
        fun sendIntent(context: Context) {
            context.startActivity(Intent(context, ChiusureActivity::class.java))
        }
    }

    private lateinit var binding: ActivityChiusureBinding
    private var idMediatore = ""
    // I giorni salvati così come sono: aggiungi e togli li confrontano con quelli nuovi.
    private var esistenti: List<Timestamp> = emptyList()
    // Le date si mostrano sul fuso del punto, lo stesso delle chiavi di ChiusurePunto.
    private val formato = SimpleDateFormat("EEEE d MMMM yyyy", Locale.ITALIAN)
        .apply { timeZone = TimeZone.getTimeZone("Europe/Rome") }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityChiusureBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // With no stored value the ID keeps the empty default, and the ChiusurePunto calls go
        // ahead with it.
        idMediatore = getSharedPreferences("PREFERENCE_NAME", Context.MODE_PRIVATE)
            .getString("ID_MEDIATORE_ATTUALE", "").toString()

        // Closing today builds a one-key list from the current instant, so it takes the same
        // count-and-confirm path as a period.
        binding.btnChiusoOggi.setOnClickListener { Conferma(listOf(ChiusurePunto.chiave(Date()))) }
        binding.btnAggiungiPeriodo.setOnClickListener { ScegliPeriodo() }

        Attesa()
        ChiusurePunto.carica(idMediatore, ::Mostra)
    }

    private fun Attesa() {

        // Hiding the error here keeps an old failure message from staying on screen during a new
        // request.
        binding.progressChiusure.visibility = View.VISIBLE
        binding.txtErroreChiusure.visibility = View.GONE
    }

    // Risultato di ogni lettura o scrittura: l'elenco aggiornato oppure l'errore.
    private fun Mostra(esito: ChiusurePunto.Esito) {

        // Results arrive asynchronously and may land after the activity has started closing, so in
        // that case nothing is touched.
        if (isFinishing || isDestroyed) return

        binding.progressChiusure.visibility = View.GONE

        when (esito) {
            is ChiusurePunto.Esito.Ok -> {
                // esistenti changes only on success, so after an error the previous list and its
                // rows stay as they were.
                esistenti = esito.giorni
                Elenca()
            }
            is ChiusurePunto.Esito.Errore -> {
                binding.txtErroreChiusure.text = esito.messaggio
                binding.txtErroreChiusure.visibility = View.VISIBLE
            }
        }
    }

    // Una riga per ogni giorno da oggi in avanti, con il pulsante per riaprirlo.
    private fun Elenca() {

        // The stored Timestamps become Dates because futuri, formato and Riapri all work on Date.
        val giorni = ChiusurePunto.futuri(esistenti.map { it.toDate() })

        // The rows are rebuilt from scratch on each result, so old rows never pile up.
        binding.listaChiusure.removeAllViews()
        // The empty-state text depends only on the future days, so it still appears when the list
        // holds nothing but past days.
        binding.txtNessunaChiusura.visibility = if (giorni.isEmpty()) View.VISIBLE else View.GONE

        for (giorno in giorni) {
            val riga = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            // Width 0 with weight 1 gives the label all the spare width, which pushes the button
            // to the end of the row.
            riga.addView(TextView(this).apply {
                text = formato.format(giorno)
                textSize = 16f
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            riga.addView(MaterialButton(this).apply {
                text = "Riapri"
                setOnClickListener { Riapri(giorno) }
            })
            binding.listaChiusure.addView(riga)
        }
    }

    private fun Riapri(giorno: Date) {

        AlertDialog.Builder(this)
            .setTitle("Riaprire il punto?")
            .setMessage("Il punto torna aperto ${formato.format(giorno)}.")
            .setPositiveButton("Riapri") { _, _ ->
                Attesa()
                // The removal gets the current saved list together with the day, and its outcome
                // redraws the screen through Mostra.
                ChiusurePunto.togli(idMediatore, giorno, esistenti, ::Mostra)
            }
            .setNegativeButton("Annulla", null)
            .show()
    }

    private fun ScegliPeriodo() {

        val picker = MaterialDatePicker.Builder.dateRangePicker()
            .setTitleText("Scegli il periodo di chiusura")
            .build()
        picker.addOnPositiveButtonClickListener { range ->
            val inizio = range.first ?: return@addOnPositiveButtonClickListener
            val fine = range.second ?: inizio
            // Il selettore dà la mezzanotte UTC del giorno scelto, che a Roma è ancora quel giorno.
            Conferma(ChiusurePunto.giorniDelPeriodo(
                ChiusurePunto.chiave(Date(inizio)), ChiusurePunto.chiave(Date(fine))))
        }
        picker.show(supportFragmentManager, "periodo_chiusura")
    }

    // Prima di scrivere si dice quanti ordini del punto cadono nei giorni da chiudere.
    private fun Conferma(chiavi: List<String>) {

        // An empty key list returns before the spinner appears, so no request is started.
        if (chiavi.isEmpty()) return

        Attesa()

        // A null count means counting failed, and the dialog still opens so the user can close the
        // point anyway.
        ChiusurePunto.contaOrdini(idMediatore, chiavi) { conteggio ->

            if (isFinishing || isDestroyed) return@contaOrdini

            binding.progressChiusure.visibility = View.GONE

            // One key shows a single date. More keys show the first and last as the ends, so three
            // keys read as running from the first day to the third.
            val periodo = if (chiavi.size == 1) formato.format(ChiusurePunto.mezzanotte(chiavi.first()))
                else "dal ${formato.format(ChiusurePunto.mezzanotte(chiavi.first()))} " +
                     "al ${formato.format(ChiusurePunto.mezzanotte(chiavi.last()))}"

            // For example, a count of 3 gives the plural sentence, while 1 and 0 each have their
            // own wording.
            val ordini = when (conteggio) {
                null -> "Non è stato possibile contare gli ordini di quei giorni."
                0 -> "Nessun ordine del punto cade in quei giorni."
                1 -> "1 ordine del punto cade in quei giorni."
                else -> "$conteggio ordini del punto cadono in quei giorni."
            }

            AlertDialog.Builder(this)
                .setTitle("Chiudere il punto?")
                .setMessage("Il punto resta chiuso $periodo.\n$ordini")
                .setPositiveButton("Chiudi") { _, _ ->
                    Attesa()
                    // Confirming adds the keys against the saved list, and the result comes back
                    // through Mostra just as a load does.
                    ChiusurePunto.aggiungi(idMediatore, chiavi, esistenti, ::Mostra)
                }
                .setNegativeButton("Annulla", null)
                .show()
        }
    }
}
