/*
 * STAND-IN for Cloud Firestore (not served here): how values are stored, compared, written and
 * mapped to classes, as Firestore does it. Internal to the Firestore stand-in.
 */
package com.google.firebase.firestore

import com.google.firebase.Timestamp
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.Date

/** Un valore come lo salverebbe Firestore: Int -> Long, Float -> Double, Date -> Timestamp. */
internal fun comeFirestore(valore: Any?): Any? = when (valore) {
    is Int -> valore.toLong()
    is Short -> valore.toLong()
    is Byte -> valore.toLong()
    is Float -> valore.toDouble()
    is Date -> Timestamp(valore)
    is Map<*, *> -> LinkedHashMap<String, Any?>().also { m -> valore.forEach { (k, v) -> m[k as String] = comeFirestore(v) } }
    is List<*> -> valore.map { comeFirestore(it) }.toMutableList()
    is Array<*> -> valore.map { comeFirestore(it) }.toMutableList()
    else -> valore
}

/** Copia per le istantanee: mappe e liste nuove, il resto è immutabile. */
internal fun copia(valore: Any?): Any? = when (valore) {
    is Map<*, *> -> LinkedHashMap<String, Any?>().also { m -> valore.forEach { (k, v) -> m[k as String] = copia(v) } }
    is List<*> -> valore.map { copia(it) }.toMutableList()
    else -> valore
}

/** Il campo (anche "a.b" dentro una mappa): presente o no, e il suo valore. */
internal fun leggiCampo(dati: Map<String, Any?>, percorso: String): Pair<Boolean, Any?> {
    var corrente: Map<*, *> = dati
    val parti = percorso.split('.')
    for (parte in parti.dropLast(1)) {
        corrente = corrente[parte] as? Map<*, *> ?: return false to null
    }
    val ultimo = parti.last()
    return corrente.containsKey(ultimo) to corrente[ultimo]
}

/** Ordine dei tipi di Firestore: null, booleani, numeri, istanti, testi, riferimenti, liste, mappe. */
private fun tipo(valore: Any?): Int = when (valore) {
    // Blob and GeoPoint values fall into 10, after maps, whereas Firestore sorts bytes between
    // strings and references and geopoints between references and arrays.
    null -> 0
    is Boolean -> 1
    is Number -> 2
    is Timestamp -> 3
    is String -> 4
    is DocumentReference -> 6
    is List<*> -> 8
    is Map<*, *> -> 9
    else -> 10
}

internal fun stessoTipo(a: Any?, b: Any?): Boolean = tipo(a) == tipo(b)

internal fun confronta(a: Any?, b: Any?): Int {
    if (tipo(a) != tipo(b)) return tipo(a).compareTo(tipo(b))
    return when (a) {
        is Boolean -> a.compareTo(b as Boolean)
        is Number -> {
            b as Number
            if ((a is Long || a is Int) && (b is Long || b is Int)) a.toLong().compareTo(b.toLong())
            else a.toDouble().compareTo(b.toDouble())
        }
        is Timestamp -> a.compareTo(b as Timestamp)
        is String -> a.compareTo(b as String)
        is DocumentReference -> a.path.compareTo((b as DocumentReference).path)
        is List<*> -> {
            b as List<*>
            for (i in 0 until minOf(a.size, b.size)) {
                val c = confronta(a[i], b[i])
                if (c != 0) return c
            }
            a.size.compareTo(b.size)
        }
        else -> if (a == b) 0 else a.hashCode().compareTo(b.hashCode())
    }
}

internal fun uguali(a: Any?, b: Any?): Boolean =
    if (a is Map<*, *> || b is Map<*, *>) a == b else stessoTipo(a, b) && confronta(a, b) == 0

/** Scrive un campo come fa update: "a.b" entra nelle mappe, arrayUnion/arrayRemove sulle liste. */
internal fun scrivi(dati: MutableMap<String, Any?>, percorso: String, valore: Any?) {
    var corrente = dati
    val parti = percorso.split('.')
    for (parte in parti.dropLast(1)) {
        @Suppress("UNCHECKED_CAST")
        corrente = corrente[parte] as? MutableMap<String, Any?>
            ?: LinkedHashMap<String, Any?>().also { corrente[parte] = it }
    }
    val ultimo = parti.last()
    val attuale = (corrente[ultimo] as? List<*>).orEmpty()
    corrente[ultimo] = when (valore) {
        is FieldValue.ArrayUnion -> attuale.toMutableList().also { lista ->
            valore.elementi.map { comeFirestore(it) }.forEach { e -> if (lista.none { uguali(it, e) }) lista.add(e) }
        }
        is FieldValue.ArrayRemove -> valore.elementi.map { comeFirestore(it) }
            .let { via -> attuale.filter { v -> via.none { uguali(it, v) } }.toMutableList() }
        else -> comeFirestore(valore)
    }
}

/** Le coppie campo, valore di update(campo, valore, altroCampo, altroValore, ...). */
internal fun coppie(campo: String, valore: Any?, altri: Array<out Any?>): Map<String, Any?> =
    LinkedHashMap<String, Any?>().also { m ->
        m[campo] = valore
        // An odd count of extra arguments runs past the array here, whereas Firestore rejects it
        // with an IllegalArgumentException.
        for (i in altri.indices step 2) m[altri[i] as String] = altri[i + 1]
    }

/** toObject: costruttore senza argomenti, poi ogni campo dichiarato col nome della chiave. */
internal fun <T> inOggetto(dati: Map<String, Any?>, classe: Class<T>): T {
    val costruttore = classe.getDeclaredConstructor().apply { isAccessible = true }
    val oggetto = costruttore.newInstance()
    val campi = generateSequence<Class<*>>(classe) { it.superclass }
        .flatMap { it.declaredFields.asSequence() }
        .filter { !Modifier.isStatic(it.modifiers) && !it.isSynthetic }
        .toList()
    for ((chiave, valore) in dati) {
        val campo = campi.firstOrNull { it.name == chiave }
            ?: campi.firstOrNull { it.name.equals(chiave, ignoreCase = true) }
            ?: continue
        campo.isAccessible = true
        campo.set(oggetto, converti(valore, campo, classe))
    }
    return oggetto
}

private fun converti(valore: Any?, campo: Field, classe: Class<*>): Any? {
    val tipo = campo.type
    fun errore(): Nothing = throw RuntimeException(
        "Could not deserialize object. Failed to convert value of type ${valore?.javaClass?.name} " +
            "to ${tipo.name} (found in field '${campo.name}' of ${classe.name})"
    )
    if (valore == null) return if (tipo.isPrimitive) errore() else null
    // A field of a custom class or an enum is filled only when the stored value already has that
    // type, whereas Firestore's mapper would build the object from a map or the constant from a
    // string.
    return when (tipo) {
        // toInt() wraps silently, e.g. 3000000000 to -1294967296, whereas Firestore's mapper
        // throws on a value outside the 32-bit range.
        Int::class.javaPrimitiveType, Int::class.javaObjectType -> (valore as? Number ?: errore()).toInt()
        Long::class.javaPrimitiveType, Long::class.javaObjectType -> (valore as? Number ?: errore()).toLong()
        Double::class.javaPrimitiveType, Double::class.javaObjectType -> (valore as? Number ?: errore()).toDouble()
        Float::class.javaPrimitiveType, Float::class.javaObjectType -> (valore as? Number ?: errore()).toFloat()
        Boolean::class.javaPrimitiveType, Boolean::class.javaObjectType -> valore as? Boolean ?: errore()
        Date::class.java -> (valore as? Timestamp ?: errore()).toDate()
        else -> if (tipo.isInstance(valore)) valore else errore()
    }
}
