package app.payments.view

import io.parking.core.R
import io.parking.core.data.payments.cards.Card

/** A card brand with its icon and name; the enum names match the server's card types. */
enum class CardBrand(val icon: Int, val displayName: Int) {
    VISA(R.drawable.ic_card_visa, R.string.card_brand_visa),
    MASTERCARD(R.drawable.ic_card_mastercard, R.string.card_brand_mastercard),
    AMEX(R.drawable.ic_card_amex, R.string.card_brand_amex),
    DISCOVER(R.drawable.ic_card_discover, R.string.card_brand_discover),
    DINERS(R.drawable.ic_card_diners, R.string.card_brand_diners),
    OTHER(R.drawable.ic_card_other, R.string.card_brand_other)
}

/** The brand the card's type names, OTHER for none. */
fun fromCard(card: Card): CardBrand =
    CardBrand.entries.find { it.name.equals(card.type, ignoreCase = true) } ?: CardBrand.OTHER

/** The brand by a card number's leading digits, OTHER for none. */
fun fromBin(bin: String): CardBrand = when {
    bin.matches(Regex("4[0-9]*")) -> CardBrand.VISA
    bin.matches(Regex("(5[1-5]|2[2-7])[0-9]*")) -> CardBrand.MASTERCARD
    bin.matches(Regex("3[47][0-9]*")) -> CardBrand.AMEX
    bin.matches(Regex("(6011|65|64[4-9])[0-9]*")) -> CardBrand.DISCOVER
    bin.matches(Regex("(36|30[0-5]|38)[0-9]*")) -> CardBrand.DINERS
    else -> CardBrand.OTHER
}
