/*
 * Attaches a Conductor router to the layout's root frame and, only on a first launch, pushes the
 * set-up-profile scene as root with dismissal allowed; back presses go to the router first, so
 * scenes are popped before the activity closes.
 */
package io.parking.core.ui.activities.onboarding.setupprofile

import android.os.Bundle
import com.bluelinelabs.conductor.ChangeHandlerFrameLayout
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import ids.ViewIds
import io.parking.core.R
import ui.base.BaseActivity
import io.parking.core.ui.scenes.onboarding.setupprofile.SetUpProfileScene
import javax.inject.Inject

/**
 * Hosts the set-up-profile scene in a Conductor router.
 */
class SetUpProfileActivity : BaseActivity() {

    lateinit var router: Router
    @Inject
    lateinit var presenter: SetUpProfilePresenter
    override fun getScreenName(): String = "setupprofile"


    override fun onBackPressed() {
        if (!router.handleBack()) {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set_up_profile)
        router = Conductor.attachRouter(this, findViewById<ChangeHandlerFrameLayout>(ViewIds.root)!!, savedInstanceState)
        // A router restored from savedInstanceState already has its root, so setting it again
        // would stack a duplicate scene.
        if (!router.hasRootController()) {
            router.setRoot(RouterTransaction.with(SetUpProfileScene.create(canDismiss = true)))
        }
    }
}
