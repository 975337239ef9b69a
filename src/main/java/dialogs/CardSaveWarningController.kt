package dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import ui.base.BaseFragment

/** Shows the operator's warning (the config's card save warning message) when a card could not be saved. */
class CardSaveWarningController(args: Bundle) : BaseFragment(args) {

    override val screenName = "card_save_warning"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View =
        TextView(container.context).apply {
            setPadding(48, 48, 48, 48)
            text = args.getString(MESSAGE)
        }

    companion object {
        private const val MESSAGE = "MESSAGE"

        fun newInstance(message: String) = CardSaveWarningController(Bundle().apply { putString(MESSAGE, message) })
    }
}
