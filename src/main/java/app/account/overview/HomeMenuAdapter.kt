/*
 * Builds the home account menu as a RecyclerView list: one header row showing today's date and a
 * greeting, then the menu entries. The constructor flags and remote links decide which entries
 * exist and in what order, and this is fixed once init has run. getItemCount and getItem shift
 * positions by the single header row. Tapping a menu row emits that row's Event through subject.
 * isObriNixEnabled is read only when a row is bound.
 */
package app.account.overview

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import io.parking.core.R
import ui.base.RxListAdapter
import app.binding.RelativeImageCompoundBinding
import app.binding.TwoTextBinding
import app.config.DynamicMenuLink
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class HomeMenuAdapter(
    private val locale: Locale,
    private val context: Context,
    showResources: Boolean?,
    showObriNix: Boolean?,
    showLicencePlate: Boolean?,
    showEvCharging: Boolean?,
    showCurbsideSos: Boolean?,
    dynamicMenuLinks: List<DynamicMenuLink>
) : RxListAdapter<Any>() {

    enum class MenuEventType {
        ACCOUNT,
        PARKING_HISTORY,
        PAYMENT,
        VEHICLES,
        GATED_PARKING,
        LICENCE_PLATE_ENTRY,
        EV_CHARGING,
        SUPPORT,
        RESOURCES,
        CURBSIDE_SOS,
        DYNAMIC_LINK,
    }

    /**
     * Only position 0 is the header: with five menu items the list has six rows, and position 1
     * maps to menuItems[0].
     */
    private val headerCount: Int = 1
    private var subtitle: String? = null

    /**
     * Shows the footer image on the gated parking row; changing it has no effect until rows are
     * rebound.
     */
    var isObriNixEnabled: Boolean = false

    /**
     * Base order is account, parking history, payment, vehicles, support; init inserts into this
     * list by index.
     */
    var menuItems = arrayListOf(
        MenuItem(context.getString(R.string.account), Event(MenuEventType.ACCOUNT)),
        MenuItem(context.getString(R.string.parking_history), Event(MenuEventType.PARKING_HISTORY)),
        MenuItem(context.getString(R.string.payment), Event(MenuEventType.PAYMENT)),
        MenuItem(context.getString(R.string.vehicles), Event(MenuEventType.VEHICLES)),
        MenuItem(context.getString(R.string.support), Event(MenuEventType.SUPPORT))
    )

    val obriNixItem =
        MenuItem(context.getString(R.string.gated_parking), Event(MenuEventType.GATED_PARKING))
    val licencePlateItem =
        MenuItem(context.getString(R.string.licence_plate_entry), Event(MenuEventType.LICENCE_PLATE_ENTRY))
    val evChargingItem =
        MenuItem(context.getString(R.string.ev_charging), Event(MenuEventType.EV_CHARGING))
    val resourcesItem =
        MenuItem(context.getString(R.string.resources), Event(MenuEventType.RESOURCES))
    val curbsideSosItem =
        MenuItem(context.getString(R.string.curbside_sos), Event(MenuEventType.CURBSIDE_SOS))

    /**
     * The indexed inserts depend on the ones before them. With all three flags true, gated parking
     * lands at 3 (before vehicles), licence plate at 4 and EV charging at 5, pushing support to 6.
     * With only showEvCharging true, index 5 equals the list size, so EV charging is appended
     * after support.
     */
    init {
        if (showObriNix == true) {
            menuItems.add(3, obriNixItem)
        }

        if (showLicencePlate == true) {
            menuItems.add(4, licencePlateItem)
        }

        if (showEvCharging == true) {
            menuItems.add(5, evChargingItem)
        }

        // Resources, then curbside SOS, then dynamic links are appended after every indexed entry.
        if (showResources == true) {
            menuItems.add(resourcesItem)
        }

        if (showCurbsideSos == true) {
            menuItems.add(curbsideSosItem)
        }

        if (dynamicMenuLinks.isNotEmpty()) {
            val dynamicMenuItems = dynamicMenuLinks.map {
                // A link with a null name throws here, during construction; the link value travels
                // as the Event's data.
                MenuItem(it.name!!, Event(MenuEventType.DYNAMIC_LINK, it.link))
            }
            menuItems.addAll(dynamicMenuItems)
        }
    }

    override fun getItemCount(): Int {
        return menuItems.size + headerCount
    }

    /**
     * Type 0 is used only at position 0; every other row is a menu item.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            0
        } else {
            1
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == 0) {
            val dateBinding = TwoTextBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            return DateHeaderViewHolder(dateBinding)
        }
        val itemBinding = RelativeImageCompoundBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return MenuItemViewHolder(itemBinding)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            0 -> {
                val dateHeaderViewHolder = holder as DateHeaderViewHolder
                // The date is computed on each bind, so the header shows the current day only once
                // it is rebound.
                val todayDate = formatTodayDate()
                // Falls back to the welcome_back string while subtitle is null.
                dateHeaderViewHolder.bind(
                    todayDate,
                    subtitle ?: context.getString(R.string.welcome_back)
                )
            }
            1 -> {
                val menuItemViewHolder = holder as MenuItemViewHolder
                menuItemViewHolder.bind(getItem(position))
            }
        }
    }

    // Positions are shifted by the date header row
    private fun getItem(position: Int): MenuItem {
        return menuItems[position - headerCount]
    }

    private fun formatTodayDate(): String {
        // Full weekday name, full month name and an unpadded day, in the locale passed to the
        // constructor.
        return SimpleDateFormat("EEEE, MMMM d", locale).format(Date())
    }

    class DateHeaderViewHolder(
        private val binding: TwoTextBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        fun bind(date: String, subtitle: String) {
            binding.titleText.text = date
            binding.subtitleText.text = subtitle
        }
    }

    /**
     * Inner so it can reach events and isObriNixEnabled.
     */
    inner class MenuItemViewHolder(
        private val binding: RelativeImageCompoundBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        /**
         * The click listener is attached once, but holders are recycled, so it reads the event of
         * whatever item was bound last; before the first bind it is null and a tap emits nothing.
         */
        private var boundEvent: Event? = null

        init {
            itemView.setOnClickListener {
                boundEvent?.let {
                    subject.onNext(it)
                }
            }
        }

        fun bind(item: MenuItem) {
            // Both branches set visibility so that a recycled view does not keep the previous
            // row's state.
            if (isObriNixEnabled && item.event.type == MenuEventType.GATED_PARKING) {
                binding.footerBinding.imageView.visibility = View.VISIBLE
            } else {
                binding.footerBinding.imageView.visibility = View.GONE
            }
            if (item.event.type == MenuEventType.LICENCE_PLATE_ENTRY) {
                binding.leadingImage.visibility = View.VISIBLE
            } else {
                binding.leadingImage.visibility = View.GONE
            }
            binding.captionText.text = item.title
            binding.captionText.contentDescription = item.title

            boundEvent = item.event
        }
    }

    data class MenuItem(
        val title: String,
        val event: Event
    )

    data class Event(
        val type: MenuEventType,
        val data: Any?
    ) {
        /**
         * Builds an event with no data; in this adapter only DYNAMIC_LINK events carry data.
         */
        constructor(type: MenuEventType) : this(type, null)
    }
}
