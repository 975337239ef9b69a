package app.reload

import android.content.Context
import com.google.android.material.bottomsheet.BottomSheetDialog
import io.parking.core.R
import io.parking.core.data.wallet.Offer
import io.parking.core.ui.widgets.picker.reloadamount.ReloadAmountPicker
import picker.BasePicker

/** A sheet of a wallet offer's reload amounts; a tap hands the row's index to [onSelected] and closes it. */
class ReloadAmountPickerSheet(context: Context, private val onSelected: (Int) -> Unit) : BottomSheetDialog(context) {
    private var options: List<Offer.AmountOption> = emptyList()
    private val picker: ReloadAmountPicker

    init {
        setContentView(R.layout.sheet_reload_amount)
        picker = findViewById(R.id.reload_amount_picker)!!
        picker.listener = object : BasePicker.Listener<ReloadAmountPicker.ChargeOption> {
            override fun onItemSelected(item: ReloadAmountPicker.ChargeOption) {
                onSelected(options.indexOfFirst { it.amount == item.value })
                dismiss()
            }
        }
    }

    fun setOptions(options: List<Offer.AmountOption>) {
        this.options = options
        picker.setItems(options.map { ReloadAmountPicker.ChargeOption(it.fee, it.amount, it.currency) })
    }

    /** Checks the row [index]; none for an index out of the list. */
    fun setSelectedIndex(index: Int) {
        picker.rechargeAmount = options.getOrNull(index)?.amount
    }
}

/** The reload amount sheet, set up by [configure]; [onDismiss] runs when it closes, picked or not. */
fun reloadAmountPickerSheet(
    context: Context,
    onSelected: (Int) -> Unit,
    onDismiss: () -> Unit = {},
    configure: ReloadAmountPickerSheet.() -> Unit
): ReloadAmountPickerSheet = ReloadAmountPickerSheet(context, onSelected).apply {
    setOnDismissListener { onDismiss() }
    configure()
}
