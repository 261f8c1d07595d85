/*
 * Holds a person's name, contacts, role, company fields and nullable consent flags. Every property
 * defaults to an empty string or null, so an instance can be built with no arguments.
 */
package com.renvilia.renvilia.model

data class utente_ruolo_model(
    var ID: String = "",
    var Cognome: String? = null,
    var Email: String? = null,
    var Nome: String? = null,
    val Privacy_Accettata: Boolean? = null,
    val Privacy_Commerciale_A_Accettata: Boolean? = null,
    val Privacy_Commerciale_B_Accettata: Boolean? = null,
    var Ruolo: String? = null,
    val Telefono: String? = null,
    val Termini_Accettati: Boolean? = null,
    var Nome_Societa: String? = null,
    var Indirizzo_Societa: String? = null
)
