package com.renvilia.renvilia

import android.content.Context
import android.content.SharedPreferences
import com.google.firebase.auth.FirebaseAuth
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import standin.Archivio
import standin.Portale
import java.net.ServerSocket
import java.util.TimeZone
import kotlin.concurrent.thread

/**
 * Base of the app's tests: the stand-ins' data loaded afresh, nobody signed in, the portal
 * stand-in up with empty outboxes and the app's URLs pointed at it, the device in Italy's time
 * zone. Native graphics: Material buttons measure far faster than in the legacy mode.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class ProvaApp {
    val nav = Navigatore()
    val preferenze: SharedPreferences
        get() = RuntimeEnvironment.getApplication().getSharedPreferences("PREFERENCE_NAME", Context.MODE_PRIVATE)

    @Before
    fun preparaStandIn() {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Rome"))
        Archivio.carica()
        Portale.postaInviata.clear()
        Portale.chiusureProgrammate.clear()
        FirebaseAuth.getInstance().signOut()
        Portale.avvia()
    }

    /** Signs in through the Auth stand-in with the privacy terms already accepted, then starts the app. */
    fun avviaCome(email: String, password: String): MainActivity {
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password)
        nav.attendi()
        preferenze.edit().putString("PrivacyAccettata", "SI").commit()
        return nav.avvia(MainActivity::class.java)
    }

    /**
     * A port on this machine whose server answers 200 but hangs up halfway through the body, as
     * when the connection drops: up to 8 calls, then it stops by itself after 30 s without one.
     */
    fun portaCheTronca(): Int {
        val server = ServerSocket(0).apply { soTimeout = 30_000 }
        thread(isDaemon = true) {
            runCatching {
                server.use { s ->
                    repeat(8) {
                        s.accept().use { c ->
                            // The request is read first: closing with it unread would reset the connection.
                            val richiesta = c.getInputStream().bufferedReader()
                            while (richiesta.readLine().orEmpty().isNotEmpty()) Unit
                            c.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n{\"ok\"".toByteArray())
                        }
                    }
                }
            }
        }
        return server.localPort
    }
}
