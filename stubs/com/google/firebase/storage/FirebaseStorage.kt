/*
 * STAND-IN for Firebase Storage (not served here): putBytes writes the bytes under a folder
 * (system property `renvilia.storage`, default a new temporary folder) and downloadUrl gives
 * the file's `file:` Uri, which Glide loads.
 */
package com.google.firebase.storage

import android.app.Activity
import android.net.Uri
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseException
import standin.Compiti
import java.io.File
import java.nio.file.Files
import java.util.concurrent.Executor

class FirebaseStorage private constructor() {
    internal val cartella: File by lazy {
        System.getProperty("renvilia.storage")?.let { File(it) }
            ?: Files.createTempDirectory("renvilia-storage").toFile()
    }

    val reference: StorageReference get() = StorageReference(this, "")

    companion object {
        private val istanza = FirebaseStorage()

        @JvmStatic
        fun getInstance(): FirebaseStorage = istanza
    }
}

class StorageReference internal constructor(private val storage: FirebaseStorage, val path: String) {
    private val file: File get() = File(storage.cartella, path)

    fun child(percorso: String): StorageReference =
        StorageReference(storage, listOf(path, percorso).filter { it.isNotEmpty() }.joinToString("/").trim('/'))

    fun putBytes(bytes: ByteArray): UploadTask = UploadTask(Compiti.esegui {
        file.parentFile?.mkdirs()
        file.writeBytes(bytes)
        UploadTask.TaskSnapshot()
    })

    val downloadUrl: Task<Uri>
        get() = Compiti.esegui {
            // Firebase fails here with a StorageException (object not found), while this stub
            // throws a plain FirebaseException with the same message.
            if (!file.isFile) throw FirebaseException("Object does not exist at location.")
            Uri.fromFile(file)
        }
}

/** Il caricamento: un Task come quello di Firebase, che passa tutto al Task vero. */
class UploadTask internal constructor(private val compito: Task<TaskSnapshot>) : Task<UploadTask.TaskSnapshot>() {
    /**
     * Empty here, while Firebase's TaskSnapshot also carries the metadata, the bytes transferred
     * and the storage reference.
     */
    class TaskSnapshot internal constructor()

    override fun addOnSuccessListener(ascoltatore: OnSuccessListener<in TaskSnapshot>): UploadTask =
        apply { compito.addOnSuccessListener(ascoltatore) }

    override fun addOnSuccessListener(activity: Activity, ascoltatore: OnSuccessListener<in TaskSnapshot>): UploadTask =
        apply { compito.addOnSuccessListener(activity, ascoltatore) }

    override fun addOnSuccessListener(esecutore: Executor, ascoltatore: OnSuccessListener<in TaskSnapshot>): UploadTask =
        apply { compito.addOnSuccessListener(esecutore, ascoltatore) }

    override fun addOnFailureListener(ascoltatore: OnFailureListener): UploadTask =
        apply { compito.addOnFailureListener(ascoltatore) }

    override fun addOnFailureListener(activity: Activity, ascoltatore: OnFailureListener): UploadTask =
        apply { compito.addOnFailureListener(activity, ascoltatore) }

    override fun addOnFailureListener(esecutore: Executor, ascoltatore: OnFailureListener): UploadTask =
        apply { compito.addOnFailureListener(esecutore, ascoltatore) }

    override fun getException(): Exception? = compito.exception
    override fun getResult(): TaskSnapshot = compito.result
    override fun <X : Throwable> getResult(tipo: Class<X>): TaskSnapshot = compito.getResult(tipo)
    override fun isCanceled(): Boolean = compito.isCanceled
    override fun isComplete(): Boolean = compito.isComplete
    override fun isSuccessful(): Boolean = compito.isSuccessful
}
