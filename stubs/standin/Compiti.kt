/*
 * STAND-IN: not part of the app. How the Firebase stand-ins answer: the work is done at once
 * (reads and writes on [Archivio]), the outcome reaches the real play-services Task from a
 * runnable posted on the main looper, so listeners without an executor run on the main thread
 * after the caller has returned, as with Firebase (under Robolectric: at the main looper's idle()).
 */
package standin

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

object Compiti {
    fun <T> esegui(lavoro: () -> T): Task<T> {
        val fonte = TaskCompletionSource<T>()
        consegna(fonte, lavoro)
        return fonte.task
    }

    /** Per i Task<Void> di Firebase: a lavoro finito il risultato è null. */
    fun senzaRisultato(lavoro: () -> Unit): Task<Void> {
        val fonte = TaskCompletionSource<Void>()
        consegna(fonte) { lavoro(); null }
        return fonte.task
    }

    private fun <T> consegna(fonte: TaskCompletionSource<T>, lavoro: () -> T?) {
        var valore: T? = null
        var errore: Exception? = null
        try {
            valore = lavoro()
        } catch (e: Exception) {
            errore = e
        }
        Handler(Looper.getMainLooper()).post {
            if (errore != null) fonte.setException(errore) else fonte.setResult(valore)
        }
    }
}
