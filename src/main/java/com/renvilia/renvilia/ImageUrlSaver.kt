/*
 * Passes an upload's download URL, as a string, to the activity's saveImageUrlToFirestore.
 */
package com.renvilia.renvilia

import android.net.Uri

class ImageUrlSaver(private val activity: DettaglioOrdineActivity) : (Uri) -> Unit {
    override fun invoke(downloadUrl: Uri) {
        activity.saveImageUrlToFirestore(downloadUrl.toString())
    }
}
