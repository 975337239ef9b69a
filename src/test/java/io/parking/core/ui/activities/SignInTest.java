/*
 * Drives the app's start and sign-in through real activities under Robolectric, against a backend
 * started on port 8765 for the class. Each test starts signed out and launches activities through
 * launch so they can be torn down afterwards. It uses SignInFlow.waitFor to wait for screens to
 * reach the top of an activity's Conductor router. Codes sent by the backend are read back from
 * its printed output, and some tests prepare server state directly over HTTP before the app
 * starts.
 */
package io.parking.core.ui.activities;

import static io.parking.core.ui.activities.SignInFlow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import backend.Backend;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import io.parking.core.R;
import io.parking.core.data.auth.TokenRepository;
import io.parking.core.ui.activities.main.MainActivity;
import io.parking.core.ui.activities.onboarding.OnBoardingActivity;
import io.parking.core.ui.activities.onboarding.setupprofile.SetUpProfileActivity;
import io.parking.core.ui.scenes.pager.PagerActivity;
import androidx.viewpager2.widget.ViewPager2;
import io.parking.core.ui.widgets.LoadingButton;
import io.parking.core.ui.widgets.PhoneNumberEditText;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import login.code.EnterCodeController;
import onboarding.GetStartedEmailController;
import onboarding.GetStartedPhoneController;
import android.app.Activity;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import pin.PinEntryController;
import terms.TermsAndConditionsController;

/** Start and sign-in: MainActivity, OnBoardingActivity, terms, phone or email, code, PIN, profile set-up or home (the tabs). */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = Backend.start(8765);
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    /**
     * Every activity controller built by launch, including one later recreated, so
     * destroyActivities can end them all.
     */
    private final List<ActivityController<?>> launched = new ArrayList<>();

    @Before
    public void signedOut() {
        // Clearing the "parking" preferences removes any stored token, so MainActivity treats the
        // user as new.
        clearPreferences();
    }

    /** Each test's activities end with it, so their screens let go of the app-wide broadcasts. */
    @After
    public void destroyActivities() {
        // Each activity is paused, stopped and destroyed, in lifecycle order.
        for (ActivityController<?> c : launched) c.pause().stop().destroy();
    }

    private <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume before it is returned.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        launched.add(c);
        return c.get();
    }

    /** MainActivity sends a new user to onboarding, which opens on the welcome and documents screen. */
    private OnBoardingActivity startAsNewUser() {
        MainActivity main = launch(MainActivity.class, null);
        waitFor("MainActivity to finish", main::isFinishing);
        // MainActivity only records the start of OnBoardingActivity, and Robolectric does not
        // launch it, so the test launches it itself.
        assertEquals(OnBoardingActivity.class.getName(), nextStarted(main));
        OnBoardingActivity onboarding = launch(OnBoardingActivity.class, null);
        waitFor("the terms screen", () -> onTop(onboarding.router, TermsAndConditionsController.class));
        return onboarding;
    }

    private GetStartedPhoneController acceptTerms(OnBoardingActivity activity) {
        // The accept button is clicked only once the documents are showing, and the click goes to
        // the button inside the LoadingButton.
        waitFor("the documents", () -> visibleTexts(activity.findViewById(android.R.id.content)).contains("Terms of Service"));
        ((LoadingButton) activity.findViewById(R.id.documents_accept)).getButton().performClick();
        waitFor("get started", () -> onTop(activity.router, GetStartedPhoneController.class));
        return (GetStartedPhoneController) top(activity.router);
    }

    /**
     * Code and PIN screens both take input through the hidden edit_pin_hidden field; setting its
     * text enters all the digits at once.
     */
    private void typeCode(OnBoardingActivity activity, String code) {
        ((EditText) activity.findViewById(R.id.edit_pin_hidden)).setText(code);
    }

    @Test
    public void newUserReachesTheTermsScreen() {
        OnBoardingActivity activity = startAsNewUser();
        // The welcome text and the privacy policy text must both be shown on the first screen.
        waitFor("the welcome texts", () -> visibleTexts(activity.findViewById(android.R.id.content)).contains("Welcome to Parking"));
        assertTrue(visibleTexts(activity.findViewById(android.R.id.content)).contains("Privacy Policy"));
    }

    /** A new user who accepted the documents on the welcome screen goes on, after the new PIN, to set up the profile. */
    @Test
    public void phoneCodeAndNewPinSignInAndOpenTheProfileSetUp() {
        OnBoardingActivity activity = acceptTermsAndStart();
        ((PhoneNumberEditText) activity.findViewById(R.id.phone_number_edit_text)).setText("2015550123");
        ((LoadingButton) activity.findViewById(R.id.continue_button)).getButton().performClick();
        waitFor("code entry", () -> onTop(activity.router, EnterCodeController.class));
        // The ten digits typed reach the server with +1 in front, and that is the credential the
        // code goes to; a null previous accepts the first code printed.
        waitForCode("+12015550123", null);

        // The SMS arrives through Play services' SMS Retriever and fills the code in.
        Bundle extras = new Bundle();
        // The broadcast carries SMS Retriever's success status and a message holding the code,
        // which the app reads to fill the code in.
        extras.putParcelable(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS));
        extras.putString(SmsRetriever.EXTRA_SMS_MESSAGE, "Your parking code is " + lastCodeSentTo("+12015550123"));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION).putExtras(extras));
        waitFor("PIN creation", () -> onTop(activity.router, PinEntryController.class));

        // The first 2580 creates the PIN, after which the title asks for confirmation.
        typeCode(activity, "2580");
        waitFor("PIN confirmation", () -> "Confirm your PIN".contentEquals(((TextView) activity.findViewById(R.id.title)).getText()));
        // Turned mid-confirmation, the screen keeps its step (its view model outlives the view).
        OnBoardingActivity turned = (OnBoardingActivity) launched.get(launched.size() - 1).recreate().get();
        waitFor("PIN confirmation after turning", () -> "Confirm your PIN".contentEquals(((TextView) turned.findViewById(R.id.title)).getText()));
        // The matching second entry confirms the PIN and finishes the activity.
        typeCode(turned, "2580");
        waitFor("the profile set-up", turned::isFinishing);
        assertEquals(SetUpProfileActivity.class.getName(), nextStarted(turned));
        // A token is now stored, read through the activity's own preferences.
        assertTrue(new TokenRepository(turned.preferences()).authenticated());
    }

    private OnBoardingActivity acceptTermsAndStart() {
        OnBoardingActivity activity = startAsNewUser();
        acceptTerms(activity);
        return activity;
    }

    @Test
    public void emailCodeLeadsToPinCreation() {
        OnBoardingActivity activity = acceptTermsAndStart();
        activity.findViewById(R.id.email_button).performClick();
        waitFor("email entry", () -> onTop(activity.router, GetStartedEmailController.class));
        ((EditText) activity.findViewById(R.id.email_edit_text)).setText("ann@example.com");
        ((LoadingButton) activity.findViewById(R.id.continue_button)).getButton().performClick();
        waitFor("code entry", () -> onTop(activity.router, EnterCodeController.class));
        waitForCode("ann@example.com", null);

        // Picks a six-digit code sure to differ from the one sent: 111111 if the sent code is
        // 000000, otherwise 000000.
        typeCode(activity, "000000".equals(lastCodeSentTo("ann@example.com")) ? "111111" : "000000");
        waitFor("the wrong code refused", () -> activity.findViewById(R.id.error_text).getVisibility() == View.VISIBLE);
        // After the refusal, the real code is still accepted.
        typeCode(activity, lastCodeSentTo("ann@example.com"));
        waitFor("PIN creation", () -> onTop(activity.router, PinEntryController.class));
        assertEquals("Create your PIN", ((TextView) activity.findViewById(R.id.title)).getText().toString());
    }

    /**
     * Posts JSON straight to the backend, outside the app, and returns the response body.
     */
    private static String post(String path, String json) throws Exception {
        HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(backend.url() + path))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json)).build(),
                HttpResponse.BodyHandlers.ofString());
        return r.body();
    }

    @Test
    public void pinLoginRefusesAWrongPin() throws Exception {
        String phone = "+12015550199";
        // Sets up an account with a PIN over raw HTTP: request a code, confirm it with the printed
        // code to get a token, then set PIN 2580 with that token.
        post("auth/code", "{\"method\":\"PHONE\",\"value\":\"" + phone + "\"}");
        String confirmed = post("auth/confirm", "{\"method\":\"PHONE\",\"value\":\"" + phone + "\",\"code\":\"" + lastCodeSentTo(phone) + "\"}");
        String token = com.google.gson.JsonParser.parseString(confirmed).getAsJsonObject().get("token").getAsString();
        post("auth/pin", "{\"method\":\"PHONE\",\"value\":\"" + phone + "\",\"pin\":\"2580\",\"token\":\"" + token + "\"}");

        // skipToPin, together with the auth method and login id, opens onboarding straight on PIN
        // entry for that phone.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OnBoardingActivity.class)
                .putExtra("skipToPin", true).putExtra("authMethod", "PHONE").putExtra("loginId", phone);
        OnBoardingActivity activity = launch(OnBoardingActivity.class, intent);
        waitFor("PIN entry", () -> onTop(activity.router, PinEntryController.class));
        assertEquals("Enter your PIN", ((TextView) activity.findViewById(R.id.title)).getText().toString());

        typeCode(activity, "1357");
        waitFor("the wrong PIN refused", () -> activity.findViewById(R.id.error_label).getVisibility() == View.VISIBLE);
        assertEquals("Wrong PIN. Try again.", ((TextView) activity.findViewById(R.id.error_label)).getText().toString());
        // A refused PIN stores no token.
        assertNull(new TokenRepository(activity.preferences()).getToken());

        typeCode(activity, "2580");
        waitFor("home", activity::isFinishing);
        assertEquals(PagerActivity.class.getName(), nextStarted(activity));
        // The right PIN stores the token issued at confirmation and opens home.
        assertEquals(token, new TokenRepository(activity.preferences()).getToken());
    }

    @Test
    public void termsCheckErrorShowsTheTermsScreen() {
        // A session token the server does not know: the check of unaccepted documents fails.
        new TokenRepository(RuntimeEnvironment.getApplication().getSharedPreferences("parking", 0)).setToken("expired");
        MainActivity main = launch(MainActivity.class, null);
        waitFor("the terms screen", () -> onTop(main.router, TermsAndConditionsController.class));
        // MainActivity shows the terms on its own router and starts no other activity.
        assertNull(nextStarted(main));
    }

    @Test
    public void signedInUserStartsOnTheSessionsTab() throws Exception {
        String token = backend.app.openAccount("+12015550177");
        // Accepting both documents for this token first lets MainActivity's terms check pass, so
        // it goes straight home.
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(backend.url() + "terms/accept"))
                .header("Authorization", "Bearer " + token).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("[\"terms-1\",\"privacy-1\"]")).build(), HttpResponse.BodyHandlers.ofString());
        new TokenRepository(RuntimeEnvironment.getApplication().getSharedPreferences("parking", 0)).setToken(token);

        MainActivity main = launch(MainActivity.class, null);
        waitFor("MainActivity to finish", main::isFinishing);
        assertEquals(PagerActivity.class.getName(), nextStarted(main));
        PagerActivity pager = launch(PagerActivity.class, null);
        ViewPager2 tabs = pager.findViewById(R.id.view_pager);
        waitFor("the tabs", () -> tabs.getAdapter() != null);
        // There are three tabs, and index 1, the second, is the sessions tab the app opens on.
        assertEquals(3, tabs.getAdapter().getItemCount());
        waitFor("the sessions tab", () -> tabs.getCurrentItem() == 1);
    }
}
