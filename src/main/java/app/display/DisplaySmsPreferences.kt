/*
 * The DisplayState asking the UI to show SMS preferences for the given session id.
 */
package app.display

data class DisplaySmsPreferences(
    val sessionId: Long
) : DisplayState()
