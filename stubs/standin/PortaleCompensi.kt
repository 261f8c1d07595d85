/*
 * STAND-IN for the company's portal: earnings. CompensiOrdine.ashx (one order),
 * RiepilogoVendite.ashx (GET dal, al: the closed orders returned in the period) and
 * PagamentiCompensi.ashx (registra, annulla). Not part of the app. Each order's earnings are its
 * amount collected times the shares of the data file's "_Quote" ({"punto", "procacciatore",
 * "fornitore", "gruppo"}: the group's share is held back from its point); payments are kept in
 * the collection "Pagamenti_Compensi" of [Archivio].
 */
package standin

import com.google.firebase.Timestamp
import standin.Portale.Chi
import standin.Portale.Richiesta
import standin.Portale.Risposta
import standin.Portale.errore
import standin.Portale.ok
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object PortaleCompensi {

    /** Il compenso di un beneficiario ("mediatore", "fornitore", "gruppo") su un ordine. */
    class Voce(
        val idOrdine: String, val tipo: String, val id: String, val ruolo: String,
        val quota: BigDecimal, val compenso: BigDecimal, val trattenutaGruppo: BigDecimal? = null,
    ) {
        val percorso get() = when (tipo) {
            "fornitore" -> "Anagrafica_Fornitori/$id"
            "gruppo" -> "Anagrafica_Gruppi/$id"
            else -> "Anagrafica_Mediatori/$id"
        }
    }

    /** Quanto si è incassato sull'ordine: la prenotazione pagata, gli incassi al punto, i sospesi incassati. */
    private fun incassato(ordine: Map<String, Any?>): BigDecimal {
        var totale = if (ordine["Pagato"] != false) Portale.importo(ordine["totaleCostoCliente"]) else BigDecimal.ZERO
        val registri = (ordine["Proroghe"] as? List<*>).orEmpty() + listOfNotNull(ordine["Riconsegna_Registro"])
        registri.filterIsInstance<Map<*, *>>().filter { it["Azione"] == "incassato_dal_punto" }
            .forEach { totale += Portale.importo(it["Importo"]) }
        PortaleSospesi.sospeso(ordine)?.takeIf { it["Stato"] == "incassato" }?.let { totale += Portale.importo(it["Importo"]) }
        return totale
    }

    /** L'importo su cui si calcolano i compensi: l'incassato a ordine chiuso, il prezzo prima. */
    private fun importoBase(ordine: Map<String, Any?>): BigDecimal =
        if (Portale.stato(ordine) == Portale.STATO_COMPLETATO) incassato(ordine) else Portale.importo(ordine["totaleCostoCliente"])

    private fun quota(nome: String) = Portale.importo(Portale.tabella("_Quote")[nome])

    fun voci(idOrdine: String, ordine: Map<String, Any?>): List<Voce> {
        val importo = importoBase(ordine)
        val voci = ArrayList<Voce>()
        fun parte(q: BigDecimal) = (importo * q).setScale(2, java.math.RoundingMode.HALF_UP)
        Portale.id(ordine["Mediatore_Ritiro"])?.let { punto ->
            val gruppo = (Archivio.documento("Anagrafica_Mediatori/$punto")?.get("ID_Gruppo") as? String)?.takeIf { it.isNotBlank() }
            val trattenuta = if (gruppo != null) parte(quota("gruppo")) else BigDecimal.ZERO
            val ruolo = if (ordine["Servizio_Diretto"] == true) "servizio_diretto" else "punto"
            voci += Voce(idOrdine, "mediatore", punto, ruolo, quota("punto"), parte(quota("punto")) - trattenuta,
                trattenuta.takeIf { gruppo != null })
            if (gruppo != null) voci += Voce(idOrdine, "gruppo", gruppo, "trattenuta", quota("gruppo"), trattenuta)
        }
        Portale.id(ordine["Mediatore"])?.let { voci += Voce(idOrdine, "mediatore", it, "procacciatore", quota("procacciatore"), parte(quota("procacciatore"))) }
        Portale.id(ordine["Fornitore"])?.let { voci += Voce(idOrdine, "fornitore", it, "fornitore", quota("fornitore"), parte(quota("fornitore"))) }
        return voci
    }

    private fun percento(q: BigDecimal) = (q * BigDecimal(100)).stripTrailingZeros().toPlainString() + "%"

    // ─── CompensiOrdine.ashx ─────────────────────────────────────────────────

    private val RUOLI = mapOf("punto" to "deposito", "servizio_diretto" to "deposito", "procacciatore" to "segnalazione",
        "trattenuta" to "trattenuta", "fornitore" to "fornitore")

    fun compensiOrdine(r: Richiesta): Risposta {
        if (r.chi!!.ruolo != Portale.RUOLO_ADMIN) return errore(403, "NON_AUTORIZZATO")
        val idOrdine = r.testo("id_ordine").orEmpty()
        val ordine = Portale.ordine(idOrdine) ?: return errore(404, "ORDINE_NON_TROVATO")
        val voci = voci(idOrdine, ordine).groupBy { it.tipo to it.id }.map { (chiave, proprie) ->
            mapOf(
                "beneficiario_tipo" to if (chiave.first == "mediatore") "punto" else chiave.first,
                "nome" to Portale.nome(proprie.first().percorso),
                "ruoli" to proprie.map { RUOLI[it.ruolo] },
                "descrizione" to proprie.joinToString(" + ") { "${percento(it.quota)} ${RUOLI[it.ruolo]}" },
                "compenso" to Portale.euro(proprie.fold(BigDecimal.ZERO) { a, v -> a + v.compenso }),
            )
        }
        return ok(
            "importo_pagato" to Portale.euro(importoBase(ordine)),
            "servizio_diretto" to (ordine["Servizio_Diretto"] == true),
            "definitivo" to (Portale.stato(ordine) == Portale.STATO_COMPLETATO &&
                PortaleSospesi.sospeso(ordine)?.get("Stato") != "aperto"),
            "valuta" to "EUR",
            "voci" to voci,
        )
    }

    // ─── RiepilogoVendite.ashx ───────────────────────────────────────────────

    private fun visibile(chi: Chi, v: Voce): Boolean = when (chi.ruolo) {
        Portale.RUOLO_ADMIN -> true
        Portale.RUOLO_MEDIATORE -> v.tipo == "mediatore" && v.id == chi.mediatore
        Portale.RUOLO_ADMIN_FORNITORI -> v.tipo == "fornitore" && v.id == chi.fornitore
        Portale.RUOLO_GRUPPO -> (v.tipo == "gruppo" && v.id == chi.gruppo) ||
            (v.tipo == "mediatore" && v.id in Portale.mediatoriDelGruppo(chi.gruppo))
        else -> false
    }

    private fun pagamenti() = Archivio.collezione("Pagamenti_Compensi")

    /** Il pagamento che copre la voce, se c'è. */
    private fun pagamentoDi(v: Voce): Map.Entry<String, MutableMap<String, Any?>>? = pagamenti().entries.firstOrNull { (_, p) ->
        p["Beneficiario_Id"] == v.id && (p["Voci"] as? List<*>).orEmpty()
            .any { it is Map<*, *> && it["Id_Ordine"] == v.idOrdine && it["Ruolo"] == v.ruolo }
    }

    private fun somma(voci: List<Pair<Voce, BigDecimal>>) = Portale.euro(voci.fold(BigDecimal.ZERO) { a, v -> a + v.second })

    fun riepilogo(r: Richiesta): Risposta {
        val chi = r.chi!!
        if (chi.ruolo !in setOf(Portale.RUOLO_ADMIN, Portale.RUOLO_MEDIATORE, Portale.RUOLO_ADMIN_FORNITORI, Portale.RUOLO_GRUPPO))
            return errore(403, "NON_AUTORIZZATO")
        val formato = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val dal = runCatching { formato.parse(r.testo("dal")!!) }.getOrNull()
        val al = runCatching { formato.parse(r.testo("al")!!) }.getOrNull()
        if (dal == null || al == null) return errore(400, "PARAMETRI_MANCANTI")
        val fine = Calendar.getInstance().apply { time = al; add(Calendar.DATE, 1) }.time

        // Gli ordini chiusi con la riconsegna nel periodo.
        val ordini = Archivio.collezione("Ordini_Clienti").filter { (_, o) ->
            val quando = Portale.data(o["Data_Ora_Riconsegna"])
            Portale.stato(o) == Portale.STATO_COMPLETATO && quando != null && !quando.before(dal) && quando.before(fine)
        }
        // Ogni voce col compenso che conta nei totali (zero se chiusa senza compenso).
        val voci = ordini.flatMap { (id, o) -> voci(id, o) }.filter { visibile(chi, it) }.map { v ->
            v to (if (pagamentoDi(v)?.value?.get("Documento") == "non_fatturare") BigDecimal.ZERO else v.compenso)
        }
        val righe = voci.map { (v, compenso) ->
            val o = ordini.getValue(v.idOrdine)
            val pagamento = pagamentoDi(v)
            mapOf(
                "idOrdine" to v.idOrdine,
                "data" to Portale.data(o["Data_Ora_Riconsegna"])?.let(Portale::giorno),
                "cliente" to Portale.nomeCliente(o),
                "tipoServizio" to Portale.tipoServizio(o),
                "importoBase" to Portale.euro(importoBase(o)),
                "compenso" to Portale.euro(compenso),
                "compenso_calcolato" to Portale.euro(v.compenso),
                "ruolo_compenso" to v.ruolo,
                // Il servizio diretto lo trattiene il punto all'incasso.
                "pagato" to (pagamento != null || v.ruolo == "servizio_diretto"),
                "beneficiario_id" to v.id,
                "beneficiario" to Portale.nome(v.percorso),
                "beneficiario_tipo" to v.tipo,
                "codice_sconto" to o["Codice_Sconto_Inserito"],
                "trattenuta_gruppo" to v.trattenutaGruppo?.let(Portale::euro),
                "non_fatturato" to (pagamento?.value?.get("Documento") == "non_fatturare"),
                "pagamento" to pagamento?.let { (id, p) ->
                    mapOf(
                        "id" to id,
                        "documento" to p["Documento"],
                        "numero_documento" to p["Numero_Documento"],
                        "data_documento" to Portale.data(p["Data_Documento"])?.let(Portale::giorno),
                        "data_pagamento" to Portale.data(p["Data_Pagamento"])?.let(Portale::giorno),
                        "importo_pagato" to p["Importo"],
                    )
                },
            )
        }
        val risposta = linkedMapOf<String, Any?>(
            "ok" to true,
            "valuta" to "EUR",
            "ordini" to righe,
            "totale_compenso" to somma(voci),
            "totale_ordini" to voci.map { it.first.idOrdine }.distinct().size,
        )
        when (chi.ruolo) {
            Portale.RUOLO_ADMIN -> {
                risposta["totale_mediatori"] = somma(voci.filter { it.first.tipo == "mediatore" })
                risposta["totale_fornitori"] = somma(voci.filter { it.first.tipo == "fornitore" })
                risposta["totale_gruppi"] = somma(voci.filter { it.first.tipo == "gruppo" })
                risposta["totale_incassato"] = Portale.euro(ordini.values.fold(BigDecimal.ZERO) { a, o -> a + importoBase(o) })
                risposta["totale_servizi_diretti"] = Portale.euro(ordini.values.filter { it["Servizio_Diretto"] == true }
                    .fold(BigDecimal.ZERO) { a, o -> a + importoBase(o) })
                risposta["beneficiari"] = voci.groupBy { it.first.tipo to it.first.id }.map { (chiave, proprie) ->
                    val anagrafica = Archivio.documento(proprie.first().first.percorso).orEmpty()
                    mapOf(
                        "tipo" to chiave.first,
                        "id" to chiave.second,
                        "nome" to Portale.nome(proprie.first().first.percorso),
                        "ragione_sociale" to (anagrafica["Ragione_Sociale"] ?: anagrafica["Nome"]),
                        "totale" to somma(proprie),
                        "ordini" to proprie.map { it.first.idOrdine }.distinct().size,
                        "documento_preferito" to (anagrafica["Documento_Preferito"]
                            ?: if (chiave.first == "mediatore") "autofattura" else "fattura"),
                        "prossimo_numero_autofattura" to prossimoNumeroAutofattura(),
                    )
                }
            }
            Portale.RUOLO_GRUPPO -> {
                risposta["totale_gruppo"] = somma(voci.filter { it.first.tipo == "gruppo" })
                risposta["totale_mediatori_gruppo"] = somma(voci.filter { it.first.tipo == "mediatore" })
            }
        }
        return Risposta(200, risposta)
    }

    private fun anno(d: Date?) = d?.let { Calendar.getInstance().apply { time = it }.get(Calendar.YEAR) }

    /** Il numero dopo l'ultima autofattura dell'anno. */
    private fun prossimoNumeroAutofattura(): String {
        val quest = anno(Date())
        return ((pagamenti().values.filter { it["Documento"] == "autofattura" && anno(Portale.data(it["Data_Documento"])) == quest }
            .mapNotNull { (it["Numero_Documento"] as? String)?.toIntOrNull() }.maxOrNull() ?: 0) + 1).toString()
    }

    // ─── PagamentiCompensi.ashx ──────────────────────────────────────────────

    fun pagamenti(r: Richiesta): Risposta {
        if (r.chi!!.ruolo != Portale.RUOLO_ADMIN) return errore(403, "NON_AUTORIZZATO")
        if (r.testo("azione") == "annulla") {
            val tolto = pagamenti().remove(r.testo("pagamento_id")) ?: return errore(404, "PAGAMENTO_NON_TROVATO")
            return ok("voci_liberate" to (tolto["Voci"] as? List<*>).orEmpty().size)
        }
        if (r.testo("azione") != "registra") return errore(400, "PARAMETRI_MANCANTI")

        val richiestaId = r.testo("richiesta_id")
        pagamenti().entries.firstOrNull { richiestaId != null && it.value["Richiesta_Id"] == richiestaId }?.let { (id, p) ->
            return ok("pagamento_id" to id, "importo_compensi" to p["Importo_Compensi"], "importo_pagato" to p["Importo"],
                "totale_voci" to (p["Voci"] as? List<*>).orEmpty().size)
        }
        val documento = r.testo("documento")
        if (documento !in setOf("fattura", "autofattura", "non_fatturare")) return errore(400, "DOCUMENTO_NON_VALIDO")
        val tipo = r.testo("beneficiario_tipo")
        val idBeneficiario = r.testo("beneficiario_id")
        val richieste = r.corpo["voci"]?.takeIf { it.isJsonArray }?.asJsonArray
            ?.map { it.asJsonObject["id_ordine"].asString to it.asJsonObject["ruolo"].asString }.orEmpty()
        if (richieste.isEmpty()) return errore(400, "PARAMETRI_MANCANTI")
        val voci = richieste.map { (idOrdine, ruolo) ->
            Portale.ordine(idOrdine)?.let { voci(idOrdine, it) }.orEmpty()
                .firstOrNull { it.ruolo == ruolo && it.tipo == tipo && it.id == idBeneficiario } ?: return errore(409, "VOCE_NON_VALIDA")
        }
        if (voci.any { pagamentoDi(it) != null }) return errore(409, "VOCE_GIA_PAGATA")

        val formato = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val dataDocumento = runCatching { formato.parse(r.testo("data_documento")!!) }.getOrNull()
        val dataPagamento = runCatching { formato.parse(r.testo("data_pagamento")!!) }.getOrNull()
        if (dataDocumento == null || dataPagamento == null) return errore(400, "PARAMETRI_MANCANTI")
        val numero = r.testo("numero_documento").orEmpty()
        val duplicato = documento != "non_fatturare" && !r.vero("forza_numero") && pagamenti().values.any {
            it["Documento"] == documento && it["Numero_Documento"] == numero &&
                anno(Portale.data(it["Data_Documento"])) == anno(dataDocumento) &&
                (documento == "autofattura" || it["Beneficiario_Id"] == idBeneficiario)
        }
        if (duplicato) return errore(409, "NUMERO_DUPLICATO")

        val importoCompensi = Portale.euro(voci.fold(BigDecimal.ZERO) { a, v -> a + v.compenso })
        val id = Archivio.nuovoId()
        pagamenti()[id] = linkedMapOf<String, Any?>(
            "Beneficiario_Tipo" to tipo,
            "Beneficiario_Id" to idBeneficiario,
            "Voci" to voci.map { linkedMapOf<String, Any?>("Id_Ordine" to it.idOrdine, "Ruolo" to it.ruolo) }.toMutableList(),
            "Documento" to documento,
            "Numero_Documento" to numero,
            "Data_Documento" to Timestamp(dataDocumento),
            "Data_Pagamento" to Timestamp(dataPagamento),
            "Importo" to r.testo("importo"),
            "Importo_Compensi" to importoCompensi,
            "Note" to r.testo("note"),
            "Richiesta_Id" to richiestaId,
        )
        return ok("pagamento_id" to id, "importo_compensi" to importoCompensi, "importo_pagato" to r.testo("importo"),
            "totale_voci" to voci.size)
    }
}
