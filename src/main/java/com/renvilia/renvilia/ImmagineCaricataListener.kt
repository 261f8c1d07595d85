/*
 * When an upload succeeds, requests the reference's download URL and hands it to ImageUrlSaver for
 * the same activity.
 */
package com.renvilia.renvilia

import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.UploadTask

class ImmagineCaricataListener(private val imageRef: StorageReference, private val activity: DettaglioOrdineActivity) : (UploadTask.TaskSnapshot) -> Unit {
    override fun invoke(task: UploadTask.TaskSnapshot) {
        imageRef.downloadUrl.addOnSuccessListener(ImageUrlSaver(activity))
    }
}
