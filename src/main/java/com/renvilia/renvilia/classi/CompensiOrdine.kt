/*
 * Fetches from the portal the compensation recognised for one order and turns it into display
 * lines. carica sends the order id and maps the reply to an Esito. A network failure, a missing
 * JSON body (with 404 singled out) or a reply not marked ok each become Errore; any other reply is
 * parsed by leggi into a Compensi. righe then formats a Compensi as a header line followed by one
 * line per Voce. Amounts are read as BigDecimal, and a comma is accepted as the decimal separator.
 */
package com.renvilia.renvilia.classi

import com.renvilia.renvilia.RiconsegnaBottomSheet
import java.math.BigDecimal
import org.json.JSONObject

/**
 * I compensi che il portale riconosce per un singolo ordine.
 */
object CompensiOrdine {

    data class Voce(
        /** "punto", "gruppo" oppure "fornitore". */
        val tipo: String,
        val nome: String,
        val ruoli: List<String>,
        /** Come il compenso viene guadagnato per quell'ordine. */
        val descrizione: String,
        val compenso: BigDecimal,
    )

    data class Compensi(
        val importoPagato: BigDecimal,
        /** Se è il punto a incassare l'importo dal cliente. */
        val servizioDiretto: Boolean,
        /** False finché gli importi sono solo una stima. */
        val definitivo: Boolean,
        val valuta: String,
        val voci: List<Voce>,
    )

    /**
     * Outcome handed to the callback of carica; each call delivers either Ok with the parsed
     * amounts or Errore with a user-facing message.
     */
    sealed class Esito {
        class Ok(val compensi: Compensi) : Esito()
        class Errore(val messaggio: String) : Esito()
    }

    fun carica(idOrdine: String, alTermine: (Esito) -> Unit) {
        val richiesta = JSONObject().put("id_ordine", idOrdine)
        ChiamataPortale.leggi("CompensiOrdine.ashx", richiesta) { r ->
            val json = r.json
            // Branch order matters: the network flag is checked first, then a missing body, then
            // the ok flag. So a 404 with no body gets its own message, while a JSON body with ok
            // false uses the message chosen by r.codice.
            alTermine(when {
                r.rete -> Esito.Errore("Impossibile leggere i compensi dell'ordine.")
                json == null -> Esito.Errore(
                    if (r.http == 404) "I compensi dell'ordine non sono ancora attivi sul portale."
                    else "Il portale non ha risposto correttamente.")
                !r.ok -> Esito.Errore(Riconsegna.messaggio(r.codice))
                else -> Esito.Ok(leggi(json))
            })
        }
    }

    internal fun leggi(j: JSONObject): Compensi {
        val arr = j.optJSONArray("voci")
        // A missing "voci" array gives an empty list, and entries that are not objects are dropped
        // by mapNotNull, so the list can be shorter than the array.
        val voci = (0 until (arr?.length() ?: 0)).mapNotNull { i ->
            val o = arr!!.optJSONObject(i) ?: return@mapNotNull null
            val ruoli = o.optJSONArray("ruoli")
            Voce(
                tipo = o.optString("beneficiario_tipo"),
                nome = o.optString("nome"),
                ruoli = (0 until (ruoli?.length() ?: 0)).map { ruoli!!.optString(it) },
                descrizione = o.optString("descrizione"),
                compenso = importo(o, "compenso") ?: BigDecimal.ZERO,
            )
        }
        return Compensi(
            importoPagato = importo(j, "importo_pagato") ?: BigDecimal.ZERO,
            servizioDiretto = j.optBoolean("servizio_diretto"),
            // Se il portale non lo indica, gli importi sono considerati definitivi.
            definitivo = j.optBoolean("definitivo", true),
            valuta = j.optString("valuta").ifBlank { "EUR" },
            voci = voci,
        )
    }

    /** Le righe così come vanno mostrate, in italiano e già col prezzo. */
    fun righe(c: Compensi): List<String> {
        // The same " (stima)" suffix goes on the header and on every voce while definitivo is
        // false.
        val stima = if (c.definitivo) "" else " (stima)"
        val testa = "${if (c.servizioDiretto) "Incassato dal punto" else "Importo pagato"}: " +
            RiconsegnaBottomSheet.Importo(c.importoPagato, c.valuta) + stima
        val voci = c.voci.map { v ->
            val ruolo = when {
                v.tipo == "gruppo" -> "Gruppo"
                v.tipo == "fornitore" -> "Fornitore"
                "segnalazione" in v.ruoli -> "Mediatore"
                else -> "Punto"
            }
            // With a blank description and roles ["ritiro", "segnalazione"], this gives "ritiro +
            // segnalazione".
            val come = v.descrizione.ifBlank { v.ruoli.joinToString(" + ") }
            "$ruolo: ${v.nome.ifBlank { "senza nome" }} - $come " +
                RiconsegnaBottomSheet.Importo(v.compenso, c.valuta) + stima
        }
        // The header always comes first, so the result is never empty even when there are no voci.
        return listOf(testa) + voci
    }

    private fun importo(j: JSONObject, campo: String): BigDecimal? {
        // A missing field, a JSON null and unparseable text all give null, so the caller picks the
        // default; for example " 12,50 " parses to 12.50.
        if (!j.has(campo) || j.isNull(campo)) return null
        return j.optString(campo).trim().replace(',', '.').toBigDecimalOrNull()
    }
}
