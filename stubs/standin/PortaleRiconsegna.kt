/*
 * STAND-IN for the company's portal: PreventivoRiconsegna.ashx and EseguiRiconsegna.ashx (return
 * or extension of a stored order). Not part of the app. A quote is computed from the order's
 * dates, bags and the tariff, and kept here until it is executed; executing it writes on the order
 * what the app reads back: state, Riconsegna_Registro, Proroghe, new return date, and a pending
 * payment when a payment link is sent. Charging the card ("addebita") is always refused.
 */
package standin

import com.google.firebase.Timestamp
import standin.Portale.Richiesta
import standin.Portale.Risposta
import standin.Portale.errore
import standin.Portale.ok
import standin.PortaleServizioDiretto.Riga
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object PortaleRiconsegna {

    private class Preventivo(
        val idOrdine: String, val operazione: String, val stato: String, val daAddebitare: BigDecimal,
        val azioni: List<String>, val effettiva: Date, val nuovaRiconsegna: Date?, var rifiuti: Int = 0,
    )

    /** I preventivi ancora da eseguire, per id. */
    private val preventivi = HashMap<String, Preventivo>()

    private const val GIORNO = 86_400_000L

    fun preventivo(r: Richiesta): Risposta {
        val idOrdine = r.testo("id_ordine").orEmpty()
        val operazione = r.testo("operazione")
        if (operazione != "chiudi" && operazione != "prolunga") return errore(400, "PARAMETRI_MANCANTI")
        val ordine = Portale.ordine(idOrdine) ?: return errore(404, "ORDINE_NON_TROVATO")
        if (!Portale.vede(r.chi!!, ordine)) return errore(403, "NON_AUTORIZZATO")
        if (Portale.stato(ordine) !in Portale.STATI_IN_CUSTODIA) return errore(409, "STATO_NON_AMMESSO")

        val adesso = Date()
        val servizio = Portale.tipoServizio(ordine)
        val ritiro = Portale.data(ordine["Data_Ora_Ritiro"]) ?: return errore(409, "DATA_NON_VALIDA")
        val prevista = Portale.data(ordine["Data_Ora_Riconsegna"]) ?: ritiro
        val effettiva = r.testo("riconsegna_effettiva")
            ?.let { runCatching { SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(it) }.getOrNull() } ?: adesso
        val giaPagato = if (ordine["Pagato"] != false) Portale.importo(ordine["totaleCostoCliente"]) else BigDecimal.ZERO
        val bagagli = PortaleServizioDiretto.bagagli(ordine)
        val idPunto = Portale.id(ordine["Mediatore_Ritiro"])

        val righe = ArrayList<Riga>()
        var diventaBagDay = false
        var giorniRitardo = 0L
        var nuova: Date? = null
        if (servizio == "3" && operazione == "chiudi") {
            // Bag Time: si paga il tempo effettivo, al più quanto il Bag Day.
            val conto = PortaleServizioDiretto.conto("3", bagagli, idPunto, ritiro, effettiva) ?: return errore(409, "TARIFFA_MANCANTE")
            righe += conto.righe
            diventaBagDay = conto.diventaBagDay
            if (giaPagato.signum() > 0) righe += Riga("Già pagato", giaPagato.negate(), "pagato")
        } else {
            if (operazione == "prolunga") {
                // Giorni già passati dalla riconsegna prevista, almeno uno; la nuova riconsegna li copre.
                giorniRitardo = maxOf(1L, (adesso.time - prevista.time + GIORNO - 1) / GIORNO)
                nuova = Date(prevista.time + giorniRitardo * GIORNO)
            } else {
                giorniRitardo = maxOf(0L, (effettiva.time - prevista.time + GIORNO - 1) / GIORNO)
            }
            // Il Bag Time prolungato si paga tutto alla riconsegna.
            if (ordine["Pagato"] == false && servizio != "3") righe += Riga("Prenotazione", Portale.importo(ordine["totaleCostoCliente"]), "base")
            if (giorniRitardo > 0 && servizio != "3") {
                righe += PortaleServizioDiretto.righe("4", bagagli, giorniRitardo, idPunto)
                    ?.map { Riga("Ritardo · ${it.descrizione}", it.importo, "ritardo") } ?: return errore(409, "TARIFFA_MANCANTE")
            }
        }
        val daAddebitare = righe.fold(BigDecimal.ZERO) { a, riga -> a + riga.importo }.max(BigDecimal.ZERO)

        val metodo = if (ordine["Metodo_Pagamento_Autorizzato"] == true)
            mapOf("descrizione" to (ordine["Metodo_Pagamento_Descrizione"] ?: "carta del cliente"), "riaddebitabile" to true)
        else null
        val diretto = ordine["Servizio_Diretto"] == true
        val email = !(Portale.cliente(ordine)?.get("Email") as? String).isNullOrBlank()
        val azioni = when {
            daAddebitare.signum() == 0 -> listOf("conferma")
            diretto -> listOf("incassato_dal_punto", "senza_addebito")
            else -> listOfNotNull("addebita".takeIf { metodo != null }, "link_pagamento".takeIf { email }, "senza_addebito")
        }
        val bloccato = PortaleSospesi.clienteBloccato(ordine)

        val id = Archivio.nuovoId()
        preventivi[id] = Preventivo(idOrdine, operazione, Portale.stato(ordine), daAddebitare, azioni, effettiva, nuova)
        return ok(
            "preventivo_id" to id,
            "tipo_servizio" to servizio,
            "diventa_bag_day" to diventaBagDay,
            "righe" to righe.map { it.json() },
            "gia_pagato" to Portale.euro(giaPagato),
            "da_addebitare" to Portale.euro(daAddebitare),
            "valuta" to "EUR",
            "giorni_ritardo" to giorniRitardo,
            "nuova_riconsegna" to nuova?.let(Portale::iso),
            "metodo_pagamento" to metodo,
            "cliente_bloccato" to bloccato,
            "motivo_blocco" to (if (bloccato) "pagamento in sospeso" else null),
            "azioni_ammesse" to azioni,
            "servizio_diretto" to diretto,
        )
    }

    fun esegui(r: Richiesta): Risposta {
        val id = r.testo("preventivo_id").orEmpty()
        val p = preventivi[id] ?: return errore(409, "PREVENTIVO_SCADUTO")
        val ordine = Portale.ordine(p.idOrdine) ?: return errore(404, "ORDINE_NON_TROVATO")
        if (Portale.stato(ordine) != p.stato) {
            preventivi.remove(id)
            return errore(409, "STATO_CAMBIATO")
        }
        val azione = r.testo("azione").orEmpty()
        if (azione !in p.azioni) return errore(400, "AZIONE_NON_AMMESSA")
        if (azione == "addebita") {
            // L'addebito della carta non si rifà qui: risulta sempre rifiutato.
            p.rifiuti++
            return errore(402, "ADDEBITO_RIFIUTATO")
        }
        preventivi.remove(id)

        val importo = if (azione == "senza_addebito") BigDecimal.ZERO else p.daAddebitare
        val voce = linkedMapOf<String, Any?>(
            "Preventivo" to id, "Azione" to azione, "Importo" to Portale.euro(importo),
            "Data" to Timestamp.now(), "Utente" to r.chi!!.uid,
        )
        r.testo("motivo")?.let { voce["Motivo"] = it }
        val nuova = p.nuovaRiconsegna
        if (nuova != null) {
            voce["Nuova_Riconsegna"] = Timestamp(nuova)
            ordine["Proroghe"] = ((ordine["Proroghe"] as? List<*>).orEmpty() + voce).toMutableList()
            ordine["Data_Ora_Riconsegna"] = Timestamp(nuova)
            ordine["Data_Riconsegna"] = SimpleDateFormat("dd/MM/yyyy", Locale.ITALY).format(nuova)
            ordine["Ora_Riconsegna"] = SimpleDateFormat("HH:mm", Locale.ITALY).format(nuova)
        } else {
            voce["Riconsegna_Effettiva"] = Timestamp(p.effettiva)
            ordine["Riconsegna_Registro"] = voce
            ordine["Stato_Ordine"] = Portale.rifStato(Portale.STATO_COMPLETATO)
        }
        if (azione == "link_pagamento") {
            PortaleSospesi.apri(p.idOrdine, ordine, importo, if (nuova != null) "Proroga del deposito" else "Riconsegna", p.rifiuti)
        }
        return ok(
            "addebitato" to false,
            "link_inviato" to (azione == "link_pagamento"),
            "cliente_bloccato" to PortaleSospesi.clienteBloccato(ordine),
            "nuova_riconsegna" to nuova?.let(Portale::iso),
        )
    }
}
