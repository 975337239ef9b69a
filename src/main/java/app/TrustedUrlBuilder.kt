/*
 * Builds the pay-parking-fee URL from a string resource. It swaps the host's leading part for a
 * configured parent domain only when that domain matches the trusted pattern. buildUrl lowercases
 * the config value, checks it with matchesTrustedHost, and then rewrites the authority through
 * withParentDomain.
 */
package app

import android.content.Context
import android.net.Uri
import io.parking.core.R
import io.parking.core.config.AppConfigProvider
import java.util.Locale

class TrustedUrlBuilder(
    private val context: Context,
    private val appSettingsProvider: AppConfigProvider
) {
    companion object {
        // Accepts only host names under the trusted parent domains, which also excludes IP addresses.
        private val TRUSTED_HOST_PATTERN = Regex(
            """^(?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\.)*(alpha-host\.example|beta-host\.example|gamma-host\.example|delta-host\.example)$"""
        )
    }

    private fun matchesTrustedHost(host: String): Boolean {
        return TRUSTED_HOST_PATTERN.matches(host)
    }

    /**
     * Drops the first two labels of current and appends parent. For example, "x.y.z" with "p.q"
     * gives "z.p.q". A host of two or fewer labels becomes parent alone.
     */
    private fun withParentDomain(current: String, parent: String): String {
        val currentLabels = current.split(".")
        return if (currentLabels.size > 2) {
            currentLabels.drop(2).joinToString(".") + "." + parent
        } else {
            parent
        }
    }

    fun buildUrl(): String {
        val input = context
            .getString(R.string.widget_parkmobile_pay_parking_fee_url)
        val parentHost =
            appSettingsProvider
                .config
                .parentHost
                ?.trim()?.toString()
                ?.lowercase(Locale.ROOT)

        // A missing, blank or unmatched parent host, or a URL without a host, returns the resource
        // URL unchanged.
        if (parentHost.isNullOrBlank() || !matchesTrustedHost(parentHost)) {
            return input
        }

        val uri = Uri.parse(input)
        val currentHost = uri.host ?: return input
        // authority replaces the whole authority, so only the rewritten host is kept in the
        // result.
        return uri.buildUpon()
            .authority(withParentDomain(currentHost, parentHost))
            .build()
            .toString()
    }
}
