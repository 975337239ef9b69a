/*
 * Shows reload charge options in a RecyclerView picker whose adapter is built and attached at
 * construction; setting rechargeAmount forwards the amount to that adapter, and view lookups go
 * through a per-id cache.
 */
package io.parking.core.ui.widgets.picker.reloadamount

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.veldavik.mobile.R
import util.ItemAnimators
import picker.BasePicker
import adapters.ChargeOptionAdapter

class ReloadAmountPicker constructor(
    context: Context,
    attrs: AttributeSet
) : BasePicker<ReloadAmountPicker.ChargeOption, ChargeOptionAdapter, BasePicker.Listener<in ReloadAmountPicker.ChargeOption>>(
    context, attrs) {
  // Views looked up by id are kept here so each lookup happens once.
  private val viewCache = mutableMapOf<Int, View>()

  /**
   * Runs after viewCache is initialized, because initializers and init blocks run in declaration
   * order, and it() needs the map.
   */
  init {
    adapter = ChargeOptionAdapter(getContext())
    (it(R.id.charge_items) as RecyclerView).adapter = adapter
    (it(R.id.charge_items) as RecyclerView).itemAnimator = ItemAnimators.create()
  }

  var rechargeAmount: Float? = null
      set(value) {
        field = value
        adapter?.setAmount(value)
      }

  override fun it(id: Int): View? {
    var view = viewCache[id]
    // Only found views are cached, so a missing id is searched again on every call.
    if (view == null) {
      view = findViewById<View>(id)
      if (view != null) {
        viewCache[id] = view
      }
    }
    return view
  }

  data class ChargeOption(val fee: Float, val value: Float, val currency: String)
}
