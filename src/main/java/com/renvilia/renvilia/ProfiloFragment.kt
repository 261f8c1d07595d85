/*
 * Shows the signed-in user's profile in a fragment. onCreateView inflates the view binding, reads
 * a JSON user record from the PREFERENCE_NAME shared preferences, parses it with Gson into
 * utente_ruolo_model and copies its fields into the labels. A role identifier stored under
 * ID_RUOLO_UTENTE decides whether the closures button is shown, while the other three buttons are
 * always hidden. The binding lives only between onCreateView and onDestroyView, and the view model
 * is fetched once the activity is created.
 */
package com.renvilia.renvilia

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.renvilia.renvilia.classi.FirestoreRepository
import com.renvilia.renvilia.classi.LinkInfo
import com.renvilia.renvilia.databinding.FragmentProfiloBinding
import com.renvilia.renvilia.model.utente_ruolo_model

class ProfiloFragment : Fragment() {

    companion object {
        fun newInstance() = ProfiloFragment()
    }

    private lateinit var lblRagioneSociale: TextView
    private lateinit var lblIndirizzo: TextView
    private lateinit var lblNome: TextView
    private lateinit var lblCognome: TextView
    private lateinit var lblEmail: TextView
    private lateinit var lblRuolo: TextView
    private lateinit var btnImpostaChiusura: Button
    private lateinit var btnGestioneRider: Button
    private lateinit var btnDatiAccesso: Button
    private lateinit var btnDatiAzienda: Button

    private val repository = FirestoreRepository()
    private var _binding: FragmentProfiloBinding? = null
    /**
     * Non-null accessor for the binding. It is valid only between onCreateView and onDestroyView;
     * read at any other time, the !! throws.
     */
    private val binding get() = _binding!!

    private lateinit var viewModel: ProfiloViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentProfiloBinding.inflate(inflater, container, false)
        val root = binding.root


        lblRagioneSociale = binding.lblRagioneSociale
        lblIndirizzo = binding.lblIndirizzo
        lblNome = binding.lblNome
        lblCognome = binding.lblCognome
        lblEmail = binding.lblEmail
        lblRuolo = binding.lblRuolo

        val sharedPreferences = requireContext().getSharedPreferences("PREFERENCE_NAME", Context.MODE_PRIVATE)

        // Reads the user record saved as JSON under DatiUtente, falling back to the given default
        // when the key is absent.
        val datiUtenteJson = sharedPreferences.getString("DatiUtente", "").toString()
        val gson: Gson = GsonBuilder().create()
        val datiUtente: utente_ruolo_model = gson.fromJson(datiUtenteJson, utente_ruolo_model::class.java)

        lblRagioneSociale.text = datiUtente.Nome_Societa
        lblIndirizzo.text = datiUtente.Indirizzo_Societa
        lblNome.text = datiUtente.Nome
        lblCognome.text = datiUtente.Cognome
        lblEmail.text = datiUtente.Email
        lblRuolo.text = datiUtente.Ruolo

        // The company name and address labels collapse with GONE when their value is null or
        // blank, so a user with no company shows no empty rows. For example, a Nome_Societa of
        // only spaces hides this label.
        lblRagioneSociale.visibility = if (datiUtente.Nome_Societa.isNullOrBlank()) View.GONE else View.VISIBLE
        lblIndirizzo.visibility = if (datiUtente.Indirizzo_Societa.isNullOrBlank()) View.GONE else View.VISIBLE

        btnImpostaChiusura = binding.btnImpostaChiusura
        // Sets the button label in code, replacing whatever text the layout gives it.
        btnImpostaChiusura.text = "Chiusure del punto"

        btnImpostaChiusura.setOnClickListener {
            ChiusureActivity.sendIntent(requireContext())
        }

        btnGestioneRider = binding.btnGestioneRider

        btnDatiAccesso = binding.btnDatiAccesso

        btnDatiAzienda = binding.btnDatiAzienda

        // Le chiusure sono impostabili solo da un ruolo specifico
        val visibility = if (sharedPreferences.getString("ID_RUOLO_UTENTE", "") == "eEAf67qBKZFZ20vTn2G2") View.VISIBLE else View.GONE

        // The role check drives only this button; the other three buttons are hidden for every
        // role.
        btnImpostaChiusura.visibility = visibility
        btnGestioneRider.visibility = View.GONE
        btnDatiAccesso.visibility = View.GONE
        btnDatiAzienda.visibility = View.GONE


        LinkInfo.collega(root)
        return root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProvider(this).get(ProfiloViewModel::class.java)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the fragment keeps no reference to the destroyed view hierarchy;
        // binding must not be read after this.
        _binding = null
    }

}
