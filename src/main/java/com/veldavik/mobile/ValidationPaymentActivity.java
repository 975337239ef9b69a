/*
 * Takes a validation code from the user and submits it as payment through a DurationRequest.
 * onCreate builds the views and the handler, then reads from the intent extras the parker entry id
 * and whether this screen was opened for an extension. That extension flag decides both where back
 * navigation goes and whether validation sends anything. A non-empty code is stored in
 * SessionManager with billing type "3" before sendRequest is called.
 */
package com.veldavik.mobile;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.veldavik.mobile.i18n.Strings;
import com.veldavik.mobile.util.DialogUtils;
import com.veldavik.mobile.util.DurationRequest;
import com.veldavik.mobile.util.Logger;
import com.veldavik.mobile.util.SessionManager;

public class ValidationPaymentActivity extends BaseActivity {

	private ProgressDialog progressDialog;
	private EditText codeInput;
	private DurationRequest paymentHandler;
	private String parkingEntryId;
	private boolean isExtend = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_validation_payment);
		setupUI(findViewById(R.id.parent));
		initViews();
		Bundle bundle = getIntent().getExtras();

		if(bundle != null){
			// Bundle.getInt returns 0 when the key is absent, so a missing extra yields the string
			// "0".
			parkingEntryId = "" + bundle.getInt("parkerentryid");

			// Only the key's presence matters, so an isExtend extra holding false still marks this
			// as an extension.
			if(bundle.containsKey("isExtend")){
				isExtend = true;
			}
		}


	}

	public void onStart(){
		super.onStart();
	}

	public void onStop(){
		super.onStop();
	}
	@Override
	public void onResume()
	{
		super.onResume();

		// paymentHandler is created in initViews during onCreate, and attach is repeated with this
		// activity on every resume.
		if(paymentHandler != null)
		{
			paymentHandler.attach(this, this);
		}

	}

	@Override
	public void onNavigateBack() {
		//check if this is an extension or not
		if(!isExtend){
			// Outside extension mode, back opens DurationShortcutActivity with navBack set to true
			// and closes this screen.
			Intent i = new Intent(ValidationPaymentActivity.this, DurationShortcutActivity.class);
			i.putExtra("navBack", true);
			startActivity(i);
			finish();
		}else{
			finish();
		}
	}

	@Override
	public void onNavigateNext() {}

	@Override
	public void clearDialogs() {
		progressDialog = null;
	}

	private void initViews()
	{
		paymentHandler = new DurationRequest(this, this);
		codeInput = (EditText) findViewById(R.id.validationTextBox);
		progressDialog = DialogUtils.createProgressDialog(this, Strings.get(R.string.vw_progress_message) + "...");
		((Button) findViewById(R.id.validateButton)).setText(Strings.get(R.string.vw_validate_payment));
	}

	public void onBackButtonClick(View view)
	{
		onNavigateBack();
	}

	public void onValidateButtonClick(View view)
	{
		// Any single character, even a space, counts as input; an empty field is cleared and
		// refocused with the keyboard shown before the alert appears.
		if(hasInput())
		{
			submitValidation();
		}
		else
		{
			focusInput();
			DialogUtils.showAlert(this, Strings.get(R.string.vw_error_title), Strings.get(R.string.vw_input_error_message));
		}
	}

	private void submitValidation()
	{
		Logger.log("parkeentryid = "+parkingEntryId);

		// In extension mode nothing is stored and no request is sent.
		if(!isExtend)
		{
			SessionManager.setBillingTypeId("3");
			SessionManager.setValidationCode(codeInput.getText().toString());
			paymentHandler.sendRequest();
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void showVerifyFailure()
	{
		DialogUtils.showIconDialog(this, android.R.drawable.ic_dialog_alert, Strings.get(R.string.vw_verify_failure_title), Strings.get(R.string.vw_code_error_message), true, null);
	}

	private void focusInput()
	{
		codeInput.requestFocus();
		codeInput.setText("");
		codeInput.setSelection(0);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// SHOW_IMPLICIT asks for the soft keyboard without forcing it open.
		imm.showSoftInput(codeInput, InputMethodManager.SHOW_IMPLICIT);
	}

	private boolean hasInput()
	{
		return codeInput.getText().length() > 0;
	}

}
