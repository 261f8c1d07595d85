package com.renvilia.renvilia.classi

import android.os.Handler
import android.os.Looper
import android.util.Log

import com.google.firebase.auth.FirebaseAuth

import okhttp3.Authenticator
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONObject

import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Ponte unico verso il portale.
 *
 * Le richieste partono allegando il token Firebase in
 * "Authorization: Bearer ...".
 */
object ChiamataPortale {
 
    private const val TAG = "ChiamataPortale"
 
    private const val BASE = "https://www.portale.example/gestori/"
 
    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(90, TimeUnit.SECONDS)
            .authenticator(Authenticator.NONE)
            .build()
    }
 
    private val principale: Handler by lazy { Handler(Looper.getMainLooper()) }
    private val JSON = "application/json; charset=utf-8".toMediaType()
 
    /**
     * Esito di una chiamata. [rete] distingue il caso "non sono proprio riuscito
     * a parlare col server" (true) dal caso "ho parlato e mi ha risposto" (false).
     */
    class Risposta(
        val http: Int,
        val json: JSONObject?,
        val rete: Boolean
    ) {
        // True only when the reply contains "ok": true; a null json or a missing field count as
        // failure.
        val ok get() = json?.optBoolean("ok", false) == true
        // Returns "" both when json is null and when codice is absent.
        val codice get() = json?.optString("codice") ?: ""
    }
 
    /**
     * Manda una richiesta al portale col token Firebase. Le risposte del
     * portale arrivano al callback sul thread principale.
     *
     * Se non c'è nessuno loggato, o il token è vuoto, il callback riceve subito
     * 401 NON_AUTORIZZATO senza che la richiesta parta; se il token non si
     * riesce a ottenere, riceve un errore di rete.
     */
    fun post(endpoint: String, corpo: JSONObject, alTermine: (Risposta) -> Unit) {
        // With no current user the whole chain is null, so the elvis branch answers 401 and no
        // request is sent. getIdToken(false) does not force a token refresh.
        FirebaseAuth.getInstance().currentUser?.getIdToken(false)
            ?.addOnSuccessListener { risultato ->
                val token = risultato.token
                if (token.isNullOrBlank()) {
                    alTermine(
                        Risposta(
                            401,
                            JSONObject().put("ok", false).put("codice", "NON_AUTORIZZATO"),
                            false
                        )
                    )
                } else {
                    invia(endpoint, corpo, token, alTermine)
                }
            }
            ?.addOnFailureListener { e ->
                Log.w(TAG, "Token non disponibile per $endpoint", e)
                // http 0 with rete=true means no server answer exists; leggi retries this case.
                alTermine(Risposta(0, null, true))
            }
            ?: alTermine(
                Risposta(
                    401,
                    JSONObject().put("ok", false).put("codice", "NON_AUTORIZZATO"),
                    false
                )
            )
    }
 
    /**
     * Il token arriva come stringa, già ottenuto da post().
     */
    private fun invia(
        endpoint: String, corpo: JSONObject, token: String, alTermine: (Risposta) -> Unit
    ) {
        val request = Request.Builder()
            .url(System.getProperty("renvilia.portale.base", BASE) + endpoint)
            .header("Authorization", "Bearer $token")
            .post(corpo.toString().toRequestBody(JSON))
            .build()
 
        // OkHttp runs these callbacks on its own threads, so each result is posted to principale
        // and alTermine runs on the main thread.
        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.w(TAG, "$endpoint: chiamata fallita", e)
                principale.post { alTermine(Risposta(0, null, true)) }
            }
 
            override fun onResponse(call: Call, response: Response) {
                // use closes the response. A missing body becomes "", which then fails parsing
                // like any other non-JSON reply.
                val raw = response.use { it.body?.string().orEmpty() }
                // A non-JSON reply gives a null json, so ok is false and codice is "", but http
                // still holds the real status.
                val json = try {
                    JSONObject(raw)
                } catch (e: Exception) {
                    Log.w(TAG, "$endpoint: risposta non JSON (HTTP ${response.code}): ${raw.take(200)}")
                    null
                }
                Log.d(TAG, "$endpoint: http=${response.code} codice=${json?.optString("codice")} messaggio=${json?.optString("messaggio")}")
                principale.post { alTermine(Risposta(response.code, json, false)) }
            }
        })
    }
 
    // ─── Lettura del portale, con ripresa se la rete fallisce o il server
    //     risponde con un errore 5xx ──────────────────────────────────────────
 
    // Attese fra un tentativo di lettura e il successivo, in ms.
    val ATTESE_LETTURA_MS = longArrayOf(3_000, 6_000, 10_000)
 
    /**
     * Come post(), ma se la rete fallisce o il portale risponde con un errore
     * 5xx riprova dopo le attese di [ATTESE_LETTURA_MS]. Le altre risposte, e
     * quella dell'ultimo tentativo, arrivano al chiamante così come sono.
     */
    fun leggi(endpoint: String, corpo: JSONObject, alTermine: (Risposta) -> Unit) =
        leggi(endpoint, corpo, 1, alTermine)

    internal fun leggi(
        endpoint: String, corpo: JSONObject, tentativo: Int, alTermine: (Risposta) -> Unit
    ) {
        // tentativo starts at 1 and a retry happens while it is at most 3, so there are up to four
        // calls, with waits of 3, 6 and then 10 seconds. Only network failures and 5xx are
        // retried. 4xx replies and non-JSON replies go straight to the caller.
        post(endpoint, corpo) { r ->
            if ((r.rete || r.http >= 500) && tentativo <= ATTESE_LETTURA_MS.size) {
                principale.postDelayed(
                    { leggi(endpoint, corpo, tentativo + 1, alTermine) },
                    ATTESE_LETTURA_MS[tentativo - 1]
                )
            } else {
                alTermine(r)
            }
        }
    }
 
}
