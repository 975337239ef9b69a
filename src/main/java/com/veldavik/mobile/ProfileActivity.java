/*
 * Loads the user's profile on a background thread, fills in the name and email fields, validates
 * them and saves them back. In the zone cash signup flow, a save is followed by
 * ZoneCashPurchaseActivity. fetchDialog and saveDialog are shown before their threads start. Every
 * error path hides the dialog and shows an error dialog. The result stays RESULT_CANCELED unless a
 * pending profile update is saved successfully.
 */
package com.veldavik.mobile;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.veldavik.mobile.i18n.Strings;
import com.veldavik.mobile.net.ApiResponse;
import com.veldavik.mobile.util.AppConfig;
import com.veldavik.mobile.util.AppPrefs;
import com.veldavik.mobile.util.DialogUtils;
import com.veldavik.mobile.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends BaseActivity {
    EditText firstNameText;
    EditText lastNameText;
    EditText emailText;
    ProgressDialog fetchDialog;
    ProgressDialog saveDialog;

    private TextView footerText;
    private TextView headerText;
    private ImageView backButton;
    private Button saveButton;
    private AppConfig config;
    private boolean zoneCashSignup = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        setupUI(findViewById(R.id.parent));
        // Default result, so leaving by back or finish without a pending update reports a cancel.
        setResult(RESULT_CANCELED);
        Bundle extras = getIntent().getExtras();
        // Only the presence of the key matters; its value is ignored.
        if (extras != null && extras.containsKey("whitelabelsignupzonecash")) {
            zoneCashSignup = true;
        }
        initViews();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onNavigateBack() {
        finish();
    }

    @Override
    public void onNavigateNext() {

    }

    private void initViews() {
        firstNameText = (EditText) findViewById(R.id.firstNameTextBox);
        lastNameText = (EditText) findViewById(R.id.lastNameTextBox);
        emailText = (EditText) findViewById(R.id.emailAddressTextBox);

        footerText = (TextView) findViewById(R.id.footertext);
        headerText = (TextView) findViewById(R.id.viewHeader);

        fetchDialog = DialogUtils.createProgressDialog(this, Strings.get(R.string.pfw_fetching_details) + "...");
        saveDialog = DialogUtils.createProgressDialog(this, Strings.get(R.string.pfw_saving) + "...");

        saveButton = (Button) findViewById(R.id.saveProfileButton);
        ((Button) findViewById(R.id.saveProfileButton)).setText(Strings.get(R.string.pfa_save));
        backButton = (ImageView) findViewById(R.id.titleBarBackButton);

        // Signup mode hides the back arrow, shows the footer and relabels save as continue. This
        // overrides the label set just above.
        if (zoneCashSignup) {
            footerText.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.GONE);
            saveButton.setText(Strings.get(R.string.pfw_continue));
            headerText.setText(Strings.get(R.string.pfw_window_title));

        } else {
            footerText.setVisibility(View.GONE);
            backButton.setVisibility(View.VISIBLE);
            saveButton.setText(Strings.get(R.string.pfa_save));
            headerText.setText(Strings.get(R.string.pua_window_title));
        }

        // config is used only by onPrivacyClick for the terms URL. A parse failure falls back to
        // defaults.
        try {
            JSONObject json = new JSONObject(AppPrefs.getOperatorSettingsJson(this));
            config = new AppConfig(json);
        } catch (Exception e) {
            e.printStackTrace();
            config = new AppConfig();
        }
        // Runs last, because fetchProfile shows fetchDialog, which is created above.
        fetchProfile();
    }

    public void onBackButtonClick(View view) {
        finish();
    }

    private void fetchProfile() {
        fetchDialog.show();
        new Thread(new ProfileFetchRunnable(this)).start();
    }

    /**
     * A status 200 reply fills the fields through ProfileFillRunnable on the UI thread, and no
     * dialog is hidden on this path. A null body, another status or malformed JSON hides the
     * dialog and shows an error.
     */
    void handleFetchResponse(ApiResponse r) {
        JSONObject json = r.json;
        if (json != null) {
            int status = 0;
            try {
                status = json.getInt("status");
                if (status == 200) {
                    JSONObject data = json.getJSONObject("data");
                    // isNull is true for both a missing key and JSON null, and either becomes "".
                    String firstName = data.isNull("firstname") ? "" : data.getString("firstname");
                    String lastName = data.isNull("lastname") ? "" : data.getString("lastname");
                    String email = data.isNull("emailaddress") ? "" : data.getString("emailaddress");
                    runOnUiThread(new ProfileFillRunnable(this, firstName, lastName, email));

                } else {
                    hideFetchDialog();
                    DialogUtils.showErrorDialog(this);
                }
            } catch (JSONException e) {
                hideFetchDialog();
                DialogUtils.showErrorDialog(this);
            }
        } else {
            hideFetchDialog();
            DialogUtils.showErrorDialog(this);
        }
        // Logged for every outcome, including errors.
        Logger.log("has emailaddress flag = " + AppPrefs.hasEmailAddress(this));
    }

    final void hideFetchDialog() {
        // Checks for null because clearDialogs may have dropped the dialog. Exceptions from
        // dismissing are swallowed.
        try {
            if (fetchDialog != null && fetchDialog.isShowing())
                fetchDialog.dismiss();
        } catch (Exception e) {
        }
    }

    private void hideSaveDialog() {
        try {
            if (saveDialog != null && saveDialog.isShowing())
                saveDialog.dismiss();
        } catch (Exception e) {
        }
    }

    void handleSaveResponse(ApiResponse r) {
        JSONObject json = r.json;
        int status = 0;
        try {
            if (json != null) {
                status = json.getInt("status");
                if (status == 200) {

                    hideSaveDialog();

                    DialogUtils.showToast(this, Strings.get(R.string.pfw_save_success_message), Toast.LENGTH_SHORT);

                    // The pending flag is cleared after one successful save, so RESULT_OK is set
                    // at most once per pending update.
                    if (AppPrefs.isProfileUpdatePending(this)) {
                        AppPrefs.setProfileUpdatePending(this, false);
                        setResult(RESULT_OK);

                    }

                    // remember whether an email address was entered
                    if (emailText.length() > 0) {
                        // Follows the current field length, untrimmed, when the reply arrives.
                        AppPrefs.setHasEmailAddress(this, true);
                    } else {
                        AppPrefs.setHasEmailAddress(this, false);
                    }

                    // profile update for zonecash purchase
                    if (zoneCashSignup) {
                        // Forwards the signup flag as the int 1 under the same key.
                        Bundle extras = new Bundle();
                        extras.putInt("whitelabelsignupzonecash", 1);
                        Intent i = new Intent(ProfileActivity.this, ZoneCashPurchaseActivity.class);
                        i.putExtras(extras);
                        startActivity(i);
                        finish();
                    } else
                        finish();

                } else {
                    hideSaveDialog();
                    DialogUtils.showErrorDialog(this);
                }
            } else {
                hideSaveDialog();
                DialogUtils.showErrorDialog(this);
            }
        } catch (JSONException e) {
            hideSaveDialog();
            DialogUtils.showErrorDialog(this);
        }
    }

    public final static boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    private void submitProfile() {
        String firstName = firstNameText.getText().toString();
        String lastName = lastNameText.getText().toString();
        String email = emailText.getText().toString();

        // Checks use trimmed values, but the untrimmed text is sent. For example, " Ann " passes
        // and is saved with its spaces.
        if (firstName.trim().length() > 0 && lastName.trim().length() > 0 && isValidEmail(email.trim())) {
            saveDialog.show();
            new Thread(new ProfileSaveRunnable(this, firstName, lastName, email)).start();
        } else {
            DialogUtils.showAlert(this, Strings.get(R.string.error), Strings.get(R.string.pfa_no_data));
        }
    }

    public void onSaveButtonClick(View view) {
        submitProfile();
    }

    public void onPrivacyClick(View view) {
        // Opens the configured terms URL with ACTION_VIEW.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(config.getTermsUrl())));
    }

    @Override
    public void clearDialogs() {
        // The hide methods check for null, so dialog handling after this does not throw.
        this.fetchDialog = null;
        this.saveDialog = null;
    }
}
