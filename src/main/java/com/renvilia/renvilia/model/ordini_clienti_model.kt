/*
 * Holds one customer order as a single mutable record: two parallel sets of address, city,
 * province, nation, coordinate, mediator and rider fields (one suffixed Ritiro, one Riconsegna),
 * per-size item counts, payment and penalty details, status text and colour, and totals. There is
 * no behaviour beyond what a Kotlin data class generates. Every constructor parameter has a
 * default and is a var, so Kotlin also generates a no-argument constructor and setters, the shape
 * that Firebase object mapping needs to fill an instance field by field.
 */
package com.renvilia.renvilia.model

import com.google.firebase.Timestamp

/**
 * Unset values are empty strings, 0, 0.0, false or null (for the three Timestamp fields), so a
 * check for presence must test against those defaults. Pagato is the exception: it defaults to
 * true, so a bare ordini_clienti_model() reads as paid. Moments are kept twice, as Timestamp
 * (Data_Ora_Ritiro) and as separate date and time strings (Data_Ritiro, Ora_Ritiro), and nothing
 * here keeps the two in step. totaleCostoCliente and Penale_Importo are Strings while
 * totaleFornitoreIvato is a Double, so arithmetic on them needs parsing first. The generated
 * equals and copy cover every field, so two orders with equal ID but any other differing value
 * compare unequal.
 */
data class ordini_clienti_model(var ID: String = "", var Applico_Punto_Punto: Boolean = false, var Cap_Riconsegna: String = "",
                                var Cap_Ritiro: String = "", var Citta_Riconsegna: String = "",
                                var Citta_Ritiro: String = "", var Cliente: String = "",
                                var NomeCognomeCliente: String = "", var EmailCliente: String = "",
                                var Codice_Sconto_Inserito: String = "",
                                var Data_Creazione_Ordine: Timestamp? = null, var Data_Ora_Riconsegna:
                                Timestamp? = null, var Data_Ora_Ritiro:
                                Timestamp? = null, var Data_Riconsegna: String = "",
                                var Data_Ritiro: String = "",
                                var DurataDeposito: Long = 0L, var Fornitore: String = "", var Id_Pagamento_Stripe: String = "",
                                var IndirizzoCompleto_Riconsegna: String = "",
                                var IndirizzoCompleto_Ritiro: String = "",
                                var Indirizzo_Riconsegna: String = "", var Indirizzo_Ritiro: String = "", var Lat_Riconsegna: Double = 0.0,
                                var Lat_Ritiro: Double = 0.0, var Lon_Riconsegna: Double = 0.0,
                                var Lon_Ritiro: Double = 0.0,
                                var Mediatore: String = "", var Mediatore_Riconsegna: String = "",
                                var Mediatore_Riconsegna_Citta: String = "", var Mediatore_Ritiro: String = "",
                                var Mediatore_Ritiro_Citta: String = "",
                                var Nazione_Corta_Riconsegna: String = "",
                                var Nazione_Corta_Ritiro: String = "",
                                var Nazione_Lunga_Riconsegna: String = "",
                                var Nazione_Lunga_Ritiro: String = "",
                                var NumeroL: Long = 0L, var NumeroM: Long = 0L, var NumeroS: Long = 0L, var NumeroXL: Long = 0L,
                                var NumeroPersonalizzato: Long = 0L, var Bagaglio_Personalizzato_Nome: String = "",
                                var Numero_Civico_Riconsegna: String = "",
                                var Numero_Civico_Ritiro: String = "",
                                var Ora_Riconsegna: String = "", var Ora_Ritiro: String = "", var Pagato: Boolean = true,
                                var  Metodo_Pagamento_Autorizzato: Boolean = false, var Penale_Importo: String = "",
                                var Penale_Esito: String = "", var Bagagli_Abbandonati_Data:Timestamp? = null,
                                var Servizio_Diretto: Boolean = false,
                                var Provincia_Corta_Riconsegna: String = "", var Provincia_Corta_Ritiro: String = "",
                                var Provincia_Lunga_Riconsegna: String = "", var Provincia_Lunga_Ritiro: String = "",
                                var Rider_Riconsegna: String = "", var Rider_Ritiro: String = "", var Stato_Ordine: String = "", var Descrizione_Stato_Ordine: String = "", var Colore_Stato_Ordine: String = "",
                                var Totale_Foglioline_Ordine_Mediatore: String = "", var Url_QrCode: String = "", var Zona_Fornitore: String = "",
                                var totaleCostoCliente: String = "", var totaleFornitoreIvato:Double = 0.0, var TipoServizio: String = "", var Descrizione_TipoServizio: String = "")
