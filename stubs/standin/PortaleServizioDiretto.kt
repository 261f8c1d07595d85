/*
 * STAND-IN for the company's portal: ServizioDiretto.ashx (servizi, preventivo, crea) and the
 * prices it shares with the return quote. Not part of the app. Prices come from the data file's
 * "_Tariffe": {"4": {taglia: prezzo al giorno}, "3": {taglia: prezzo all'ora}, "Punti": {id
 * mediatore: {"Servizi": [...], "Chiusura": "HH:mm", "Personalizzato": {Nome, Gratuito, Prezzo}}}}.
 */
package standin

import com.google.firebase.Timestamp
import standin.Portale.Richiesta
import standin.Portale.Risposta
import standin.Portale.errore
import standin.Portale.ok
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object PortaleServizioDiretto {

    class Riga(val descrizione: String, val importo: BigDecimal, val tipo: String) {
        fun json() = mapOf("descrizione" to descrizione, "importo" to Portale.euro(importo), "tipo" to tipo)
    }

    /** Righe e totale di un periodo; [diventaBagDay] se il Bag Time costava più del Bag Day. */
    class Conto(val righe: List<Riga>, val diventaBagDay: Boolean) {
        val totale: BigDecimal get() = righe.fold(BigDecimal.ZERO) { a, r -> a + r.importo }
    }

    private val NOMI = mapOf("S" to "Bagagli piccoli", "M" to "Bagagli medi", "L" to "Bagagli grandi", "XL" to "Bagagli molto grandi")

    @Suppress("UNCHECKED_CAST")
    fun punto(idPunto: String?): Map<String, Any?>? =
        (Portale.tabella("_Tariffe")["Punti"] as? Map<String, Any?>)?.get(idPunto) as? Map<String, Any?>

    @Suppress("UNCHECKED_CAST")
    private fun personalizzato(idPunto: String?) = punto(idPunto)?.get("Personalizzato") as? Map<String, Any?>

    /** Prezzo unitario (al giorno per il Bag Day, all'ora per il Bag Time); null se manca la tariffa. */
    private fun prezzo(servizio: String, taglia: String, idPunto: String?): BigDecimal? =
        if (taglia == "Personalizzato") {
            personalizzato(idPunto)?.takeIf { servizio == "4" }
                ?.let { if (it["Gratuito"] == true) BigDecimal.ZERO else Portale.importo(it["Prezzo"]) }
        } else {
            (Portale.tabella("_Tariffe")[servizio] as? Map<*, *>)?.get(taglia)?.let { Portale.importo(it) }
        }

    /** Una riga per taglia: [unita] giorni (Bag Day) o ore (Bag Time); null se manca una tariffa. */
    fun righe(servizio: String, bagagli: Map<String, Long>, unita: Long, idPunto: String?): List<Riga>? =
        bagagli.filterValues { it > 0 }.map { (taglia, n) ->
            val p = prezzo(servizio, taglia, idPunto) ?: return null
            val nome = NOMI[taglia] ?: personalizzato(idPunto)?.get("Nome") as? String ?: taglia
            val misura = if (servizio == "4") (if (unita == 1L) "giorno" else "giorni") else (if (unita == 1L) "ora" else "ore")
            Riga("$nome: $n × $unita $misura", p * BigDecimal(n) * BigDecimal(unita), "base")
        }

    /** Il conto del deposito da [dal] ad [al]; null se manca una tariffa. */
    fun conto(servizio: String, bagagli: Map<String, Long>, idPunto: String?, dal: Date, al: Date): Conto? {
        val giorni = Portale.giorniFra(dal, al) + 1
        val bagDay = righe("4", bagagli, giorni, idPunto)
        if (servizio == "4") return bagDay?.let { Conto(it, false) }
        val ore = maxOf(1L, (al.time - dal.time + 3_599_999) / 3_600_000)
        val bagTime = righe("3", bagagli, ore, idPunto) ?: return null
        val tetto = bagDay?.let { Conto(it, true) }
        return if (tetto != null && tetto.totale < Conto(bagTime, false).totale) tetto else Conto(bagTime, false)
    }

    /** I bagagli di un ordine per taglia. */
    fun bagagli(ordine: Map<String, Any?>): Map<String, Long> = mapOf(
        "S" to "NumeroS", "M" to "NumeroM", "L" to "NumeroL", "XL" to "NumeroXL", "Personalizzato" to "NumeroPersonalizzato"
    ).mapValues { (ordine[it.value] as? Number)?.toLong() ?: 0L }

    private fun chiuso(idPunto: String, giorno: Date): Boolean =
        (Archivio.documento("Anagrafica_Mediatori/$idPunto")?.get("Giorni_Chiusura") as? List<*>).orEmpty()
            .any { Portale.data(it)?.let(Portale::giorno) == Portale.giorno(giorno) }

    /** L'ora di chiusura del punto nel giorno [giorno]. */
    private fun chiusura(idPunto: String, giorno: Date): Date {
        val (h, m) = (punto(idPunto)?.get("Chiusura") as? String ?: "19:00").split(":").map { it.toInt() }
        return Calendar.getInstance().apply {
            time = giorno; set(Calendar.HOUR_OF_DAY, h); set(Calendar.MINUTE, m); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }.time
    }

    /** Ritiro proposto: Bag Day alla chiusura del primo giorno aperto; Bag Time fra due ore, entro la chiusura di oggi. */
    private fun ritiroProposto(idPunto: String): Map<String, String> {
        val adesso = Date()
        val minimo = Date(adesso.time + 15 * 60 * 1000)
        val proposte = LinkedHashMap<String, String>()
        var giorno = chiusura(idPunto, adesso)
        for (i in 0 until 60) {
            if (!giorno.before(minimo) && !chiuso(idPunto, giorno)) { proposte["4"] = Portale.iso(giorno); break }
            giorno = Calendar.getInstance().apply { time = giorno; add(Calendar.DATE, 1) }.time
        }
        val quarto = 15 * 60 * 1000L
        val traDueOre = Date((adesso.time + 2 * 3_600_000 + quarto - 1) / quarto * quarto)
        val chiusuraOggi = chiusura(idPunto, adesso)
        if (!chiusuraOggi.before(minimo) && !chiuso(idPunto, adesso)) {
            proposte["3"] = Portale.iso(if (traDueOre.before(chiusuraOggi)) traDueOre else chiusuraOggi)
        }
        return proposte
    }

    fun rispondi(r: Richiesta): Risposta {
        val chi = r.chi!!
        // I punti del chiamante: il suo mediatore e quelli del suo gruppo, se hanno il servizio diretto.
        val punti = (listOfNotNull(chi.mediatore) + Portale.mediatoriDelGruppo(chi.gruppo)).distinct().filter { punto(it) != null }
        if (r.testo("azione") == "servizi") {
            return ok("attivo" to punti.isNotEmpty(), "punti" to punti.map { id ->
                val anagrafica = Archivio.documento("Anagrafica_Mediatori/$id").orEmpty()
                mapOf(
                    "id_punto" to id,
                    "nome" to anagrafica["Nome"],
                    "indirizzo" to anagrafica["Indirizzo"],
                    "servizi" to punto(id)?.get("Servizi"),
                    "ritiro_proposto" to ritiroProposto(id),
                    "personalizzato" to personalizzato(id)?.let {
                        mapOf("nome" to it["Nome"], "gratuito" to (it["Gratuito"] == true), "prezzo" to it["Prezzo"])
                    },
                )
            })
        }

        val richiestaId = r.testo("richiesta_id")
        if (r.testo("azione") == "crea" && richiestaId != null) {
            // Stessa richiesta, stesso ordine.
            Archivio.collezione("Ordini_Clienti").entries.firstOrNull { it.value["Richiesta_Id"] == richiestaId }?.let { (id, o) ->
                return ok("id_ordine" to id, "totale" to o["totaleCostoCliente"], "servizio" to Portale.tipoServizio(o))
            }
        }

        val idPunto = r.testo("id_punto") ?: return errore(400, "PARAMETRI_MANCANTI")
        if (idPunto !in punti) return errore(403, "NON_AUTORIZZATO")
        val servizio = r.testo("servizio").orEmpty()
        if (servizio !in (punto(idPunto)?.get("Servizi") as? List<*>).orEmpty()) return errore(400, "SERVIZIO_NON_ATTIVO")
        val bagagli = mapOf("S" to r.intero("numero_s"), "L" to r.intero("numero_l"), "Personalizzato" to r.intero("numero_personalizzato"))
        if (bagagli["Personalizzato"]!! > 0 && personalizzato(idPunto) == null) return errore(400, "PERSONALIZZATO_NON_DISPONIBILE")
        val adesso = Date()
        val ritiro = runCatching { SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(r.testo("riconsegna_prevista")!!) }
            .getOrNull() ?: return errore(400, "DATA_NON_VALIDA")
        if (chiuso(idPunto, adesso)) return errore(409, "PUNTO_CHIUSO_OGGI")
        if (chiuso(idPunto, ritiro)) return errore(409, "PUNTO_CHIUSO_AL_RITIRO")
        val conto = conto(servizio, bagagli, idPunto, adesso, ritiro) ?: return errore(409, "TARIFFA_MANCANTE")
        val daIncassareOra = if (servizio == "4") conto.totale else BigDecimal.ZERO

        if (r.testo("azione") == "preventivo") {
            return ok(
                "servizio" to servizio,
                "deposito" to Portale.iso(adesso),
                "riconsegna_prevista" to Portale.iso(ritiro),
                "diventa_bag_day" to conto.diventaBagDay,
                "righe" to conto.righe.map { it.json() },
                "totale" to Portale.euro(conto.totale),
                "da_incassare_ora" to Portale.euro(daIncassareOra),
                "valuta" to "EUR",
            )
        }
        if (r.testo("azione") != "crea") return errore(400, "PARAMETRI_MANCANTI")

        val email = r.testo("email").orEmpty().trim()
        if (!email.contains("@")) return errore(400, "EMAIL_NON_VALIDA")
        // Il cliente: l'utente con quell'email, o uno nuovo.
        val utenti = Archivio.collezione("Utenti")
        val idCliente = utenti.entries.firstOrNull { (it.value["Email"] as? String).equals(email, true) }?.key
            ?: Archivio.nuovoId().also {
                utenti[it] = linkedMapOf<String, Any?>("Nome" to r.testo("nome"), "Cognome" to r.testo("cognome"), "Email" to email,
                    "Telefono" to r.testo("telefono"), "Consenso_Dati" to r.vero("consenso_dati"))
            }
        val anagrafica = Archivio.documento("Anagrafica_Mediatori/$idPunto").orEmpty()
        val rifPunto = Archivio.riferimento("Anagrafica_Mediatori/$idPunto")
        // L'indirizzo breve, come negli ordini: la via senza numero civico, CAP e città.
        val via = (anagrafica["Indirizzo"] as? String)?.substringBefore(",")?.replace(Regex(" \\d+\\w*$"), "")
        val giorno = SimpleDateFormat("dd/MM/yyyy", Locale.ITALY)
        val ora = SimpleDateFormat("HH:mm", Locale.ITALY)
        val idOrdine = Archivio.nuovoId()
        Archivio.collezione("Ordini_Clienti")[idOrdine] = linkedMapOf<String, Any?>(
            "TipoServizio" to servizio,
            "Stato_Ordine" to Portale.rifStato(Portale.STATO_CONFERMATO),
            "Cliente" to Archivio.riferimento("Utenti/$idCliente"),
            "Data_Creazione_Ordine" to Timestamp(adesso),
            "Data_Ora_Ritiro" to Timestamp(adesso),
            "Data_Ritiro" to giorno.format(adesso),
            "Ora_Ritiro" to ora.format(adesso),
            "Data_Ora_Riconsegna" to Timestamp(ritiro),
            "Data_Riconsegna" to giorno.format(ritiro),
            "Ora_Riconsegna" to ora.format(ritiro),
            "Mediatore" to rifPunto,
            "Mediatore_Ritiro" to rifPunto,
            "Mediatore_Riconsegna" to rifPunto,
            "Fornitore" to chi.fornitore?.let { Archivio.riferimento("Anagrafica_Fornitori/$it") },
            "NumeroS" to bagagli["S"], "NumeroM" to 0L, "NumeroL" to bagagli["L"], "NumeroXL" to 0L,
            "NumeroPersonalizzato" to bagagli["Personalizzato"],
            "Bagaglio_Personalizzato_Nome" to personalizzato(idPunto)?.get("Nome")?.takeIf { bagagli["Personalizzato"]!! > 0 },
            "totaleCostoCliente" to Portale.euro(conto.totale),
            "Pagato" to (servizio == "4"),
            "Metodo_Pagamento_Autorizzato" to false,
            "Servizio_Diretto" to true,
            "Indirizzo_Ritiro" to via,
            "Indirizzo_Riconsegna" to via,
            "IndirizzoCompleto_Ritiro" to anagrafica["Indirizzo"],
            "IndirizzoCompleto_Riconsegna" to anagrafica["Indirizzo"],
            "Citta_Ritiro" to anagrafica["Citta"],
            "Citta_Riconsegna" to anagrafica["Citta"],
            "Richiesta_Id" to richiestaId,
        ).apply { if (servizio == "3") put("DurataDeposito", maxOf(1L, (ritiro.time - adesso.time + 3_599_999) / 3_600_000)) }
        return ok("id_ordine" to idOrdine, "totale" to Portale.euro(conto.totale), "servizio" to servizio)
    }
}
