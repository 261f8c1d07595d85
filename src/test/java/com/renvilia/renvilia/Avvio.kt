/*
 * Runs a start of the app under Robolectric and reports the screen it ends on. Archivio and
 * Portale are prepared first, then a Navigatore launches MainActivity and tracks the top activity
 * in cima. If an account is given and the first screen is LoginActivity, the login and the
 * optional privacy step are driven by clicks, with segui after each. mostra then reads the top
 * window, preferring a dialog that is still showing.
 */
package com.renvilia.renvilia

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import standin.Archivio
import standin.Portale
import java.io.File

/**
 * Starts the app in Robolectric, its Android host: `mvn -B test -Dtest=Avvio`
 * (`-Drenvilia.account=email:password` signs in on the login screen and accepts the privacy
 * terms). Prints the texts on screen and writes target/avvio.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class Avvio {
    @Test
    fun avvia() {
        Archivio.carica()
        Portale.avvia()
        val nav = Navigatore()
        nav.avvia(MainActivity::class.java)
        // Without the property nothing is typed in, because the check below needs a colon.
        val account = System.getProperty("renvilia.account", "")
        if (account.contains(":") && nav.cima is LoginActivity) {
            // limit = 2 splits only at the first colon, so a password that itself contains colons
            // stays whole; for example "a@b:x:y" gives "a@b" and "x:y".
            val (email, password) = account.split(":", limit = 2)
            nav.cima.findViewById<EditText>(R.id.txtEmail).setText(email)
            nav.cima.findViewById<EditText>(R.id.txtPassword).setText(password)
            nav.cima.findViewById<Button>(R.id.btnAccedi).performClick()
            // Follows the navigation the click started, so cima is the screen the login leads to
            // when the privacy check below reads it.
            nav.segui()
            if (nav.cima is AccettazionePrivacyTerminiActivity) {
                nav.cima.findViewById<CompoundButton>(R.id.switchPrivacy).isChecked = true
                nav.cima.findViewById<View>(R.id.btnAccettaPrivacy).performClick()
                nav.segui()
            }
        }
        mostra(nav.cima)
    }

    private fun mostra(activity: Activity) {
        // A dialog that is still showing covers the activity, so its window is captured; otherwise
        // the activity's own decor view is used.
        val radice = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView
            ?: activity.window.decorView
        println("== ${activity.javaClass.simpleName}")
        testi(radice).forEach { println(it) }
        // coerceAtLeast(1) is needed because createBitmap rejects a zero width or height, which a
        // view that was never laid out reports.
        val bitmap = Bitmap.createBitmap(radice.width.coerceAtLeast(1), radice.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        radice.draw(Canvas(bitmap))
        File("target").mkdirs()
        File("target/avvio.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== target/avvio.png")
    }

    private fun testi(vista: View): List<String> = when {
        // isShown also looks at ancestors, so a hidden container drops its whole subtree.
        !vista.isShown -> emptyList()
        // Depth-first walk in child order, so texts print in layout order.
        vista is ViewGroup -> (0 until vista.childCount).flatMap { testi(vista.getChildAt(it)) }
        // Button and EditText extend TextView, so their texts are listed too; blank texts are
        // dropped.
        vista is TextView && vista.text.isNotBlank() -> listOf(vista.text.toString())
        else -> emptyList()
    }
}
