/*
 * Shows a form of extra questions for the selected zone and saves the answers to the user profile.
 * showZoneForm switches the content layout to the form scene and then calls bindAdditionalInfo,
 * which fills a list from the zone's items and keeps the answers in a string list indexed like
 * those items. A throttled submit button checks the required answers, sends a user update and
 * reports success or error through a message; its subscription is held in the controller's
 * disposables.
 */
package app.parking.ui

import additionalinfo.AdditionalInfoAdapter
import additionalinfo.AdditionalInfoListener
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.Scene
import app.parking.viewmodel.CreateSessionController
import app.parking.viewmodel.ParkingViewModel
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import extensions.addDisposable
import extensions.throttledClicks
import extensions.transitionTo
import io.parking.core.data.Status
import io.parking.core.data.user.AdditionalInfoResponseItem
import io.parking.core.data.user.UserService
import io.parking.core.data.zone.Zone
import io.parking.core.ui.widgets.LoaderBar
import io.parking.core.ui.widgets.LoadingButton
import messages.UiMessage
import java.util.Locale

object ZoneFormScreen {

    @JvmStatic
    fun showZoneForm(controller: CreateSessionController, state: ParkingViewModel.ViewState) {
        controller.toolbar?.setTitle(controller.resources?.getString(2131951661))
        val container = controller.binding.contentLayout
        // Requires an attached activity; the !! throws otherwise.
        val scene = Scene.getSceneForLayout(container, 2131558611, controller.activity!!)
        scene.sceneRoot.findViewById<LoaderBar>(2131362561)?.let {
            it.hide()
        }
        // A missing loader is only logged, not treated as an error.
        if (scene.sceneRoot.findViewById<LoaderBar>(2131362561) == null) {
            Firebase.crashlytics.log("Loader was Null")
        }
        scene.transitionTo(controller.activity, null)
        bindAdditionalInfo(controller, state, scene)
    }

    @JvmStatic
    fun bindAdditionalInfo(controller: CreateSessionController, state: ParkingViewModel.ViewState, scene: Scene) {
        // A zone without items gives an empty form, and submit then sends an empty response list.
        val items = state.selectedZone?.additionalInfoItems ?: ArrayList<Zone.AdditionalInfoItem>()
        val responseItems = ArrayList<AdditionalInfoResponseItem>()
        // One answer per item at the same index; the adapter callbacks write into it by position.
        val responses = MutableList<String>(items.size) { "" }

        for (i in items.indices) {
            if (responses[i].isEmpty()) {
                // Prefills only non-empty previous answers, so an empty or null one stays "".
                if (items[i].previousResponse != null && items[i].previousResponse?.isNotEmpty() == true) {
                    responses[i] = items[i].previousResponse.toString()
                }

            }
        }

        val button = scene.sceneRoot.findViewById<LoadingButton?>(2131362829)
        val rv = scene.sceneRoot.findViewById<RecyclerView?>(2131361889)
        val mLayoutManager = LinearLayoutManager(controller.activity)
        rv?.layoutManager = mLayoutManager
        val adapter = AdditionalInfoAdapter(
            items,
            object : AdditionalInfoListener {
                override fun onItemSelected(selectedItem: String, i: Int) {
                    responses[i] = selectedItem
                }

                override fun onTextChanged(textInput: String, i: Int) {
                    responses[i] = textInput
                }

                // The checked state arrives as a string and is stored like any other answer.
                override fun onCheckedChanged(isChecked: String, i: Int) {
                    responses[i] = isChecked
                }
            }
        )
        rv?.adapter = adapter

        controller.disposables.addDisposable(
            button?.button?.throttledClicks()?.subscribe {
                button.setLoading(true)
                // Example: items [required, optional] with answers ["", "x"] leave one empty
                // required entry and block the update; answers ["a", ""] pass.
                val emptyItems = responses.filterIndexed { i, s -> items[i].required && s.isEmpty() }
                if (emptyItems.isEmpty()) {
                    // Cleared first so that a repeated submit does not append a second copy of
                    // each answer.
                    responseItems.clear()
                    for (i in items.indices) {
                        responseItems.add(AdditionalInfoResponseItem(items[i].id, responses[i]))
                    }
                    // Each valid submit registers a new observer on the returned data, tied to the
                    // controller's lifecycle.
                    controller.viewModel.updateUser(
                        UserService.UserUpdates(
                            locale = Locale.getDefault().toString(),
                            defaultZoneId = state.selectedZone?.id,
                            additionalInfoItems = responseItems
                        )
                    ).observe(controller) { response ->
                        when (response?.status) {
                            // On success the button stays in its loading state; only an error or
                            // failed validation resets it.
                            Status.SUCCESS -> {
                                controller.viewModel.triggerRateHint()
                                controller.resources?.getString(2131953177)?.let {
                                    UiMessage.success(it)
                                }?.let {
                                    controller.showMessage(
                                        it
                                    )
                                }
                            }
                            Status.ERROR -> {
                                button.setLoading(false)
                                controller.resources?.getString(2131953176)?.let {
                                    UiMessage.error(it)
                                }?.let {
                                    controller.showMessage(
                                        it
                                    )
                                }
                            }
                            else -> {
                            }
                        }
                    }
                } else {
                    button.setLoading(false)
                    controller.resources?.getString(2131953010)?.let { UiMessage.error(it) }?.let {
                        controller.showMessage(
                            it
                        )
                    }
                }
            }
        )
    }

}
