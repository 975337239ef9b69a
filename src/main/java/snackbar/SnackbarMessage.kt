package snackbar

/** The text of a short message at the bottom of the screen. */
class SnackbarMessage private constructor(val text: String) {
    companion object {
        fun fromText(text: String) = SnackbarMessage(text)
    }
}
