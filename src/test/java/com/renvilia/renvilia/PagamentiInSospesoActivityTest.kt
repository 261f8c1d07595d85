/*
 * Exercises the pending-payments list that admin reaches from Home. It covers the list's order and
 * total, each row-menu action and how it changes the stored payment, the rules for blocking a
 * client, and the error messages. Helpers read rows through the list's adapter, pick menu entries
 * by their text and fill in the confirmation dialogs. After each action, nav.segui lets the app's
 * asynchronous work and any screen change finish. Checks compare what the list and the toasts show
 * with the Pagamento_In_Sospeso map inside each order in Archivio, and with the mail Portale
 * records.
 */
package com.renvilia.renvilia

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.Archivio
import standin.Portale

class PagamentiInSospesoActivityTest : ProvaApp() {

    /** Signed in as admin, taps Home's pending-payments row and lands on the list. */
    private fun apriSospesi(): PagamentiInSospesoActivity {
        // Signed in as admin, Home shows the row leading to the pending payments.
        avviaCome("admin@renvilia.test", "admin123")
        nav.cima.findViewById<View>(R.id.rigaPagamentiInSospeso).performClick()
        nav.segui()
        return nav.cima as PagamentiInSospesoActivity
    }

    /**
     * Amounts are shown with a no-break space before the euro sign. Turning it into an ordinary
     * space lets the expected strings be typed plainly, as in "18,50 €".
     */
    private fun testo(a: android.app.Activity, id: Int) = a.findViewById<TextView>(id).text.toString().replace('\u00A0', ' ')

    /** The rows as shown: client, details, status and amount. */
    private fun righe(a: PagamentiInSospesoActivity): List<String> {
        val lista = a.findViewById<ListView>(R.id.listaSospesi)
        // Builds each row from the adapter with getView instead of reading the ListView's
        // children, so rows can be checked whether or not the list has laid them out.
        return (0 until lista.adapter.count).map { i ->
            val v = lista.adapter.getView(i, null, lista)
            listOf(R.id.txtClienteSospeso, R.id.txtDettagliSospeso, R.id.txtStatoSospeso, R.id.txtImportoSospeso)
                .joinToString(" | ") { v.findViewById<TextView>(it).text.toString().replace('\u00A0', ' ') }
        }
    }

    private fun dialogo() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Taps row [riga], then the menu entry [voce]; returns the menu's entries. */
    private fun menu(a: PagamentiInSospesoActivity, riga: Int, voce: String): List<String> {
        // Clicks by position with no view; the row menu then appears as the latest dialog.
        a.findViewById<ListView>(R.id.listaSospesi).performItemClick(null, riga, 0)
        val d = dialogo()
        // The offered entries are returned so that callers can check which actions were available.
        val voci = (0 until d.listView.adapter.count).map { d.listView.adapter.getItem(it).toString() }
        // The entry is picked by its text, so the test does not depend on the order of the menu.
        shadowOf(d).clickOnItem(voci.indexOf(voce))
        nav.segui()
        return voci
    }

    /** Fills the open dialog's field (with [scelta] picked first, if given) and confirms. */
    private fun conferma(note: String, scelta: Int? = null) {
        val d = dialogo()
        // The optional choice is clicked before the text is typed; for example, scelta = 1 picks
        // the second item of a choice dialog.
        scelta?.let { shadowOf(d).clickOnItem(it) }
        // Searches the dialog's view tree depth-first and returns the first EditText it finds,
        // matching by type rather than by id.
        fun campo(v: View): EditText? = v as? EditText
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { campo(g.getChildAt(it)) } }
        campo(d.window!!.decorView)!!.setText(note)
        // The positive button confirms; segui then waits for the write and for the list to reload.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        nav.segui()
    }

    private fun toast() = ShadowToast.getTextOfLatestToast()

    /**
     * Gives direct access to the stored map, so tests can both read results and change a payment
     * without going through the app.
     */
    @Suppress("UNCHECKED_CAST")
    private fun sospeso(id: String) = Archivio.collezione("Ordini_Clienti")[id]!!["Pagamento_In_Sospeso"] as MutableMap<String, Any?>

    @Test
    fun elencoDalPiuGrandeConIlTotale() {
        val a = apriSospesi()

        // Two rows: 12,50 + 6,00 = 18,50 € still to collect.
        assertEquals("2 clienti · 18,50 € da incassare", testo(a, R.id.lblTotaleSospesi))
        val righe = righe(a)
        // The largest amount comes first, so the 12,50 € row is above the 6,00 € one.
        assertEquals(listOf("Giulia Verdi", "Marco Bianchi"), righe.map { it.substringBefore(" |") })
        // The details line gives email, point and service, then the start date. The date varies
        // from run to run, so only the prefix is fixed.
        assertTrue(righe[0].startsWith("Giulia Verdi | giulia.verdi@example.com · RenviLia Point Porta Nuova · Giorni in più | Dal "))
        // The line continues with the attempt count, the link status and the block flag, then the
        // last error on a second line; the amount sits in the last column.
        assertTrue(righe[0].endsWith(" · 1 tentativo · link inviato · cliente bloccato\nUltimo errore: Carta rifiutata | 12,50 €"))
        assertEquals(View.GONE, a.findViewById<View>(R.id.lblMessaggioSospesi).visibility)

        // Closing without any change does not ask Home to reload.
        a.finish()
        // segui destroys the list and resumes Home.
        nav.segui()
        // When nothing changed, the flag is never written.
        assertNull(preferenze.getString("ListaDaAggiornare", null))
    }

    @Test
    fun leAzioniDelMenuCambianoIlSospesoEIlElenco() {
        val a = apriSospesi()

        // Opening the order shows its detail with the client's name first; finishing it returns to
        // the list.
        menu(a, 0, "Apri l'ordine")
        assertTrue(testo(nav.cima, R.id.txtNomeCognomeClienteDettaglio).startsWith("Giulia Verdi"))
        nav.cima.finish()
        nav.segui()

        // The charge fails, so a toast reports it and the row's attempt count goes from 1 to 2.
        menu(a, 0, "Riprova l'addebito ora")
        assertEquals("L'addebito non è andato a buon fine.", toast())
        assertTrue(righe(a)[0].contains("2 tentativi"))

        // Marco's payment has no link yet: no link entries until the link is sent again.
        val voci = menu(a, 1, "Reinvia il link di pagamento")
        // The entries offered before the resend lack the copy action, which only appears once a
        // link exists.
        assertFalse("Copia link di pagamento" in voci)
        assertEquals("Link di pagamento inviato di nuovo.", toast())
        // The mail is recorded with the client's address, the template name, the order id and the
        // language.
        assertEquals(Portale.Mail("marco.bianchi@example.com", "link_pagamento", "OR7007BagStopPass007", "IT", 0),
            Portale.postaInviata.last())
        // The link is built from the port Portale listens on.
        val link = "http://127.0.0.1:${Portale.porta}/paga/OR7007BagStopPass007"
        menu(a, 1, "Copia link di pagamento")
        // Copying places exactly that link on the clipboard as its first item.
        assertEquals(link, (a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
        menu(a, 1, "Apri il link di pagamento")
        // Opening the link is an intent for another app, so Navigatore keeps it in altreApp; its
        // data is the link.
        assertEquals(link, nav.altreApp.last().dataString)

        // Marking row 0 as collected closes the 12,50 € payment, and the other payment becomes row
        // 0.
        menu(a, 0, "Segna come incassato in altro modo…")
        conferma("pagato in contanti")
        assertEquals("Segnato come incassato. Il cliente è sbloccato.", toast())
        assertEquals("incassato", sospeso("ORB011BagStopVecchio")["Stato"])
        assertEquals("pagato in contanti", sospeso("ORB011BagStopVecchio")["Note"])
        // 18,50 − 12,50 leaves one client with 6,00 €.
        assertEquals("1 cliente · 6,00 € da incassare", testo(a, R.id.lblTotaleSospesi))

        menu(a, 0, "Segna come abbandonato…")
        // Picks the second choice and leaves the note empty. The client is unblocked because no
        // other pending payment is left.
        conferma("", scelta = 1)
        assertEquals("Segnato come abbandonato. Il cliente è sbloccato.", toast())
        assertEquals(false, sospeso("OR7007BagStopPass007")["Blocca_Cliente"])
        // The empty list shows its message in place of rows.
        assertEquals("Nessun pagamento in sospeso.", testo(a, R.id.lblMessaggioSospesi))

        // On closing, Home reloads: the flag is consumed and its row disappears.
        a.finish()
        nav.segui()
        // Home consumed the flag, leaving "", and hides its pending-payments row because none
        // remain.
        assertEquals("", preferenze.getString("ListaDaAggiornare", null))
        assertEquals(View.GONE, nav.cima.findViewById<View>(R.id.rigaPagamentiInSospeso).visibility)
    }

    @Test
    fun ilClienteRestaBloccatoFinCheHaAltriSospesi() {
        // Both pending payments belong to Marco.
        Archivio.collezione("Ordini_Clienti")["ORB011BagStopVecchio"]!!["Cliente"] = Archivio.riferimento("Utenti/uidCliente01")
        // The list is opened after both orders have been pointed at the same client.
        val a = apriSospesi()

        // Abandoning one payment still leaves the client with another pending one, so the block
        // stays on.
        menu(a, 0, "Segna come abbandonato…")
        conferma("irreperibile")
        assertEquals("Segnato come abbandonato. Il cliente resta bloccato.", toast())
        assertEquals(true, sospeso("ORB011BagStopVecchio")["Blocca_Cliente"])
        assertEquals("irreperibile", sospeso("ORB011BagStopVecchio")["Note"])

        // Row 0 is now the other payment. The abandoned one, still flagged Blocca_Cliente, keeps
        // the client blocked even after this one is collected.
        menu(a, 0, "Segna come incassato in altro modo…")
        conferma("")
        assertEquals("Segnato come incassato. Il cliente resta bloccato per altri sospesi.", toast())
        // With an empty note, no Note field is written at all.
        assertFalse("Note" in sospeso("OR7007BagStopPass007"))
    }

    @Test
    fun gliErroriSiVedono() {
        val a = apriSospesi()

        // Giulia has no e-mail address: no link is sent.
        Archivio.documento("Utenti/uidCliente02")!!["Email"] = ""
        // Counts the sent mails before the attempt, to prove that none is added.
        val spedite = Portale.postaInviata.size
        // The address was cleared after the list had loaded, so the missing email is caught when
        // the action runs.
        menu(a, 0, "Reinvia il link di pagamento")
        assertEquals("Il cliente non ha un indirizzo email.", toast())
        assertEquals(spedite, Portale.postaInviata.size)

        // Marco's payment was closed elsewhere meanwhile.
        sospeso("OR7007BagStopPass007")["Stato"] = "incassato"
        // The list still shows the payment as open; the action finds it closed and reloads,
        // leaving one row.
        menu(a, 1, "Riprova l'addebito ora")
        assertEquals("Questo pagamento era già stato chiuso.", toast())
        assertEquals(1, righe(a).size)

        // Signed out: the action and the reload are refused, and the list says why.
        FirebaseAuth.getInstance().signOut()
        // Without a user, both the action and the following list reload fail with the same
        // message, which the list also shows.
        menu(a, 0, "Riprova l'addebito ora")
        assertEquals("Il tuo account non può gestire questo ordine.", toast())
        assertEquals("Il tuo account non può gestire questo ordine.", testo(a, R.id.lblMessaggioSospesi))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.lblMessaggioSospesi).visibility)
    }
}
