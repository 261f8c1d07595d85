/*
 * Wraps the portal handler for customers' pending payments: it fetches the list of pending
 * payments and runs actions on a single one. Both public functions build a JSON request and pass
 * it to ChiamataPortale, using leggi for the list and post for actions. Each reply is turned into
 * an Esito that goes to the alTermine callback: Ok with parsed data, or Errore with a code and a
 * user message. A network failure is checked first. Messages for unrecognised codes come from
 * Riconsegna.messaggio.
 */
package com.renvilia.renvilia.classi

import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONObject

/**
 * Pagamenti in sospeso dei clienti: elenco e azioni tramite `PagamentiInSospeso.ashx`.
 */
object PagamentiInSospeso {

    /**
     * Because T is declared out, an Errore, typed Esito<Nothing>, can be passed wherever any
     * Esito<T> is expected.
     */
    sealed class Esito<out T> {
        class Ok<T>(val valore: T) : Esito<T>()
        class Errore(val codice: String, val messaggio: String) : Esito<Nothing>()
    }

    /** Esito di un'azione sul sospeso. */
    class EsitoAzione(
        val addebitato: Boolean,
        val clienteBloccato: Boolean,
        val giaChiuso: Boolean,
    )

    /**
     * Un pagamento in sospeso come lo restituisce il portale.
     */
    data class Sospeso(
        val idOrdine: String,
        val cliente: String,
        val email: String,
        val importo: BigDecimal,
        val motivo: String,
        val dal: Date?,
        val tentativi: Int,
        val ultimoTentativo: Date?,
        val linkInviato: Boolean,
        val tipoServizio: String,
        val dataRiconsegna: Date?,
        val punto: String,
        val clienteBloccato: Boolean,
        /** Vuoto se il portale non fornisce un link che inizi con "http". */
        val linkPagamento: String = "",
        /** Vuoto se il portale non fornisce un errore. */
        val ultimoErrore: String = "",
    )

    /**
     * Elenco dei sospesi restituito dal portale.
     */
    fun elenco(alTermine: (Esito<List<Sospeso>>) -> Unit) {
        val richiesta = JSONObject().put("azione", "elenco")
        ChiamataPortale.leggi("PagamentiInSospeso.ashx", richiesta) { r ->
            val j = r.json
            alTermine(
                when {
                    // The network case comes first, so a network failure always gets this fixed
                    // message, whatever the code or body.
                    r.rete -> Esito.Errore("RETE", "Impossibile caricare i pagamenti in sospeso.")
                    j == null || !r.ok -> Esito.Errore(r.codice, Riconsegna.messaggio(r.codice))
                    else -> {
                        val array = j.optJSONArray("sospesi")
                        // When "sospesi" is missing, the index range is empty and the result is an
                        // empty Ok list rather than an error. Elements that are not objects are
                        // dropped by mapNotNull.
                        val lista = (0 until (array?.length() ?: 0)).mapNotNull { i ->
                            val o = array?.optJSONObject(i) ?: return@mapNotNull null
                            // The importo field accepts a decimal comma, so "12,50" becomes 12.50;
                            // a missing or unparseable value becomes zero. A link is kept only if
                            // its trimmed text starts with "http". The literal text "null" in
                            // ultimo_errore counts as no error.
                            Sospeso(
                                idOrdine = o.optString("id_ordine"),
                                cliente = o.optString("cliente"),
                                email = o.optString("email"),
                                importo = o.optString("importo").replace(',', '.').toBigDecimalOrNull() ?: BigDecimal.ZERO,
                                motivo = o.optString("motivo"),
                                dal = data(o, "dal"),
                                tentativi = o.optInt("tentativi", 0),
                                ultimoTentativo = data(o, "ultimo_tentativo"),
                                linkInviato = o.optBoolean("link_inviato"),
                                tipoServizio = o.optString("tipo_servizio"),
                                dataRiconsegna = data(o, "data_riconsegna"),
                                punto = o.optString("punto"),
                                clienteBloccato = o.optBoolean("cliente_bloccato"),
                                linkPagamento = o.optString("link_pagamento").trim()
                                    .takeIf { it.startsWith("http") }.orEmpty(),
                                ultimoErrore = o.optString("ultimo_errore").trim()
                                    .takeIf { it != "null" }.orEmpty(),
                            )
                        }
                        Esito.Ok(lista)
                    }
                },
            )
        }
    }

    /**
     * Esegue un'azione su un sospeso.
     *
     * @param azione azione da inviare al portale.
     * @param sbloccaCliente inviato soltanto con l'azione "abbandona".
     * @param motivo inviato soltanto se non vuoto.
     */
    fun azione(
        azione: String,
        idOrdine: String,
        sbloccaCliente: Boolean = false,
        motivo: String? = null,
        alTermine: (Esito<EsitoAzione>) -> Unit,
    ) {
        val corpo = JSONObject()
            .put("azione", azione)
            .put("id_ordine", idOrdine)
        // sblocca_cliente is sent only with "abbandona", so sbloccaCliente has no effect on other
        // actions.
        if (azione == "abbandona") corpo.put("sblocca_cliente", sbloccaCliente)
        // A null, empty or whitespace-only motivo leaves the key out.
        if (!motivo.isNullOrBlank()) corpo.put("motivo", motivo)

        ChiamataPortale.post("PagamentiInSospeso.ashx", corpo) { r ->
            val j = r.json
            alTermine(
                when {
                    // The post may already have reached the portal, so this message asks the user
                    // to reload the list instead of assuming the action failed.
                    r.rete -> Esito.Errore("RETE", "Non so se l'operazione è andata a buon fine: ricarica l'elenco.")
                    // Unlike elenco, a missing body is checked before r.ok, so a failed reply
                    // without JSON yields RISPOSTA instead of its own code.
                    j == null -> Esito.Errore("RISPOSTA", "Il portale non ha risposto correttamente.")
                    // GIA_CHIUSO non è un errore: l'esito lo segnala con giaChiuso.
                    !r.ok && r.codice != "GIA_CHIUSO" -> when (r.codice) {
                        "EMAIL_MANCANTE" -> Esito.Errore(r.codice, "Il cliente non ha un indirizzo email.")
                        else -> Esito.Errore(r.codice, Riconsegna.messaggio(r.codice))
                    }
                    else -> Esito.Ok(
                        EsitoAzione(
                            addebitato = j.optBoolean("addebitato"),
                            clienteBloccato = j.optBoolean("cliente_bloccato"),
                            giaChiuso = r.codice == "GIA_CHIUSO",
                        ),
                    )
                },
            )
        }
    }

    private fun data(j: JSONObject, campo: String): Date? {
        // Both a missing key and an explicit JSON null give null without attempting to parse.
        if (!j.has(campo) || j.isNull(campo)) return null
        val s = j.optString(campo)
        // The patterns are tried in order and the first one that parses wins; XXX accepts offsets
        // such as "+02:00" or "Z". A fresh formatter is built for each attempt.
        for (fmt in listOf("yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd")) {
            try {
                return SimpleDateFormat(fmt, Locale.US).parse(s)
            } catch (e: Exception) { /* provo il formato successivo */ }
        }
        // This is reached only when none of the three patterns parses the text.
        return null
    }
}
