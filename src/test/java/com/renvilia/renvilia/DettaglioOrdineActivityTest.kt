/*
 * Tests the order detail screen: the ways it opens (a Home row, a scanned QR, or preferences set
 * directly), what it shows, and the actions it drives, such as maps, photos, state changes with a
 * customer mail, the QR view, and the compensation text. Order data is read and edited in
 * Archivio, and Portale records mails and scheduled closings. Camera capture is simulated by
 * registering a camera activity and feeding results back with receiveResult. Work that finishes
 * later is awaited with attendiFinche, so assertions read what the screen wrote back to Archivio,
 * not only what it displays.
 */
package com.renvilia.renvilia

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.storage.FirebaseStorage
import com.renvilia.renvilia.classi.ColoriStato
import com.renvilia.renvilia.classi.CompensiOrdine
import com.renvilia.renvilia.classi.IntestazioneCliente
import com.renvilia.renvilia.model.ordini_clienti_model
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.Archivio
import standin.Portale
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DettaglioOrdineActivityTest : ProvaApp() {

    /**
     * Order IDs present in the Archivio data. depositati is the Stati_Ordini document ID that
     * Stato_Ordine should point to after a deposit.
     */
    private val abbandonato = "ORE014BagTimeAbband0"
    private val bagDayDiretto = "ORC012BagDayDiretto0"
    private val depositati = "E4PhSmYGawmnwd9hB0yh"

    /**
     * Always looks in the current top activity, so callers must move nav to the right screen
     * first.
     */
    private fun <T : View> vista(id: Int): T = nav.cima.findViewById(id)
    /**
     * Italian number and currency formatting can insert non-breaking spaces; replacing them lets
     * expected strings use plain spaces.
     */
    private fun testo(id: Int) = vista<TextView>(id).text.toString().replace('\u00a0', ' ')

    /** Signs in, shows the tab and taps the order's row on Home. */
    private fun apriDaHome(email: String, password: String, scheda: Int, idOrdine: String): DettaglioOrdineActivity {
        val main = avviaCome(email, password)
        main.findViewById<View>(scheda).performClick()
        nav.attendi()
        val lista = main.findViewById<ListView>(R.id.ListViewOrdini)
        // first throws if the order is not in the tab's list.
        val riga = (0 until lista.adapter.count).first { (lista.adapter.getItem(it) as ordini_clienti_model).ID == idOrdine }
        lista.performItemClick(lista.adapter.getView(riga, null, lista), riga, 0)
        nav.segui()
        return nav.cima as DettaglioOrdineActivity
    }

    /** Signs in with the order's QR code just read: Home opens the detail with the actions. */
    private fun apriDaQr(email: String, password: String, idOrdine: String): DettaglioOrdineActivity {
        // Stored before sign-in as a QR code that was just read; the order ID goes in the ID
        // parameter and openQR=1 asks for the actions.
        preferenze.edit().putString("QrLetto", "https://portale-ordini.example/admin/dettaglio-ordine?ID=$idOrdine&openQR=1").commit()
        avviaCome(email, password)
        // Follows Home's navigation into the detail that the stored QR leads to.
        nav.segui()
        return nav.cima as DettaglioOrdineActivity
    }

    /** The device has a camera app and the user allowed the camera. */
    private fun fotocamera() {
        val app = RuntimeEnvironment.getApplication()
        // Both permissions are granted, and the ResolveInfo makes ACTION_IMAGE_CAPTURE resolve to
        // an activity, so the screen finds a camera app.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val camera = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.android.camera"; name = "com.android.camera.Camera" }
        }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera)
    }

    /** The camera app answers the last capture request with a small picture, as Android does. */
    private fun scatta(dettaglio: DettaglioOrdineActivity) {
        val richiesta = nav.altreApp.last()
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, richiesta.action)
        val prima = foto(dettaglio.ordineScelto.ID).size
        val foto = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        // A capture result without a chosen output file carries its picture as the "data" extra,
        // which is what this mimics.
        shadowOf(dettaglio).receiveResult(richiesta, Activity.RESULT_OK, Intent().putExtra("data", foto))
        // Waits for both a new Ordini_Foto record and a scheduled closing. Closings stay recorded
        // after the first photo, so on later calls only the photo count matters.
        attendiFinche { foto(dettaglio.ordineScelto.ID).size > prima && Portale.chiusureProgrammate.isNotEmpty() }
        nav.attendi()
    }

    private fun attendiFinche(condizione: () -> Boolean) {
        // At most 40 rounds. It returns quietly if the condition never holds, so the assertion
        // that follows is what fails.
        repeat(40) { if (condizione()) return; nav.attendi() }
    }

    private fun foto(idOrdine: String) = Archivio.conLock {
        // Photos belong to an order through their Ordine reference; the result is their Url_Foto
        // values.
        Archivio.collezione("Ordini_Foto").values.filter { (it["Ordine"] as DocumentReference).id == idOrdine }
            .map { it["Url_Foto"] as String }
    }

    private fun ordine(idOrdine: String) = Archivio.conLock { Archivio.documento("Ordini_Clienti/$idOrdine")!! }

    /** Taps a photo slot and returns the picture the full-screen view was given, then closes it. */
    private fun apriFoto(id: Int): String {
        vista<ImageView>(id).performClick()
        nav.segui()
        assertTrue(nav.cima is FullScreenImageActivity)
        // The full-screen view receives its picture through the imageResUrl preference.
        val url = preferenze.getString("imageResUrl", "")!!
        // Finishes the full-screen view and follows back, so later taps reach the detail again.
        nav.cima.finish()
        nav.segui()
        return url
    }

    private fun confermaDialogo() {
        val dialogo = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialogo.isShowing)
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The positive button starts the state change; waiting for a recorded mail shows that the
        // change went through.
        attendiFinche { Portale.postaInviata.isNotEmpty() }
        nav.attendi()
    }

    @Test
    fun mostraLOrdineToccatoInHome() {
        // The abandoned order is listed under the Passato tab.
        val dettaglio = apriDaHome("admin@renvilia.test", "admin123", R.id.btnPassato, abbandonato)

        assertEquals("Bag Time", testo(R.id.txtDescrizioneTipoServizio))
        assertEquals(R.drawable.icon_bagtime, shadowOf(vista<ImageView>(R.id.imgTipoServizioDettalio).drawable).createdFromResId)
        assertEquals("Luca Neri\nluca.neri@example.com", testo(R.id.txtNomeCognomeClienteDettaglio))
        assertEquals("1", testo(R.id.txtBagagliPiccoli))
        assertEquals("2", testo(R.id.txtBagagliGrandi))
        assertEquals("Corso Vittorio Emanuele II 50, 10123 Torino TO", testo(R.id.txtIndirizzoRitiro))
        // Only the time is fixed; the date in front of it depends on the day of the run.
        assertTrue(testo(R.id.txtDatiRiconsegnaDettalio).endsWith(" 16:00"))
        // oggi-3 is resolved by Archivio relative to the run day, so the expected abandonment date
        // moves with it.
        val abbandono = SimpleDateFormat("dd/MM/yyyy", Locale.ITALIAN).format(Archivio.istante("oggi-3"))
        assertEquals(
            "Bagagli abbandonati\nDIRETTO\nPenale addebitata: 10,00 €\nBagagli abbandonati il $abbandono",
            testo(R.id.txtStatoOrdineDettaglio)
        )
        assertEquals(Color.parseColor("#6D4C41"), vista<TextView>(R.id.txtStatoOrdineDettaglio).currentTextColor)

        // No maps app on the device: the address opens in the browser.
        vista<View>(R.id.btnMappaRitiro).performClick()
        nav.segui()
        assertEquals(
            "https://www.google.com/maps/search/?api=1&query=" + Uri.encode("Corso Vittorio Emanuele II 50, 10123 Torino TO"),
            nav.altreApp.last().dataString
        )
        // With Google Maps installed the return address opens there.
        val maps = ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity")
        // Registers an activity that handles geo: VIEW intents, so the screen can find a maps app
        // and target its package.
        shadowOf(dettaglio.packageManager).apply {
            addActivityIfNotPresent(maps)
            addIntentFilterForActivity(maps, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("geo") })
        }
        vista<View>(R.id.btnMappaRiconsegna).performClick()
        nav.segui()
        assertEquals("com.google.android.apps.maps", nav.altreApp.last().`package`)
        assertEquals("geo:0,0?q=" + Uri.encode("Corso Vittorio Emanuele II 50, 10123 Torino TO"), nav.altreApp.last().dataString)
        // Opening a map sends an intent to another app and leaves the detail on top.
        assertTrue(nav.cima === dettaglio)
    }

    @Test
    fun unOrdineSenzaIdNonSiApre() {
        // With an empty ID_Ordine the activity shows a toast and finishes during setup.
        preferenze.edit().putString("ID_Ordine", "").commit()
        val dettaglio = Robolectric.buildActivity(DettaglioOrdineActivity::class.java).setup().get()
        assertEquals("Ordine non valido", ShadowToast.getTextOfLatestToast())
        assertTrue(dettaglio.isFinishing)
    }

    @Test
    fun laFotoScattataVieneCaricataMostrataEAvviaLaChiusura() {
        fotocamera()
        val dettaglio = apriDaQr("mediatore@renvilia.test", "mediatore123", bagDayDiretto)
        // single requires exactly one photo before the test takes any.
        val primaFoto = foto(bagDayDiretto).single()
        attendiFinche { vista<ImageView>(R.id.imgFoto1).drawable != null }
        assertNotNull(vista<ImageView>(R.id.imgFoto1).drawable)
        assertEquals(primaFoto, apriFoto(R.id.imgFoto1))

        // A camera app that answers OK without the picture: nothing to upload.
        vista<View>(R.id.btnNuovaFoto).performClick()
        nav.segui()
        // A result without data gives nothing to upload; the photo list is checked unchanged
        // further down.
        shadowOf(dettaglio).receiveResult(nav.altreApp.last(), Activity.RESULT_OK, null)
        nav.attendi()
        // An upload that fails is told to the user.
        val bloccata = File(FirebaseStorage.getInstance().cartella, "Ordini/$bagDayDiretto/Immagini")
            .apply { parentFile!!.mkdirs(); writeText("") }
        vista<View>(R.id.btnNuovaFoto).performClick()
        nav.segui()
        shadowOf(dettaglio).receiveResult(nav.altreApp.last(), Activity.RESULT_OK,
            Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)))
        nav.attendi()
        // Removed before the next capture so that the capture can upload.
        bloccata.delete()
        assertEquals("Foto non caricata: controlla la connessione e scattala di nuovo.", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(primaFoto), foto(bagDayDiretto))

        vista<View>(R.id.btnNuovaFoto).performClick()
        nav.segui()
        scatta(dettaglio)

        val nuova = foto(bagDayDiretto).minus(primaFoto).single()
        assertTrue(nuova.contains("Ordini/$bagDayDiretto/Immagini/"))
        // The stored URL points to a local file that received the picture's bytes.
        assertTrue(File(Uri.parse(nuova).path!!).length() > 0)
        assertEquals(nuova, apriFoto(R.id.imgFoto2))
        assertEquals(true, ordine(bagDayDiretto)["Chiusura_Automatica_Avviata"])
        // Exactly one closing is scheduled, for this order with service type "4".
        assertEquals(listOf(bagDayDiretto to "4"), Portale.chiusureProgrammate.map { it.idOrdine to it.tipoServizio })

        // A second photo does not start the closing again.
        vista<View>(R.id.btnNuovaFoto).performClick()
        nav.segui()
        scatta(dettaglio)
        // Three photos: the one present at the start plus the two taken; the failed and empty
        // captures added none.
        assertEquals(3, foto(bagDayDiretto).size)
        assertEquals(1, Portale.chiusureProgrammate.size)
    }

    @Test
    fun ilCambioDiStatoAggiornaLOrdineEScriveAlCliente() {
        apriDaQr("mediatore@renvilia.test", "mediatore123", bagDayDiretto)
        // The button label depends on the order's current state.
        assertEquals("Ritiro Bagagli", testo(R.id.btnGestisciOrdine))
        vista<View>(R.id.btnGestisciOrdine).performClick()
        confermaDialogo()

        assertEquals(depositati, (ordine(bagDayDiretto)["Stato_Ordine"] as DocumentReference).id)
        assertEquals(
            listOf(Portale.Mail("luca.neri@example.com", "53", bagDayDiretto, "IT", 1)),
            Portale.postaInviata.toList()
        )
        // Before finishing, the detail sets ListaDaAggiornare to "SI" for Home.
        assertEquals("SI", preferenze.getString("ListaDaAggiornare", ""))
        nav.segui()
        assertTrue(nav.cima is MainActivity)

        // Shown first as Home saved it, then fresh in a state with no next step: no button.
        ordine(bagDayDiretto)["Stato_Ordine"] = Archivio.riferimento("Stati_Ordini/RL2Wd1Oeq1M7I46Htm5O")
        // ID_Ordine together with ApertoQr "SI" opens the detail the way Home does after a QR.
        preferenze.edit().putString("ID_Ordine", bagDayDiretto).putString("ApertoQr", "SI").commit()
        nav.avvia(DettaglioOrdineActivity::class.java)
        assertEquals(View.GONE, vista<View>(R.id.btnGestisciOrdine).visibility)
        nav.cima.finish()
        nav.segui()

        // The portal's answer to the mail is cut off: the state is changed and the user told so.
        ordine(bagDayDiretto)["Stato_Ordine"] = Archivio.riferimento("Stati_Ordini/qdZo2CVwDW4X8c3azNyf")
        // The mail endpoint property is pointed at a local port that cuts off the answer.
        System.setProperty("renvilia.portale.email", "http://127.0.0.1:${portaCheTronca()}/gestori/InvioEmailOrdine.ashx")
        preferenze.edit().putString("ID_Ordine", bagDayDiretto).putString("ApertoQr", "SI").commit()
        val dettaglio = nav.avvia(DettaglioOrdineActivity::class.java)
        vista<View>(R.id.btnGestisciOrdine).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The detail finishes even though the mail failed, and the state write below still holds.
        attendiFinche { dettaglio.isFinishing }
        assertEquals("Stato aggiornato. Email al cliente non inviata: problema di rete", ShadowToast.getTextOfLatestToast())
        assertEquals(depositati, (ordine(bagDayDiretto)["Stato_Ordine"] as DocumentReference).id)
    }

    @Test
    fun ilBagTimeRegistraIlRitiroEIlBagDayDepositatoSiChiudeDalFoglio() {
        // Bag Time: the pickup date and time are recorded and mail 59 goes out.
        fotocamera()
        avviaCome("admin@renvilia.test", "admin123")
        // Sign-in first, then the order is opened straight from preferences without going through
        // Home.
        preferenze.edit().putString("ID_Ordine", "OR6006BagTimeFut0006").putString("ApertoQr", "SI").commit()
        val bagTime = nav.avvia(DettaglioOrdineActivity::class.java)
        vista<View>(R.id.btnNuovaFoto).performClick()
        nav.segui()
        scatta(bagTime)
        vista<View>(R.id.btnGestisciOrdine).performClick()
        confermaDialogo()
        val ritirato = ordine("OR6006BagTimeFut0006")
        assertEquals(depositati, (ritirato["Stato_Ordine"] as DocumentReference).id)
        // Data_Ritiro holds the current date as dd/MM/yyyy in the default locale.
        assertEquals(SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date()), ritirato["Data_Ritiro"])
        assertEquals(listOf("59"), Portale.postaInviata.map { it.modello })
        nav.segui()

        // Bag Day in deposit: closing it opens the return sheet.
        preferenze.edit().putString("ID_Ordine", "OR4004BagDayOggi0004").putString("ApertoQr", "SI").commit()
        val bagDay = nav.avvia(DettaglioOrdineActivity::class.java)
        assertEquals("Consegna bagagli", testo(R.id.btnGestisciOrdine))
        vista<View>(R.id.btnGestisciOrdine).performClick()
        // Lets the bottom sheet's transaction commit before it is looked up by its "riconsegna"
        // tag.
        nav.attendi()
        assertTrue(bagDay.supportFragmentManager.findFragmentByTag("riconsegna") is RiconsegnaBottomSheet)
    }

    @Test
    fun ilDepositoGuidatoApreLaFotocameraEPoiIlCambioDiStato() {
        fotocamera()
        avviaCome("mediatore@renvilia.test", "mediatore123")
        preferenze.edit().putString("ID_Ordine", bagDayDiretto).putString("ApertoQr", "SI")
            .putString(DettaglioOrdineActivity.DEPOSITO_GUIDATO, "SI").commit()
        val dettaglio = nav.avvia(DettaglioOrdineActivity::class.java)

        // With DEPOSITO_GUIDATO set, opening the detail sends exactly one intent, the capture
        // request.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, nav.altreApp.single().action)
        scatta(dettaglio)
        // After the photo is uploaded, the state-change dialog follows without another tap.
        confermaDialogo()
        assertEquals(depositati, (ordine(bagDayDiretto)["Stato_Ordine"] as DocumentReference).id)
        assertEquals(listOf("53"), Portale.postaInviata.map { it.modello })
    }

    @Test
    fun ilQrCodeDellOrdineSiApreESiChiude() {
        val dettaglio = apriDaHome("admin@renvilia.test", "admin123", R.id.btnPassato, abbandonato)
        vista<View>(R.id.btnQrCode).performClick()
        nav.segui()
        assertTrue(nav.cima is QrCodeOrdineActivity)
        // The QR screen receives the order's Url_QrCode through the UrlQrCode preference.
        assertEquals(ordine(abbandonato)["Url_QrCode"], preferenze.getString("UrlQrCode", ""))
        // The QR picture loads later, so the check waits for a drawable.
        attendiFinche { vista<ImageView>(R.id.imgQrCodeOrdine).drawable != null }
        assertNotNull(vista<ImageView>(R.id.imgQrCodeOrdine).drawable)
        vista<View>(R.id.btnChiudiQrCodeOrdine).performClick()
        nav.segui()
        assertTrue(nav.cima === dettaglio)
    }

    @Test
    fun ilMediatoreVedeIlQrSecondoLoStatoMaNonSitoNeCompensi() {
        avviaCome("mediatore@renvilia.test", "mediatore123")
        // Bag Stop in deposit at the mediator's own point: shown.
        preferenze.edit().putString("ID_Ordine", "OR2002BagStopOggi002").commit()
        nav.avvia(DettaglioOrdineActivity::class.java)
        assertEquals(View.VISIBLE, vista<View>(R.id.btnQrCode).visibility)
        assertEquals(View.GONE, vista<View>(R.id.btnApriDettaglioSito).visibility)
        assertEquals(View.GONE, vista<View>(R.id.txtCompensiOrdine).visibility)
        nav.cima.finish()
        nav.segui()
        // Bag Transfer waiting for the transfer rider: hidden.
        preferenze.edit().putString("ID_Ordine", "OR1001TransferOggi01").commit()
        nav.avvia(DettaglioOrdineActivity::class.java)
        assertEquals(View.GONE, vista<View>(R.id.btnQrCode).visibility)
    }

    @Test
    fun lAmministratoreApreIlSitoEVedeICompensi() {
        apriDaHome("admin@renvilia.test", "admin123", R.id.btnPassato, abbandonato)
        // One line per compensation entry: the amount collected at the point, then the mediator
        // and the supplier.
        assertEquals(
            listOf(
                "Incassato dal punto: 14,00 € (stima)",
                "Mediatore: RenviLia Point Porta Nuova - 20% deposito + 10% segnalazione 4,20 € (stima)",
                "Fornitore: Torino Bagagli S.r.l. - 15% fornitore 2,10 € (stima)",
            ),
            testo(R.id.txtCompensiOrdine).lines()
        )
        vista<View>(R.id.btnApriDettaglioSito).performClick()
        nav.segui()
        assertEquals("https://portale-ordini.example/admin/dettaglio-ordine?ID=$abbandonato", nav.altreApp.last().dataString)
    }

    @Test
    fun leRigheDeiCompensiSeguonoIlBeneficiario() {
        // Edge input: the amount uses a decimal comma, one entry has an empty description, one has
        // an empty name and a null compenso, and one entry is a plain string rather than an
        // object.
        val compensi = CompensiOrdine.leggi(JSONObject("""{"importo_pagato": "20,5", "voci": [
            {"beneficiario_tipo": "gruppo", "nome": "G", "ruoli": ["trattenuta"], "descrizione": "", "compenso": "1"},
            {"beneficiario_tipo": "punto", "nome": "", "ruoli": ["deposito"], "descrizione": "20% deposito", "compenso": null},
            "rotta"]}"""))
        // Traced: "20,5" is shown as 20,50 €; the empty description falls back to the roles; the
        // empty name becomes "senza nome"; null compenso becomes 0,00 €; the string entry gives no
        // line.
        assertEquals(
            listOf("Importo pagato: 20,50 €", "Gruppo: G - trattenuta 1,00 €", "Punto: senza nome - 20% deposito 0,00 €"),
            CompensiOrdine.righe(compensi).map { it.replace('\u00a0', ' ') }
        )
    }

    @Test
    fun intestazioneEColoreDelloStato() {
        // An email at the end of the name text moves to its own line; if either part is empty,
        // only the other one is shown.
        assertEquals("Marco Bianchi\nm@x.it", IntestazioneCliente.testo("Marco Bianchi m@x.it", "m@x.it").toString())
        assertEquals("m@x.it", IntestazioneCliente.testo("", "m@x.it").toString())
        assertEquals("Marco", IntestazioneCliente.testo("Marco", "").toString())
        // A color name that is not a hex code gives black; a hex code is trimmed of spaces before
        // it is parsed.
        assertEquals(Color.BLACK, ColoriStato.colore("verde"))
        assertEquals(Color.parseColor("#43A047"), ColoriStato.colore(" #43A047 "))
    }
}
