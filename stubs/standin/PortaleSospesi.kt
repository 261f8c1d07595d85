/*
 * STAND-IN for the company's portal: PagamentiInSospeso.ashx (elenco, riprova, reinvia_link,
 * incassato_altrove, abbandona). Not part of the app. A pending payment lives on its order as the
 * map "Pagamento_In_Sospeso" (Importo, Motivo, Dal, Tentativi, Ultimo_Tentativo, Ultimo_Errore,
 * Link_Inviato, Link_Pagamento, Stato "aperto"/"incassato"/"abbandonato", Blocca_Cliente); a client
 * is blocked while one of its orders has a pending payment with Blocca_Cliente true.
 */
package standin

import com.google.firebase.Timestamp
import standin.Portale.Richiesta
import standin.Portale.Risposta
import standin.Portale.errore
import standin.Portale.ok
import java.math.BigDecimal

object PortaleSospesi {

    @Suppress("UNCHECKED_CAST")
    fun sospeso(ordine: Map<String, Any?>): MutableMap<String, Any?>? =
        ordine["Pagamento_In_Sospeso"] as? MutableMap<String, Any?>

    /** Il cliente dell'ordine ha un sospeso che lo blocca, su questo o su un altro ordine. */
    fun clienteBloccato(ordine: Map<String, Any?>): Boolean {
        val cliente = Portale.id(ordine["Cliente"]) ?: return false
        return Archivio.collezione("Ordini_Clienti").values
            .any { Portale.id(it["Cliente"]) == cliente && sospeso(it)?.get("Blocca_Cliente") == true }
    }

    /** Apre (o accresce) il sospeso dell'ordine e manda il link di pagamento al cliente. */
    fun apri(idOrdine: String, ordine: MutableMap<String, Any?>, importo: BigDecimal, motivo: String, rifiuti: Int) {
        val adesso = Timestamp.now()
        val vecchio = sospeso(ordine)?.takeIf { it["Stato"] == "aperto" }
        val s = vecchio ?: LinkedHashMap<String, Any?>().apply {
            put("Importo", "0.00"); put("Motivo", motivo); put("Dal", adesso); put("Tentativi", 0L)
        }
        s["Importo"] = Portale.euro(Portale.importo(s["Importo"]) + importo)
        if (rifiuti > 0) {
            s["Tentativi"] = (s["Tentativi"] as? Long ?: 0L) + rifiuti
            s["Ultimo_Tentativo"] = adesso
            s["Ultimo_Errore"] = "Carta rifiutata"
        }
        s["Link_Inviato"] = true
        s["Stato"] = "aperto"
        s["Blocca_Cliente"] = true
        ordine["Pagamento_In_Sospeso"] = s
        mandaLink(idOrdine, ordine)
    }

    /** Manda al cliente il link per pagare il sospeso; false se il cliente non ha un'email. */
    private fun mandaLink(idOrdine: String, ordine: Map<String, Any?>): Boolean {
        val email = Portale.cliente(ordine)?.get("Email") as? String
        if (email.isNullOrBlank()) return false
        sospeso(ordine)?.put("Link_Pagamento", "http://127.0.0.1:${Portale.porta}/paga/$idOrdine")
        Portale.postaInviata += Portale.Mail(email, "link_pagamento", idOrdine, "IT", 0)
        return true
    }

    fun rispondi(r: Richiesta): Risposta {
        val chi = r.chi!!
        if (r.testo("azione") == "elenco") {
            val sospesi = Archivio.collezione("Ordini_Clienti")
                .filter { (_, o) -> sospeso(o)?.get("Stato") == "aperto" && Portale.vede(chi, o) }
                .map { (id, o) ->
                    val s = sospeso(o)!!
                    mapOf(
                        "id_ordine" to id,
                        "cliente" to Portale.nomeCliente(o),
                        "email" to Portale.cliente(o)?.get("Email"),
                        "importo" to Portale.euro(Portale.importo(s["Importo"])),
                        "motivo" to s["Motivo"],
                        "dal" to Portale.data(s["Dal"])?.let(Portale::iso),
                        "tentativi" to (s["Tentativi"] as? Long ?: 0L),
                        "ultimo_tentativo" to Portale.data(s["Ultimo_Tentativo"])?.let(Portale::iso),
                        "link_inviato" to (s["Link_Inviato"] == true),
                        "tipo_servizio" to Portale.tipoServizio(o),
                        "data_riconsegna" to Portale.data(o["Data_Ora_Riconsegna"])?.let(Portale::iso),
                        "punto" to Portale.id(o["Mediatore_Ritiro"])?.let { Portale.nome("Anagrafica_Mediatori/$it") },
                        "cliente_bloccato" to clienteBloccato(o),
                        "link_pagamento" to s["Link_Pagamento"],
                        "ultimo_errore" to s["Ultimo_Errore"],
                    )
                }
            return ok("sospesi" to sospesi)
        }

        val idOrdine = r.testo("id_ordine").orEmpty()
        val ordine = Portale.ordine(idOrdine)
        val s = ordine?.let { sospeso(it) } ?: return errore(404, "ORDINE_NON_TROVATO")
        if (!Portale.vede(chi, ordine)) return errore(403, "NON_AUTORIZZATO")
        if (s["Stato"] != "aperto") return errore(409, "GIA_CHIUSO")
        when (r.testo("azione")) {
            "riprova" -> {
                // L'addebito della carta non si rifà qui: risulta sempre rifiutato.
                s["Tentativi"] = (s["Tentativi"] as? Long ?: 0L) + 1
                s["Ultimo_Tentativo"] = Timestamp.now()
                s["Ultimo_Errore"] = "Carta rifiutata"
                return ok("addebitato" to false, "cliente_bloccato" to clienteBloccato(ordine))
            }
            "reinvia_link" -> {
                if (!mandaLink(idOrdine, ordine)) return errore(400, "EMAIL_MANCANTE")
                s["Link_Inviato"] = true
            }
            "incassato_altrove" -> {
                s["Stato"] = "incassato"
                s["Blocca_Cliente"] = false
            }
            "abbandona" -> {
                s["Stato"] = "abbandonato"
                s["Blocca_Cliente"] = !r.vero("sblocca_cliente")
            }
            else -> return errore(400, "PARAMETRI_MANCANTI")
        }
        r.testo("motivo")?.let { s["Note"] = it }
        return ok("addebitato" to false, "cliente_bloccato" to clienteBloccato(ordine))
    }
}
