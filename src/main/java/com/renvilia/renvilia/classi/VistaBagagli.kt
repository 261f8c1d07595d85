package com.renvilia.renvilia.classi

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.renvilia.renvilia.R
import com.renvilia.renvilia.model.ordini_clienti_model

object VistaBagagli {

    @JvmStatic
    fun piccoli(ordine: ordini_clienti_model): Long = ordine.NumeroS + ordine.NumeroM

    @JvmStatic
    fun grandi(ordine: ordini_clienti_model): Long = ordine.NumeroL + ordine.NumeroXL

    @JvmStatic
    fun personalizzati(ordine: ordini_clienti_model): Long = ordine.NumeroPersonalizzato

    /**
     * Mostra/nasconde icona e conteggio di ogni tipo di bagaglio in base ai valori dell'ordine.
     * La riga dei personalizzati mostra il conteggio seguito dal nome del tipo.
     * Se l'ordine non ha bagagli resta visibile la riga dei piccoli.
     */
    @JvmStatic
    fun mostra(radice: View, ordine: ordini_clienti_model) {
        val p = piccoli(ordine)
        val g = grandi(ordine)
        val perso = personalizzati(ordine)

        // Counts are written even for rows that end up hidden.
        radice.findViewById<TextView>(R.id.txtBagagliPiccoli).text = p.toString()
        radice.findViewById<TextView>(R.id.txtBagagliGrandi).text = g.toString()
        radice.findViewById<TextView>(R.id.txtBagagliPersonalizzati).text =
            "$perso × " + ordine.Bagaglio_Personalizzato_Nome.ifBlank { "altro" }

        val righe = listOf(
            // i piccoli restano visibili anche quando l'ordine non ha bagagli
            Triple(R.id.imgBagagliPiccoli, R.id.txtBagagliPiccoli, p > 0 || g == 0L && perso == 0L),
            Triple(R.id.imgBagagliGrandi, R.id.txtBagagliGrandi, g > 0),
            Triple(R.id.imgBagagliPersonalizzati, R.id.txtBagagliPersonalizzati, perso > 0)
        )

        // 22 dp in pixels, e.g. 44 px at density 2.0.
        val distanziaPx = (22 * radice.resources.displayMetrics.density).toInt() // spaziatura tra un gruppo visibile e il precedente
        var primoMostrato = true
        for ((iconaId, numeroId, visibile) in righe) {
            val icona = radice.findViewById<ImageView>(iconaId)
            icona.visibility = if (visibile) View.VISIBLE else View.GONE
            radice.findViewById<View>(numeroId).visibility = if (visibile) View.VISIBLE else View.GONE
            // il primo gruppo visibile non ha margine, i successivi sono distanziati
            if (visibile && icona.layoutParams is ViewGroup.MarginLayoutParams) {
                val lp = icona.layoutParams as ViewGroup.MarginLayoutParams
                // Set on every call, so a row that moves between first and later position keeps no
                // stale margin.
                lp.marginStart = if (primoMostrato) 0 else distanziaPx
                // Reassigning layoutParams requests a new layout; changing the margin on lp alone
                // would not.
                icona.layoutParams = lp
            }
            // Hidden rows never flip this, so the first visible row always gets zero margin.
            if (visibile) primoMostrato = false
        }
    }
}
