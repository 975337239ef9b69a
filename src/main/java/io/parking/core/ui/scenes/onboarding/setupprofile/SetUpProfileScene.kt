package io.parking.core.ui.scenes.onboarding.setupprofile

import app.profile.ProfileController
import com.bluelinelabs.conductor.Controller

/**
 * The profile set-up of onboarding: the profile screen in its set-up mode (all fields required,
 * the privacy policy link, no delete or sign-out), where leaving the screen signs out.
 */
object SetUpProfileScene {
    /** [canDismiss]: the user may leave the set-up, which the set-up mode always allows (by signing out). */
    @Suppress("UNUSED_PARAMETER")
    fun create(canDismiss: Boolean): Controller = ProfileController.newInstance(setupMode = true)
}
