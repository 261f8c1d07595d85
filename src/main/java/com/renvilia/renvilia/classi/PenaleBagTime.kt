package com.renvilia.renvilia.classi

import com.renvilia.renvilia.RiconsegnaBottomSheet
import com.renvilia.renvilia.model.ordini_clienti_model

import java.math.BigDecimal
import java.util.Date

/**
 * Helper UI per la penale Bag Time ritardo riconsegna.
 */
object PenaleBagTime {

    /**
     * Data di creazione ordine a partire dalla quale la penale e' prevista.
     */
    private val DAL = Date(1792969200000L)

    /**
     * Vero solo per servizio Ritiro + Riconsegna, ordine non gia pagato,
     * metodo di pagamento autorizzato, esito penale non ancora valorizzato
     * e ordine creato da DAL in poi.
     */
    fun prevista(ordine: ordini_clienti_model): Boolean {
        if (ordine.TipoServizio != "3") return false
        if (ordine.Pagato) return false
        if (!ordine.Metodo_Pagamento_Autorizzato) return false
        if (ordine.Penale_Esito.isNotEmpty()) return false
        // A missing creation date excludes the order instead of failing.
        val dataCreazione = ordine.Data_Creazione_Ordine?.toDate() ?: return false
        // The check is inclusive because of !before: an order created exactly at DAL is included.
        return !dataCreazione.before(DAL)
    }

    /**
     * Riga informativa da mostrare nel recap, oppure null se non va mostrata.
     */
    fun riga(ordine: ordini_clienti_model): String? {
        // Comma decimals are accepted, so "12,50" parses as 12.50. An empty or unparsable amount
        // shows as zero rather than hiding the line.
        val importo = ordine.Penale_Importo.replace(',', '.').toBigDecimalOrNull()
            ?: BigDecimal.ZERO
        val formattato = RiconsegnaBottomSheet.Importo(importo, "EUR")
        // Only these two outcomes produce a line. Any other value, including empty, returns null.
        return when (ordine.Penale_Esito) {
            "addebitata" -> "Penale addebitata: $formattato"
            "in_sospeso" -> "Penale in sospeso: $formattato"
            else -> null
        }
    }
}
