/*
 * A screen that adds a new vehicle or edits an existing one, with a license plate, an optional
 * nickname and a state or province. onBindingCreated looks up the views, subscribes to clicks and
 * keyboard actions, and observes the view model. An "ID" argument above zero switches the screen
 * to edit mode and loads that vehicle. onResume injects the dependencies, prefills the
 * jurisdiction, gets the activity-scoped shared view model and loads the app config when the
 * auto-renew flag is unset. onSaveClicked validates the input, then saves through the view model;
 * on success it notifies the shared view model and closes. The observers set up in
 * onBindingCreated use viewModel, so injection has to have happened before that callback runs.
 */
package vehicle

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import app.vehiclelist.VehicleSharedViewModel
import com.bluelinelabs.conductor.RouterTransaction
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.jakewharton.rxbinding2.widget.editorActions
import di.Injector
import extensions.addDisposable
import extensions.clicks
import extensions.closeKeyboard
import extensions.hideKeyboard
import extensions.nullIfBlank
import extensions.removeWhiteSpace
import io.parking.core.R
import io.parking.core.config.AppConfig
import io.parking.core.config.AppPreferences
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.reObserve
import io.parking.core.data.vehicle.Vehicle
import io.parking.core.databinding.ViewVehicleBinding
import io.parking.core.ui.widgets.LoadingButton
import io.parking.core.utils.ThemeManager
import io.parking.core.utils.viewBinding
import javax.inject.Inject
import jurisdiction.JurisdictionPickerFragment
import jurisdiction.JurisdictionSelection
import logging.Logger
import messages.AppMessage
import navigation.withChangeHandlers
import ui.base.BaseFragment

class VehicleEditFragment(bundle: Bundle?) : BaseFragment(bundle) {

    /**
     * Binding over the same view tree. clearErrors and validateInput use it for the error fields
     * and the state text, while the other views come from findViewById.
     */
    private val vehicleBinding by viewBinding(ViewVehicleBinding::bind)

    /**
     * Kept as one field so that every reObserve call in onResume passes the same observer
     * instance.
     */
    private val resourceObserver = Observer<Resource<AppConfig>> { applyConfig(it) }

    @Inject
    lateinit var viewModel: VehicleViewModel

    @Inject
    lateinit var preferences: AppPreferences

    /**
     * These four views are assigned in onBindingCreated, and reading them before that throws.
     */
    private lateinit var licensePlateEditText: TextInputEditText
    private lateinit var nicknameEditText: TextInputEditText
    private lateinit var licensePlateTextInput: TextInputLayout
    private lateinit var stateProvinceTextView: TextView
    /**
     * Assigned in onResume and read by the save success handler.
     */
    private lateinit var vehicleSharedViewModel: VehicleSharedViewModel
    private var analyticsName: String = "account_add_vehicle"
    /**
     * Null means add mode. It is set only when the "ID" argument is greater than zero.
     */
    private var vehicleId: Long? = null
    /**
     * Starts at 0 and is replaced in onResume by the color ThemeManager returns for the commercial
     * flag.
     */
    private var themeColor = 0

    /**
     * Chooses the layout by the commercial flag. Both layouts must contain every view id that
     * onBindingCreated looks up.
     */
    override fun getLayoutRes(inflater: LayoutInflater, container: ViewGroup): View =
        if (args.getBoolean("isCommercialZoneSelected")) {
            inflater.inflate(R.layout.fragment_vehicle_edit_commercial, container, false)
        } else {
            inflater.inflate(R.layout.fragment_vehicle_edit, container, false)
        }

    override fun getAnalyticName(): String = analyticsName

    override fun onBindingCreated(view: View) {
        super.onBindingCreated(view)

        val toolbar = view.findViewById<MaterialToolbar>(R.id.toolbar)
        val deleteButton = view.findViewById<LoadingButton>(R.id.delete_button)
        val saveButton = view.findViewById<LoadingButton>(R.id.save_button)
        val titleText = view.findViewById<TextView>(R.id.title)

        licensePlateEditText = view.findViewById(R.id.vehicle_license_number_input)
        val jurisdictionContainer = view.findViewById<LinearLayout>(R.id.state_province_dropdown_button)
        nicknameEditText = view.findViewById(R.id.vehicle_nickname_input)
        stateProvinceTextView = view.findViewById(R.id.state_province_text)
        licensePlateTextInput = view.findViewById(R.id.vehicle_license_number_input_layout)

        toolbar.let {
            setToolbarActionButtonForBackPress(it)
        }

        titleText.text = activity?.getString(R.string.vehicle_title)

        // getLong returns 0 for a missing key. So no ID, or ID 0, stays in add mode, while an ID
        // of 42 makes the screen edit vehicle 42.
        if (args.getLong("ID") > 0) {
            vehicleId = args.getLong("ID")
        }

        // Edit mode only: it logs the edit event, shows the delete button, wires it up and loads
        // the stored vehicle into the fields.
        vehicleId?.let {
            analyticsTracker.trackEvent("account_edit_vehicle")
            titleText.text = activity?.getString(R.string.edit_vehicle_title)
            deleteButton.visibility = View.VISIBLE

            disposables.addDisposable(deleteButton.button?.clicks()?.subscribe {
                onDeleteClicked()
            })

            loadVehicle()
        }

        // The commercial layout tints the back icon and save button with themeColor.
        if (args.getBoolean("isCommercialZoneSelected")) {
            findToolbar()?.navigationIcon?.setTint(themeColor)
            saveButton.setButtonColor(themeColor)
        }

        // On the plate field, Next in portrait opens the picker by triggering the container's
        // click subscription below. In landscape it only closes the keyboard.
        licensePlateEditText.let {
            disposables.addDisposable(it.editorActions().subscribe { action ->
                when (action) {
                    EditorInfo.IME_ACTION_NEXT -> {
                        if (resources?.configuration?.orientation == Configuration.ORIENTATION_PORTRAIT) {
                            jurisdictionContainer.performClick()
                        } else {
                            licensePlateEditText.closeKeyboard(activity as Context)
                        }
                    }
                }
            })
        }

        nicknameEditText.let {
            disposables.addDisposable(it.editorActions().subscribe { action ->
                when (action) {
                    // Done on the nickname field closes the keyboard and submits, the same as
                    // tapping save.
                    EditorInfo.IME_ACTION_DONE -> {
                        nicknameEditText.closeKeyboard(activity as Context)
                        onSaveClicked()
                    }
                }
            })
        }

        disposables.addDisposable(saveButton.button?.clicks()?.subscribe {
            onSaveClicked()
        })

        disposables.addDisposable(jurisdictionContainer.clicks().subscribe {
            openJurisdictionPicker()
        })

        // The save button shows a spinner while the view model reports loading.
        viewModel.isLoading.observe(this) {
            saveButton?.setLoading(it)
        }

        viewModel.getErrorType().observe(this) {
            handleError(it)
        }

        // The initial accessibility label uses the expand/collapse text. Once a jurisdiction is
        // selected, the observer below replaces it with the jurisdiction's text.
        val excBtn: String? = activity?.resources?.getString(R.string.expand_collapse_button)
        jurisdictionContainer.contentDescription = activity?.resources?.let { res->
            val argSt: Array<Any?> = arrayOf(excBtn)
            return@let res.getString(R.string.accessibility_button, *argSt)
        }

        viewModel.selectedJurisdiction.observe(this) {
            stateProvinceTextView.text = it.toString()

            jurisdictionContainer.contentDescription = activity?.resources?.let { res->
                val argSt: Array<Any?> = arrayOf(it.toString())
                return@let res.getString(R.string.accessibility_button, *argSt)
            }
        }
    }

    /**
     * Disposes of the subscriptions added through disposables.
     */
    override fun onDestroy() {
        super.onDestroy()
        clearSubscriptions()
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, so the injected fields are set again each time.
        Injector.inject(this)

        prefillJurisdiction()

        // Activity scope lets this screen and the vehicle list share one instance. Without an
        // activity it throws.
        vehicleSharedViewModel = activity?.run {
            ViewModelProvider(this as FragmentActivity).get(VehicleSharedViewModel::class.java)
        } ?: throw Exception("Invalid Activity")

        themeColor = ThemeManager.getColor(
                activity as Context, args.getBoolean("isCommercialZoneSelected"))
        // The config is only loaded while the flag has not been set yet
        if (viewModel.isAutoRenewEnabled == null)
            viewModel.loadAppConfig().reObserve(this, resourceObserver)
    }

    /**
     * Only a SUCCESS with data sets the flag. Loading and error results leave it null, so the next
     * onResume requests the config again.
     */
    private fun applyConfig(resource: Resource<AppConfig>) {
        when (resource.status) {
            Status.SUCCESS -> {
                resource.data?.let {
                    viewModel.isAutoRenewEnabled = it.isAutoRenewEnabled()
                }
            }
            else -> {}
        }
    }

    /**
     * A SERVER error shows the server message. Any other value, null included, clears the field
     * errors and logs.
     */
    private fun handleError(errorType: VehicleViewModel.ErrorType?) {
        when (errorType) {
            VehicleViewModel.ErrorType.SERVER -> showServerError()
            else -> {
                clearErrors()
                Logger.log(VehicleEditFragment::class.java.simpleName, "Unhandled Error")
            }
        }
    }

    /**
     * Resets the plate and state error texts and gives the accessibility error view the panda
     * color again; validateInput sets it to sunset on a jurisdiction error.
     */
    private fun clearErrors() {
        vehicleBinding.vehicleStateNumberInputLayout.error = null
        vehicleBinding.stateProvinceError.text = null
        vehicleBinding.accessibilityErrorTextView.setBackgroundColor(
            ContextCompat.getColor(activity as Context, R.color.panda)
        )
    }

    /**
     * A country code in the arguments wins, and its state may be null. Stored preferences are used
     * only when both country and state are non-empty.
     */
    private fun prefillJurisdiction() {
        val countryCode = args.getString("COUNTRY_CODE")
        if (countryCode != null) {
            fetchJurisdictions(countryCode, args.getString("STATE"))
        } else if (preferences.countryCode.isNullOrEmpty().not()
                && preferences.state.isNullOrEmpty().not()) {
            // Fall back to the country and state stored in the preferences
            fetchJurisdictions(preferences.countryCode, preferences.state)
        }
    }

    /**
     * Resolves the selection only after the jurisdiction list loads successfully. Every SUCCESS
     * emission calls callGetJurisdiction again.
     */
    private fun fetchJurisdictions(countryCode: String?, state: String?) {
        viewModel.loadJurisdictions().observe(this) {
            if (it?.status == Status.SUCCESS) {
                viewModel.callGetJurisdiction(countryCode, state)
            }
        }
    }

    /**
     * A 404 shows the vehicle-data error and closes. Other errors fall back to any data the
     * resource still carries, and close with a server error only when there is none.
     */
    private fun loadVehicle() {
        val id = vehicleId ?: return
        viewModel.loadVehicle(id).observe(this) {
            when (it.status) {
                Status.SUCCESS -> it.data?.let { it1 -> populateFields(it1) }
                Status.ERROR -> {
                    if (it.error?.code == 404) {
                        showGenericError(R.string.generic_error_vehicle_data)
                        closeFragment()
                    } else {
                        val data = it.data
                        if (data != null) {
                            populateFields(data)
                        } else {
                            showServerError()
                            closeFragment()
                        }
                    }
                }
                else -> {
                }
            }
        }
    }

    /**
     * Returns without touching the fields while isSaving() is true.
     */
    private fun populateFields(vehicle: Vehicle) {
        if (isSaving()) {
            return
        }
        val vehicleJurisdiction = vehicle.jurisdiction
        val jurisdiction = if (vehicleJurisdiction.subdivision == null) {
            JurisdictionSelection(vehicleJurisdiction.name, vehicleJurisdiction.countryCode, null)
        } else {
            // Example: subdivision "US-CA" splits into ["US", "CA"] and gives state "CA". A
            // subdivision with no dash, such as "ON", has size 1 and gives "". Without a
            // subdivision, countryCode goes in the second position and null in the third.
            val split = vehicleJurisdiction.subdivision.split("-")
            JurisdictionSelection(vehicleJurisdiction.name,
                    if (split.size > 1) split[1] else "", vehicleJurisdiction.countryCode)
        }
        viewModel.setJurisdiction(jurisdiction)
        licensePlateEditText.setText(vehicle.licensePlateNumber)
        nicknameEditText.setText(vehicle.nickname)
    }

    /**
     * Pushes the picker and subscribes to its selection. A pick hides the keyboard, stores the
     * jurisdiction, closes the picker and moves focus to the nickname. Each open adds another
     * subscription to disposables.
     */
    private fun openJurisdictionPicker() {
        val countryCode = args.getString("COUNTRY_CODE")
        val jurisdictionPickerFragmentScreen =
                JurisdictionPickerFragment.newInstance(countryCode, false)

        router.pushController(withChangeHandlers(RouterTransaction.with(
                jurisdictionPickerFragmentScreen), false))

        disposables.addDisposable(jurisdictionPickerFragmentScreen.selectedItem()
                .subscribe {
                    nicknameEditText.hideKeyboard()
                    viewModel.setJurisdiction(it)
                    jurisdictionPickerFragmentScreen.closeFragment()
                    nicknameEditText.requestFocus()
                })
    }

    /**
     * Checks every rule instead of stopping at the first failure, so all the errors show at once.
     * Errors are cleared first so that fixed fields lose their messages.
     */
    private fun validateInput(): Boolean {
        var isValid = true
        clearErrors()
        if (licensePlateEditText.text.isNullOrEmpty()) {
            isValid = false
            if (args.getBoolean("isCommercialZoneSelected")) {
                licensePlateTextInput.setErrorTextAppearance(
                    R.style.Theme_ParkMobile_CommercialMobile_ErrorText
                )
            }
            licensePlateTextInput.error = activity?.getString(R.string.account_vehicle_license_number_error)
        }

        try {
            // Runs only when the config says auto-renew is true; a null flag skips the check. The
            // pattern allows only letters and digits, so "ABC123" passes and "AB-12" fails, and an
            // empty field matches because of the star. An exception here is printed and does not
            // change isValid.
            if (viewModel.isAutoRenewEnabled == true) {

                val regex = Regex("[a-zA-Z0-9]*")

                if (!regex.matches(vehicleBinding.vehicleStateNumberInput.text.toString())) {
                    isValid = false
                    vehicleBinding.vehicleStateNumberInputLayout.error = activity?.getString(R.string.vehicle_license_number_error)
                } else
                    vehicleBinding.vehicleStateNumberInputLayout.error = ""
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        // Fails if either the shown state text or the view model's selection is missing. The
        // message is also announced for accessibility users.
        if (vehicleBinding.stateProvinceText.text.isNullOrEmpty() || viewModel.selectedJurisdiction.value == null) {
            isValid = false
            val errorStateStr = activity?.getString(R.string.account_vehicle_state_or_province_error)
            errorStateStr?.let {
                vehicleBinding.stateProvinceError.text = errorStateStr
                vehicleBinding.stateProvinceError.announceForAccessibility(it)
            }

            vehicleBinding.accessibilityErrorTextView.setBackgroundColor(
                ContextCompat.getColor(
                    activity as Context, R.color.sunset
                )
            )
        }

        return isValid
    }

    /**
     * Does nothing in add mode. On success it shows a confirmation and closes; on error it stays
     * open with an error message.
     */
    fun onDeleteClicked() {
        val id = vehicleId ?: return
        analyticsTracker.trackEvent("account_edit_vehicle_delete")
        viewModel.deleteVehicle(id).observe(this) { resource ->
            when (resource?.status) {
                Status.SUCCESS -> {
                    activity?.let {
                        val stringResourceForType = it.resources.getString(R.string.delete_vehicle_success)
                        showAppMessage(AppMessage.fromText(stringResourceForType))
                    }
                    closeFragment()
                }
                Status.ERROR -> {
                    showGenericError(R.string.delete_vehicle_error)
                }
                else -> {}
            }
        }
    }

    /**
     * Called when the save button is pressed. Invokes
     * the view model to update or save the vehicle.
     */
    fun onSaveClicked() {
        if(!validateInput()) {
            return
        }
        // The event name depends on whether the screen was opened in edit mode.
        val eventName = if (vehicleId != null) {
            "account_edit_vehicle_save"
        } else {
            "account_add_vehicle_save"
        }
        analyticsTracker.trackEvent(eventName)

        // Whitespace is removed from the plate, so "ABC 123" is sent as "ABC123". The nickname
        // goes through nullIfBlank first.
        val licensePlate = licensePlateEditText.text.toString().removeWhiteSpace()
        viewModel.saveOrUpdateVehicle(
                nicknameEditText.text?.nullIfBlank(),
                licensePlate,
                vehicleId).observe(this) { resource ->
            when (resource.status) {
                Status.SUCCESS -> {
                    // Tells the shared view model that a save finished and which vehicle id came
                    // back. The id is null when the resource has no data.
                    vehicleSharedViewModel.dialogEvents.value = true
                    vehicleSharedViewModel.selectedVehicleId = resource.data?.id
                    activity?.let {
                        // The message text says "updated" in edit mode and "saved" in add mode.
                        val resImgIcon = if (vehicleId != null) {
                            R.string.updated_vehicle_success
                        } else {
                            R.string.saved_vehicle_success
                        }
                        val stringResourceForType = it.resources.getString(resImgIcon)

                        showAppMessage(AppMessage.fromText(stringResourceForType))
                    }
                    closeFragment()
                }
                Status.ERROR -> {
                    // On a failed save the screen stays open, so the user can retry.
                    showGenericError(R.string.save_vehicle_error)
                }
                else -> {
                }
            }
        }
    }

    companion object
}
