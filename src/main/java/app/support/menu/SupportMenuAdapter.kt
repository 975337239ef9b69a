/*
 * Builds the support menu rows from nullable sign-in, support and vehicle flags, treating null as
 * false, and shows each row as a caption. Taps go from each row's click listener into one shared
 * subject and reach subscribers through a one-second throttle. updateMenuItems can later add or
 * drop the help and contact entries and then redraws the whole list. The terms, privacy, call and
 * report entries keep whatever presence they were given at construction.
 */
package app.support.menu

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.binding.RelativeImageCompoundBinding
import io.parking.core.R
import subject.ActionSubject
import io.reactivex.Observable
import java.util.concurrent.TimeUnit

class SupportMenuAdapter(
    context: Context,
    isSignedIn: Boolean?,
    hasSupport: Boolean?,
    hasVehicle: Boolean?
) : RecyclerView.Adapter<SupportMenuAdapter.SupportMenuItemViewHolder>() {

    enum class SupportMenuEvent { FAQ, TERMS, PRIVACY, CONTACT_US, CALL_US, REPORT_A_PROBLEM}

    /**
     * One subject serves every row, so the throttle window is shared: a tap on a different item
     * within the same second is dropped too.
     */
    private val selectionSubject: ActionSubject<SupportMenuEvent> = ActionSubject.create()
    // Only the first tap within each second is passed on
    val throttledSelections: Observable<SupportMenuEvent> = selectionSubject
        .throttleFirst(1000, TimeUnit.MILLISECONDS)

    private val menuItems: ArrayList<SupportMenuItem>
    private val faqItem: SupportMenuItem
    private val contactItem: SupportMenuItem
    private val reportItem: SupportMenuItem


    init {
        faqItem = SupportMenuItem(context.getString(R.string.help_header), SupportMenuEvent.FAQ)
        val canItem = SupportMenuItem(context.getString(R.string.terms_of_use), SupportMenuEvent.TERMS)
        // Terms and privacy are always present; the flag checks below insert the other entries
        // around them.
        menuItems = arrayListOf(
            canItem,
            SupportMenuItem(context.getString(R.string.privacy_policy), SupportMenuEvent.PRIVACY),
        )

        if (isSignedIn == true) {
            menuItems.add(0, faqItem)
        }

        contactItem = SupportMenuItem(
            name = context.getString(R.string.contact_us_support),
            event = SupportMenuEvent.CONTACT_US,
        )

        if (isSignedIn == true && hasSupport == true) {
            menuItems.add(contactItem)
        }


        val callItem = SupportMenuItem(
            name = context.getString(R.string.call_us),
            event = SupportMenuEvent.CALL_US,
        )

        if (hasVehicle == true) {
            menuItems.add(callItem)
        }

        reportItem = SupportMenuItem(
            name = context.getString(R.string.report_a_problem),
            event = SupportMenuEvent.REPORT_A_PROBLEM,
        )

        // Runs after the call item is appended, so the report entry lands second. Signed in, with
        // support and a vehicle, gives FAQ, report, terms, privacy, contact, call. Signed out with
        // a vehicle gives terms, report, privacy, call.
        if (hasVehicle == true) {
            menuItems.add(1, reportItem)
        }
    }

    override fun onBindViewHolder(holder: SupportMenuItemViewHolder, position: Int) {
        holder.bind(menuItems[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SupportMenuItemViewHolder {
        return SupportMenuItemViewHolder(
        RelativeImageCompoundBinding.inflate(LayoutInflater.from(parent.context),
            parent, false))
    }

    fun updateMenuItems(signedIn: Boolean, hasSupport: Boolean) {

        if(signedIn) {
            // Data class equality keeps the help entry from being added twice across repeated
            // calls.
            if (!this.menuItems.contains(faqItem)) {
                this.menuItems.add(0, faqItem)
            }

            // Appended at the end, so when a call item is present the contact entry now follows
            // it, unlike the order built in init.
            if (hasSupport && !this.menuItems.contains(contactItem)) {
                this.menuItems.add(contactItem)
            }

            if (!hasSupport) {
                this.menuItems.remove(contactItem)
            }
        } else {
            this.menuItems.remove(faqItem)
            this.menuItems.remove(contactItem)
        }

        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return menuItems.size
    }

    inner class SupportMenuItemViewHolder(
        private val binding: RelativeImageCompoundBinding
    ) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: SupportMenuItem) {
            binding.captionText.text = item.name
            // Set on every bind, so a recycled row reports the item it currently shows.
            binding.root.setOnClickListener { view: View -> onItemClicked(this@SupportMenuAdapter, item, view) }
        }

        private fun onItemClicked(
            adapter: SupportMenuAdapter,
            item: SupportMenuItem,
            view: View
        ) {
            adapter.selectionSubject.onNext(item.event)
        }
    }


    /**
     * The contains and remove calls in updateMenuItems rely on equality by name and event.
     */
    data class SupportMenuItem(
        val name: String,
        val event: SupportMenuEvent,
    )


}
