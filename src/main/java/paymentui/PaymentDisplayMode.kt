package paymentui

/** How a payment method is written: in full, short (masked tail), or its name with the tail. */
enum class PaymentDisplayMode { NORMAL, SHORT, NAME_AND_TAIL }
