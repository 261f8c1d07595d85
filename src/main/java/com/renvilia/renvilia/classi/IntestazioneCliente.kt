package com.renvilia.renvilia.classi

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan

/**
 * Testo di intestazione della scheda operazione: nome e cognome del cliente in grassetto.
 *
 * Se il nome salvato termina con l'e-mail, l'e-mail viene tolta dal nome e mostrata sotto,
 * su una riga più piccola. Se non c'è nome si mostra l'e-mail in grassetto.
 */
object IntestazioneCliente {

    @JvmStatic
    fun testo(nomeCognomeCliente: String?, emailCliente: String?): CharSequence {
        val nome = nomeCognomeCliente?.trim().orEmpty()
        val email = emailCliente?.trim().orEmpty()
        // Example: if nome is "N E" and email is "E", this gives a bold "N" and a smaller "E" on
        // the next line.
        val nomeGiaContieneEmail = email.isNotEmpty() && nome.endsWith(email)
        val nomeVisibile = if (nomeGiaContieneEmail) nome.removeSuffix(email).trim() else nome
        return SpannableStringBuilder().apply {
            when {
                // When both are empty, the result is an empty string with an empty bold span.
                nomeVisibile.isEmpty() -> grassetto(this, email)
                !nomeGiaContieneEmail -> grassetto(this, nomeVisibile)
                else -> {
                    grassetto(this, nomeVisibile)
                    append("\n")
                    // start is taken after the newline, so the smaller size covers only the
                    // e-mail.
                    val start = length
                    append(email)
                    setSpan(RelativeSizeSpan(TAGLIA_RIGA_EMAIL), start, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
        }
    }

    /** Dimensione relativa della riga dell'e-mail. */
    private const val TAGLIA_RIGA_EMAIL = 0.88f

    /**
     * EXCLUSIVE_EXCLUSIVE keeps text appended later from picking up the bold style.
     */
    private fun grassetto(sb: SpannableStringBuilder, parte: String) {
        val start = sb.length
        sb.append(parte)
        sb.setSpan(StyleSpan(Typeface.BOLD), start, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}
