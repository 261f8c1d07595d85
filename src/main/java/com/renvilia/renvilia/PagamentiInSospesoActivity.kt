/*
 * Shows the list of pending payments and lets the user act on each one. Carica loads the entries
 * asynchronously through PagamentiInSospeso.elenco and fills sospesi, which is the same list the
 * adapter draws from. Tapping a row opens Azioni. Azioni either acts locally (copy link, open
 * link, open the order) or goes through Esegui, which calls PagamentiInSospeso.azione, shows the
 * outcome as a toast and then runs Carica again. Any successful action sets cambiato. On finish,
 * that flag is written to shared preferences so the list that opened this screen knows it must be
 * refreshed.
 */
package com.renvilia.renvilia

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.renvilia.renvilia.classi.PagamentiInSospeso
import com.renvilia.renvilia.databinding.ActivityPagamentiInSospesoBinding

import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Locale

/*
   Elenco dei pagamenti in sospeso. Da qui si agisce: riprova l'addebito, reinvia il
   link di pagamento, copia o apri il link di pagamento, segna come incassato in altro
   modo (con note facoltative), segna come abbandonato.
*/
class PagamentiInSospesoActivity : AppCompatActivity() {

    companion object {

        /**
         * Starts the screen with no extras, because everything it shows is loaded from
         * PagamentiInSospeso.
         */
        fun sendIntent(context: Context) {
            context.startActivity(Intent(context, PagamentiInSospesoActivity::class.java))
        }
    }

    private lateinit var binding: ActivityPagamentiInSospesoBinding
    /**
     * The adapter holds this same list instance, so Carica must refill it in place with clear and
     * addAll rather than replace it, then call notifyDataSetChanged.
     */
    private val sospesi = ArrayList<PagamentiInSospeso.Sospeso>()
    private lateinit var adapter: AdapterSospesi
    /**
     * Becomes true after any action that returns Ok, including one the server reports as already
     * closed. It is never reset.
     */
    private var cambiato = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityPagamentiInSospesoBinding.inflate(layoutInflater)
        setContentView(binding.root)

        adapter = AdapterSospesi(this, sospesi)
        binding.listaSospesi.adapter = adapter
        // The position is used directly as an index into sospesi, which is valid only because the
        // adapter is backed by that same list.
        binding.listaSospesi.setOnItemClickListener { _, _, position, _ ->

            Azioni(sospesi[position])
        }

        Carica()
    }

    // Alla chiusura, se un'azione ha cambiato qualcosa, segnala che l'elenco va aggiornato.
    override fun finish() {

        // The preference is written only when something changed. Otherwise any value already
        // stored there is left as it is.
        if (cambiato) {
            getSharedPreferences("PREFERENCE_NAME", Context.MODE_PRIVATE)
                .edit().putString("ListaDaAggiornare", "SI").apply()
        }

        super.finish()
    }

    /**
     * Shows the spinner and hides the message before each load. The callback returns early if the
     * activity is finishing or destroyed, so it never touches views that are gone.
     */
    private fun Carica() {

        binding.progressSospesi.visibility = View.VISIBLE
        binding.lblMessaggioSospesi.visibility = View.GONE

        PagamentiInSospeso.elenco { esito ->

            if (isFinishing || isDestroyed) return@elenco

            binding.progressSospesi.visibility = View.GONE

            when (esito) {
                is PagamentiInSospeso.Esito.Ok -> {

                    sospesi.clear()
                    // Sorts the largest amounts first. For example, amounts 5, 40 and 12.50 are
                    // shown as 40, 12.50, 5.
                    sospesi.addAll(esito.valore.sortedByDescending { it.importo })
                    adapter.notifyDataSetChanged()

                    // The total is summed with BigDecimal.add, so money is never rounded through
                    // floating point. For example, 40 + 12.50 + 5 gives 57.50.
                    var totale = BigDecimal.ZERO
                    for (sospeso in sospesi) {
                        totale = totale.add(sospeso.importo)
                    }

                    // The count is the number of entries, not of distinct customers. An empty list
                    // gives a blank label, one entry gives "1 cliente" and three entries give "3
                    // clienti".
                    binding.lblTotaleSospesi.text =
                        if (sospesi.isEmpty()) "" else {
                            val etichetta = if (sospesi.size == 1) "1 cliente" else "${sospesi.size} clienti"
                            "$etichetta · ${RiconsegnaBottomSheet.Importo(totale, "EUR")} da incassare"
                        }

                    // The empty-list text is set on every successful load, because an earlier
                    // error may have replaced it with an error message.
                    binding.lblMessaggioSospesi.text = "Nessun pagamento in sospeso."
                    binding.lblMessaggioSospesi.visibility =
                        if (sospesi.isEmpty()) View.VISIBLE else View.GONE
                }

                is PagamentiInSospeso.Esito.Errore -> {

                    // On error, sospesi is not cleared, so the rows from the previous load stay
                    // visible under the error message.
                    binding.lblMessaggioSospesi.text = esito.messaggio
                    binding.lblMessaggioSospesi.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Builds the action menu for one pending payment. Each entry pairs a label with the lambda to
     * run when it is chosen.
     */
    private fun Azioni(s: PagamentiInSospeso.Sospeso) {

        // Le azioni sul link di pagamento esistono solo se il sospeso ne ha uno.
        val linkPagamento = s.linkPagamento.ifEmpty { null }

        // listOfNotNull drops the two link entries when linkPagamento is empty, so the menu has
        // either seven or five entries. Labels and actions come from the same list, so a tapped
        // index always matches its action.
        val voci = listOfNotNull(
            "Apri l'ordine" to { ApriOrdine(s.idOrdine) },
            "Riprova l'addebito ora" to { Esegui("riprova", s) },
            "Reinvia il link di pagamento" to { Esegui("reinvia_link", s) },
            linkPagamento?.let { link -> "Copia link di pagamento" to { CopiaLink(link) } },
            linkPagamento?.let { link -> "Apri il link di pagamento" to { ApriLink(link) } },
            "Segna come incassato in altro modo…" to { IncassatoAltrove(s) },
            "Segna come abbandonato…" to { Abbandona(s) }
        )

        // The title uses the email when the customer name is blank, followed by the amount
        // formatted in EUR.
        val titolo = (if (s.cliente.isBlank()) s.email else s.cliente) +
            " · " + RiconsegnaBottomSheet.Importo(s.importo, "EUR")

        AlertDialog.Builder(this)
            .setTitle(titolo)
            .setItems(voci.map { it.first }.toTypedArray()) { _, indice ->
                voci[indice].second.invoke()
            }
            .setNegativeButton("Chiudi", null)
            .show()
    }

    // Righe dell'elenco dei pagamenti in sospeso.
    private class AdapterSospesi(
        context: Context,
        private val elenco: List<PagamentiInSospeso.Sospeso>
    ) : ArrayAdapter<PagamentiInSospeso.Sospeso>(context, R.layout.riga_sospeso, elenco) {

        /**
         * Reuses convertView when the list offers one and inflates riga_sospeso only otherwise.
         * Every field is set on each call, so a recycled row never keeps old text.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

            val vista = convertView
                ?: LayoutInflater.from(context).inflate(R.layout.riga_sospeso, parent, false)

            val s = elenco[position]

            vista.findViewById<TextView>(R.id.txtClienteSospeso).text =
                if (s.cliente.isBlank()) s.email else s.cliente

            // Only the codes "3" and "4" have a label. Any other tipoServizio maps to null and is
            // left out of the details line.
            val etichetteServizio = mapOf("3" to "Bag Time", "4" to "Bag Day")
            // The email is dropped when it is blank or equal to the customer name. Blank point and
            // reason are dropped too, and what is left is joined with " · ".
            vista.findViewById<TextView>(R.id.txtDettagliSospeso).text = listOfNotNull(
                s.email.takeIf { it.isNotBlank() && it != s.cliente },
                etichetteServizio[s.tipoServizio],
                s.punto.takeIf { it.isNotBlank() },
                s.motivo.takeIf { it.isNotBlank() }
            ).joinToString(" · ")

            // Stato: da quando è in sospeso, quanti tentativi, se il link è stato inviato, se il cliente è bloccato.
            val formatoData = SimpleDateFormat("dd/MM", Locale.ITALIAN)
            // The date is formatted as dd/MM with no year. Zero attempts adds nothing, one gives
            // "1 tentativo" and three give "3 tentativi".
            vista.findViewById<TextView>(R.id.txtStatoSospeso).text = buildString {

                append(listOfNotNull(
                    s.dal?.let { "Dal " + formatoData.format(it) },
                    when (s.tentativi) {
                        0 -> null
                        1 -> "1 tentativo"
                        else -> "${s.tentativi} tentativi"
                    },
                    if (s.linkInviato) "link inviato" else null,
                    if (s.clienteBloccato) "cliente bloccato" else null
                ).joinToString(" · "))

                // The last error goes on its own second line, and only when there is one.
                if (s.ultimoErrore.isNotEmpty()) {
                    append("\nUltimo errore: ${s.ultimoErrore}")
                }
            }

            vista.findViewById<TextView>(R.id.txtImportoSospeso).text =
                RiconsegnaBottomSheet.Importo(s.importo, "EUR")

            return vista
        }
    }

    // Copia il link di pagamento negli appunti.
    private fun CopiaLink(link: String) {

        // Puts the link on the clipboard as plain text labelled "Link di pagamento".
        val appunti = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        appunti.setPrimaryClip(ClipData.newPlainText("Link di pagamento", link))
        Toast.makeText(this, "Link copiato", Toast.LENGTH_SHORT).show()
    }

    // Apre il link di pagamento nel browser.
    private fun ApriLink(link: String) {

        // If no installed app can handle ACTION_VIEW for this URI, a toast is shown instead of
        // letting the exception crash the screen.
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, "Nessuna app per aprire il link.", Toast.LENGTH_SHORT).show()
        }
    }

    // Segna come incassato in altro modo, con note facoltative.
    private fun IncassatoAltrove(s: PagamentiInSospeso.Sospeso) {

        // The note is trimmed before it is sent. An empty field is sent as an empty string, not as
        // null.
        val campoNote = EditText(this).apply {

            hint = "Note (facoltative), es. pagato in contanti"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        }

        val contenitore = LinearLayout(this).apply {

            orientation = LinearLayout.VERTICAL
            setPadding(60, 10, 60, 0)
            addView(campoNote)
        }

        AlertDialog.Builder(this)
            .setTitle("Incassato in altro modo")
            .setMessage("Chiudo il pagamento di " +
                        "${RiconsegnaBottomSheet.Importo(s.importo, "EUR")} di " +
                        (if (s.cliente.isBlank()) s.email else s.cliente) +
                        " come pagato, senza addebito. Se non ha altri sospesi il cliente viene sbloccato.")
            .setView(contenitore)
            .setPositiveButton("Conferma") { _, _ ->
                Esegui("incassato_altrove", s, note = campoNote.text.toString().trim())
            }
            .setNegativeButton("Annulla", null)
            .show()
    }

    // Segna come abbandonato, scegliendo se sbloccare il cliente e con un motivo facoltativo.
    private fun Abbandona(s: PagamentiInSospeso.Sospeso) {

        // This is changed by the single-choice list. The list starts on index 0, "Lascia
        // bloccato", which matches the default false, so the user can confirm without touching the
        // list.
        var sblocca = false

        val campoNote = EditText(this).apply {

            hint = "Motivo (facoltativo)"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        }

        val contenitore = LinearLayout(this).apply {

            orientation = LinearLayout.VERTICAL
            setPadding(60, 10, 60, 0)
            addView(campoNote)
        }

        // The dialog shows both the choice list and the text field. The positive button reads
        // sblocca and the note at the moment it is pressed.
        AlertDialog.Builder(this)
            .setTitle("Segna come abbandonato")
            .setSingleChoiceItems(arrayOf(
                "Lascia bloccato il cliente",
                "Sblocca il cliente"), 0) { _, which -> sblocca = which == 1 }
            .setView(contenitore)
            .setPositiveButton("Conferma") { _, _ ->
                Esegui("abbandona", s, sblocca = sblocca, note = campoNote.text.toString().trim())
            }
            .setNegativeButton("Annulla", null)
            .show()
    }

    // Esegue l'azione e rilegge l'elenco; la risposta viene tradotta in un messaggio.
    private fun Esegui(
        azione: String,
        s: PagamentiInSospeso.Sospeso,
        sblocca: Boolean = false,
        note: String? = null
    ) {

        // The spinner is shown until the server replies. Carica then shows it again while the list
        // reloads.
        binding.progressSospesi.visibility = View.VISIBLE

        PagamentiInSospeso.azione(azione, s.idOrdine, sblocca, note) { esito ->

            if (isFinishing || isDestroyed) return@azione

            binding.progressSospesi.visibility = View.GONE

            val testo = when (esito) {

                is PagamentiInSospeso.Esito.Ok -> {

                    // The screen is marked as changed on any Ok, before the message is chosen.
                    cambiato = true
                    val risultato = esito.valore

                    // The order of these branches matters. giaChiuso is checked first, so it
                    // overrides every action. Any action that is not riprova, reinvia_link or
                    // incassato_altrove falls through to the "abbandonato" messages.
                    when {

                        risultato.giaChiuso ->
                            "Questo pagamento era già stato chiuso."

                        azione == "riprova" && risultato.addebitato ->
                            "Addebito riuscito: pagamento incassato."

                        azione == "riprova" ->
                            "L'addebito non è andato a buon fine."

                        azione == "reinvia_link" ->
                            "Link di pagamento inviato di nuovo."

                        azione == "incassato_altrove" && risultato.clienteBloccato ->
                            "Segnato come incassato. Il cliente resta bloccato per altri sospesi."

                        azione == "incassato_altrove" ->
                            "Segnato come incassato. Il cliente è sbloccato."

                        risultato.clienteBloccato ->
                            "Segnato come abbandonato. Il cliente resta bloccato."

                        else -> "Segnato come abbandonato. Il cliente è sbloccato."
                    }
                }

                is PagamentiInSospeso.Esito.Errore -> esito.messaggio
            }

            Toast.makeText(this, testo, Toast.LENGTH_LONG).show()
            // The list is reloaded after every reply, errors included, so the rows reflect what
            // the server now holds.
            Carica()
        }
    }

    // Apre il dettaglio dell'ordine, passandone l'ID tramite le preferenze.
    private fun ApriOrdine(idOrdine: String) {

        // The order ID is handed to the next screen through shared preferences under the key
        // "ID_Ordine", not as an intent extra.
        getSharedPreferences("PREFERENCE_NAME", Context.MODE_PRIVATE)
            .edit().putString("ID_Ordine", idOrdine).apply()

        DettaglioOrdineActivity.sendIntent(this)
    }
}
