package cards

import java.util.Calendar

/** Whether an expiry typed as "MM/YY" lies before this month; text that isn't one counts as not expired. */
fun isExpiryDateExpired(expiry: String): Boolean {
    val parts = expiry.split("/")
    val month = parts.getOrNull(0)?.toIntOrNull() ?: return false
    val year = parts.getOrNull(1)?.toIntOrNull() ?: return false
    val now = Calendar.getInstance()
    return (2000 + year) * 12 + month < now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1
}
