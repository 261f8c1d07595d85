/*
 * Opens the QR reader as admin from Home's floating button and checks the two ways to reach an
 * order's detail. The first is a scanned QR: a real QR image is generated and its path is placed
 * in the renvilia.camera system property. The second is a typed PIN, which can open one order
 * directly or offer a choice between several. Permission denial, a PIN of the wrong length and a
 * PIN outside the time window leave the user on the reader.
 */
package com.renvilia.renvilia

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.view.SurfaceView
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.file.Files
import java.time.Duration

class QrReaderActivityTest : ProvaApp() {

    /**
     * Clears the image path so a later test does not start a camera that reads it.
     */
    @After
    fun togliCamera() {
        System.clearProperty("renvilia.camera")
    }

    /** Signs in as admin, then opens the QR reader from the floating button on Home. */
    private fun apriLettore(permesso: Boolean): QrReaderActivity {
        // Without the grant the activity asks for the camera permission, which
        // senzaPermessoDellaFotocameraSiIndicaIlPin checks.
        if (permesso) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val main = avviaCome("admin@renvilia.test", "admin123")
        main.findViewById<View>(R.id.floatingActionButton).performClick()
        nav.segui()
        return nav.cima as QrReaderActivity
    }

    /** A PNG of a real QR code holding [testo], in a temporary folder. */
    private fun pngQr(testo: String): File {
        // Encodes a 400×400 bit matrix and copies it pixel by pixel into a black-and-white bitmap;
        // a fresh temporary folder is made on every call.
        val matrice = QRCodeWriter().encode(testo, BarcodeFormat.QR_CODE, 400, 400)
        val bitmap = Bitmap.createBitmap(matrice.width, matrice.height, Bitmap.Config.ARGB_8888)
        for (x in 0 until matrice.width) for (y in 0 until matrice.height)
            bitmap.setPixel(x, y, if (matrice.get(x, y)) Color.BLACK else Color.WHITE)
        val file = File(Files.createTempDirectory("camera").toFile(), "qr.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    private fun inserisciPin(pin: String): AlertDialog {
        nav.cima.findViewById<View>(R.id.btnPrendiInCaricoConPin).performClick()
        nav.attendi()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.txtPin)!!.setText(pin)
        // Confirms the dialog and returns it, so callers can check whether it stayed open after a
        // rejected PIN.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        nav.segui()
        return dialog
    }

    @Test
    fun laScansioneDelQrApreIlDettaglioDellOrdine() {
        val link = "https://portale-ordini.example/admin/dettaglio-ordine?ID=OR3003BagTimeOggi003&openQR=1"
        System.setProperty("renvilia.camera", pngQr(link).path)
        val lettore = apriLettore(permesso = true)

        // Android creates the surface once the view is shown, and the camera starts from there.
        val holder = shadowOf(lettore.findViewById<SurfaceView>(R.id.cameraSurfaceView)).fakeSurfaceHolder
        // The callbacks are copied before the loop, so it does not iterate the live collection
        // while each callback runs.
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
        nav.attendi()
        // The decoded link is stored in QrLetto before any navigation.
        assertEquals(link, preferenze.getString("QrLetto", ""))

        // The detail opens only after main-looper time has passed; one second is enough here.
        // Afterwards QrLetto is emptied and ID_Ordine holds the link's ID parameter.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        nav.segui()
        val dettaglio = nav.cima as DettaglioOrdineActivity
        assertEquals("OR3003BagTimeOggi003", preferenze.getString("ID_Ordine", ""))
        assertEquals("", preferenze.getString("QrLetto", ""))
        // Opened from the QR: new photos can be taken.
        assertEquals(View.VISIBLE, dettaglio.findViewById<View>(R.id.btnNuovaFoto).visibility)
    }

    @Test
    fun senzaPermessoDellaFotocameraSiIndicaIlPin() {
        val lettore = apriLettore(permesso = false)
        assertEquals(Manifest.permission.CAMERA, shadowOf(lettore).lastRequestedPermission.requestedPermissions[0])
        // The denial is delivered by hand with request code 1001.
        lettore.onRequestPermissionsResult(1001, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(
            "Senza accesso alla fotocamera puoi comunque prendere in carico l'ordine con il PIN.",
            ShadowToast.getTextOfLatestToast()
        )
    }

    @Test
    fun ilPinDiUnSoloOrdineApreIlSuoDettaglio() {
        apriLettore(permesso = false)
        inserisciPin("5005")
        assertTrue(nav.cima is DettaglioOrdineActivity)
        // PIN 5005 matches a single order, so its detail opens with no choice list.
        assertEquals("OR5005TransferFut005", preferenze.getString("ID_Ordine", ""))
        assertEquals(View.VISIBLE, nav.cima.findViewById<View>(R.id.btnNuovaFoto).visibility)
    }

    @Test
    fun ilPinDiPiuOrdiniChiedeQualeAprire() {
        apriLettore(permesso = false)
        inserisciPin("1001")
        val scelta = ShadowDialog.getLatestDialog() as AlertDialog
        // PIN 1001 matches two orders, so a list dialog lists both, each with its address.
        val voci = (0 until scelta.listView.adapter.count).map { scelta.listView.adapter.getItem(it).toString() }
        assertEquals(2, voci.size)
        assertTrue(voci.any { it.contains("Piazza Duca d'Aosta 1") })
        assertTrue(voci.any { it.contains("Corso Vittorio Emanuele II 53") })

        // The item is found by its text rather than its position, so the test does not depend on
        // the list's order.
        val torino = voci.indexOfFirst { it.contains("Torino") }
        shadowOf(scelta.listView).performItemClick(torino)
        nav.segui()
        assertTrue(nav.cima is DettaglioOrdineActivity)
        assertEquals("TO1001BagStopPinDopp", preferenze.getString("ID_Ordine", ""))
    }

    @Test
    fun pinDiLunghezzaErrataOFuoriFinestraNonApronoNulla() {
        val lettore = apriLettore(permesso = false)
        val dialog = inserisciPin("100")
        // A three-character PIN is rejected inside the dialog: it stays open with an error on the
        // field.
        assertTrue(dialog.isShowing)
        assertEquals("Il PIN e' di 4 caratteri", dialog.findViewById<EditText>(R.id.txtPin)!!.error.toString())
        dialog.dismiss()

        // ORB011BagStopVecchio was returned 40 days ago: outside the 15-day window.
        inserisciPin("B011")
        // B011 passes the length check, but no order matches, so the reader stays on top and a
        // toast appears.
        assertTrue(nav.cima === lettore)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Nessun ordine trovato con questo PIN."))
    }
}
