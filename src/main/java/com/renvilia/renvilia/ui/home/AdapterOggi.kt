/*
 * Turns two order lists into one ListView with five kinds of row. aggiorna rebuilds the flat list
 * of Riga entries and both AdapterOrdini instances in one call, then notifies the list. getView
 * picks the layout from the Riga subtype. It hands card drawing to the matching AdapterOrdini by
 * the row's stored index, and it routes every button tap to the Azioni callbacks. Rows hold
 * indices into the card adapters, so the rows and the adapters must always be replaced together,
 * as aggiorna does.
 */
package com.renvilia.renvilia.ui.home

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import com.renvilia.renvilia.R
import com.renvilia.renvilia.adapter.AdapterOrdini
import com.renvilia.renvilia.classi.OrdiniDaChiudere
import com.renvilia.renvilia.model.ordini_clienti_model

// Una sola ListView con più tipi di riga: intestazione "Da chiudere", una riga con card e
// pulsanti per ogni ordine da chiudere, il pulsante "Mostra tutti/meno", il titolo della
// sezione di oggi e infine le card degli ordini del giorno
class AdapterOggi(
    private val context: Context,
    private val azioni: Azioni
) : BaseAdapter() {

    /**
     * The host implements these callbacks, and the adapter only forwards taps to them. Each
     * per-order action receives the order of the tapped row. mostraTutti carries no data, and the
     * new state comes back through the next aggiorna call.
     */
    interface Azioni {
        fun apri(ordine: ordini_clienti_model)
        fun riconsegnati(ordine: ordini_clienti_model)
        fun nonPresentato(ordine: ordini_clienti_model)
        fun ancoraInDeposito(ordine: ordini_clienti_model)
        fun mostraTutti()
    }

    private val inflater = LayoutInflater.from(context)

    /**
     * Stays empty until aggiorna is first called, so before that getCount returns 0 and nothing is
     * drawn.
     */
    private var righe: List<Riga> = emptyList()

    // Gli adapter delle card, uno per sezione, si aggiornano insieme alle righe
    private var cardDaChiudere = AdapterOrdini(context, R.layout.riga_elenco_ordini, arrayListOf())
    private var cardOggi = AdapterOrdini(context, R.layout.riga_elenco_ordini, arrayListOf())

    // Ricompone tutte le righe e ricrea gli adapter delle card con i nuovi dati
    fun aggiorna(
        daChiudere: List<OrdiniDaChiudere.Voce>,
        totaleDaChiudere: Int,
        mostraTutti: Boolean,
        oggi: List<ordini_clienti_model>
    ) {
        // The row order here is the display order. For example, with totaleDaChiudere 7, three
        // entries and mostraTutti false, the list is: header, three DaChiudere rows, "Mostra tutti
        // (7)", the title, then one row per order of today.
        righe = buildList {
            add(Riga.Intestazione(totaleDaChiudere))
            daChiudere.forEachIndexed { indice, voce -> add(Riga.DaChiudere(voce, indice)) }
            // The button appears when some entries are hidden, or when the list is already
            // expanded so the user can collapse it. With 3 of 3 shown and no expansion it is left
            // out.
            if (totaleDaChiudere > daChiudere.size || mostraTutti) {
                add(Riga.MostraTutti(if (mostraTutti) "Mostra meno" else "Mostra tutti ($totaleDaChiudere)"))
            }
            add(Riga.TitoloOggi(oggi.isEmpty()))
            oggi.forEachIndexed { indice, ordine -> add(Riga.Ordine(ordine, indice)) }
        }
        // Built from the same daChiudere list in the same order, so each Riga.DaChiudere.indice
        // points at its own order here.
        cardDaChiudere = AdapterOrdini(context, R.layout.riga_elenco_ordini, ArrayList(daChiudere.map { it.ordine }))
        cardOggi = AdapterOrdini(context, R.layout.riga_elenco_ordini, ArrayList(oggi))
        notifyDataSetChanged()
    }

    override fun getCount(): Int = righe.size
    /**
     * Only rows for today's orders return an item; every other row returns null.
     */
    override fun getItem(position: Int): Any? = (righe[position] as? Riga.Ordine)?.ordine
    override fun getItemId(position: Int): Long = position.toLong()

    /**
     * Must equal the number of distinct values from getItemViewType (0 to 4). ListView then
     * recycles convertView only between rows of the same kind, which lets each branch reuse it as
     * its own layout.
     */
    override fun getViewTypeCount(): Int = 5

    override fun getItemViewType(position: Int): Int = when (righe[position]) {
        is Riga.Intestazione -> 0
        is Riga.DaChiudere -> 1
        is Riga.MostraTutti -> 2
        is Riga.TitoloOggi -> 3
        is Riga.Ordine -> 4
    }

    // Solo le righe degli ordini di oggi sono selezionabili; le altre gestiscono i clic da sé
    override fun isEnabled(position: Int): Boolean = righe[position] is Riga.Ordine
    override fun areAllItemsEnabled(): Boolean = false

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
        when (val riga = righe[position]) {
            is Riga.Intestazione -> {
                val view = convertView ?: inflater.inflate(R.layout.riga_intestazione_da_chiudere, parent, false)
                view.findViewById<TextView>(R.id.lblNumeroDaChiudere).text = riga.totale.toString()
                view
            }
            is Riga.DaChiudere -> vistaDaChiudere(riga, convertView, parent)
            is Riga.MostraTutti -> {
                val view = convertView ?: inflater.inflate(R.layout.riga_mostra_tutti_da_chiudere, parent, false)
                view.findViewById<Button>(R.id.btnMostraTuttiDaChiudere).apply {
                    text = riga.testo
                    // The listener is set again on every bind because the view may be recycled.
                    setOnClickListener { azioni.mostraTutti() }
                }
                view
            }
            is Riga.TitoloOggi -> {
                val view = convertView ?: inflater.inflate(R.layout.riga_titolo_oggi, parent, false)
                view.findViewById<View>(R.id.lblNessunOrdineOggi).visibility =
                    if (riga.vuoto) View.VISIBLE else View.GONE
                view
            }
            is Riga.Ordine -> cardOggi.getView(riga.indice, convertView, parent)
        }

    private fun vistaDaChiudere(riga: Riga.DaChiudere, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: inflater.inflate(R.layout.riga_da_chiudere, parent, false)
        val ordine = riga.voce.ordine

        // La card già presente nel contenitore viene riusata; se l'adapter ne crea una nuova
        // prende il posto della precedente
        val contenitore = view.findViewById<FrameLayout>(R.id.contenitoreCard)
        // This is the card from an earlier bind of this recycled row, or null right after
        // inflation.
        val cardPresente = contenitore.getChildAt(0)
        val cardView = cardDaChiudere.getView(riga.indice, cardPresente, contenitore)
        // A reference comparison: if the adapter reused the given card, the container is left as
        // it is; otherwise the old card is swapped out.
        if (cardView !== cardPresente) {
            contenitore.removeAllViews()
            contenitore.addView(cardView)
        }
        // Set after getView on every bind, so a recycled card opens the order of the current row.
        cardView.setOnClickListener { azioni.apri(ordine) }

        // Azione principale e visibilità di "ancora in deposito" dipendono dal gruppo
        val btnPrincipale = view.findViewById<Button>(R.id.btnAzionePrincipale)
        val btnAncora = view.findViewById<Button>(R.id.btnAncoraInDeposito)
        when (riga.voce.gruppo) {
            OrdiniDaChiudere.Gruppo.IN_CUSTODIA -> {
                btnPrincipale.text = "Bagagli riconsegnati"
                btnPrincipale.setOnClickListener { azioni.riconsegnati(ordine) }
                // The extra button shows only for orders whose TipoServizio equals "4".
                btnAncora.visibility = if (ordine.TipoServizio == "4") View.VISIBLE else View.GONE
                btnAncora.setOnClickListener { azioni.ancoraInDeposito(ordine) }
            }
            OrdiniDaChiudere.Gruppo.MAI_RITIRATI -> {
                btnPrincipale.text = "Cliente non presentato"
                btnPrincipale.setOnClickListener { azioni.nonPresentato(ordine) }
                btnAncora.visibility = View.GONE
            }
            else -> {}
        }
        return view
    }

    /**
     * Each subclass is one row kind. The indice fields are positions in the matching card
     * adapter's list, not ListView positions.
     */
    private sealed class Riga {
        class Intestazione(val totale: Int) : Riga()
        class DaChiudere(val voce: OrdiniDaChiudere.Voce, val indice: Int) : Riga()
        class MostraTutti(val testo: String) : Riga()
        class TitoloOggi(val vuoto: Boolean) : Riga()
        class Ordine(val ordine: ordini_clienti_model, val indice: Int) : Riga()
    }

}
