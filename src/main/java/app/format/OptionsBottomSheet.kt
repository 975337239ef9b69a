/*
 * Bottom sheet that lists icon-and-label options received as a serialized argument. Tapping a
 * label emits that option's string resource id through the adapter's subject. The fragment passes
 * the id to the activity-scoped OptionsViewModel and then dismisses itself. When shown, the sheet
 * is forced fully expanded. Callers read the choice from the view model's selection and may
 * register a dismiss listener.
 */
package app.format

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import io.parking.core.R
import java.io.Serializable
import ui.base.RxListAdapter

class OptionsBottomSheet : BottomSheetDialogFragment() {
    /**
     * Obtained from the hosting activity's ViewModelProvider, so a caller in the same activity
     * receives the same instance and sees the selection.
     */
    private lateinit var bottomSheetOptionsListViewModel: OptionsViewModel
    private lateinit var options: List<Option>
    private lateinit var adapter: OptionsAdapter
    private var dismissListener: (() -> Unit)? = null

    companion object {
        fun newInstance(options: ArrayList<Option>): OptionsBottomSheet {
            return OptionsBottomSheet().apply {
                arguments = Bundle().apply {
                    // Stored under the key "options", which onViewCreated reads back. ArrayList is
                    // used so the list can be stored as a Serializable.
                    putSerializable("options", options)
                }
            }
        }
    }

    fun setOnDismissListener(listener: () -> Unit) {
        // Kept in a plain field rather than in arguments, so a fragment instance recreated by the
        // system starts without it.
        this.dismissListener = listener
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.sheet_options, container, false)
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Runs on every dismissal, including the one that follows a selection.
        super.onDismiss(dialog)
        dismissListener?.invoke()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The root of sheet_options must be a RecyclerView, or this cast throws.
        view as RecyclerView
        view.layoutManager = LinearLayoutManager(context)
        activity?.run {
            bottomSheetOptionsListViewModel = ViewModelProvider(this).get(OptionsViewModel::class.java)
        } ?: throw Exception("Invalid Activity")
        arguments?.let {
            val options = ArrayList<Option>()
            // A missing "options" entry makes this cast fail. Entries that are not Option are
            // silently dropped.
            for (option in it.getSerializable("options") as List<*>) {
                if (option is Option) {
                    options.add(option)
                }
            }
            this.options = options
            adapter = OptionsAdapter(options).apply {
                view.adapter = this
                observable.subscribe {
                    // The value passed as index is the option's string resource id, not its list
                    // position.
                    bottomSheetOptionsListViewModel.select(it)
                    this@OptionsBottomSheet.dismiss()
                }
            }
        }
        dialog?.setOnShowListener {
            val bottomSheetDialog = it as BottomSheetDialog
            // design_bottom_sheet is the Material container view that BottomSheetBehavior
            // controls. Expanding it shows the whole list without the user dragging.
            val bottomSheet = bottomSheetDialog.findViewById<View>(R.id.design_bottom_sheet) as FrameLayout
            val behavior = BottomSheetBehavior.from(bottomSheet)
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    /**
     * Both fields are resource ids: a drawable for the icon and a string for the label.
     * Serializable lets the class travel in the fragment arguments.
     */
    data class Option(val icon: Int, val text: Int) : Serializable

    private inner class OptionsAdapter(private val options: List<Option>) : RxListAdapter<Int>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionViewHolder {
            return OptionViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.element_option, parent, false)
            )
        }

        /**
         * The count comes from the list given to this adapter, which is the filtered list built in
         * onViewCreated.
         */
        override fun getItemCount() = options.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as OptionViewHolder).bind(options[position])
        }

        inner class OptionViewHolder(private val lItemView: View) : RecyclerView.ViewHolder(lItemView) {
            fun bind(option: Option) {
                lItemView.findViewById<TextView>(R.id.option_txt)!!.setText(this@OptionsBottomSheet.getString(option.text))
                lItemView.findViewById<ImageView>(R.id.option_icon)!!
                    .setImageDrawable(ContextCompat.getDrawable(itemView.context, option.icon))
                // Only the label is clickable, and a tap emits option.text. Two options with the
                // same label id therefore emit the same value.
                lItemView.findViewById<TextView>(R.id.option_txt)!!.setOnClickListener { subject.onNext(option.text) }
            }
        }
    }
}
