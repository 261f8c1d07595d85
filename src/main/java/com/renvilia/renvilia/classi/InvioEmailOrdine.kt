package com.renvilia.renvilia.classi

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import okhttp3.Authenticator
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Spedizione di un template email legato all'ordine tramite l'endpoint del portale.
 * Il numero di foto allegate è riportato in [Esito.fotoAllegate].
 */
object InvioEmailOrdine {

    private const val TAG = "InvioEmailOrdine"
    private const val URL_INVIO_EMAIL =
        "https://www.portale-bagagli.example/gestori/InvioEmailOrdine.ashx"

    /** Template email per bagagli depositati. */
    const val EMAIL_BAGAGLI_DEPOSITATI = 53

    /** Template email per bag time depositato. */
    const val EMAIL_BAG_TIME_DEPOSITATO = 59

    /** @param inviata false se l'email non è partita; in quel caso [messaggio] spiega
     *  il motivo in forma breve, da mostrare all'operatore così com'è.
     *  @param fotoAllegate quante foto sono state allegate secondo il portale; -1 se non noto. */
    data class Esito(val inviata: Boolean, val messaggio: String?, val fotoAllegate: Int)

    /**
     * OkHttp callbacks run on a background thread; results are posted here so alTermine always
     * runs on the main thread.
     */
    private val principale = Handler(Looper.getMainLooper())

    /**
     * Chiede al portale l'invio del template `numeroEmail` per l'ordine `idOrdine`, autenticando
     * la richiesta con il token dell'utente corrente. `alTermine` riceve l'esito.
     */
    fun invia(idOrdine: String, numeroEmail: Int, alTermine: (Esito) -> Unit) {
        /**
         * Without a user, alTermine is called synchronously, before invia returns.
         */
        val utente = FirebaseAuth.getInstance().currentUser
        if (utente == null) {
            Log.w(TAG, "Invio email senza operatore autenticato")
            alTermine(Esito(false, "operatore non autenticato", -1))
            return
        }
        /**
         * false reuses the cached token and refreshes it only when it has expired. Task listeners
         * without an executor run on the main thread.
         */
        utente.getIdToken(false)
            .addOnSuccessListener { risultato ->
                val token = risultato.token
                if (token.isNullOrBlank()) {
                    Log.w(TAG, "Token di autenticazione vuoto")
                    alTermine(Esito(false, "token non disponibile", -1))
                    return@addOnSuccessListener
                }
                chiamaEndpoint(token, idOrdine, numeroEmail, alTermine)
            }
            .addOnFailureListener { e ->
                Log.w(TAG, "Impossibile ottenere il token di autenticazione", e)
                alTermine(Esito(false, "token non disponibile", -1))
            }
    }

    private fun chiamaEndpoint(token: String, idOrdine: String, numeroEmail: Int, alTermine: (Esito) -> Unit) {
        // Only idOrdine needs encoding; numeroEmail is an Int and the language is fixed.
        val url = System.getProperty("renvilia.portale.email", URL_INVIO_EMAIL) + "?idordine=${Uri.encode(idOrdine)}" +
                "&numeroemail=$numeroEmail&lingua=IT"
        val richiesta = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $token")
            .build()
        httpClient.newCall(richiesta).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.w(TAG, "Chiamata di invio email fallita", e)
                principale.post { alTermine(Esito(false, "problema di rete", -1)) }
            }

            override fun onResponse(call: Call, response: Response) {
                // use() closes the response; the body is read here on the OkHttp thread, before
                // the post. A connection that drops while the body arrives ends as a failure.
                val corpo = try {
                    response.use { it.body?.string().orEmpty() }
                } catch (e: IOException) {
                    onFailure(call, e)
                    return
                }
                var ok = false
                var codice = ""
                var messaggio: String? = null
                var fotoAllegate = -1
                // A body that is not JSON, such as an HTML error page, leaves ok false and codice
                // empty. MotivoPerOperatore then maps it through the "" branch, where HTTP 404
                // gets its own message.
                try {
                    val json = JSONObject(corpo)
                    // Success comes only from the JSON "ok" field, not from the HTTP status, so a
                    // 200 without "ok": true counts as not sent.
                    ok = json.optBoolean("ok", false)
                    codice = json.optString("codice")
                    messaggio = json.optString("messaggio").takeIf { it.isNotBlank() }
                    fotoAllegate = json.optInt("foto_allegate", -1)
                } catch (e: Exception) {
                    Log.w(TAG, "Risposta non interpretabile dall'endpoint email " +
                            "(HTTP ${response.code}): ${corpo.take(200)}", e)
                }
                Log.d(TAG, "Esito invio email: ordine=$idOrdine template=$numeroEmail " +
                        "http=${response.code} ok=$ok codice=$codice foto_allegate=$fotoAllegate " +
                        "messaggio=${messaggio ?: "-"}")
                // The portal's messaggio is only logged; the operator always sees the fixed phrase
                // mapped from codice.
                val motivo = if (ok) null else MotivoPerOperatore(codice, response.code)
                principale.post { alTermine(Esito(ok, motivo, fotoAllegate)) }
            }
        })
    }

    /**
     * Frase breve per l'operatore a partire dal codice restituito dall'endpoint;
     * `http` è il codice HTTP della risposta.
     */
    private fun MotivoPerOperatore(codice: String, http: Int): String = when (codice) {
        "NON_AUTORIZZATO" -> "il tuo account non può inviare email"
        "EMAIL_MANCANTE" -> "il cliente non ha un indirizzo email"
        "SMTP_FALLITO" -> "errore temporaneo del portale"
        "TEMPLATE_NON_TROVATO", "PARAMETRI_MANCANTI" -> "errore di configurazione del portale"
        "ORDINE_NON_TROVATO" -> "ordine non trovato sul portale"
        "ERRORE_INTERNO" -> "errore temporaneo del portale"
        "" -> if (http == 404) "servizio email non disponibile" else "risposta non valida dal portale"
        else -> "errore del portale ($codice)"
    }

    /**
     * Built lazily on the first send. Authenticator.NONE means a 401 is not retried and arrives as
     * a normal response, mapped through codice.
     */
    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(90, TimeUnit.SECONDS)
            .authenticator(Authenticator.NONE)
            .build()
    }
}
