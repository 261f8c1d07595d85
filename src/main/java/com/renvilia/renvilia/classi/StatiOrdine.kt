package com.renvilia.renvilia.classi

/**
 * Costanti stato_Ordine (collection ordini_clienti) e gruppi di riferimento.
 */
object StatiOrdine {
    /**
     * Matching uses exact string equality, so each value must equal the stored stato_Ordine.
     */
    const val ORDINE_CONFERMATO = "qdZo2CVwDW4X8c3azNyf"
    const val PRONTI_PER_IL_RITIRO = "BI4hljsD2v2Wk4JOBAq7"
    const val ASSEGNATO_RIDER_RITIRO = "oSd8XUTfqQHXNCnbzJOG"
    const val BAGAGLI_RITIRATI = "IyoxAmXYriOeo9YnQ3Nd"
    const val BAGAGLI_DEPOSITATI = "E4PhSmYGawmnwd9hB0yh"
    const val BAGAGLI_PRONTI_DA_TRASFERIRE = "f5tNLUS0S5LZ1UEgvXrZ"
    const val ASSEGNATO_RIDER_TRASFERIMENTO = "tnnYY1JRVYHWuGQwTgGU"
    const val BAGAGLI_IN_TRASFERIMENTO = "EC5MIsyhXmAPncHvjUyx"
    const val BAGAGLI_TRASFERITI = "Gbb5NHsqBg33VsMz0WRm"
    const val ASSEGNATO_RIDER_CONSEGNA = "7c4vbeWTcRkDnJ5Gnyj4"
    const val BAGAGLI_IN_CONSEGNA = "ekySYSLKO28pY9PKSXpL"
    /**
     * Counted among custody states, so a past failed delivery goes to DA_CHIUDERE, not PASSATO.
     */
    const val MANCATA_CONSEGNA = "GgvylnJarizrTPgayHhr"
    const val SERVIZIO_COMPLETATO = "2pbUwXhGe9urYZUg810v"
    /**
     * This state is final, unlike the never-picked-up states, so a past missed pickup goes to
     * PASSATO.
     */
    const val MANCATO_RITIRO = "RL2Wd1Oeq1M7I46Htm5O"
    const val ORDINE_ANNULLATO = "T5wdGNLRh1JI285AwVbS"
    /**
     * Each constant belongs to exactly one of the two lists below or to SchedaOrdine.STATI_FINALI.
     * A new state in none of them falls to OGGI.
     */
    const val BAGAGLI_ABBANDONATI = "SJKPDJzj5Qne0vH8R43d"

    // Bagaglio in custodia
    val BAGAGLI_IN_CUSTODIA = listOf(
        BAGAGLI_RITIRATI, // IyoxAmXYriOeo9YnQ3Nd
        BAGAGLI_DEPOSITATI, // E4PhSmYGawmnwd9hB0yh
        BAGAGLI_PRONTI_DA_TRASFERIRE, // f5tNLUS0S5LZ1UEgvXrZ
        ASSEGNATO_RIDER_TRASFERIMENTO, // tnnYY1JRVYHWuGQwTgGU
        BAGAGLI_IN_TRASFERIMENTO, // EC5MIsyhXmAPncHvjUyx
        BAGAGLI_TRASFERITI, // Gbb5NHsqBg33VsMz0WRm
        ASSEGNATO_RIDER_CONSEGNA, // 7c4vbeWTcRkDnJ5Gnyj4
        BAGAGLI_IN_CONSEGNA, // ekySYSLKO28pY9PKSXpL
        MANCATA_CONSEGNA // GgvylnJarizrTPgayHhr
    )

    // Bagaglio mai ritirato
    val BAGAGLI_MAI_RITIRATI = listOf(
        ORDINE_CONFERMATO, // qdZo2CVwDW4X8c3azNyf
        PRONTI_PER_IL_RITIRO, // BI4hljsD2v2Wk4JOBAq7
        ASSEGNATO_RIDER_RITIRO // oSd8XUTfqQHXNCnbzJOG
    )

    // Stati in cui sono ammesse le foto: bagagli mai ritirati o appena ritirati.
    val FOTO_PERMESSE = BAGAGLI_MAI_RITIRATI + BAGAGLI_RITIRATI
}
