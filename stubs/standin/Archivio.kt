/*
 * STAND-IN: the data behind the Firebase stand-ins (Auth, Firestore, Storage) and the portal
 * stand-in. Not part of the app: an in-memory store loaded from the JSON data file
 * (system property `renvilia.dati`, default `stubs/dati/dati.json`).
 *
 * Documents are maps; values as Firestore hands them to the app: String, Long, Double, Boolean,
 * Timestamp, DocumentReference, List, Map. In the JSON file a reference is written
 * {"$ref": "Collezione/id"} and an instant {"$ts": "2026-12-16T10:30"} or, relative to today,
 * {"$ts": "oggi+2T10:30"} ("oggi", "oggi-15", ...; the time is optional, 00:00 when left out);
 * a date as text {"$data": "oggi-3", "formato": "dd/MM/yyyy"} (the same day forms, formatted);
 * an image beside the data file {"$file": "qr/ORDINE.png"} (its `file:` URL, as Storage gives).
 * Every access goes through [conLock], since the portal stand-in answers from its own threads.
 */
package standin

import android.net.Uri
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.UUID

object Archivio {
    /** Collection name -> document id -> fields. */
    val collezioni = LinkedHashMap<String, LinkedHashMap<String, MutableMap<String, Any?>>>()

    /** e-mail -> (password, uid), from the data file's "Account". */
    val account = LinkedHashMap<String, Pair<String, String>>()

    /** Id token -> uid, handed out by the Auth stand-in and read back by the portal stand-in. */
    val token = LinkedHashMap<String, String>()

    /** Password-reset mails the Auth stand-in "sent". */
    val mailReset = ArrayList<String>()

    /** Other top-level sections of the data file (tariffs, shares) as plain values. */
    val tabelle = LinkedHashMap<String, Any?>()

    private var caricato = false

    /** The data file's folder, against which {"$file": ...} is resolved. */
    private var cartella = File(".")

    fun <T> conLock(azione: () -> T): T = synchronized(this) {
        if (!caricato) carica()
        azione()
    }

    /** Reads the data file again, dropping whatever the run wrote. */
    @Synchronized
    fun carica(file: String = System.getProperty("renvilia.dati", "stubs/dati/dati.json")) {
        collezioni.clear(); account.clear(); token.clear(); mailReset.clear(); tabelle.clear()
        cartella = File(file).absoluteFile.parentFile
        val radice = JsonParser.parseString(File(file).readText()).asJsonObject
        for ((chiave, valore) in radice.entrySet()) {
            when {
                chiave == "Account" -> valore.asJsonArray.forEach {
                    val a = it.asJsonObject
                    account[a["email"].asString] = a["password"].asString to a["uid"].asString
                }
                chiave.startsWith("_") -> tabelle[chiave] = valore(valore)
                else -> {
                    val documenti = LinkedHashMap<String, MutableMap<String, Any?>>()
                    for ((id, doc) in valore.asJsonObject.entrySet()) {
                        @Suppress("UNCHECKED_CAST")
                        documenti[id] = valore(doc) as MutableMap<String, Any?>
                    }
                    collezioni[chiave] = documenti
                }
            }
        }
        caricato = true
    }

    fun collezione(nome: String): LinkedHashMap<String, MutableMap<String, Any?>> =
        collezioni.getOrPut(nome) { LinkedHashMap() }

    fun documento(percorso: String): MutableMap<String, Any?>? {
        val (collezione, id) = percorso.split("/", limit = 2)
        return collezioni[collezione]?.get(id)
    }

    fun nuovoId(): String = UUID.randomUUID().toString().replace("-", "").take(20)

    fun riferimento(percorso: String): DocumentReference {
        val (collezione, id) = percorso.split("/", limit = 2)
        return FirebaseFirestore.getInstance().collection(collezione).document(id)
    }

    private fun valore(e: JsonElement): Any? = when {
        e.isJsonNull -> null
        e.isJsonArray -> (e as JsonArray).map { valore(it) }.toMutableList()
        e.isJsonObject -> {
            val o = e as JsonObject
            when {
                o.has("\$ref") -> riferimento(o["\$ref"].asString)
                o.has("\$ts") -> Timestamp(istante(o["\$ts"].asString))
                o.has("\$file") -> Uri.fromFile(File(cartella, o["\$file"].asString)).toString()
                o.has("\$data") -> SimpleDateFormat(o["formato"].asString, Locale.ITALY).format(istante(o["\$data"].asString))
                else -> LinkedHashMap<String, Any?>().also { m -> o.entrySet().forEach { (k, v) -> m[k] = valore(v) } }
            }
        }
        else -> {
            val p = e.asJsonPrimitive
            when {
                p.isBoolean -> p.asBoolean
                p.isNumber -> p.asString.let { if (it.contains('.') || it.contains('e', true)) p.asDouble else p.asLong }
                else -> p.asString
            }
        }
    }

    /** "2026-12-16T10:30", "oggi", "oggi+2T10:30", "oggi-15T09:00" in the default time zone. */
    fun istante(testo: String): java.util.Date {
        val (giorno, ora) = testo.split("T").let { it[0] to it.getOrElse(1) { "00:00" } }
        val cal = Calendar.getInstance()
        if (giorno.startsWith("oggi")) {
            val scarto = giorno.removePrefix("oggi").ifEmpty { "0" }.toInt()
            cal.add(Calendar.DATE, scarto)
        } else {
            val (a, m, g) = giorno.split("-").map { it.toInt() }
            cal.set(a, m - 1, g)
        }
        val (h, min) = ora.split(":").map { it.toInt() }
        cal.set(Calendar.HOUR_OF_DAY, h); cal.set(Calendar.MINUTE, min)
        cal.set(Calendar.SECOND, 0); cal.set(Calendar.MILLISECOND, 0)
        return cal.time
    }
}
