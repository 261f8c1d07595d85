package com.renvilia.renvilia

import android.app.Application
import android.util.Log
import com.bumptech.glide.Glide

class RenviLiaApplication : Application() {
    override fun onCreate() {
        super.onCreate()

        // Pre-init di Glide su thread background; un errore viene solo registrato nel log.
        Thread {
            try {
                // Builds Glide's singleton now, so the first image load skips this setup.
                Glide.get(this)
            } catch (e: Exception) {
                Log.w("RenviLiaApplication", "Pre-inizializzazione di Glide fallita", e)
            }
        }.start()
    }
}
