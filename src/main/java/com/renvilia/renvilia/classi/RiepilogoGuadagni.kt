/*
 * Fetches an earnings summary for a date range from a portal endpoint and turns its JSON into a
 * Riepilogo delivered as an Esito. carica gets the signed-in Firebase user's ID token, then chiama
 * sends an authenticated GET with the range as query parameters through a shared lazy OkHttp
 * client. Connection failures and 5xx replies are retried by ritenta, which waits on the
 * main-thread Handler using the delays in ChiamataPortale.ATTESE_LETTURA_MS. interpreta maps the
 * body to an Esito, and network-path results are posted to the main thread before the callback
 * runs.
 */
package com.renvilia.renvilia.classi

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import java.io.IOException
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.Authenticator
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

/**
 * Legge il riepilogo dei guadagni dal portale (`RiepilogoVendite.ashx`).
 */
object RiepilogoGuadagni {

    private const val TAG = "RiepilogoGuadagni"
    /**
     * Default endpoint; chiama uses the system property renvilia.portale.riepilogo instead when it
     * is set.
     */
    private const val URL = "https://www.portale.example/gestori/RiepilogoVendite.ashx"

    /**
     * One client is shared by every call. Authenticator.NONE means a 401 is not retried with
     * credentials, so it reaches interpreta as an ordinary response.
     */
    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(45, TimeUnit.SECONDS)
            .authenticator(Authenticator.NONE)
            .build()
    }

    /**
     * Every network-path result and every retry delay goes through this Handler, so alTermine runs
     * on the main thread and each retry starts from there.
     */
    private val principale by lazy { Handler(Looper.getMainLooper()) }

    /** Riga di riepilogo per un ordine. */
    class Voce(
        val idOrdine: String,
        val data: Date?,
        val dataTesto: String,
        val cliente: String,
        val tipoServizio: String,
        val importoBase: BigDecimal?,
        val compenso: BigDecimal?,
        val ruolo: String,
        val pagato: Boolean?,
        val beneficiarioId: String,
        val beneficiario: String,
        val beneficiarioTipo: String,
        val codiceSconto: String,
        /** Documento di pagamento collegato all'ordine, se presente. */
        val pagamento: Pagamento?,
        /** True quando l'ordine non va fatturato. */
        val nonFatturato: Boolean = false,
        /** Compenso calcolato; se assente, il compenso. */
        val compensoCalcolato: BigDecimal? = compenso,
        /** Motivo indicato dal portale; vuoto se assente. */
        val motivo: String = "",
        /** Trattenuta del gruppo, se presente. */
        val trattenutaGruppo: BigDecimal? = null,
        /** Sconto indicato dal portale; vuoto se assente. */
        val sconto: String = "")

    /** Documento di pagamento collegato a un ordine. */
    class Pagamento(
        val id: String,
        val documento: String,
        val numeroDocumento: String,
        val dataDocumento: Date?,
        val dataPagamento: Date?,
        val importoPagato: BigDecimal?)

    /**
     * Totale per beneficiario nel periodo. [totale] è null se non determinabile.
     */
    class Beneficiario(
        val tipo: String,
        val id: String,
        val nome: String,
        val ragioneSociale: String,
        val totale: BigDecimal?,
        val ordini: Int,
        /** Documento preferito dal beneficiario. */
        val documentoPreferito: String = "",
        /** Prossimo numero di autofattura; null se assente o vuoto. */
        val prossimoNumeroAutofattura: String? = null)

    /**
     * Errore carries a message ready to show the user, not a technical code.
     */
    sealed class Esito {
        class Ok(val riepilogo: Riepilogo) : Esito()
        class Errore(val messaggio: String) : Esito()
    }

    /**
     * Riepilogo del periodo restituito dal portale. [beneficiari] è null
     * quando la risposta non li contiene.
     */
    class Riepilogo(
        val totaleCompenso: BigDecimal?,
        val totaleOrdini: Int,
        val valuta: String,
        val voci: List<Voce>,
        val beneficiari: List<Beneficiario>?,
        val totaleMediatori: BigDecimal?,
        val totaleFornitori: BigDecimal?,
        val totaleGruppi: BigDecimal? = null,
        /** Vero quando la risposta contiene `totale_gruppo`. */
        val vistaGruppo: Boolean = false,
        val totaleGruppo: BigDecimal? = null,
        val totaleMediatoriGruppo: BigDecimal? = null,
        val totaleServiziDiretti: BigDecimal? = null,
        val totaleIncassato: BigDecimal? = null) {

        /**
         * True even for an empty list. In group view beneficiari is always built from the rows, so
         * this is true there while vistaAdmin is false.
         */
        val conBeneficiari: Boolean get() = beneficiari != null
        /** True quando ci sono beneficiari e non è la vista di gruppo. */
        val vistaAdmin: Boolean get() = beneficiari != null && !vistaGruppo
    }

    /** Carica il riepilogo del periodo con il token dell'utente, ritentando i guasti transitori. */
    fun carica(dal: Date, al: Date, alTermine: (Esito) -> Unit) {
        // With no signed-in user the error reaches alTermine synchronously on the caller's thread,
        // unlike the asynchronous paths below.
        val utente = FirebaseAuth.getInstance().currentUser
        if (utente == null) {
            alTermine(Esito.Errore("Accesso scaduto: esci e rientra nell'app."))
            return
        }

        // Passing false does not force a refresh: a cached token still valid is reused. Task
        // listeners added without an executor run on the main thread.
        utente.getIdToken(false)
            .addOnSuccessListener { tokenResult ->
                val token = tokenResult.token
                if (token.isNullOrBlank()) {
                    alTermine(Esito.Errore("Accesso scaduto: esci e rientra nell'app."))
                    return@addOnSuccessListener
                }
                // Starts the first attempt. The same token is reused for every retry.
                chiama(token, dal, al, alTermine)
            }
            .addOnFailureListener { erroreToken ->
                Log.w(TAG, "Token non disponibile", erroreToken)
                // A token failure is reported at once and is never retried.
                alTermine(Esito.Errore("Impossibile verificare l'accesso. Controlla la connessione."))
            }
    }

    private fun chiama(
        token: String,
        dal: Date,
        al: Date,
        alTermine: (Esito) -> Unit,
        tentativo: Int = 1
    ) {
        // A retry is allowed while tentativo is at most the array size, so there are size + 1
        // attempts in all. For a two-element array, attempts 1 and 2 may retry and attempt 3 is
        // final. This also keeps attese[tentativo - 1] in ritenta within bounds.
        val attese = ChiamataPortale.ATTESE_LETTURA_MS
        val ancora = tentativo <= attese.size

        // A new formatter is built on each call, so no SimpleDateFormat is shared across threads.
        // Locale.US keeps the digits ASCII, and the range is formatted in the device's default
        // time zone.
        val formato = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val indirizzo = System.getProperty("renvilia.portale.riepilogo", URL).toHttpUrl().newBuilder()
            .addQueryParameter("dal", formato.format(dal))
            .addQueryParameter("al", formato.format(al))
            .build()

        val richiesta = Request.Builder()
            .url(indirizzo)
            .header("Authorization", "Bearer $token")
            .build()

        // OkHttp calls these callbacks on its own worker thread, which is why the results are
        // posted to principale.
        httpClient.newCall(richiesta).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.w(TAG, "Chiamata dei guadagni fallita (tentativo $tentativo)", e)
                // Any IOException, including a timeout, is retried until the attempts run out.
                // Only then does the user see the connection error.
                if (ancora) {
                    ritenta(attese, tentativo, token, dal, al, alTermine)
                    return
                }
                principale.post {
                    alTermine(Esito.Errore("Impossibile caricare i guadagni. Controlla la connessione e riprova."))
                }
            }

            override fun onResponse(call: Call, response: Response) {
                val http = response.code
                // The body is read and closed here, before any retry, so each attempt releases its
                // connection. A connection that drops while the body arrives counts as a failure.
                val corpo = try {
                    // If the body is null, the result is an empty string. interpreta then fails to
                    // parse it as JSON and reports an error based on the HTTP status.
                    response.use { it.body?.string().orEmpty() }
                } catch (e: IOException) {
                    onFailure(call, e)
                    return
                }

                // Only 5xx replies are retried. A 4xx reply, or a 5xx on the last attempt, still
                // goes to interpreta, which can read a JSON error body with its codice.
                if (http >= 500 && ancora) {
                    ritenta(attese, tentativo, token, dal, al, alTermine)
                    return
                }

                // Parsing runs on the OkHttp thread; only the callback is moved to the main
                // thread.
                val esito = interpreta(http, corpo)
                principale.post { alTermine(esito) }
            }
        })
    }

    private fun ritenta(
        attese: LongArray,
        tentativo: Int,
        token: String,
        dal: Date,
        al: Date,
        alTermine: (Esito) -> Unit
    ) = principale.postDelayed({
        // The delay after attempt n is attese[n - 1]. For example, after attempt 1 fails, the code
        // waits attese[0] and then runs attempt 2.
        chiama(token, dal, al, alTermine, tentativo + 1)
    }, attese[tentativo - 1])

    /**
     * Checks run in order: a body that is not JSON gives an error chosen by HTTP status, then ok
     * false gives an error chosen by codice. Otherwise orders, beneficiaries and totals are built.
     * When the JSON has ok true, the HTTP status is not checked.
     */
    private fun interpreta(http: Int, corpo: String): Esito {
        val json = try {
            JSONObject(corpo)
        } catch (e: Exception) {
            // Only the first 200 characters of the body are logged.
            Log.w(TAG, "Risposta non JSON dai guadagni (HTTP $http): ${corpo.take(200)}")
            return Esito.Errore(
                when (http) {
                    404 -> "La sezione guadagni non è ancora attiva sul portale."
                    else -> "Il portale non ha risposto correttamente. Riprova più tardi."
                })
        }

        // A missing ok field counts as false, so any JSON object without it is treated as an
        // error.
        if (!json.optBoolean("ok", false)) {
            val codice = json.optString("codice")
            Log.w(TAG, "Guadagni: http=$http codice=$codice messaggio=${json.optString("messaggio")}")
            return Esito.Errore(
                when (codice) {
                    "AUTENTICAZIONE_RICHIESTA" -> "Accesso scaduto: esci e rientra nell'app."
                    "NON_AUTORIZZATO" -> "Il tuo ruolo non ha una sezione guadagni."
                    "ERRORE_INTERNO" -> "Il portale non riesce a calcolare i guadagni in questo momento. Riprova tra poco."
                    "PARAMETRI_MANCANTI" -> "Periodo non valido."
                    else -> json.optString("messaggio").ifBlank { "Errore del portale ($codice)." }
                })
        }

        // If ordini is missing, voci stays empty. Entries that are not JSON objects are skipped
        // without error.
        val elementi = json.optJSONArray("ordini")
        val voci = ArrayList<Voce>()
        for (indice in 0 until (elementi?.length() ?: 0)) {
            val elemento = elementi?.optJSONObject(indice) ?: continue
            // The raw text is kept as dataTesto, while data is parsed from its first ten
            // characters only.
            val dataTesto = elemento.optString("data")
            voci += Voce(
                idOrdine = elemento.optString("idOrdine"),
                data = leggiData(dataTesto),
                dataTesto = dataTesto,
                cliente = elemento.optString("cliente"),
                tipoServizio = elemento.optString("tipoServizio"),
                importoBase = importo(elemento, "importoBase"),
                compenso = importo(elemento, "compenso"),
                ruolo = elemento.optString("ruolo_compenso"),
                pagato = if (elemento.has("pagato") && !elemento.isNull("pagato")) elemento.optBoolean("pagato") else null,
                beneficiarioId = elemento.optString("beneficiario_id"),
                beneficiario = elemento.optString("beneficiario"),
                beneficiarioTipo = elemento.optString("beneficiario_tipo"),
                codiceSconto = elemento.optString("codice_sconto").trim(),
                pagamento = elemento.optJSONObject("pagamento")?.let {
                    // A Pagamento is built only when pagamento is a JSON object; otherwise the
                    // field is null.
                    Pagamento(
                        id = it.optString("id"),
                        documento = it.optString("documento"),
                        numeroDocumento = it.optString("numero_documento"),
                        dataDocumento = leggiData(it.optString("data_documento")),
                        dataPagamento = leggiData(it.optString("data_pagamento")),
                        importoPagato = importo(it, "importo_pagato"))
                },
                nonFatturato = elemento.optBoolean("non_fatturato", false)
                    || elemento.optJSONObject("pagamento")?.optString("documento") == PagamentiCompensi.NON_FATTURARE,
                compensoCalcolato = importo(elemento, "compenso_calcolato") ?: importo(elemento, "compenso"),
                motivo = elemento.optString("motivo").trim(),
                trattenutaGruppo = importo(elemento, "trattenuta_gruppo"),
                sconto = elemento.optString("sconto").trim())
        }

        // Con totale_gruppo i beneficiari si ricavano dalle voci,
        // altrimenti si leggono dall'elenco "beneficiari".
        val vistaGruppo = json.has("totale_gruppo")
        // JSONObject.has is true even when totale_gruppo is JSON null. In that case the view is
        // still the group view, but totaleGruppo is null.
        val beneficiari = if (vistaGruppo) {
            BeneficiariDalleRighe(voci)
        } else {
            // If the array is missing, beneficiari is null, which makes conBeneficiari false.
            json.optJSONArray("beneficiari")?.let { arr ->
            val lista = ArrayList<Beneficiario>()
            for (i in 0 until arr.length()) {
                val e = arr.optJSONObject(i) ?: continue
                lista += Beneficiario(
                    tipo = e.optString("tipo"),
                    id = e.optString("id"),
                    nome = e.optString("nome"),
                    ragioneSociale = e.optString("ragione_sociale"),
                    totale = importo(e, "totale"),
                    ordini = e.optInt("ordini", 0),
                    documentoPreferito = e.optString("documento_preferito"),
                    prossimoNumeroAutofattura = if (e.isNull("prossimo_numero_autofattura")) null
                        else e.optString("prossimo_numero_autofattura").takeIf(String::isNotBlank))
            }
            lista
            }
        }
        val riepilogo = Riepilogo(
            totaleCompenso = importo(json, "totale_compenso"),
            totaleOrdini = json.optInt("totale_ordini", voci.map { it.idOrdine }.distinct().size),
            valuta = json.optString("valuta").ifBlank { "EUR" },
            voci = voci,
            beneficiari = beneficiari,
            totaleMediatori = importo(json, "totale_mediatori"),
            totaleFornitori = importo(json, "totale_fornitori"),
            totaleGruppi = importo(json, "totale_gruppi"),
            vistaGruppo = vistaGruppo,
            totaleGruppo = importo(json, "totale_gruppo"),
            totaleMediatoriGruppo = importo(json, "totale_mediatori_gruppo"),
            totaleServiziDiretti = importo(json, "totale_servizi_diretti"),
            totaleIncassato = importo(json, "totale_incassato"))
        return Esito.Ok(riepilogo)
    }

    /**
     * Raggruppa le voci per beneficiario sommando i compensi, dal totale più alto.
     */
    fun BeneficiariDalleRighe(voci: List<Voce>): List<Beneficiario> =
        voci.groupBy { it.beneficiarioId }
            .map { (id, righe) ->
                Beneficiario(
                    tipo = righe.first().beneficiarioTipo,
                    id = id,
                    nome = righe.first().beneficiario,
                    ragioneSociale = "",
                    totale = righe.fold(BigDecimal.ZERO) { acc, v -> acc.add(v.compenso ?: BigDecimal.ZERO) },
                    ordini = righe.map { it.idOrdine }.distinct().size)
            }
            .sortedByDescending { it.totale }

    /**
     * Legge un importo anche quando il portale lo restituisce come stringa,
     * accettando la virgola decimale. Un campo assente o null restituisce null.
     */
    private fun importo(json: JSONObject, campo: String): BigDecimal? {
        // Numbers and strings both pass through optString. A number such as 12.5 becomes "12.5",
        // and "12,50" becomes "12.50". Text that cannot be parsed gives null rather than an error.
        if (!json.has(campo) || json.isNull(campo)) return null
        return json.optString(campo).trim().replace(',', '.').toBigDecimalOrNull()
    }

    private fun leggiData(testo: String): Date? {
        // Shorter text cannot hold a yyyy-MM-dd date. A timestamp that has a time part after the
        // first ten characters is parsed by its date part only.
        if (testo.length < 10) return null
        return try {
            // The parse uses the device's default time zone, so the Date is local midnight of that
            // day.
            SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(testo.substring(0, 10))
        } catch (e: Exception) {
            // Any parse error gives null, so one bad date does not cause the whole summary to
            // fail.
            null
        }
    }
}
