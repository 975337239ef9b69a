/*
 * Connects the app user to the Intercom SDK. initialize reads the API key and app id from string
 * resources and has to run before the other methods, because each of them calls Intercom.client().
 * registerUser logs in an identified user under a prefixed id and then sends the attributes built
 * by buildUserAttributes. updateUserAttributes sends that same attribute set without logging in,
 * and logout ends the Intercom session. The registered flag is set by registerUser and cleared by
 * logout.
 */
package app.intercom

import android.app.Application
import io.parking.core.R
import logging.logMessage
import io.intercom.android.sdk.Intercom
import io.intercom.android.sdk.UserAttributes
import io.intercom.android.sdk.identity.Registration

class IntercomHelper(
    private val application: Application
) {
    /**
     * Becomes true once registerUser has run and false again after logout.
     */
    private var registered = false

    fun initialize() {
        val apiKey = application.getString(R.string.intercom_api_key)
        val appId = application.getString(R.string.intercom_app_id)
        Intercom.initialize(application, apiKey, appId)
        logMessage("=== Intercom initialized ===")
    }

    fun registerUser(
        userId: String,
        realName: String?,
        email: String?,
        phoneNumber: String?
    ) {
        logMessage("=== Intercom: Registering user ===")

        // The Intercom user id gets a fixed prefix. For example, userId "42" becomes
        // "parker-US-42", while the "Parker ID" attribute keeps the raw "42".
        val fullId = "parker-US-$userId"

        // Create the new Registration object.
        val registration = Registration.create()
            .withUserId(fullId)

        // Log in the user with only their ID.
        Intercom.client().loginIdentifiedUser(registration)

        // Update the standard and custom attributes.
        val userAttributes = buildUserAttributes(userId, realName, email, phoneNumber)

        // The same attributes that updateUserAttributes sends, here sent after the login call in
        // this method.
        Intercom.client().updateUser(userAttributes)

        registered = true
        logMessage("Successfully registered/logged in user with Intercom")
    }

    fun logout() {
        Intercom.client().logout()
        registered = false
        logMessage("=== Intercom: User logged out ===")
    }

    private fun buildUserAttributes(
        userId: String,
        realName: String?,
        email: String?,
        phoneNumber: String?
    ): UserAttributes {
        val builder = UserAttributes.Builder()

        // Fall back to a generated name when none is given.
        val nameToSet = if (realName.isNullOrEmpty()) "Parker: $userId" else realName
        // Both null and empty names fall back. For example, realName "" with userId "42" gives
        // "Parker: 42".
        builder.withName(nameToSet)

        // A null or empty email or phone is never passed to the builder, so that field is left out
        // of the update.
        if (!email.isNullOrEmpty()) {
            builder.withEmail(email)
        }

        if (!phoneNumber.isNullOrEmpty()) {
            builder.withPhone(phoneNumber)
        }

        // These custom attributes are fixed for every user except the app name from resources and
        // the raw user id. The "US" environment matches the prefix used in registerUser.
        builder.withCustomAttribute("User Type", "parker")
        builder.withCustomAttribute("Parking App Name", application.getString(R.string.app_name))
        builder.withCustomAttribute("Parking App Platform", "android")
        builder.withCustomAttribute("Parker ID", userId)
        builder.withCustomAttribute("Parker Environment", "US")

        // Detailed logging
        logMessage("=== Intercom User Attributes ===")
        logMessage("Original User ID: $userId")
        logMessage("Name (setting): $nameToSet")
        // Null values log as "nil". An empty string logs as blank, even though it was not set on
        // the builder.
        logMessage("Email (setting): ${email ?: "nil"}")
        logMessage("Phone (setting): ${phoneNumber ?: "nil"}")
        logMessage("=================================")

        return builder.build()
    }

    /**
     * Unlike registerUser, this makes no login call and leaves the registered flag unchanged.
     */
    fun updateUserAttributes(
        userId: String,
        realName: String?,
        email: String?,
        phoneNumber: String?
    ) {
        logMessage("=== Intercom: Updating User Attributes ===")
        val attributes = buildUserAttributes(userId, realName, email, phoneNumber)
        Intercom.client().updateUser(attributes)
        logMessage("Successfully updated user attributes with Intercom")
    }
}
