/*
 * Shows a given text centred on an otherwise empty page.
 */
package com.torbedor.base

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment

/** A page that only shows a text, used where no real page is found. */
class BlankFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        TextView(inflater.context).apply {
            gravity = Gravity.CENTER
            // A fragment with no arguments or no text shows nothing rather than failing.
            text = arguments?.getString(ARG_TEXT).orEmpty()
        }

    companion object {
        private const val ARG_TEXT = "text"

        @JvmStatic
        fun newInstance(text: String): BlankFragment = BlankFragment().apply {
            // Because the text is kept in the arguments Bundle, it comes back when the system
            // recreates the fragment.
            arguments = Bundle().apply { putString(ARG_TEXT, text) }
        }
    }
}
