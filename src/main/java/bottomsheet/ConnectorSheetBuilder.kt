/*
 * Builds a bottom sheet describing one charging point (EvSes) within a zone. The caller sets zone
 * and evSes, then calls build(). build() first derives the display strings from the connectors:
 * strongest power rating, power-type labels and a tariff text. It then inflates the layout into a
 * vertical LinearLayout inside the dialog and fills the views. A stop-charging button, visible
 * only while charging, invokes the constructor callback.
 */
package bottomsheet

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import com.google.android.material.bottomsheet.BottomSheetDialog
import app.extensions.formatConnectorsText
import app.extensions.formatTariffText
import extensions.throttleClicks
import io.parking.core.R
import io.parking.core.data.zone.Zone
import io.parking.core.data.zone.cpolocation.Connectors
import io.parking.core.data.zone.cpolocation.EvSes
import io.parking.core.ui.widgets.AlphaButton
import utils.formatPower

class ConnectorSheetBuilder(private val context: Context, private val callback: () -> Unit) {
    private val inflater = LayoutInflater.from(context)

    private var layoutResId = 2131558649

    /**
     * Both are read only in build(), so set them first; if either is null, the views it feeds get
     * null text.
     */
    var zone: Zone? = null
    var evSes: EvSes? = null

    fun build(): BottomSheetDialog {
        // Picks the connector with the highest voltage, breaking ties by amperage; for example,
        // 230V/32A and 400V/16A yield 400V/16A.
        val connector = evSes?.connectors?.maxWithOrNull(compareBy<Connectors>({ it.voltage }, { it.amperage }))
        val connectorsFormatted =
            evSes?.connectors?.let { formatConnectorsText(it, context) }
        val voltsAndAmpsFormatted =
            connector?.voltage?.let { voltage -> connector.amperage?.let { amperage -> context.getString(2131953167, formatPower(voltage, amperage)) } }
        // Every AC phase maps to the same label and distinct() collapses repeats, so [DC,
        // AC_1_PHASE, AC_3_PHASE] gives two labels; unknown types are dropped, and an empty result
        // becomes null.
        val powerTypes = (evSes?.connectors ?: emptyList()).mapNotNull {
            when (it.powerType) {
                "DC" -> {
                    context.getString(2131951851)
                }

                "AC_3_PHASE", "AC_2_PHASE", "AC_1_PHASE" -> {
                    context.getString(2131952619)
                }

                else -> {
                    null
                }
            }
        }.distinct().joinToString(", ").takeIf(String::isNotEmpty)
        // Connectors sharing a tariff id are tried once; all without an id share one key, so only
        // the first of them counts.
        val acTariff = evSes?.connectors
            ?.filter { it.powerType in setOf("AC_1_PHASE", "AC_2_PHASE", "AC_3_PHASE") }
            ?.distinctBy { it.tariff?.id }
            ?.firstNotNullOfOrNull {
                it.tariff?.tariffAltText?.formatTariffText(
                    context
                )
            }
        val dcTariff = evSes?.connectors
            ?.filter { it.powerType == "DC" }
            ?.distinctBy { it.tariff?.id }
            ?.firstNotNullOfOrNull {
                it.tariff?.tariffAltText?.formatTariffText(
                    context
                )
            }
        // The AC tariff text is preferred; the DC one is only a fallback
        val tariffText = acTariff ?: dcTariff

        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
        }

        return BottomSheetDialog(context, 2132017443).apply {
            this.setContentView(root)

            // Inflating against root without attaching lets layout params resolve for the
            // LinearLayout; the view is then added explicitly.
            val contentView = inflater.inflate(layoutResId, root, false)

            root.apply {
                addView(contentView)
            }

            contentView.findViewById<TextView>(R.id.session_connector_reference)?.text = evSes?.physicalReference

            contentView.findViewById<TextView>(R.id.manufacturer)?.text = zone?.number

            contentView.findViewById<TextView>(R.id.zone)?.text = zone?.name

            contentView.findViewById<TextView>(R.id.address)?.text = zone?.location?.address

            contentView.findViewById<TextView>(R.id.connector_type)?.text = powerTypes
            contentView.findViewById<TextView>(R.id.power)?.text = voltsAndAmpsFormatted
            contentView.findViewById<TextView>(R.id.voltage)?.text = connectorsFormatted

            // The tariff row is hidden when no AC or DC tariff text was found.
            contentView.findViewById<LinearLayout>(R.id.tariff_container)?.visibility =
                if (!tariffText.isNullOrEmpty()) View.VISIBLE else View.GONE
            contentView.findViewById<TextView>(R.id.tariff_value)?.text = tariffText

            contentView.findViewById<ImageView>(R.id.close)?.setOnClickListener {
                dismissSheet(this, it)
            }

            contentView.findViewById<AlphaButton>(R.id.stop_charging)?.apply {
                // The button is hidden unless the point is charging, but its click handler is
                // wired either way.
                isVisible = evSes?.status() == EvSes.Status.CHARGING
                throttleClicks(5000L).subscribe { callback() }
            }
        }
    }

    /**
     * Only dismisses the dialog; the clicked view is not used.
     */
    private fun dismissSheet(bottomSheet: BottomSheetDialog, button: View) {
        bottomSheet.dismiss()
    }
}
