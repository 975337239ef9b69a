package helpers

import android.text.SpannableString
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View

/**
 * The text with its first occurrence of [link] made clickable, calling [onClick]; the text is left
 * as it is when it doesn't contain [link]. The TextView needs a LinkMovementMethod for the click.
 */
fun String.withClickableLink(link: String, onClick: () -> Unit): CharSequence {
    val spannable = SpannableString(this)
    val start = indexOf(link)
    if (link.isNotEmpty() && start >= 0) {
        spannable.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) = onClick()
        }, start, start + link.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    return spannable
}
