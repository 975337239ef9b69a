package controller

import android.content.Context
import androidx.fragment.app.Fragment
import base.InjectingApplication

/**
 * Base of the app's fragment screens: the screen's injected fields are set when it attaches to its
 * activity, before onCreate.
 */
abstract class BusyState : Fragment() {

    override fun onAttach(context: Context) {
        (requireActivity().application as InjectingApplication).fragmentInjector.inject(this)
        super.onAttach(context)
    }
}
