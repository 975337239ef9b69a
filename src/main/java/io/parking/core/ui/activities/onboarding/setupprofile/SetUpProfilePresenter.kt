package io.parking.core.ui.activities.onboarding.setupprofile

import javax.inject.Inject

/** The presenter SetUpProfileActivity is given; the scene it hosts does the set-up's work. */
class SetUpProfilePresenter @Inject constructor()
