/*
 * Builds JSON requests that register or cancel compensation payments on the portal, and turns each
 * reply into a result type passed to the caller's callback. registra assembles the body once and
 * hands it to invia. On a network failure, invia re-posts the same body after 3 seconds through a
 * main-looper handler, for at most three attempts. Reply codes are split into correctable errors
 * (DA_CORREGGERE) and plain errors, each paired with a user message from messaggio. annulla posts
 * once and never retries.
 */
package com.renvilia.renvilia.classi

import android.os.Handler
import android.os.Looper

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/** Registrazione e annullamento dei pagamenti dei compensi sul portale. Per "non fatturare"
 *  la data del documento è la data di pagamento. */
object PagamentiCompensi {

    /**
     * For this document value, registra sends an empty document number, uses the payment date as
     * the document date and sends "0.00" as the amount.
     */
    const val NON_FATTURARE = "non_fatturare"

    data class Voce(val idOrdine: String, val ruolo: String)

    class Registrazione(
        val beneficiarioTipo: String,
        val beneficiarioId: String,
        val voci: List<Voce>,
        val documento: String,
        val numeroDocumento: String,
        val dataDocumento: Date,
        val dataPagamento: Date,
        val importo: BigDecimal,               // ignorato per non fatturare: si invia 0.00
        val note: String,
        val forzaNumero: Boolean
    )

    /**
     * The amounts in Ok are null when the reply lacks the field, holds JSON null or holds text
     * that can't be parsed (see importo).
     */
    sealed class Esito {
        class Ok(val pagamentoId: String, val importoCompensi: BigDecimal?,
                 val importoPagato: BigDecimal?, val voci: Int) : Esito()
        /** Errori recuperabili con una correzione (numero duplicato, note mancanti, …). */
        class DaCorreggere(val codice: String, val messaggio: String) : Esito()
        class Errore(val codice: String, val messaggio: String) : Esito()
    }

    sealed class EsitoAnnulla {
        class Ok(val vociLiberate: Int) : EsitoAnnulla()
        class Errore(val messaggio: String) : EsitoAnnulla()
    }

    private val principale = Handler(Looper.getMainLooper())

    private fun giorno(d: Date): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(d)

    fun registra(r: Registrazione, alTermine: (Esito) -> Unit) {
        val nonFatturare = r.documento == NON_FATTURARE
        // The request id is generated once here, so every retry made by invia carries the same id.
        // An amount of 12.345 is sent as "12.35" (two decimals, HALF_UP).
        val corpo = JSONObject()
            .put("azione", "registra")
            .put("richiesta_id", UUID.randomUUID().toString())  // stabile nei tentativi
            .put("beneficiario_tipo", r.beneficiarioTipo)
            .put("beneficiario_id", r.beneficiarioId)
            .put("voci", JSONArray(r.voci.map { JSONObject()
                .put("id_ordine", it.idOrdine).put("ruolo", it.ruolo) }))
            .put("documento", r.documento)
            .put("numero_documento", if (nonFatturare) "" else r.numeroDocumento)
            .put("data_documento", giorno(if (nonFatturare) r.dataPagamento else r.dataDocumento))
            .put("data_pagamento", giorno(r.dataPagamento))
            .put("importo", if (nonFatturare) "0.00" else
                r.importo.setScale(2, RoundingMode.HALF_UP).toPlainString())
            .put("note", r.note)
            .put("forza_numero", r.forzaNumero)
        invia(corpo, 1, alTermine)
    }

    /**
     * tentativo starts at 1. Because the retry check is tentativo < 3, network failures on
     * attempts 1 and 2 are retried and the third is reported, so the body is posted at most three
     * times, 3 seconds apart.
     */
    private fun invia(corpo: JSONObject, tentativo: Int, alTermine: (Esito) -> Unit) {
        ChiamataPortale.post("PagamentiCompensi.ashx", corpo) { r ->
            if (r.rete && tentativo < 3) {   // errore di rete: si riprova dopo 3 secondi con lo stesso corpo
                principale.postDelayed({ invia(corpo, tentativo + 1, alTermine) }, 3000)
                return@post
            }
            val j = r.json
            val esito = when {
                // The outcome of a payment that failed on the network three times is unknown, so
                // the message asks the user to reload before trying again.
                r.rete -> Esito.Errore("RETE",
                    "Non so se il pagamento è stato registrato. Ricarica l'elenco prima di riprovare.")
                j == null -> Esito.Errore("RISPOSTA",
                    "Il portale non ha risposto correttamente.")
                // ok is checked only after the null-JSON case, so a successful reply without a
                // JSON body still produces the RISPOSTA error.
                r.ok -> Esito.Ok(
                    pagamentoId = j.optString("pagamento_id"),
                    importoCompensi = importo(j, "importo_compensi"),
                    importoPagato = importo(j, "importo_pagato"),
                    voci = j.optInt("totale_voci", 0)
                )
                // Only the codes in DA_CORREGGERE become DaCorreggere. Any other code, such as
                // VOCE_GIA_PAGATA, NON_AUTORIZZATO or an unknown one, becomes Errore.
                r.codice in DA_CORREGGERE -> Esito.DaCorreggere(r.codice, messaggio(r.codice))
                else -> Esito.Errore(r.codice, messaggio(r.codice))
            }
            alTermine(esito)
        }
    }

    private val DA_CORREGGERE = setOf("PARAMETRI_MANCANTI", "DOCUMENTO_NON_VALIDO",
        "DATA_NON_VALIDA", "IMPORTO_NON_VALIDO", "NOTE_OBBLIGATORIE", "NUMERO_DUPLICATO")

    fun annulla(pagamentoId: String, motivo: String, alTermine: (EsitoAnnulla) -> Unit) {
        val corpo = JSONObject().put("azione", "annulla")
            .put("pagamento_id", pagamentoId).put("motivo", motivo)
        ChiamataPortale.post("PagamentiCompensi.ashx", corpo) { r ->
            val j = r.json
            alTermine(when {
                r.rete -> EsitoAnnulla.Errore("Non so se l'annullamento è andato a buon fine: ricarica l'elenco.")
                // A missing JSON body and a non-ok reply both map through messaggio.
                j == null || !r.ok -> EsitoAnnulla.Errore(messaggio(r.codice))
                else -> EsitoAnnulla.Ok(j.optInt("voci_liberate", 0))
            })
        }
    }

    /**
     * A comma decimal separator is accepted, so "1,50" becomes 1.50. A field that is absent, JSON
     * null or not numeric yields null.
     */
    private fun importo(j: JSONObject, campo: String): BigDecimal? {
        if (!j.has(campo) || j.isNull(campo)) return null
        val s = j.optString(campo)
        return s.trim().replace(',', '.').toBigDecimalOrNull()
    }

    /**
     * Any unlisted code falls back to a generic message that includes the code, so "X" gives
     * "Errore del portale (X)."
     */
    fun messaggio(codice: String): String = when (codice) {
        "NON_AUTORIZZATO"      -> "Solo l'Admin può registrare i pagamenti."
        "PARAMETRI_MANCANTI"   -> "Compila documento, numero, date e importo."
        "VOCE_NON_VALIDA"      -> "Alcuni ordini selezionati non appartengono a questo beneficiario. Ricarico l'elenco."
        "VOCE_GIA_PAGATA"      -> "Alcuni ordini selezionati risultano già pagati. Ricarico l'elenco."
        "DOCUMENTO_NON_VALIDO" -> "Scegli fattura, autofattura o non fatturare."
        "DATA_NON_VALIDA"      -> "Le date non possono essere nel futuro."
        "IMPORTO_NON_VALIDO"   -> "L'importo deve essere maggiore di zero."
        "NOTE_OBBLIGATORIE"    -> "L'importo pagato è diverso dalla somma dei compensi: scrivi nelle note il motivo."
        "NUMERO_DUPLICATO"     -> "Questo numero di documento è già stato usato quest'anno."
        "PAGAMENTO_NON_TROVATO"-> "Pagamento non trovato."
        "ERRORE_INTERNO"       -> "Il portale non riesce a completare l'operazione in questo momento. Riprova tra poco."
        else                   -> "Errore del portale (${codice})."
    }
}
