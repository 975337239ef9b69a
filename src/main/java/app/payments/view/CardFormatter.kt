/*
 * Formats stored payment cards for display: names, masked tails, labels, expiry strings and brand
 * icons. The label and icon pick a brand from the card's bin when there is one, otherwise from the
 * card itself. When the card has no name, the label uses the brand's display name instead.
 */
package app.payments.view

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import app.format.filterNotBlank
import io.parking.core.data.payments.cards.Card
import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter

/**
 * Valid only when splitting on "/" leaves exactly two parts after filterNotBlank, so "12/25"
 * passes while "1225" gives one part and fails.
 */
fun isInvalidExpiry(exp: String): Boolean {
    return exp.split("/").filterNotBlank().size != 2
}

fun getDisplayName(card: Card): String {
    return if (card.name != null) card.name.toString() else getMaskedTail(card)
}

fun getFullName(card: Card): String {
    return if (card.name != null) "${card.name} - ${card.tail}" else getMaskedTail(card)
}

fun getLabel(card: Card, context: Context): String {
    val cardBrand = if (card.bin == null) fromCard(card) else fromBin(card.bin)
    var cardName = card.name
    if (cardName == null) {
        cardName = context.getString(cardBrand.displayName)
    }
    // The tail is appended only when the name doesn't already contain it, so a name of "Visa 4242"
    // with tail "4242" is not repeated.
    return if (cardName.contains(card.tail)) cardName else "$cardName - ${card.tail}"
}

fun getMaskedTail(card: Card): String {
    return "* ${card.tail}"
}

fun formatExpiry(card: Card): String {
    val year = card.year
    val month = card.month
    // Day 1 is only a filler for the date. A month outside 1–12 makes LocalDate.of throw. Year
    // 2025 and month 3 format as "03/25".
    val date = LocalDate.of(year,month,1)
    val formatter = DateTimeFormatter.ofPattern("MM/yy")
    return date.format(formatter).toString()
}

fun getBrandIcon(card: Card, context: Context): Drawable? {
    val cardBrand =
        if (card.bin == null) fromCard(card) else fromBin(card.bin)

    return ContextCompat.getDrawable(context, cardBrand.icon)
}
