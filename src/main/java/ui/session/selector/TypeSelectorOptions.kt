package ui.session.selector

/** The choices of the duration picker's style chooser. */
object TypeSelectorOptions {

    enum class RatePickerStyle { DIAL, BUTTONS }
}
