package com.renvilia.renvilia.classi

import com.renvilia.renvilia.model.ordini_clienti_model

import java.util.Calendar
import java.util.Date

/**
 * Decide in quale "scheda" va l'ordine:
 *   1. data_Ora_Ritiro >= inizio del giorno successivo a adesso -> IN_ARRIVO
 *   2. data_Ora_Riconsegna (o data_Ora_Ritiro se assente) >= inizio del
 *      giorno di adesso -> OGGI
 *   3. stato finale -> PASSATO
 *   4. bagagli in custodia o mai ritirati -> DA_CHIUDERE
 *   5. qualunque altro stato -> OGGI
 */
object SchedaOrdine {

    /** Schede possibili per un ordine. */
    enum class Scheda { PASSATO, OGGI, IN_ARRIVO, DA_CHIUDERE }

    // Stati terminali dell'ordine.
    val STATI_FINALI = setOf(
        StatiOrdine.SERVIZIO_COMPLETATO,       // 2pbUwXhGe9urYZUg810v
        StatiOrdine.MANCATO_RITIRO,            // RL2Wd1Oeq1M7I46Htm5O
        StatiOrdine.ORDINE_ANNULLATO,          // T5wdGNLRh1JI285AwVbS
        StatiOrdine.BAGAGLI_ABBANDONATI        // SJKPDJzj5Qne0vH8R43d
    )

    // Stati con bagagli in custodia o non ancora ritirati.
    private val GESTITI_DALLA_FASCIA =
        (StatiOrdine.BAGAGLI_IN_CUSTODIA +
         StatiOrdine.BAGAGLI_MAI_RITIRATI).toSet()

    fun scheda(ordine: ordini_clienti_model, adesso: Date = Date()): Scheda? {
        // An order without a pickup time gets no tab (null).
        val ritiro = ordine.Data_Ora_Ritiro?.toDate() ?: return null
        // Without a delivery time, the pickup time decides whether the order still counts as
        // today.
        val riferimento = ordine.Data_Ora_Riconsegna?.toDate() ?: ritiro

        // Midnight is taken in the device's default time zone.
        val inizioOggi = Calendar.getInstance().apply {
            time = adesso
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // The clone keeps inizioOggi unchanged. Adding one day rolls over month ends, so 31
        // January becomes 1 February.
        val inizioDomani = (inizioOggi.clone() as Calendar).apply {
            add(Calendar.DAY_OF_MONTH, 1)
        }

        // Check order matters. A pickup from tomorrow onward gives IN_ARRIVO even in a final
        // state, so stato_Ordine is read only when the reference time is before today.
        if (!ritiro.before(inizioDomani.time)) return Scheda.IN_ARRIVO
        if (!riferimento.before(inizioOggi.time)) return Scheda.OGGI

        return when {
            ordine.Stato_Ordine in STATI_FINALI -> Scheda.PASSATO
            ordine.Stato_Ordine in GESTITI_DALLA_FASCIA -> Scheda.DA_CHIUDERE
            else -> Scheda.OGGI
        }
    }
}
