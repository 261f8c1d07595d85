/*
 * STAND-IN for play-services-vision (the camera and its detectors are a device, not served
 * here): a detector takes the frames of a CameraSource and hands what it finds to its processor.
 */
package com.google.android.gms.vision

import android.graphics.Bitmap
import android.util.SparseArray

abstract class Detector<T> {
    private var processore: Processor<T>? = null

    open val isOperational: Boolean get() = true

    fun setProcessor(processore: Processor<T>) {
        this.processore = processore
    }

    open fun release() {
        processore?.release()
        processore = null
    }

    /** Quello che il detector trova nel fotogramma. */
    internal abstract fun rileva(fotogramma: Bitmap): SparseArray<T>

    internal fun riceviFotogramma(fotogramma: Bitmap) {
        val processore = processore ?: return
        processore.receiveDetections(Detections(rileva(fotogramma)))
    }

    interface Processor<T> {
        fun release()
        fun receiveDetections(detections: Detections<T>)
    }

    class Detections<T> internal constructor(val detectedItems: SparseArray<T>)
}
