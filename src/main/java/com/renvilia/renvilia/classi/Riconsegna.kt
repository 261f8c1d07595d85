package com.renvilia.renvilia.classi

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * Chiamate al portale per la gestione della riconsegna.
 *
 * Qui si chiedono soltanto il preventivo e l'esecuzione, e si gestisce il caso
 * in cui la rete cada nel mezzo. I nuovi tentativi vengono programmati su
 * [principale].
 */
object Riconsegna {

    /** Operazioni che il negozio può chiedere. */
    const val PROLUNGA = "prolunga"
    const val CHIUDI = "chiudi"

    /** Decisioni che il negozio può prendere all'esecuzione del preventivo. */
    const val ADDEBITA = "addebita"
    const val LINK_PAGAMENTO = "link_pagamento"
    const val CONFERMA = "conferma"
    const val SENZA_ADDEBITO = "senza_addebito"
    const val INCASSATO_DAL_PUNTO = "incassato_dal_punto"

    /**
     * Codici con cui il portale rifiuta l'addebito in modo esplicito.
     */
    private val RIFIUTI = setOf(
        "ADDEBITO_RIFIUTATO",
        "AUTENTICAZIONE_RICHIESTA",
        "NESSUN_METODO"
    )

    /**
     * Attese tra un tentativo e il successivo, in millisecondi.
     */
    private val ATTESE_MS = longArrayOf(3_000L, 6_000L, 10_000L)

    /**
     * Every retry is scheduled on the main thread through this handler, which is created on first
     * use.
     */
    internal val principale by lazy { Handler(Looper.getMainLooper()) }

    /**
     * A new formatter is made on each call because SimpleDateFormat is not thread-safe. XXX writes
     * the offset as, for example, +01:00, and Locale.US keeps the digits ASCII.
     */
    private fun iso(data: Date): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(data)

    // ── Preventivo ───────────────────────────────────────────────────────────

    /**
     * Chiede al portale quanto costa prolungare o chiudere lo stoccaggio.
     *
     * @param riconsegnaEffettiva quando la cosa torna al cliente; vale solo per
     *   [CHIUDI].
     */
    fun preventivo(
        idOrdine: String,
        operazione: String,
        riconsegnaEffettiva: Date?,
        alTermine: (EsitoPreventivo) -> Unit
    ) {
        val corpo = JSONObject()
            .put("id_ordine", idOrdine)
            .put("operazione", operazione)
        // The return date is sent only when closing, and a date passed with PROLUNGA is ignored.
        if (operazione == CHIUDI && riconsegnaEffettiva != null) {
            corpo.put("riconsegna_effettiva", iso(riconsegnaEffettiva))
        }
        // The same body object is sent again on every retry.
        chiediPreventivo(corpo, operazione, 1, alTermine)
    }

    private fun chiediPreventivo(
        corpo: JSONObject,
        operazione: String,
        tentativo: Int,
        alTermine: (EsitoPreventivo) -> Unit
    ) {
        ChiamataPortale.post("PreventivoRiconsegna.ashx", corpo) { r ->
            // Solo un errore di rete o del server vale la pena di ritentare:
            // per un rifiuto esplicito non cambia nulla riprovare.
            val riprova = (r.rete || r.http >= 500) && tentativo <= ATTESE_MS.size
            if (riprova) {
                principale.postDelayed(
                    { chiediPreventivo(corpo, operazione, tentativo + 1, alTermine) },
                    ATTESE_MS[tentativo - 1]
                )
                return@post
            }

            val j = r.json
            alTermine(
                when {
                    // A network failure is checked first, so it wins over any partial JSON.
                    r.rete -> EsitoPreventivo.Errore(
                        "RETE",
                        "Impossibile calcolare il preventivo. Controlla la connessione e riprova."
                    )
                    // A 404 without JSON means the quote endpoint is not available on the portal.
                    // Any other reply that lacks JSON is reported as malformed.
                    j == null -> EsitoPreventivo.Errore(
                        "RISPOSTA",
                        if (r.http == 404)
                            "Il calcolo dei prezzi non è ancora attivo sul portale."
                        else
                            "Il portale non ha risposto correttamente."
                    )
                    !r.ok -> EsitoPreventivo.Errore(r.codice, messaggio(r.codice))
                    else -> EsitoPreventivo.Ok(leggiPreventivo(j, operazione))
                }
            )
        }
    }

    // ── Esecuzione ───────────────────────────────────────────────────────────

    /**
     * Esegue il preventivo precedentemente ottenuto.
     *
     * Se l'esito resta incerto (rete, errore del server o operazione in corso)
     * si ritenta; esauriti i tentativi si controlla sull'ordine se l'esecuzione
     * risulta registrata.
     */
    fun esegui(
        idOrdine: String,
        operazione: String,
        preventivoId: String,
        azione: String,
        motivo: String?,
        alTermine: (EsitoEsecuzione) -> Unit
    ) {
        tenta(idOrdine, operazione, preventivoId, azione, motivo, 1, alTermine)
    }

    private fun tenta(
        idOrdine: String,
        operazione: String,
        preventivoId: String,
        azione: String,
        motivo: String?,
        tentativo: Int,
        alTermine: (EsitoEsecuzione) -> Unit
    ) {
        // idOrdine is not part of the request and is used only for the fallback check on the
        // order.
        val corpo = JSONObject()
            .put("preventivo_id", preventivoId)
            .put("azione", azione)
        // A null or blank reason is left out of the request instead of being sent empty.
        if (!motivo.isNullOrBlank()) corpo.put("motivo", motivo)

        ChiamataPortale.post("EseguiRiconsegna.ashx", corpo) { r ->
            // Esito incerto (rete, 5xx o IN_CORSO): si ritenta e, esauriti i
            // tentativi, si controlla sull'ordine.
            val incertezza = r.rete || r.codice == "IN_CORSO" || r.http >= 500
            if (incertezza) {
                if (tentativo <= ATTESE_MS.size) {
                    principale.postDelayed(
                        { tenta(idOrdine, operazione, preventivoId, azione, motivo, tentativo + 1, alTermine) },
                        ATTESE_MS[tentativo - 1]
                    )
                } else {
                    // After four uncertain answers the order document decides. If the order does
                    // not show this preventivo, the operator is told the outcome is unknown and
                    // warned not to charge again, rather than being told it failed.
                    verificaSullOrdine(idOrdine, operazione, preventivoId) { esito ->
                        alTermine(
                            esito
                                ?: EsitoEsecuzione.Errore(
                                    "RETE",
                                    "Non so se l'operazione è andata a buon fine. " +
                                        "Riapri l'ordine fra poco per controllare: non ripetere l'addebito."
                                )
                        )
                    }
                }
                return@post
            }

            val j = r.json
            alTermine(
                when {
                    j == null -> EsitoEsecuzione.Errore(
                        "RISPOSTA",
                        "Il portale non ha risposto correttamente."
                    )
                    r.ok -> EsitoEsecuzione.Ok(
                        addebitato = j.optBoolean("addebitato"),
                        importoAddebitato = importo(j, "importo_addebitato"),
                        linkInviato = j.optBoolean("link_inviato"),
                        clienteBloccato = j.optBoolean("cliente_bloccato"),
                        nuovaRiconsegna = data(j, "nuova_riconsegna")
                    )
                    // Only the codes in RIFIUTI become Rifiutato. Every other code is an Errore.
                    r.codice in RIFIUTI -> EsitoEsecuzione.Rifiutato(
                        r.codice, messaggio(r.codice)
                    )
                    else -> EsitoEsecuzione.Errore(r.codice, messaggio(r.codice))
                }
            )
        }
    }

    /**
     * Controlla sull'ordine se l'esecuzione del preventivo risulta registrata.
     * Passa `null` se la lettura non riesce o il preventivo non compare.
     */
    private fun verificaSullOrdine(
        idOrdine: String,
        operazione: String,
        preventivoId: String,
        alTermine: (EsitoEsecuzione.Ok?) -> Unit
    ) {
        FirebaseFirestore.getInstance()
            .collection("Ordini_Clienti").document(idOrdine)
            .get()
            .addOnSuccessListener { ordine ->
                alTermine(
                    esitoRegistrato(
                        ordine, operazione, preventivoId
                    )
                )
            }
            .addOnFailureListener { e ->
                Log.w("Riconsegna", "Verifica dell'ordine $idOrdine non riuscita", e)
                // A failed read gives the same null as a missing preventivo, so the caller shows
                // the "unknown outcome" message.
                alTermine(null)
            }
    }

    /**
     * Ricostruisce l'esito dell'esecuzione di [preventivoId] a partire da ciò
     * che il portale ha registrato sull'ordine. `null` se quel preventivo
     * non compare.
     */
    internal fun esitoRegistrato(
        ordine: DocumentSnapshot,
        operazione: String,
        preventivoId: String
    ): EsitoEsecuzione.Ok? =
        esitoRegistrato(
            ordine.get("Riconsegna_Registro"),
            ordine.get("Proroghe"),
            operazione,
            preventivoId
        )

    /** Stessa ricostruzione sui valori letti dal documento. */
    fun esitoRegistrato(
        riconsegnaRegistro: Any?,
        proroghe: Any?,
        operazione: String,
        preventivoId: String
    ): EsitoEsecuzione.Ok? {
        val registri = if (operazione == CHIUDI) {
            // CHIUDI has a single register map. A value that is missing or not a map gives an
            // empty list and so a null result. For other operations, non-map entries in Proroghe
            // are dropped.
            listOfNotNull(riconsegnaRegistro as? Map<*, *>)
        } else {
            (proroghe as? List<*>)
                ?.filterIsInstance<Map<*, *>>()
                ?: emptyList()
        }

        // lastOrNull takes the most recent entry for this preventivo if the register holds it more
        // than once.
        val voce = registri.lastOrNull { it["Preventivo"] == preventivoId } ?: return null
        val azione = voce["Azione"] as? String
        // Only Azione and Importo are read from the register entry. So clienteBloccato is always
        // false and nuovaRiconsegna is always null, even when the portal's direct reply would have
        // set them.
        return EsitoEsecuzione.Ok(
            addebitato = azione == ADDEBITA,
            importoAddebitato = (voce["Importo"] as? String)
                ?.replace(',', '.')
                ?.toBigDecimalOrNull(),
            linkInviato = azione == LINK_PAGAMENTO,
            clienteBloccato = false,
            nuovaRiconsegna = null
        )
    }

    // ── Lettura ──────────────────────────────────────────────────────────────

    private fun leggiPreventivo(j: JSONObject, operazione: String): PreventivoRiconsegna {
        val righe = j.optJSONArray("righe")
        val metodo = j.optJSONObject("metodo_pagamento")
        val ammesse = j.optJSONArray("azioni_ammesse")
        return PreventivoRiconsegna(
            id = j.optString("preventivo_id"),
            operazione = operazione,
            tipoServizio = j.optString("tipo_servizio"),
            diventaBagDay = j.optBoolean("diventa_bag_day"),
            righe = if (righe == null) emptyList() else (0 until righe.length()).mapNotNull { i ->
                righe.optJSONObject(i)?.let { r ->
                    PreventivoRiconsegna.Riga(
                        descrizione = r.optString("descrizione"),
                        importo = importo(r, "importo") ?: BigDecimal.ZERO,
                        tipo = r.optString("tipo")
                    )
                }
            },
            giaPagato = importo(j, "gia_pagato"),
            daAddebitare = importo(j, "da_addebitare") ?: BigDecimal.ZERO,
            valuta = j.optString("valuta").ifBlank { "EUR" },
            giorniRitardo = j.optInt("giorni_ritardo", 0),
            nuovaRiconsegna = data(j, "nuova_riconsegna"),
            metodoPagamento = metodo?.optString("descrizione")?.takeIf { it.isNotBlank() },
            metodoRiaddebitabile = metodo?.optBoolean("riaddebitabile") == true,
            clienteBloccato = j.optBoolean("cliente_bloccato"),
            motivoBlocco = j.optString("motivo_blocco").takeIf { it.isNotBlank() && it != "null" },
            azioniAmmesse = if (ammesse == null) emptySet()
                else (0 until ammesse.length()).map { ammesse.optString(it) }.toSet(),
            servizioDiretto = j.optBoolean("servizio_diretto")
        )
    }

    private fun importo(j: JSONObject, campo: String): BigDecimal? {
        // Absent, JSON null and unparsable values all give null. For example, "12,50" becomes
        // 12.50.
        if (!j.has(campo) || j.isNull(campo)) return null
        // Importo letto come testo, accettando anche la virgola come separatore decimale.
        return j.optString(campo).trim().replace(',', '.').toBigDecimalOrNull()
    }

    private fun data(j: JSONObject, campo: String): Date? {
        if (!j.has(campo) || j.isNull(campo)) return null
        val s = j.optString(campo)
        // The second-precision pattern is tried first. If the value has milliseconds, the '.'
        // makes that parse fail and the second pattern is used. A value neither pattern accepts
        // gives null.
        for (formato in listOf("yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX")) {
            try {
                return SimpleDateFormat(formato, Locale.US).parse(s)
            } catch (_: Exception) {
            }
        }
        return null
    }

    // ── Messaggi ─────────────────────────────────────────────────────────────

    /** Messaggio per l'operatore corrispondente al codice d'errore del portale. */
    fun messaggio(codice: String): String = when (codice) {
        "ADDEBITO_RIFIUTATO" -> "La carta del cliente ha rifiutato l'addebito."
        "AUTENTICAZIONE_RICHIESTA" -> "La banca del cliente chiede una conferma che non si può dare senza di lui."
        "NESSUN_METODO" -> "Il cliente non ha un metodo di pagamento riaddebitabile."
        "PREVENTIVO_SCADUTO" -> "Il preventivo è scaduto: ricalcolo l'importo."
        "DATA_NON_VALIDA" -> "La data di riconsegna non è valida: non può essere prima del ritiro né nel futuro."
        "STATO_CAMBIATO" -> "L'ordine è stato aggiornato da qualcun altro nel frattempo."
        "AZIONE_NON_AMMESSA" -> "Operazione non permessa per questo ordine."
        "STATO_NON_AMMESSO" -> "L'ordine non è in uno stato che permette questa operazione."
        "NON_AUTORIZZATO" -> "Il tuo account non può gestire questo ordine."
        "ORDINE_NON_TROVATO" -> "Ordine non trovato sul portale."
        "PARAMETRI_MANCANTI" -> "Richiesta incompleta."
        "ERRORE_INTERNO" -> "Il portale non riesce a completare l'operazione in questo momento. Riprova tra poco."
        else -> "Errore del portale ($codice)."
    }

    // ── Esiti ────────────────────────────────────────────────────────────────

    sealed class EsitoPreventivo {
        class Ok(val preventivo: PreventivoRiconsegna) : EsitoPreventivo()
        class Errore(val codice: String, val messaggio: String) : EsitoPreventivo()
    }

    sealed class EsitoEsecuzione {
        class Ok(
            val addebitato: Boolean,
            val importoAddebitato: BigDecimal?,
            val linkInviato: Boolean,
            val clienteBloccato: Boolean,
            val nuovaRiconsegna: Date?
        ) : EsitoEsecuzione()

        /** Rifiuto esplicito dell'addebito da parte del portale. */
        class Rifiutato(val codice: String, val messaggio: String) : EsitoEsecuzione()

        class Errore(val codice: String, val messaggio: String) : EsitoEsecuzione()
    }
}
