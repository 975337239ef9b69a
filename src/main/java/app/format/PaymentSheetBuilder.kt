/*
 * Builds a Material BottomSheetDialog from the builder's mutable properties, which build() reads
 * once, so they must be set before it is called. build() stacks these parts in a vertically
 * scrolling column: an optional header, the label rows from commonItems, the card rows from cards,
 * extra spacing when image is set, an optional footer, and a close entry. A row click passes the
 * row's index within its own list to itemClickListener and then dismisses the sheet. The header
 * and footer buttons call actionListener, the close entry calls closeListener, and dismissListener
 * runs on each dismissal. When shown, the sheet skips the collapsed state and opens fully
 * expanded.
 */
package app.format

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import paymentmethod.CardMethod
import io.parking.core.R
import io.parking.core.data.payments.cards.Card
import paymentui.PaymentDisplayMode

class PaymentSheetBuilder(private val context: Context) {
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    private val matchParent = ViewGroup.LayoutParams.MATCH_PARENT

    // Configuration properties
    private val defaultItemClickListener: (BottomSheetDialog, Int) -> Unit = { _, _ -> }
    /**
     * Receives the sheet and the zero-based index of the clicked row within commonItems or within
     * cards. The two lists are numbered separately, so the first row of each reports 0.
     */
    var itemClickListener: (BottomSheetDialog, Int) -> Unit = defaultItemClickListener

    var closeListener: (BottomSheetDialog) -> Unit = { _ -> }
    var dismissListener: (BottomSheetDialog) -> Unit = { _ -> }
    var actionListener: (BottomSheetDialog) -> Unit = { _ -> }

    /**
     * Set to null to leave out the whole header block, including title, subtitle, header icon, the
     * header copy of footer and the image view.
     */
    var headerLayoutRes: Int? = R.layout.layout_header
    var itemLayoutRes: Int? = R.layout.list_item
    /** Shown under the items: its R.id.footer gets [footer], its R.id.button runs actionListener. */
    var footerLayoutRes: Int? = null
    /**
     * Non-null, unlike the other layouts: addCloseItem looks in it for R.id.item_text and
     * R.id.button_cancel and wires whichever one exists. If neither exists, only the bottom spacer
     * is added.
     */
    var closeItemLayoutRes: Int = R.layout.list_item

    /**
     * Used only when the close layout has R.id.item_text; the R.id.button_cancel variant shows
     * R.string.button_cancel instead.
     */
    var closeText: String? = context.getString(R.string.button_sheet_cancel)

    var title: String? = null
    var headerIconRes: Int? = null
    var subtitle: String? = null
    /**
     * Written to an R.id.footer view in the header and also in the footer layout, so one value can
     * appear twice.
     */
    var footer: String? = null
    /**
     * Applied only when non-null; the show listener still forces the sheet to expanded.
     */
    var peekHeight: Int? = null
    var image: Bitmap? = null
    var commonItems: List<String> = emptyList()

    /** Sets [commonItems], the rows listed by their labels. */
    @JvmName("setCardLabels")
    fun setCards(items: List<String>) { commonItems = items }
    /**
     * Kotlin picks setCards by argument type. On the JVM this property's setter and the
     * setCards(List<String>) function would share the erased signature setCards(List), so the
     * function is exported as setCardLabels.
     */
    var cards: List<Card> = emptyList()

    /**
     * A 20 px light-gray band in its own vertical container, used between sections.
     */
    private fun createDivider(): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(
                View(context).apply {
                    layoutParams = LinearLayout.LayoutParams(matchParent, 20)
                    setBackgroundColor(Color.LTGRAY)
                }
            )
        }
    }

    /**
     * One inflated row per card: its text comes from CardMethod in NAME_AND_TAIL mode, plus the
     * card icon, then a 2 px gray separator after the row.
     */
    private fun addCardItems(sheet: BottomSheetDialog): LinearLayout {
        return LinearLayout(sheet.context).apply {
            orientation = LinearLayout.VERTICAL
            cards.forEachIndexed { i, card ->
                val cardFormatter = CardMethod(card)
                val itemView = itemLayoutRes?.let {
                    inflater.inflate(
                        it,
                        this,
                        false
                    )
                }
                val itemText = itemView?.findViewById<TextView>(R.id.item_text)
                val itemIcon = itemView?.findViewById<ImageView>(R.id.item_icon)
                val itemDefault = itemView?.findViewById<ImageView>(R.id.item_default)

                itemText?.text = cardFormatter.displayText(
                    PaymentDisplayMode.NAME_AND_TAIL,
                    sheet.context
                )

                // Compared with == true, so a null isDefault hides the marker the same way false
                // does.
                itemDefault?.visibility = when {
                    card.isDefault == true -> {
                        View.VISIBLE
                    }

                    else -> {
                        View.GONE
                    }
                }

                itemIcon?.setImageDrawable(cardFormatter.getIcon(sheet.context))

                // The listener runs before dismiss(), so itemClickListener always fires ahead of
                // dismissListener.
                itemView?.setOnClickListener {
                    itemClickListener(sheet, i)
                    sheet.dismiss()
                }

                addView(itemView)

                addView(
                    View(sheet.context).apply {
                        layoutParams = LinearLayout.LayoutParams(matchParent, 2)
                        setBackgroundColor(Color.LTGRAY)
                    }
                )
            }
        }
    }

    /**
     * Supports two close layouts: a text row bound through R.id.item_text, or a button bound
     * through R.id.button_cancel.
     */
    private fun addCloseItem(sheet: BottomSheetDialog): LinearLayout {
        return LinearLayout(sheet.context).apply {
            orientation = LinearLayout.VERTICAL
            val itemView = inflater.inflate(
                closeItemLayoutRes,
                this,
                false
            )
            val itemText = itemView.findViewById<TextView>(R.id.item_text)
            if (itemText != null) {
                itemText.text = closeText
                // Keeps the view's current typeface and only adds bold to it.
                itemText.setTypeface(itemText.typeface, Typeface.BOLD)
                itemView.setOnClickListener {
                    closeListener(sheet)
                    sheet.dismiss()
                }
                addView(itemView)
            }
            val closeButton = itemView.findViewById<Button>(R.id.button_cancel)
            if (closeButton != null) {
                closeButton.text = sheet.context.getString(R.string.button_cancel)
                closeButton.setTypeface(closeButton.typeface, Typeface.BOLD)
                closeButton.setOnClickListener {
                    closeListener(sheet)
                    sheet.dismiss()
                }
                addView(itemView)
            }
            // A 40 px gap after the close entry, at the bottom of the sheet.
            addView(createSpacer())
        }
    }

    /**
     * Unlike the card rows, each label row has its 2 px separator placed before it, not after.
     */
    private fun addCommonItems(sheet: BottomSheetDialog): LinearLayout {
        return LinearLayout(sheet.context).apply {
            orientation = LinearLayout.VERTICAL

            commonItems.forEachIndexed { i, item ->
                addView(
                    View(sheet.context).apply {
                        layoutParams = LinearLayout.LayoutParams(matchParent, 2)
                        setBackgroundColor(Color.LTGRAY)
                    }
                )

                // The resolver holds no state, so a new one for each row returns the same results.
                val itemProcessor = ItemIconResolver()

                val itemView = itemLayoutRes?.let {
                    inflater.inflate(
                        it,
                        this,
                        false
                    )
                }
                val itemTextView = itemView?.findViewById<TextView>(R.id.item_text)
                // Label rows use R.id.imageview_item, while card rows use R.id.item_icon.
                val itemIcon = itemView?.findViewById<ImageView>(R.id.imageview_item)

                itemTextView?.text = item

                val iconName = itemProcessor.resolveIcon(item)

                // A label equal to the R.string.label_sheet_share_qr text shows ic_edit_qrcode and
                // hides the text. Any label with no match keeps its text visible and hides the
                // icon.
                if (iconName.second != null) {
                    itemTextView?.visibility = View.GONE
                    itemIcon?.visibility = View.VISIBLE
                    itemIcon?.setImageResource(iconName.second!!)
                } else {
                    itemTextView?.visibility = View.VISIBLE
                    itemIcon?.visibility = View.GONE
                }

                itemView?.setOnClickListener {
                    itemClickListener(sheet, i)
                    sheet.dismiss()
                }
                addView(itemView)
            }
        }
    }

    /**
     * An empty 40 px-high view that only adds vertical space.
     */
    private fun createSpacer(): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(
                View(context).apply {
                    layoutParams = LinearLayout.LayoutParams(matchParent, 40)
                }
            )
        }
    }

    /**
     * Each call makes a new dialog and new views, so the builder can be reused. The order of the
     * addView calls below sets the sheet's order from top to bottom.
     */
    fun build(): BottomSheetDialog {
        val scrollView = NestedScrollView(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // Stretches the column to at least the viewport height when its content is shorter.
            isFillViewport = true
        }

        val sheetContent = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
        }

        scrollView.addView(sheetContent)

        val bottomSheetDialog = BottomSheetDialog(context).apply {
            // Apply dialog configuration
            setContentView(scrollView)
            setOnDismissListener { dismissListener(this) }
            peekHeight?.let { behavior.peekHeight = it }
        }

        // Apply header configuration
        if (headerLayoutRes != null) {
            // Inflated with attachToRoot false so that it picks up sheetContent's layout params,
            // and then added explicitly.
            val headerView = inflater.inflate(
                headerLayoutRes!!,
                sheetContent,
                false
            )
            sheetContent.addView(headerView)

            headerIconRes?.let {
                // When headerIconRes is set, the header layout must contain R.id.icon, or the
                // non-null assertion throws.
                headerView.findViewById<ImageView>(R.id.icon)!!.setImageResource(it)
            }

            // Assigned even when title is null, which leaves the title view empty.
            headerView.findViewById<TextView>(R.id.title)?.text = title

            if (subtitle != null) {
                headerView.findViewById<TextView>(R.id.subtitle)?.text = subtitle
            } else {
                headerView.findViewById<TextView>(R.id.subtitle)?.visibility = View.GONE
            }

            if (footer != null) {
                headerView.findViewById<TextView>(R.id.footer)?.text = footer
            } else {
                headerView.findViewById<TextView>(R.id.footer)?.visibility = View.GONE
            }

            // Calls actionListener with the dialog and then dismisses it, the same way the footer
            // button does.
            val headerButton = headerView.findViewById<Button>(R.id.button)
            headerButton?.setOnClickListener {
                actionListener(bottomSheetDialog)
                bottomSheetDialog.dismiss()
            }
            // add QR code
            headerView.findViewById<ImageView>(R.id.imageview_qrcode)?.setImageBitmap(image)
        }

        // Apply content configuration
        if (commonItems.isNotEmpty()) {
            bottomSheetDialog.apply {
                sheetContent.addView(addCommonItems(bottomSheetDialog))
                sheetContent.addView(createDivider())
            }
        }

        // Card rows come after the label rows and are followed by a 40 px spacer.
        if (cards.isNotEmpty()) {
            bottomSheetDialog.apply {
                sheetContent.addView(addCardItems(bottomSheetDialog))
                sheetContent.addView(createSpacer())
            }
        }

        // Max brightness while the sheet shows an image.
        image?.let {
            // A screenBrightness of 1.0f asks for full brightness for this window only. The
            // attributes are assigned back because changing the copy alone has no effect.
            val lp = bottomSheetDialog.window?.attributes
            lp?.screenBrightness = 1.0f
            bottomSheetDialog.window?.attributes = lp
            sheetContent.addView(createSpacer())
            sheetContent.addView(createDivider())
        }
        // The footer sits between the image spacing and the close entry, and its R.id.button is
        // wired like the header button.
        footerLayoutRes?.let {
            val footerView = inflater.inflate(it, sheetContent, false)
            footerView.findViewById<TextView>(R.id.footer)?.text = footer
            footerView.findViewById<Button>(R.id.button)?.setOnClickListener {
                actionListener(bottomSheetDialog)
                bottomSheetDialog.dismiss()
            }
            sheetContent.addView(footerView)
        }
        // Apply close configuration
        sheetContent.addView(addCloseItem(bottomSheetDialog))

        // Finds the Material sheet container when the dialog is shown; if it is not found, the
        // sheet keeps its default behavior.
        bottomSheetDialog.setOnShowListener { dialog ->
            val bottomSheet =
                (dialog as BottomSheetDialog).findViewById<FrameLayout?>(
                    R.id.design_bottom_sheet
                )
                    ?: return@setOnShowListener
            val behavior = bottomSheet.let { BottomSheetBehavior.from(it) }

            // Posted so that the state change runs after the sheet has been laid out. With
            // skipCollapsed set, dragging the sheet down hides it without stopping at peekHeight.
            bottomSheet.post {
                behavior?.skipCollapsed = true
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
        }

        return bottomSheetDialog
    }

    /**
     * Compares a label with the localized share strings and returns the label paired with a
     * drawable id, or with null when nothing matches. It is an inner class so that it can read the
     * builder's context.
     */
    inner class ItemIconResolver() {
        fun resolveIcon(item: String): Pair<String, Int?> {
            return when (item) {
                context.getString(R.string.label_sheet_share_qr) -> Pair(
                    item,
                    R.drawable.ic_edit_qrcode
                )

                context.getString(R.string.label_sheet_share_text_instead) -> Pair(
                    item,
                    R.drawable.ic_edit_text
                )

                else -> Pair(item, null)
            }
        }
    }
}

/** The sheet's image, as the QR code sheets set it. */
fun PaymentSheetBuilder.setImage(bitmap: Bitmap?) {
    // Sets the same image property that build() uses both for the header's QR image view and for
    // the brightness and spacing step.
    image = bitmap
}
