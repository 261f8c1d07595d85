/*
 * Turns a Firestore document snapshot into an ordini_clienti_model. Each field is read by a small
 * typed reader that returns a default when the field is missing or has another type. Text fields
 * accept strings, numbers and document references. Reference fields keep only the target document
 * id. Numeric fields take any Number, and booleans and timestamps fall back when the type does not
 * match. daDocumento fills the model in one pass and derives the service description from the
 * service code it has just read.
 */
package com.renvilia.renvilia.classi

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.renvilia.renvilia.model.ordini_clienti_model
import kotlin.math.floor

/**
 * Traduzione del documento Firestore (snapshot) nel modello
 * [ordini_clienti_model].
 */
object OrdineMapper {

    /** Valore di un campo stringa: assente/null → "", DocumentReference → id. */
    private fun testo(dati: Map<String, Any>?, campo: String): String =
        when (val valore = dati?.get(campo)) {
            // A null dati map also lands here, since dati?.get yields null.
            null -> ""
            is DocumentReference -> valore.id
            is Number -> numeroInTesto(valore)
            else -> valore.toString()
        }

    /** 3.0 → "3", 0.5 → "0.5". */
    private fun numeroInTesto(numero: Number): String {
        val d = numero.toDouble()
        // NaN and infinities are sent to Number.toString before the floor test, because toLong
        // would turn them into 0 or a Long bound.
        if (d.isNaN() || d.isInfinite() || d != floor(d)) return numero.toString()
        return numero.toLong().toString()
    }

    /**
     * Riferimento a un altro documento: DocumentReference → id, stringa tenuta
     * com'è, assente → "null".
     */
    private fun idRiferimento(dati: Map<String, Any>?, campo: String): String =
        when (val valore = dati?.get(campo)) {
            is DocumentReference -> valore.id
            is String -> valore
            // Unlike testo, an absent reference becomes the text "null" rather than an empty
            // string, so the two readers give different results for the same missing field.
            null -> "null"
            else -> valore.toString()
        }

    /**
     * Any Number is truncated toward zero, e.g. a stored 2.7 gives 2. A missing or non-numeric
     * value gives 0.
     */
    private fun intero(dati: Map<String, Any>?, campo: String): Long =
        (dati?.get(campo) as? Number)?.toLong() ?: 0L

    /**
     * A missing or non-numeric value gives 0.0, which cannot be told apart from a real zero
     * coordinate.
     */
    private fun decimale(dati: Map<String, Any>?, campo: String): Double =
        (dati?.get(campo) as? Number)?.toDouble() ?: 0.0

    /** Valore booleano del campo, [seAssente] se manca o non è un booleano. */
    private fun booleano(dati: Map<String, Any>?, campo: String, seAssente: Boolean): Boolean =
        dati?.get(campo) as? Boolean ?: seAssente

    /** Timestamp del campo, null se assente o di altro tipo. */
    private fun istante(dati: Map<String, Any>?, campo: String): Timestamp? =
        dati?.get(campo) as? Timestamp

    /**
     * Maps the service code, as text, to its display name. Any other code gives an empty name.
     */
    fun descrizioneTipoServizio(tipoServizio: String): String = when (tipoServizio) {
        "1" -> "Bag Transfer"
        "2" -> "Bag Stop"
        "3" -> "Bag Time"
        "4" -> "Bag Day"
        else -> ""
    }

    /**
     * Never returns null. A snapshot with no data still yields a model with its id and every field
     * at its reader default, with Pagato true.
     */
    fun daDocumento(document: DocumentSnapshot): ordini_clienti_model {
        val dati = document.data
        return ordini_clienti_model().apply {
            // The id comes from the snapshot itself, not from the data map.
            ID = document.id

            Applico_Punto_Punto = booleano(dati, "Applico_Punto_Punto", false)
            // Se il campo manca l'ordine è considerato pagato.
            Pagato = booleano(dati, "Pagato", true)
            Metodo_Pagamento_Autorizzato = booleano(dati, "Metodo_Pagamento_Autorizzato", false)
            Servizio_Diretto = booleano(dati, "Servizio_Diretto", false)

            // Nested map. If it is missing or not a map, penale is null and both penalty fields
            // read as empty through testo.
            val penale = dati?.get("Penale_Mancata_Presentazione") as? Map<String, Any>
            Penale_Importo = testo(penale, "Importo")
            Penale_Esito = testo(penale, "Esito")

            // Data stays null when either the nested map or its timestamp is missing.
            val bagagliAbbandonati = dati?.get("Bagagli_Abbandonati") as? Map<String, Any>
            Bagagli_Abbandonati_Data = istante(bagagliAbbandonati, "Data")

            Cap_Riconsegna = testo(dati, "Cap_Riconsegna")
            Cap_Ritiro = testo(dati, "Cap_Ritiro")
            Citta_Riconsegna = testo(dati, "Citta_Riconsegna")
            Citta_Ritiro = testo(dati, "Citta_Ritiro")
            Codice_Sconto_Inserito = testo(dati, "Codice_Sconto_Inserito")

            // These are kept as Timestamp objects, while the date and time text fields below are
            // read separately as text. The two forms are not cross-checked here.
            Data_Creazione_Ordine = istante(dati, "Data_Creazione_Ordine")
            Data_Ora_Riconsegna = istante(dati, "Data_Ora_Riconsegna")
            Data_Ora_Ritiro = istante(dati, "Data_Ora_Ritiro")
            Data_Riconsegna = testo(dati, "Data_Riconsegna")
            Data_Ritiro = testo(dati, "Data_Ritiro")
            Ora_Riconsegna = testo(dati, "Ora_Riconsegna")
            Ora_Ritiro = testo(dati, "Ora_Ritiro")

            // A fractional stored duration is truncated to a whole number by intero.
            DurataDeposito = intero(dati, "DurataDeposito")
            Id_Pagamento_Stripe = testo(dati, "Id_Pagamento_Stripe")

            IndirizzoCompleto_Riconsegna = testo(dati, "IndirizzoCompleto_Riconsegna")
            IndirizzoCompleto_Ritiro = testo(dati, "IndirizzoCompleto_Ritiro")
            Indirizzo_Riconsegna = testo(dati, "Indirizzo_Riconsegna")
            Indirizzo_Ritiro = testo(dati, "Indirizzo_Ritiro")
            Numero_Civico_Riconsegna = testo(dati, "Numero_Civico_Riconsegna")
            Numero_Civico_Ritiro = testo(dati, "Numero_Civico_Ritiro")

            Lat_Riconsegna = decimale(dati, "Lat_Riconsegna")
            Lat_Ritiro = decimale(dati, "Lat_Ritiro")
            Lon_Riconsegna = decimale(dati, "Lon_Riconsegna")
            Lon_Ritiro = decimale(dati, "Lon_Ritiro")

            // Each stored DocumentReference is reduced to the target document id, so the model
            // holds ids, not references.
            Mediatore = idRiferimento(dati, "Mediatore")
            Mediatore_Riconsegna = idRiferimento(dati, "Mediatore_Riconsegna")
            Mediatore_Riconsegna_Citta = idRiferimento(dati, "Mediatore_Riconsegna_Citta")
            Mediatore_Ritiro = idRiferimento(dati, "Mediatore_Ritiro")
            Mediatore_Ritiro_Citta = idRiferimento(dati, "Mediatore_Ritiro_Citta")
            Rider_Riconsegna = idRiferimento(dati, "Rider_Riconsegna")
            Rider_Ritiro = idRiferimento(dati, "Rider_Ritiro")
            Fornitore = idRiferimento(dati, "Fornitore")

            Nazione_Corta_Riconsegna = testo(dati, "Nazione_Corta_Riconsegna")
            Nazione_Corta_Ritiro = testo(dati, "Nazione_Corta_Ritiro")
            Nazione_Lunga_Riconsegna = testo(dati, "Nazione_Lunga_Riconsegna")
            Nazione_Lunga_Ritiro = testo(dati, "Nazione_Lunga_Ritiro")
            Provincia_Corta_Riconsegna = testo(dati, "Provincia_Corta_Riconsegna")
            Provincia_Corta_Ritiro = testo(dati, "Provincia_Corta_Ritiro")
            Provincia_Lunga_Riconsegna = testo(dati, "Provincia_Lunga_Riconsegna")
            Provincia_Lunga_Ritiro = testo(dati, "Provincia_Lunga_Ritiro")

            // OrdineDaRiconsegnare.da sums these counts to get its bag total.
            NumeroL = intero(dati, "NumeroL")
            NumeroM = intero(dati, "NumeroM")
            NumeroS = intero(dati, "NumeroS")
            NumeroXL = intero(dati, "NumeroXL")
            NumeroPersonalizzato = intero(dati, "NumeroPersonalizzato")
            Bagaglio_Personalizzato_Nome = testo(dati, "Bagaglio_Personalizzato_Nome")

            Totale_Foglioline_Ordine_Mediatore = testo(dati, "Totale_Foglioline_Ordine_Mediatore")
            Url_QrCode = testo(dati, "Url_QrCode")
            Zona_Fornitore = testo(dati, "Zona_Fornitore")

            // Read as text, so a numeric 12.0 becomes "12" and 12.5 stays "12.5" via
            // numeroInTesto.
            totaleCostoCliente = testo(dati, "totaleCostoCliente")
            TipoServizio = testo(dati, "TipoServizio")
            // This must come after the TipoServizio assignment because it reads that value. A
            // numeric code 1 is first rendered as "1" by testo, which matches the "1" case.
            Descrizione_TipoServizio = descrizioneTipoServizio(TipoServizio)
            // This goes through idRiferimento, so a missing state reads as "null" rather than
            // empty.
            Stato_Ordine = idRiferimento(dati, "Stato_Ordine")
        }
    }
}
