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
import java.util.TimeZone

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
}
