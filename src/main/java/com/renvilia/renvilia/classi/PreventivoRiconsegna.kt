/*
 * Immutable redelivery quote holding its detail lines, amount already paid (null when absent),
 * amount to charge, currency, days late, optional new redelivery date, payment and block details,
 * and the set of allowed action strings.
 */
package com.renvilia.renvilia.classi

import java.math.BigDecimal
import java.util.Date

/**
 * Preventivo riconsegna: righe, importi e azioni ammesse.
 */
data class PreventivoRiconsegna(
    val id: String,
    val operazione: String,
    val tipoServizio: String,
    val diventaBagDay: Boolean,
    val righe: List<Riga>,
    val giaPagato: BigDecimal?,
    val daAddebitare: BigDecimal,
    val valuta: String,
    val giorniRitardo: Int,
    val nuovaRiconsegna: Date?,
    val metodoPagamento: String?,
    val metodoRiaddebitabile: Boolean,
    val clienteBloccato: Boolean,
    val motivoBlocco: String?,
    val azioniAmmesse: Set<String>,
    val servizioDiretto: Boolean = false
) {
    /**
     * One quote line with description, amount and type string; the constructor does not check sign
     * or content.
     */
    data class Riga(val descrizione: String, val importo: BigDecimal, val tipo: String)
}
