/*
 * STAND-IN for play-services-vision's CameraSource (the camera is a device). The "camera" sees
 * the image file named by the system property `renvilia.camera` (none set: no frame at all).
 * While started, it hands a frame to the detector every 200 ms from the main looper (under
 * Robolectric: as the main looper runs, e.g. idle() for the first frame, idleFor for the next).
 */
package com.google.android.gms.vision

import android.content.Context
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.view.SurfaceHolder
import java.io.File
import java.io.IOException

class CameraSource private constructor(private val detector: Detector<*>) {
    private val principale = Handler(Looper.getMainLooper())
    private var avviata = false

    private val fotogramma = object : Runnable {
        override fun run() {
            if (!avviata) return
            val percorso = System.getProperty("renvilia.camera") ?: return
            // letto in memoria: decodeFile chiude il FileDescriptor per riflessione, che il JDK nega
            val contenuto = File(percorso).readBytes()
            BitmapFactory.decodeByteArray(contenuto, 0, contenuto.size)?.let { detector.riceviFotogramma(it) }
            principale.postDelayed(this, INTERVALLO_MS)
        }
    }

    class Builder(@Suppress("UNUSED_PARAMETER") context: Context, private val detector: Detector<*>) {
        fun setRequestedPreviewSize(@Suppress("UNUSED_PARAMETER") larghezza: Int, @Suppress("UNUSED_PARAMETER") altezza: Int): Builder = this

        fun setAutoFocusEnabled(@Suppress("UNUSED_PARAMETER") abilitato: Boolean): Builder = this

        fun build(): CameraSource = CameraSource(detector)
    }

    /** Come la vera: se è già avviata non fa nulla. */
    @Throws(IOException::class)
    fun start(@Suppress("UNUSED_PARAMETER") holder: SurfaceHolder): CameraSource {
        if (avviata) return this
        avviata = true
        principale.post(fotogramma)
        return this
    }

    fun stop() {
        avviata = false
        principale.removeCallbacks(fotogramma)
    }

    fun release() {
        stop()
        detector.release()
    }

    private companion object {
        const val INTERVALLO_MS = 200L
    }
}
