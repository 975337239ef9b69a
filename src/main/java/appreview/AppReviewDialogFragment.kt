package appreview

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.parking.core.R

/**
 * Asks for a review of the app once a session has been bought (when the review rules ask for it):
 * Rate opens the app's page in the store, Not now only closes. Closing removes the fragment.
 */
class AppReviewDialogFragment : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Added to the tab's container, yet shown as a dialog.
        showsDialog = true
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(getString(R.string.app_review_title, getString(R.string.app_name)))
            .setMessage(R.string.app_review_message)
            .setPositiveButton(R.string.app_review_rate) { _, _ -> openStorePage() }
            .setNegativeButton(R.string.app_review_later, null)
            .create()

    private fun openStorePage() {
        val packageName = requireContext().packageName
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
        } catch (e: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
        }
    }

    companion object {
        private const val KEY_SESSION_ID = "SESSION_ID"

        /** The review asked for after the session of sessionId was bought. */
        fun newInstance(sessionId: Long): AppReviewDialogFragment =
            AppReviewDialogFragment().apply { arguments = bundleOf(KEY_SESSION_ID to sessionId) }
    }
}
