package com.renvilia.renvilia.classi

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.renvilia.renvilia.R

/**
 * Pulsanti delle pagine informative, che aprono la pagina corrispondente sul portale,
 * ed etichetta della versione.
 */
object LinkInfo {

    /**
     * Keys are view ids, so each button opens exactly one page; the order of the entries does not
     * matter.
     */
    private val PAGINE = mapOf(
        R.id.btnComaFunziona to "https://portale-bagagli.example/ComeFunziona.aspx",
        R.id.btnAboutUs to "https://portale-bagagli.example/about",
        R.id.btnFaq to "https://portale-bagagli.example/faq",
        R.id.btnPrivacy to "https://portale-bagagli.example/Privacy",
        R.id.btnTermini to "https://portale-bagagli.example/terms"
    )

    /** Cabla i pulsanti presenti in [radice] (una schermata può averne solo alcuni)
     *  e scrive la versione. */
    fun collega(radice: View) {
        // Buttons missing from this layout are skipped without error. The click uses the view's
        // own context.
        PAGINE.forEach { (id, url) ->
            radice.findViewById<Button?>(id)?.setOnClickListener {
                radice.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }
        }
        // Screens without the label are left unchanged.
        radice.findViewById<TextView?>(R.id.lblVersione)?.text =
            "Versione: 1.4.17"
    }
}
