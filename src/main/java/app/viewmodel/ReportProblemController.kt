/*
 * Builds a problem-report screen in Compose inside a fragment and sends the report through the
 * injected ParkingViewModel. On first composition it loads the user and asks for a device
 * location, which the view model keeps in its view state. When the user submits a non-empty
 * description, buildDiagnostics reads that stored location along with device, OS and battery facts
 * to make a JSON block, and the block, the user's email and the description are joined into one
 * text report. Effects keyed on the view state's error and success flags react to the send result.
 * FAQ and call buttons read links and a phone number from the view model's settings.
 */
package app.viewmodel

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.telephony.PhoneNumberUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.intl.Locale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ui.base.BaseFragment
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.ui.switches.PassLoadingButton as PassButton
import components.PassConstraintLayout
import app.ui.switches.AppTextField
import app.ui.switches.AppTopBar
import androidx.lifecycle.asFlow
import app.format.openUrl
import di.Injector as ControllerInjector
import io.parking.core.R
import navigation.MainNavigationEventHandler
import org.json.JSONException
import org.json.JSONObject
import permissions.LocationPermissions
import ui.theme.PassTheme
import javax.inject.Inject

class ReportProblemController : BaseFragment() {

    /**
     * Thin wrappers over the state created in renderScreen; reading value inside composition
     * subscribes the caller, so writes through setDescription trigger recomposition.
     */
    private fun getDescription(description: MutableState<String>): String {
        return description.value
    }

    private fun setDescription(description: MutableState<String>, value: String) {
        description.value = value
    }

    private fun isDescriptionEmpty(isDescriptionEmpty: MutableState<Boolean>): Boolean {
        return isDescriptionEmpty.value
    }

    private fun setDescriptionEmpty(isDescriptionEmpty: MutableState<Boolean>, value: Boolean) {
        isDescriptionEmpty.value = value
    }

    @Inject
    lateinit var navigator: MainNavigationEventHandler

    @Inject
    lateinit var viewModel: ParkingViewModel

    override val screenName: String = "report_a_problem"

    /** Whether the top bar's menu is open. */
    private var menuExpanded by mutableStateOf(false)

    /**
     * Requires the controller to be attached, since activity!! throws otherwise. Every branch ends
     * in viewModel.setLocation, which is what buildDiagnostics later reads for lat and lng.
     */
    @SuppressLint("MissingPermission")
    private fun requestLocation() {
        val client = LocationServices.getFusedLocationProviderClient(activity!!)
        applicationContext?.let { ctx ->
            if (LocationPermissions.isGranted(ctx)) {
                // lastLocation can succeed with null when the provider has no cached fix, so a
                // fresh fix is requested in that case.
                client.lastLocation.addOnSuccessListener { location ->
                    if (location == null) {
                        // A new token source is never cancelled here, so the request runs until it
                        // finishes.
                        val source = CancellationTokenSource()
                        // 102: balanced power accuracy
                        client.getCurrentLocation(102, source.token).addOnSuccessListener {
                            viewModel.setLocation(it)
                        }
                    } else {
                        viewModel.setLocation(location)
                    }
                }
            } else {
                // Without permission the location is set to null, and the diagnostics then carry
                // no lat or lng keys.
                viewModel.setLocation(null)
            }

        }
    }

    /**
     * Returns the diagnostics as one compact JSON string; every value is taken at call time, so it
     * reflects the device state at the moment of submit.
     */
    fun buildDiagnostics(): String {
        val diagnostics = JSONObject()

        // Any JSONException, for example from a non-finite latitude double, ends the block early,
        // and the keys already put are still returned.
        try {
            val archValue = System.getProperty("os.arch")
            // On org.json's JSONObject, putting a null value removes the key instead of storing
            // null, so a missing system property or version name just omits that key.
            diagnostics.put("architecture", archValue)

            val batteryLevel = getBatteryLevel(activity!!)
            // Stored as text, for example 45.0 rather than a number.
            diagnostics.put("batteryLevel", batteryLevel.toString())

            // Uses Compose's Locale, so this is the language code of the current platform locale,
            // such as en.
            val locale = Locale.current.language
            diagnostics.put("locale", locale)

            val manufacturer = android.os.Build.MANUFACTURER
            diagnostics.put("manufacturer", manufacturer)

            val model = Build.MODEL
            diagnostics.put("model", model)

            val kernel = System.getProperty("os.name")
            diagnostics.put("kernel", kernel)

            val kernelVersion = System.getProperty("os.version")
            diagnostics.put("kernelversion", kernelVersion)

            // Fixed text, unlike the other values, which come from the device.
            diagnostics.put("osname", "android")

            val version = Build.VERSION.RELEASE
            diagnostics.put("version", version)


            var versionName = activity?.packageManager?.getPackageInfo(
                activity!!.packageName,
                0
            )?.versionName
            diagnostics.put("appversion", versionName)

            // Only present after requestLocation has stored a non-null location in the view state.
            viewModel.viewState.value?.location?.let { it ->
                diagnostics.put("lat", it.latitude)
                diagnostics.put("lng", it.longitude)
            }

        } catch (e: JSONException) {
        }

        return diagnostics.toString()
    }

    private fun getBatteryLevel(context: Context): Float {
        // 50 is returned whenever either extra is missing.
        var batteryLevel = 50f
        // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast returns the
        // last such intent without subscribing to updates.
        val batteryIntent = context.registerReceiver(
            null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        )

        val level: Int = batteryIntent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale: Int = batteryIntent?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        if (level == -1 || scale == -1) {
            return batteryLevel
        }
        // Level divided by scale as a percentage: level 45 and scale 100 give 45.0, and level 3
        // and scale 4 give 75.0.
        batteryLevel = (level.toFloat() / scale) * 100.0f

        return batteryLevel
    }

    @Composable
    private fun renderScreen() {
        // Both flows start at null until the LiveData emits, which is why every later read goes
        // through safe calls.
        val settings by viewModel.settings.asFlow().collectAsState(null)
        val viewState by viewModel.viewState.asFlow().collectAsState(null)
        // Held with remember, so the text and the error flag survive recomposition but start over
        // when the composition is recreated.
        val description = remember { mutableStateOf("") }
        val isDescriptionEmpty = remember { mutableStateOf(false) }


        // Keyed on Unit, so this runs once per composition, not on each recomposition.
        LaunchedEffect(Unit) {
            viewModel.loadUser()
            requestLocation()
        }

        // Re-runs each time the error flag changes and acts only when it becomes true, resetting
        // loading before the error handler runs.
        LaunchedEffect(viewState?.isError) {
            if (viewState?.isError == true) {
                viewModel.resetLoading()
                handleServerError()
            }
        }

        // Same pattern for success: the message is shown once per change to true, then clearError
        // is called on the view model.
        LaunchedEffect(viewState?.isSuccess) {
            if (viewState?.isSuccess == true) {
                showMessage(R.string.report_successfully)
                viewModel.clearError()
            }
        }

        Scaffold(
            topBar = {
                AppTopBar(
                    rootController = router.backstack.first().controller,
                    showBackButton = true,
                    title = stringResource(id = R.string.report_a_problem),
                    menuExpanded = menuExpanded,
                    onMenuExpandedChange = { menuExpanded = it },
                    onBack = this@ReportProblemController::onBackPressed
                )
            },
            containerColor = Color.White,
            content = { padding ->
                PassConstraintLayout(
                    paddingValues = padding,
                    content = {
                        AppTextField(
                            value = getDescription(description),
                            onValueChange = {
                                setDescription(description, it)
                                setDescriptionEmpty(isDescriptionEmpty, it.isEmpty())
                            },
                            label = stringResource(id = R.string.give_us_as_much_details),
                            isError = isDescriptionEmpty(isDescriptionEmpty),
                            supportingText = if (isDescriptionEmpty(isDescriptionEmpty)) stringResource(id = R.string.oops_description_is_required) else null
                        )

                        Text(
                            text = stringResource(id = R.string.give_us_as_much_details_as_possible),
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 32.dp),
                            color = Color.Black,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Start
                        )

                        PassButton(
                            text = stringResource(id = R.string.faq),
                            onClick = {
                                analytics().logEvent("account_faq")
                                val url = settings?.data?.inAppLinks
                                    ?.flatMap { it.links }
                                    ?.firstOrNull { it.title == "FAQ" }
                                    ?.url
                                if (url != null) {
                                    openUrl(
                                        this@ReportProblemController,
                                        url,
                                        this@ReportProblemController::handleServerError
                                    )
                                }
                            }
                        )

                        Text(
                            text = stringResource(id = R.string.call_us_header),
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 32.dp),
                            color = Color.Black,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Start
                        )

                        PassButton(
                            text = stringResource(id = R.string.call_us),
                            onClick = {
                                analytics().logEvent("account_call_us")
                                try {
                                    val intent = Intent(Intent.ACTION_DIAL)
                                    val phone = settings?.data?.contactUsPhoneNumber
                                    // With the number still null, string concatenation gives the
                                    // text tel:null.
                                    intent.data = Uri.parse("tel:" + phone)
                                    startActivity(intent)
                                } catch (e: Exception) {
                                    // Reached when starting the dial activity throws, for example
                                    // when no app handles ACTION_DIAL.
                                    val title = getString(R.string.call_us_dialog_title)
                                    // dialing is unavailable, so show the number instead
                                    val formattedPhone = PhoneNumberUtils.formatNumber(settings?.data?.contactUsPhoneNumber, "US")
                                    MaterialAlertDialogBuilder(activity!!)
                                        .setTitle(title)
                                        .setMessage(formattedPhone)
                                        .setPositiveButton(R.string.ok) { dialog, _ -> dialog.dismiss() }
                                        .show()
                                }
                            }
                        )

                        Text(
                            text = stringResource(id = R.string.version_format, activity?.let { it.packageManager.getPackageInfo(it.packageName, 0).versionName } ?: ""),
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 16.dp),
                            color = Color.Black,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center
                        )
                    },
                    bottomContent = {
                        PassButton(
                            text = stringResource(id = R.string.submit),
                            loading = viewState?.isLoading == true,
                            onClick = {
                                if (getDescription(description).isEmpty()) {
                                    // This marks an empty description on submit; the flag check
                                    // right below then blocks sending, and the field shows its
                                    // required-text message.
                                    setDescriptionEmpty(isDescriptionEmpty, true)
                                }
                                if (!isDescriptionEmpty(isDescriptionEmpty)) {
                                    // The report is plain text in three sections, each header
                                    // followed by a newline: PHONE DETAILS with the JSON,
                                    // UNREGISTERED EMAIL, and ISSUE DESCRIPTION. A null email is
                                    // appended as the text null.
                                    val phoneDetails = "PHONE DETAILS\n" + buildDiagnostics()
                                    val email = viewState?.user?.data?.email
                                    val withEmail = phoneDetails + "\n\nUNREGISTERED EMAIL\n" + email
                                    val report = withEmail + "\n\nISSUE DESCRIPTION\n" + getDescription(description)
                                    // Loading, success and error come back through viewState,
                                    // which drives the button spinner and the two effects above.
                                    viewModel.sendReport(report, getString(R.string.app_problem_report))
                                }
                            }
                        )
                    }
                )
            }
        )
    }

    /**
     * This overload hands back the container unchanged; the screen's UI is built by the Bundle
     * overload below.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): ViewGroup {
        return container
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup,
        savedInstanceState: Bundle?
    ): View {

        super.onCreateView(inflater, container, savedInstanceState)

        // The whole screen is a ComposeView. It is disposed when the view tree's lifecycle owner
        // is destroyed, not when the view is detached, so the composition follows that lifecycle.
        return ComposeView(container.context).apply {
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
            )
            setContent {
                // The theme wraps the screen so the Material components inside pick up the app's
                // colors and type.
                PassTheme {
                    renderScreen()
                }
            }
        }
    }

    override fun onDestroyView(view: View) {
        super.onDestroyView(view)
        ControllerInjector.inject(this)
    }

}
