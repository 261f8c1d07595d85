/*
 * Holds a role's ID, empty by default, and a nullable description.
 */
package com.renvilia.renvilia.model

data class ruoli_model(
    var ID: String = "",
    val Descrizione: String? = null
)
