package com.renvilia.renvilia

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Plays Android's part for the start and the tests: each activity the app starts is created on top
 * of the one that started it, and one that finishes is destroyed so that the one below resumes.
 * Intents for other apps (camera, maps, web pages) are only kept in [altreApp].
 */
class Navigatore {
    private val pila = ArrayList<ActivityController<out Activity>>()
    val altreApp = ArrayList<Intent>()
    val cima: Activity get() = pila.last().get()

    fun <T : Activity> avvia(classe: Class<T>, intent: Intent? = null): T {
        pila.add(Robolectric.buildActivity(classe, intent).setup())
        segui()
        @Suppress("UNCHECKED_CAST")
        return pila.first { classe.isInstance(it.get()) }.get() as T
    }

    /** Lets the main looper, the Firestore tasks and the portal answers run. */
    fun attendi() {
        repeat(8) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(25)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Waits, then follows what the app started or finished, until nothing moves. */
    fun segui() {
        repeat(40) {
            attendi()
            val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            when {
                intent != null -> apri(intent)
                pila.isNotEmpty() && cima.isFinishing -> chiudi()
                else -> return
            }
        }
    }

    private fun apri(intent: Intent) {
        val nome = intent.component?.className
        if (nome == null || !nome.startsWith(BuildConfigPackage)) {
            altreApp.add(intent)
            return
        }
        @Suppress("UNCHECKED_CAST")
        val classe = Class.forName(nome) as Class<Activity>
        val sotto = pila.lastOrNull()
        sotto?.pause()
        pila.add(Robolectric.buildActivity(classe, intent).setup())
        sotto?.saveInstanceState(Bundle())?.stop()
    }

    private fun chiudi() {
        val sopra = pila.removeAt(pila.size - 1)
        sopra.pause()
        pila.lastOrNull()?.restart()?.resume()
        sopra.stop().destroy()
    }

    private companion object {
        const val BuildConfigPackage = "com.renvilia.renvilia"
    }
}
