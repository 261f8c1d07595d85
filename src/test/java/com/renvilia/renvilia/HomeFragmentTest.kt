/*
 * Robolectric tests for the home screen of MainActivity, its HomeFragment order list and the rules
 * behind it. Before each test the order collection is cut down to a fixed set of ids, so every
 * role sees predictable lists. The helpers read the ListView adapter directly: ordini keeps only
 * real order items, fascia keeps the band rows that have an action button, and schede visits the
 * Oggi, In arrivo and Passato tabs in turn. The tests cover role visibility, row content,
 * pull-to-refresh under failing or missing data, the band's counts and actions, shortcut rows,
 * notifications and a QR link that opens once. The last test checks SchedaOrdine and PenaleBagTime
 * directly, without any UI.
 */
package com.renvilia.renvilia

import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestoreException
import com.renvilia.renvilia.classi.PenaleBagTime
import com.renvilia.renvilia.classi.SchedaOrdine
import com.renvilia.renvilia.model.ordini_clienti_model
import com.renvilia.renvilia.ui.home.HomeFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.Archivio
import java.util.Date

/**
 * Uses nav, preferenze and avviaCome inherited from ProvaApp.
 */
class HomeFragmentTest : ProvaApp() {
    /** Solo gli ordini del file dati a cui questi test si riferiscono. */
    @Before
    fun soloOrdiniDellaHome() {
        // retainAll on the keys view removes every other order from the collection itself.
        Archivio.collezione("Ordini_Clienti").keys.retainAll(listOf("OR1001TransferOggi01", "OR2002BagStopOggi002",
            "OR3003BagTimeOggi003", "OR4004BagDayOggi0004", "OR5005TransferFut005", "OR6006BagTimeFut0006",
            "OR7007BagStopPass007", "OR8008BagDayChiud008", "OR9009BagTimeNonPres", "ORA010TransferAnnul0",
            "ORB011BagStopVecchio", "ORQ809SpdTouTsbhqhx5"))
    }

    /**
     * The current tab fragment is the primary navigation fragment of the nav host.
     */
    private fun home(main: MainActivity): HomeFragment =
        main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment_activity_main)!!
            .childFragmentManager.primaryNavigationFragment as HomeFragment

    private fun lista(main: MainActivity) = main.findViewById<ListView>(R.id.ListViewOrdini)

    /** Gli ordini (non le righe della fascia) dell'elenco mostrato. */
    private fun ordini(main: MainActivity): List<String> = lista(main).adapter.let { a ->
        (0 until a.count).mapNotNull { (a.getItem(it) as? ordini_clienti_model)?.ID }
    }

    /**
     * Builds every row view fresh from the adapter, including the band rows.
     */
    private fun righe(main: MainActivity): List<View> = lista(main).let { l ->
        (0 until l.adapter.count).map { l.adapter.getView(it, null, l) }
    }

    /** Le righe della fascia "Da chiudere", col nome del cliente. */
    private fun fascia(main: MainActivity): Map<String, View> = righe(main)
        .filter { it.findViewById<View>(R.id.btnAzionePrincipale) != null }
        .associateBy { it.findViewById<TextView>(R.id.txtNomeCognomeCliente).text.toString().lines()[0] }

    /**
     * Null when no row carries the count, which is how the "no band" roles are checked.
     */
    private fun numeroDaChiudere(main: MainActivity) =
        righe(main).firstNotNullOfOrNull { it.findViewById<TextView>(R.id.lblNumeroDaChiudere)?.text?.toString() }

    /**
     * Stato_Ordine is a reference, so the state is compared by the referenced document id.
     */
    private fun stato(idOrdine: String) =
        (Archivio.collezione("Ordini_Clienti")[idOrdine]!!["Stato_Ordine"] as DocumentReference).id

    /**
     * Reads Today and the band count first, then the other two tabs, and clicks Oggi again so the
     * screen ends on Today.
     */
    private fun schede(main: MainActivity): List<Any?> {
        val oggi = ordini(main) to numeroDaChiudere(main)
        main.findViewById<View>(R.id.btnInArrivo).performClick()
        val arrivo = ordini(main)
        main.findViewById<View>(R.id.btnPassato).performClick()
        val passato = ordini(main)
        main.findViewById<View>(R.id.btnOggi).performClick()
        return listOf(oggi.first, arrivo, passato, oggi.second)
    }

    @Test
    fun ogniRuoloVedeISuoiOrdiniNelleTreSchede() {
        // For each role: Today, upcoming and past order ids, then the band count or null when
        // there is no band.
        val attesi = mapOf(
            "admin" to listOf(listOf("OR4004BagDayOggi0004", "OR1001TransferOggi01", "OR2002BagStopOggi002", "OR3003BagTimeOggi003"),
                listOf("OR6006BagTimeFut0006", "OR5005TransferFut005", "ORQ809SpdTouTsbhqhx5"),
                listOf("OR7007BagStopPass007", "ORA010TransferAnnul0"), "2"),
            "fornitore" to listOf(listOf("OR4004BagDayOggi0004", "OR1001TransferOggi01", "OR2002BagStopOggi002"),
                listOf("OR5005TransferFut005", "ORQ809SpdTouTsbhqhx5"),
                listOf("OR7007BagStopPass007", "ORA010TransferAnnul0"), "1"),
            "mediatore" to listOf(listOf("OR1001TransferOggi01", "OR2002BagStopOggi002", "OR3003BagTimeOggi003"),
                listOf("OR5005TransferFut005", "ORQ809SpdTouTsbhqhx5"),
                listOf("OR7007BagStopPass007", "ORA010TransferAnnul0"), "1"),
            "rider" to listOf(listOf("OR1001TransferOggi01"), listOf("OR5005TransferFut005"),
                listOf("ORA010TransferAnnul0"), null),
            // Il gruppo non ha la fascia da chiudere.
            "gruppo" to listOf(listOf("OR4004BagDayOggi0004", "OR1001TransferOggi01", "OR2002BagStopOggi002", "OR3003BagTimeOggi003"),
                listOf("OR5005TransferFut005", "ORQ809SpdTouTsbhqhx5"),
                listOf("OR7007BagStopPass007", "ORA010TransferAnnul0"), null),
        )
        // Each role logs in afresh and sets the privacy flag before launching, using a new
        // Navigatore each time.
        for ((ruolo, schede) in attesi) {
            FirebaseAuth.getInstance().signOut()
            FirebaseAuth.getInstance().signInWithEmailAndPassword("$ruolo@renvilia.test", "${ruolo}123")
            nav.attendi()
            preferenze.edit().putString("PrivacyAccettata", "SI").commit()
            // The role is passed as the message, so a failure names the role.
            assertEquals(ruolo, schede, schede(Navigatore().avvia(MainActivity::class.java)))
        }

        // Senza il profilo dell'utente le schede restano vuote; quando c'è, al ritorno su Home si carica.
        val profilo = Archivio.collezione("Utenti").remove("uidRider01")!!
        // The rider profile is removed before login, so the first load has no profile to work
        // with.
        FirebaseAuth.getInstance().signOut()
        val main = avviaCome("rider@renvilia.test", "rider123")
        main.findViewById<View>(R.id.btnInArrivo).performClick()
        // Without the profile the upcoming tab is empty as well.
        assertEquals(emptyList<String>(), ordini(main))
        Archivio.collezione("Utenti")["uidRider01"] = profilo
        // Opening notifications and finishing it brings Home back to the foreground, which reloads
        // with the profile restored.
        main.findViewById<View>(R.id.btnNotifiche).performClick()
        nav.segui()
        nav.cima.finish()
        nav.segui()
        assertEquals(listOf("OR5005TransferFut005"), ordini(main))
    }

    @Test
    fun laRigaMostraLOrdineSiAggiornaTirandoEApreIlDettaglio() {
        val main = avviaCome("rider@renvilia.test", "rider123")
        // Builds the rider's only Today row.
        val riga = lista(main).adapter.getView(0, null, lista(main))
        val testo = { id: Int -> riga.findViewById<TextView>(id).text.toString() }
        assertEquals("Marco Bianchi\nmarco.bianchi@example.com", testo(R.id.txtNomeCognomeCliente))
        assertTrue(testo(R.id.txtDatiRitiro).endsWith(" 09:00    Piazza Duca d'Aosta"))
        assertTrue(testo(R.id.txtDatiRiconsegna).endsWith(" 18:00    Via Torino"))
        assertEquals("Assegnato rider trasferimento", testo(R.id.txtStatoOrdine))
        // The state text has a colour of its own, checked as a parsed hex value.
        assertEquals(Color.parseColor("#C0CA33"), riga.findViewById<TextView>(R.id.txtStatoOrdine).currentTextColor)
        assertEquals("1", testo(R.id.txtBagagliPiccoli))
        assertEquals("1", testo(R.id.txtBagagliGrandi))
        // The service icon is checked by its source drawable resource.
        assertEquals(R.drawable.icon_bagtransfer,
            shadowOf(riga.findViewById<ImageView>(R.id.imgTipoServizio).drawable).createdFromResId)

        // Tapping the row opens the detail screen and stores the order id in the ID_Ordine
        // preference.
        lista(main).performItemClick(riga, 0, 0)
        nav.segui()
        assertTrue(nav.cima is DettaglioOrdineActivity)
        assertEquals("OR1001TransferOggi01", preferenze.getString("ID_Ordine", ""))
        // Finishing the detail returns to Home before the refresh checks.
        nav.cima.finish()
        nav.segui()

        // Tirando giù l'elenco si rilegge: un cliente senza nome mostra la sola e-mail...
        val tira = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        // SwipeRefreshLayout does not call its listener when refreshing is set in code, so the
        // private listener is read by reflection and called by hand.
        val rotella = main.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        // Refreshing is set to true first, so the later isRefreshing false checks show that the
        // reload turned the spinner off.
        val rileggi = { rotella.isRefreshing = true; (tira.get(rotella) as SwipeRefreshLayout.OnRefreshListener).onRefresh(); nav.attendi() }
        // Removing the name fields leaves only the email line.
        Archivio.documento("Utenti/uidCliente01")!!.keys.removeAll(listOf("Nome", "Cognome"))
        rileggi()
        assertEquals("marco.bianchi@example.com", lista(main).adapter.getView(0, null, lista(main))
            .findViewById<TextView>(R.id.txtNomeCognomeCliente).text.toString())
        assertFalse(rotella.isRefreshing)
        // Un cliente che non si riesce a leggere non blocca l'elenco...
        val cliente = Archivio.collezione("Utenti")["uidCliente01"]!!
        // This map throws PERMISSION_DENIED as soon as its entries are read, so reading the
        // customer fails.
        Archivio.collezione("Utenti")["uidCliente01"] = object : LinkedHashMap<String, Any?>(cliente) {
            override val entries: MutableSet<MutableMap.MutableEntry<String, Any?>>
                get() = throw FirebaseFirestoreException("PERMISSION_DENIED", FirebaseFirestoreException.Code.PERMISSION_DENIED)
        }
        rileggi()
        // The order is still listed even though its customer could not be read.
        assertEquals(listOf("OR1001TransferOggi01"), ordini(main))
        assertFalse(rotella.isRefreshing)
        Archivio.collezione("Utenti")["uidCliente01"] = cliente
        // ...e senza più ordini l'elenco si svuota.
        val tutti = LinkedHashMap(Archivio.collezione("Ordini_Clienti"))
        Archivio.collezione("Ordini_Clienti").clear()
        rileggi()
        assertEquals(emptyList<String>(), ordini(main))
        assertFalse(rotella.isRefreshing)
        Archivio.collezione("Ordini_Clienti").putAll(tutti)
        // ...e l'ordine non più del rider sparisce.
        Archivio.collezione("Ordini_Clienti")["OR1001TransferOggi01"]!!.remove("Rider_Riconsegna")
        Archivio.collezione("Ordini_Clienti")["OR1001TransferOggi01"]!!.remove("Rider_Ritiro")
        rileggi()
        assertEquals(emptyList<String>(), ordini(main))
        // An empty list shows the "Nessun ordine presente" label.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.lblNessunOrdine2).visibility)
        assertEquals("Nessun ordine presente", main.findViewById<TextView>(R.id.lblNessunOrdine2).text.toString())
    }

    /** Due ordini in custodia in più (servizio 2 e 1), così la fascia ne ha quattro. */
    private fun altriDaChiudere() {
        val ordini = Archivio.collezione("Ordini_Clienti")
        // Copies of OR8008 with a different service type, customer and redelivery time, placed 3
        // and 4 days back, so they land in the band.
        ordini["ORX001BagStopChiud01"] = LinkedHashMap(ordini["OR8008BagDayChiud008"]!!).apply {
            put("TipoServizio", "2")
            put("Cliente", Archivio.riferimento("Utenti/uidCliente01"))
            put("Data_Ora_Riconsegna", Timestamp(Archivio.istante("oggi-3T12:00")))
        }
        ordini["ORX002TransferChiu02"] = LinkedHashMap(ordini["OR8008BagDayChiud008"]!!).apply {
            put("TipoServizio", "1")
            put("Cliente", Archivio.riferimento("Utenti/uidAdmin01"))
            put("Data_Ora_Riconsegna", Timestamp(Archivio.istante("oggi-4T12:00")))
        }
    }

    @Test
    fun laFasciaDaChiudereContaEMostraTuttiOMeno() {
        altriDaChiudere()
        val main = avviaCome("admin@renvilia.test", "admin123")
        // Four orders to close, but only the first three are shown until the list is expanded.
        assertEquals("4", numeroDaChiudere(main))
        assertEquals(listOf("Luca Neri", "Giulia Verdi", "Marco Bianchi"), fascia(main).keys.toList())
        // Looks the button up again on every call, because the rows are rebuilt each time.
        val mostra = { righe(main).firstNotNullOf { it.findViewById<Button>(R.id.btnMostraTuttiDaChiudere) } }
        assertEquals("Mostra tutti (4)", mostra().text.toString())
        // Sotto la fascia restano gli ordini di oggi.
        assertEquals(4, ordini(main).size)

        // Expanding adds the fourth row, and the button text switches to "Mostra meno".
        mostra().performClick()
        assertEquals(listOf("Luca Neri", "Giulia Verdi", "Marco Bianchi", "Anna Rossi"), fascia(main).keys.toList())
        assertEquals("Mostra meno", mostra().text.toString())
        mostra().performClick()
        // Collapsing returns to three rows.
        assertEquals(3, fascia(main).size)
    }

    @Test
    fun leAzioniDellaFasciaCambianoLOrdineERicaricano() {
        altriDaChiudere()
        val main = avviaCome("admin@renvilia.test", "admin123")

        // Servizio 2: conferma, poi servizio completato.
        val riconsegnati = fascia(main)["Marco Bianchi"]!!.findViewById<Button>(R.id.btnAzionePrincipale)
        assertEquals("Bagagli riconsegnati", riconsegnati.text.toString())
        // The action asks for confirmation; the positive button applies it.
        riconsegnati.performClick()
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        nav.attendi()
        // The order moves to the state the action sets, and the band count drops to 3.
        assertEquals("2pbUwXhGe9urYZUg810v", stato("ORX001BagStopChiud01"))
        assertEquals("3", numeroDaChiudere(main))

        // Bag Time non presentato: penale annunciata, poi mancato ritiro.
        fascia(main)["Luca Neri"]!!.findViewById<Button>(R.id.btnAzionePrincipale).performClick()
        // For this Bag Time order the message announces a penalty of one hour of service.
        val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        assertTrue(shadowOf(dialog).message.toString().contains("penale di un'ora di servizio"))
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        nav.attendi()
        assertEquals("RL2Wd1Oeq1M7I46Htm5O", stato("OR9009BagTimeNonPres"))
        // After both closures, the remaining two rows are all shown.
        assertEquals(listOf("Giulia Verdi", "Anna Rossi"), fascia(main).keys.toList())

        // Bag Day: entrambe le azioni aprono il foglio di riconsegna.
        val bagDay = fascia(main)["Giulia Verdi"]!!
        // Both buttons are visible and each opens the "riconsegna" sheet; the cast fails if the
        // sheet is absent.
        for (pulsante in listOf(R.id.btnAzionePrincipale, R.id.btnAncoraInDeposito)) {
            assertEquals(View.VISIBLE, bagDay.findViewById<View>(pulsante).visibility)
            bagDay.findViewById<View>(pulsante).performClick()
            nav.attendi()
            val foglio = home(main).childFragmentManager.findFragmentByTag("riconsegna") as RiconsegnaBottomSheet
            // Dismissing it before the next loop pass means the next lookup finds the new sheet.
            foglio.dismiss()
            nav.attendi()
        }
    }

    @Test
    fun leRigheDiPagamentiEPrenotazioneApronoLeLoroSchermate() {
        val admin = avviaCome("admin@renvilia.test", "admin123")
        val sospesi = admin.findViewById<TextView>(R.id.rigaPagamentiInSospeso)
        // The admin row shows the number of pending payments and their sum, while the booking row
        // is hidden.
        assertTrue(sospesi.text.toString().startsWith("Pagamenti in sospeso: 2 · 18,50"))
        assertEquals(View.GONE, admin.findViewById<View>(R.id.rigaPrenotaCliente).visibility)
        sospesi.performClick()
        nav.segui()
        assertTrue(nav.cima is PagamentiInSospesoActivity)

        // The mediator uses a separate Navigatore, so its activity stack does not mix with the
        // admin's.
        FirebaseAuth.getInstance().signOut()
        FirebaseAuth.getInstance().signInWithEmailAndPassword("mediatore@renvilia.test", "mediatore123")
        nav.attendi()
        val altra = Navigatore()
        val mediatore = altra.avvia(MainActivity::class.java)
        // For the mediator it is the other way round: no payments row, but a booking row that
        // opens PrenotaClienteActivity.
        assertEquals(View.GONE, mediatore.findViewById<View>(R.id.rigaPagamentiInSospeso).visibility)
        val prenota = mediatore.findViewById<View>(R.id.rigaPrenotaCliente)
        assertEquals(View.VISIBLE, prenota.visibility)
        prenota.performClick()
        altra.segui()
        assertTrue(altra.cima is PrenotaClienteActivity)
    }

    @Test
    fun leNotificheApronoLaLoroSchermata() {
        val main = avviaCome("mediatore@renvilia.test", "mediatore123")
        main.findViewById<View>(R.id.btnNotifiche).performClick()
        nav.segui()
        // With no notifications for the mediator, the empty label is shown.
        assertEquals("Nessuna notifica presente",
            nav.cima.findViewById<TextView>(R.id.lblNessunaNotifica).text.toString())
    }

    @Test
    fun ilQrLettoApreIlDettaglioUnaVolta() {
        val main = avviaCome("admin@renvilia.test", "admin123")
        // QrLetto holds a scanned link carrying the order ID and an openQR parameter.
        preferenze.edit().putString("QrLetto", "https://renvilia.example/ordine?ID=OR3003BagTimeOggi003&openQR=1").commit()
        // Home torna in primo piano (come dopo il lettore QR).
        main.findViewById<View>(R.id.btnNotifiche).performClick()
        // Returning from notifications resumes Home, which reads the stored link.
        nav.segui()
        nav.cima.finish()
        nav.segui()

        assertTrue(nav.cima is DettaglioOrdineActivity)
        assertEquals("OR3003BagTimeOggi003", preferenze.getString("ID_Ordine", ""))
        // With openQR the detail screen shows the new-photo button.
        assertEquals(View.VISIBLE, nav.cima.findViewById<View>(R.id.btnNuovaFoto).visibility)
        // The link is cleared after use, so the detail screen opens only once.
        assertEquals("", preferenze.getString("QrLetto", ""))
        nav.cima.finish()
        nav.segui()
        // Leaving the detail screen returns to Home without opening it again.
        assertTrue(nav.cima is MainActivity)
    }

    @Test
    fun schedaEPenaleSeguonoLeRegole() {
        // The reference time is today at 12:00.
        val adesso = Archivio.istante("oggiT12:00")
        // The helper builds a minimal order with optional times and a state id.
        fun ordine(ritiro: String?, riconsegna: String?, stato: String) = ordini_clienti_model(
            Data_Ora_Ritiro = ritiro?.let { Timestamp(Archivio.istante(it)) },
            Data_Ora_Riconsegna = riconsegna?.let { Timestamp(Archivio.istante(it)) }, Stato_Ordine = stato)
        // Dal giorno dopo è in arrivo anche se già chiuso; senza riconsegna conta il ritiro.
        assertEquals(SchedaOrdine.Scheda.IN_ARRIVO, SchedaOrdine.scheda(ordine("oggi+1", null, "2pbUwXhGe9urYZUg810v"), adesso))
        // Later today with no redelivery still counts as Today.
        assertEquals(SchedaOrdine.Scheda.OGGI, SchedaOrdine.scheda(ordine("oggiT23:59", null, "2pbUwXhGe9urYZUg810v"), adesso))
        // A redelivery today puts the order in Today even though pickup was two days earlier.
        assertEquals(SchedaOrdine.Scheda.OGGI, SchedaOrdine.scheda(ordine("oggi-2", "oggi", "2pbUwXhGe9urYZUg810v"), adesso))
        // A redelivery at 23:59 yesterday with this state goes to the past tab.
        assertEquals(SchedaOrdine.Scheda.PASSATO, SchedaOrdine.scheda(ordine("oggi-2", "oggi-1T23:59", "RL2Wd1Oeq1M7I46Htm5O"), adesso))
        // These two states, with redelivery yesterday, put the order in the band to close.
        assertEquals(SchedaOrdine.Scheda.DA_CHIUDERE, SchedaOrdine.scheda(ordine("oggi-2", "oggi-1", "GgvylnJarizrTPgayHhr"), adesso))
        assertEquals(SchedaOrdine.Scheda.DA_CHIUDERE, SchedaOrdine.scheda(ordine("oggi-2", "oggi-1", "qdZo2CVwDW4X8c3azNyf"), adesso))
        // With no pickup time no tab is chosen, even when a redelivery is set.
        assertNull(SchedaOrdine.scheda(ordine(null, "oggi", "qdZo2CVwDW4X8c3azNyf"), adesso))

        // Penale solo per Bag Time non pagato, con carta autorizzata, senza esito e creato dal 27/10/2026.
        val bagTime = ordini_clienti_model(TipoServizio = "3", Pagato = false, Metodo_Pagamento_Autorizzato = true,
            Data_Creazione_Ordine = Timestamp(Date(1792969200000L)))
        // The baseline order meets every condition.
        assertTrue(PenaleBagTime.prevista(bagTime))
        // One second earlier, 1000 ms less, the creation time falls before the limit and no
        // penalty applies.
        assertFalse(PenaleBagTime.prevista(bagTime.copy(Data_Creazione_Ordine = Timestamp(Date(1792969199000L)))))
        assertFalse(PenaleBagTime.prevista(bagTime.copy(TipoServizio = "4")))
        assertFalse(PenaleBagTime.prevista(bagTime.copy(Pagato = true)))
        assertFalse(PenaleBagTime.prevista(bagTime.copy(Metodo_Pagamento_Autorizzato = false)))
        assertFalse(PenaleBagTime.prevista(bagTime.copy(Penale_Esito = "in_sospeso")))
        // riga gives a line for a charged or pending penalty, the pending one starting with its
        // amount, and null once the penalty is cancelled.
        assertNotNull(PenaleBagTime.riga(bagTime.copy(Penale_Esito = "addebitata", Penale_Importo = "4,50")))
        assertTrue(PenaleBagTime.riga(bagTime.copy(Penale_Esito = "in_sospeso", Penale_Importo = "4,50"))!!.startsWith("Penale in sospeso: 4,50"))
        assertNull(PenaleBagTime.riga(bagTime.copy(Penale_Esito = "annullata")))
    }
}
