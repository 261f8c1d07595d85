/*
 * Walk-in booking through the portal's single endpoint: servizi lists the account's points and
 * bookable services, preventivo asks for a price and crea places the order. Each call builds a
 * JSON body whose "azione" field selects the operation and reports its result only through the
 * alTermine callback, as one of the sealed Esito classes. preventivo and crea go through chiama,
 * which retries on network or 5xx failures; servizi makes a single attempt through
 * ChiamataPortale.leggi. Replies are read with lenient helpers (importo, data) that turn missing
 * or unreadable fields into null, and portal error codes become user texts through messaggio.
 */
package com.renvilia.renvilia.classi

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan

import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

import kotlin.jvm.JvmStatic

import org.json.JSONObject

/**
 * Prenotazione al banco tramite il portale (ServizioDiretto.ashx):
 * `azione=servizi | preventivo | crea`.
 */
object ServizioDiretto {

    /**
     * All three calls use this one endpoint; only the "azione" value in the body tells them apart.
     */
    private const val ENDPOINT = "ServizioDiretto.ashx"

    /** Codice del servizio Bag Day. */
    const val BAG_DAY = "4"

    /** Codice del servizio Bag Time. */
    const val BAG_TIME = "3"

    // ------------------------------------------------------------------
    //  Tipi
    // ------------------------------------------------------------------

    class Punto(
        val id: String,
        val nome: String,
        val indirizzo: String,
        val servizi: List<String>,
        /** Giorno di ritiro proposto per servizio; null se il portale non lo manda. */
        val ritiroProposto: Map<String, Date>? = null,
        /** Il bagaglio fuori catalogo del punto. `null` = il punto non lo offre. */
        val personalizzato: Personalizzato? = null,
    )

    /** Il bagaglio fuori catalogo, col nome che gli da' il punto. */
    class Personalizzato(
        val nome: String,
        val gratuito: Boolean,
        val prezzo: BigDecimal?,
    )

    /**
     * Ok carries the point list already filtered to Bag Day and Bag Time; Errore holds a message
     * ready to show to the user.
     */
    sealed class EsitoServizi {
        class Ok(val attivo: Boolean, val punti: List<Punto>) : EsitoServizi()
        class Errore(val messaggio: String) : EsitoServizi()
    }

    /**
     * corpo turns these fields into the request body; numeroPersonalizzato is sent only when
     * servizio is BAG_DAY and the count is above zero.
     */
    data class Richiesta(
        val idPunto: String,
        val servizio: String,
        val numeroS: Int,
        val numeroL: Int,
        val riconsegnaPrevista: Date,
        /** Bagagli FUORI CATALOGO (tutti col [Personalizzato.nome] del punto). 0 = nessuno. */
        val numeroPersonalizzato: Int = 0,
    )

    /**
     * codice is either the portal's error code or one of the local codes "RETE" and "RISPOSTA".
     */
    sealed class EsitoPreventivo {
        class Ok(val preventivo: Preventivo) : EsitoPreventivo()
        class Errore(val codice: String, val messaggio: String) : EsitoPreventivo()
    }

    /** [consensoDati] = il consenso al trattamento dei dati dato dal cliente. */
    class Cliente(
        val email: String,
        val nome: String,
        val cognome: String,
        val telefono: String,
        val consensoDati: Boolean,
    )

    /**
     * On success idOrdine is never blank, because it falls back to the richiestaId that was sent.
     */
    sealed class EsitoCrea {
        class Ok(val idOrdine: String, val totale: BigDecimal?, val servizio: String) : EsitoCrea()
        class Errore(val codice: String, val messaggio: String) : EsitoCrea()
    }

    /**
     * Built only by leggiPreventivo: missing amounts become zero and a blank currency becomes
     * "EUR".
     */
    class Preventivo(
        val servizio: String,
        val deposito: Date?,
        val riconsegnaPrevista: Date?,
        val diventaBagDay: Boolean,
        val righe: List<PreventivoRiconsegna.Riga>,
        val totale: BigDecimal,
        val daIncassareOra: BigDecimal,
        val valuta: String,
    )

    // ------------------------------------------------------------------
    //  Le tre chiamate
    // ------------------------------------------------------------------

    /** Un nuovo id per [crea]: UUID senza trattini. */
    fun nuovaRichiestaId(): String = UUID.randomUUID().toString().replace("-", "")

    /** Legge i punti dell'account con i servizi prenotabili al banco. */
    fun servizi(alTermine: (EsitoServizi) -> Unit) {
        val corpo = JSONObject().put("azione", "servizi")
        /**
         * Single attempt with no retry, unlike preventivo and crea.
         */
        ChiamataPortale.leggi(ENDPOINT, corpo) { r ->
            val j = r.json
            alTermine(when {
                r.rete -> EsitoServizi.Errore("Impossibile leggere i servizi del punto. Controlla la connessione.")
                // A missing body and a failed reply both map through messaggio, so any code that
                // is not listed gets the generic "Errore del portale" text.
                j == null || !r.ok -> EsitoServizi.Errore(messaggio(r.codice))
                else -> {
                    val array = j.optJSONArray("punti")
                    // Campo mancante = non attivo.
                    val attivo = j.optBoolean("attivo", false)
                    // Entries of "punti" that are not JSON objects are dropped, and a missing
                    // array yields an empty list.
                    val punti = (0 until (array?.length() ?: 0)).mapNotNull { indice ->
                        val oggetto = array?.optJSONObject(indice) ?: return@mapNotNull null
                        // lista!! runs only when the range is non-empty, and the range is
                        // non-empty only when lista is non-null.
                        val lista = oggetto.optJSONArray("servizi")
                        Punto(
                            id = oggetto.optString("id_punto"),
                            nome = oggetto.optString("nome"),
                            indirizzo = oggetto.optString("indirizzo"),
                            // Si tengono solo Bag Day e Bag Time.
                            servizi = (0 until (lista?.length() ?: 0))
                                .map { lista!!.optString(it) }
                                .filter { it == BAG_DAY || it == BAG_TIME },
                            ritiroProposto = ritiriProposti(oggetto),
                            personalizzato = oggetto.optJSONObject("personalizzato")?.let { p ->
                                Personalizzato(
                                    nome = p.optString("nome").trim(),
                                    gratuito = p.optBoolean("gratuito"),
                                    prezzo = importo(p, "prezzo"),
                                )
                            }?.takeIf { it.nome.isNotEmpty() },
                        )
                        // Un punto senza servizi prenotabili non si mostra.
                    }.filter { it.servizi.isNotEmpty() }
                    // attivo and punti are read independently, so Ok can carry points even when
                    // attivo is false.
                    EsitoServizi.Ok(attivo, punti)
                }
            })
        }
    }

    /** Chiede al portale il prezzo della richiesta. */
    fun preventivo(richiesta: Richiesta, alTermine: (EsitoPreventivo) -> Unit) {
        val corpo = corpo("preventivo", richiesta)
        // tentativo starts at 1, so chiama can make up to four attempts in all.
        chiama(corpo, tentativo = 1) { r ->
            val j = r.json
            alTermine(when {
                r.rete -> EsitoPreventivo.Errore(
                    "RETE", "Impossibile calcolare il prezzo. Controlla la connessione e riprova.")
                // Checks run in order: network first, then missing body, then a non-ok status. A
                // failed reply without a body is therefore reported as RISPOSTA and not by its
                // code.
                j == null -> EsitoPreventivo.Errore("RISPOSTA", "Il portale non ha risposto correttamente.")
                !r.ok -> EsitoPreventivo.Errore(r.codice, messaggio(r.codice))
                else -> EsitoPreventivo.Ok(leggiPreventivo(j))
            })
        }
    }

    /**
     * Crea l'ordine. [richiestaId] (da nuovaRichiestaId) va riusato a ogni nuovo
     * tentativo: con lo stesso id non nasce un secondo ordine.
     */
    fun crea(
        richiesta: Richiesta,
        cliente: Cliente,
        richiestaId: String,
        alTermine: (EsitoCrea) -> Unit,
    ) {
        // Same fields as the quote, plus the customer data, consent and richiesta_id.
        val corpo = corpo("crea", richiesta)
            .put("email", cliente.email)
            .put("nome", cliente.nome)
            .put("cognome", cliente.cognome)
            .put("telefono", cliente.telefono)
            .put("richiesta_id", richiestaId)
            .put("consenso_dati", cliente.consensoDati)
        // A retry resends this same body, so every attempt carries the same richiesta_id.
        chiama(corpo, tentativo = 1) { r ->
            val j = r.json
            alTermine(when {
                // idempotente a richiesta_id: e' quella che evita la prenotazione doppia.
                r.rete -> EsitoCrea.Errore("RETE", "Non so se l'ordine è stato creato. Riprova: con gli stessi dati non ne nasce un secondo.")
                j == null -> EsitoCrea.Errore("RISPOSTA", "Il portale non ha risposto correttamente.")
                // The order id comes from "id_ordine" when present, otherwise from the client-side
                // richiestaId.
                !r.ok -> EsitoCrea.Errore(r.codice, messaggio(r.codice))
                else -> EsitoCrea.Ok(
                    idOrdine = j.optString("id_ordine").ifBlank { richiestaId },
                    totale = importo(j, "totale"),
                    servizio = j.optString("servizio"),
                )
            })
        }
    }

    /** Attese fra un tentativo e il successivo. */
    private val ATTESE_MS = longArrayOf(3000, 6000, 10000)
    /**
     * Created on first use; retry delays are posted to the main thread's looper.
     */
    private val principale by lazy { android.os.Handler(android.os.Looper.getMainLooper()) }

    /**
     * Recursive retry: each doubtful reply schedules the next attempt with tentativo + 1 and the
     * same callback.
     */
    private fun chiama(corpo: JSONObject, tentativo: Int, alTermine: (ChiamataPortale.Risposta) -> Unit) {
        ChiamataPortale.post(ENDPOINT, corpo) { r ->
            // Si ritenta solo su rete saltata o 5xx: un 4xx e' una risposta vera.
            val dubbio = r.rete || r.http >= 500
            // Example: attempt 1 fails with 503, so it waits ATTESE_MS[0] = 3000 ms. Attempts 2
            // and 3 wait 6000 and 10000 ms. At attempt 4 the value 4 exceeds 3, so that reply goes
            // to alTermine whatever it is. That makes at most four calls and 19 s of waiting.
            if (!dubbio || tentativo > ATTESE_MS.size) {
                alTermine(r)
            } else {
                // tentativo - 1 maps attempts 1 to 3 onto the three delays; the check above keeps
                // the index in range.
                principale.postDelayed({ chiama(corpo, tentativo + 1, alTermine) },
                    ATTESE_MS[tentativo - 1])
            }
        }
    }

    // ------------------------------------------------------------------
    //  Corpo
    // ------------------------------------------------------------------

    private fun corpo(azione: String, r: Richiesta) = JSONObject()
        .put("azione", azione)
        .put("id_punto", r.idPunto)
        .put("servizio", r.servizio)
        .put("numero_s", r.numeroS)
        .put("numero_l", r.numeroL)
        .put("riconsegna_prevista", iso(r.riconsegnaPrevista))
        // Solo per Bag Day e solo se ce ne sono.
        .apply { if (r.servizio == BAG_DAY && r.numeroPersonalizzato > 0) put("numero_personalizzato", r.numeroPersonalizzato) }

    // ------------------------------------------------------------------
    //  Lettura
    // ------------------------------------------------------------------

    internal fun leggiPreventivo(j: JSONObject): Preventivo {
        // A missing "righe" gives an empty list; entries that are not objects are skipped.
        val array = j.optJSONArray("righe")
        return Preventivo(
            servizio = j.optString("servizio"),
            deposito = data(j, "deposito"),
            riconsegnaPrevista = data(j, "riconsegna_prevista"),
            // false se il portale non manda il campo.
            diventaBagDay = j.optBoolean("diventa_bag_day"),
            righe = (0 until (array?.length() ?: 0)).mapNotNull { i ->
                val r = array?.optJSONObject(i) ?: return@mapNotNull null
                // A line without a readable "importo" counts as zero and does not drop the line.
                PreventivoRiconsegna.Riga(
                    descrizione = r.optString("descrizione"),
                    importo = importo(r, "importo") ?: BigDecimal.ZERO,
                    tipo = r.optString("tipo"),
                )
            },
            totale = importo(j, "totale") ?: BigDecimal.ZERO,
            daIncassareOra = importo(j, "da_incassare_ora") ?: BigDecimal.ZERO,
            valuta = j.optString("valuta").ifBlank { "EUR" },
        )
    }

    /** null se il campo manca; altrimenti solo i servizi con una data leggibile. */
    internal fun ritiriProposti(p: JSONObject): Map<String, Date>? {
        // Returns null when "ritiro_proposto" is missing. An object that is present but has no
        // readable dates gives an empty map.
        val oggetto = p.optJSONObject("ritiro_proposto") ?: return null
        // Example: {"4": a valid timestamp, "3": "x"} becomes a map holding only "4". Keys other
        // than the two service codes are ignored.
        return listOf(BAG_DAY, BAG_TIME)
            .mapNotNull { s -> data(oggetto, s)?.let { s to it } }
            .toMap()
    }

    // ------------------------------------------------------------------
    //  Date e importi
    // ------------------------------------------------------------------

    private fun iso(d: Date) = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(d)

    /** Accetta anche la virgola come separatore decimale. */
    internal fun importo(j: JSONObject, campo: String): BigDecimal? {
        // Both an absent key and an explicit JSON null give null.
        if (!j.has(campo) || j.isNull(campo)) return null
        // Example: "12,50" becomes "12.50" and then 12.50. A number 7.5 is read as the string
        // "7.5". Text such as "abc" gives null.
        return j.optString(campo).trim().replace(',', '.').toBigDecimalOrNull()
    }

    /**
     * Returns null for an absent or null field and for text that neither pattern accepts.
     */
    private fun data(j: JSONObject, campo: String): Date? {
        if (!j.has(campo) || j.isNull(campo)) return null
        val v = j.optString(campo)
        // The pattern without milliseconds is tried first. A value such as "…:05.123+01:00" fails
        // it at the dot and is then read by the second pattern.
        for (pattern in listOf("yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX")) {
            // A parse failure throws, and runCatching swallows it. The return inside the lambda
            // leaves data directly, because runCatching is inline.
            runCatching { return SimpleDateFormat(pattern, Locale.US).parse(v) }
        }
        // Reached only when both patterns have failed.
        return null
    }

    // ------------------------------------------------------------------
    //  Messaggistica
    // ------------------------------------------------------------------

    /** Testo per l'utente di un codice d'errore del portale. */
    fun messaggio(codice: String): String = when (codice) {
        "PARAMETRI_MANCANTI" -> "Richiesta incompleta."
        "PUNTO_NON_TROVATO" -> "Punto non trovato."
        "TARIFFA_MANCANTE" -> "Manca la tariffa del punto per questo servizio: avvisa Deposito Esempio."
        "SERVIZIO_NON_VALIDO" -> "Scegli Bag Day o Bag Time."
        "BAGAGLI_NON_VALIDI" -> "Da 1 a 20 bagagli in tutto, compresi i personalizzati."
        "PERSONALIZZATO_NON_DISPONIBILE" -> "Questo punto non accetta più il bagaglio personalizzato: toglilo e ricalcola."
        "DATA_NON_VALIDA" -> "Il ritiro deve essere fra 15 minuti e 60 giorni da adesso."
        "EMAIL_NON_VALIDA" -> "Controlla l'email del cliente."
        "SERVIZIO_DIRETTO_DISATTIVATO" -> "La prenotazione per i clienti al banco non è attiva per il tuo account."
        "NON_AUTORIZZATO" -> "Il tuo account non può prenotare per questo punto."
        "SERVIZIO_NON_ATTIVO" -> "Questo servizio non è attivo per il punto."
        "PUNTO_CHIUSO_AL_RITIRO" -> "Il punto è chiuso il giorno del ritiro: scegli un altro giorno o riaprilo da Profilo › Chiusure del punto."
        "PUNTO_CHIUSO_OGGI" -> "Oggi il punto risulta chiuso: riaprilo da Profilo › Chiusure del punto."
        "ERRORE_INTERNO" -> "Il portale non riesce a completare l'operazione in questo momento. Riprova tra poco."
        else -> "Errore del portale ($codice)."
    }

    /** Aggiunge sotto [stato] l'etichetta DIRETTO, piu' piccola e in grassetto, se [diretto]. */
        @JvmStatic
        fun conEtichetta(stato: CharSequence, diretto: Boolean): CharSequence {
            // When diretto is false, the same CharSequence comes back unchanged, with no copy or
            // spans.
            if (!diretto) return stato
            return SpannableStringBuilder(stato).apply {
                append("\n")
                // The start is taken after the newline, so the spans cover only the label text.
                val inizio = length
                append("DIRETTO")
                // The label is drawn at three quarters of the surrounding text size;
                // EXCLUSIVE_EXCLUSIVE keeps later appended text out of the spans.
                setSpan(RelativeSizeSpan(0.75f), inizio, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                setSpan(StyleSpan(Typeface.BOLD), inizio, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
}
