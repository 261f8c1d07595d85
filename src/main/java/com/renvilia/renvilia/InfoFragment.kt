/*
 * Shows the info screen. onCreateView inflates the binding and lets LinkInfo wire up the links in
 * the root view, and an InfoViewModel is obtained once the activity has been created. The binding
 * is kept only from onCreateView until onDestroyView.
 */
package com.renvilia.renvilia

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.renvilia.renvilia.classi.LinkInfo
import com.renvilia.renvilia.databinding.FragmentInfoBinding

class InfoFragment : Fragment() {

    companion object {
        fun newInstance() = InfoFragment()
    }

    private lateinit var viewModel: InfoViewModel

    private var _binding: FragmentInfoBinding? = null
    /**
     * Throws if read outside that window.
     */
    private val binding get() = _binding!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentInfoBinding.inflate(inflater, container, false)
        val root: View = binding.root

        // Collega i link della schermata
        LinkInfo.collega(root)

        return root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Scoped to this fragment, so it survives configuration changes together with it.
        viewModel = ViewModelProvider(this).get(InfoViewModel::class.java)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

}
