package com.veldavik.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.veldavik.mobile.i18n.Strings;
import com.veldavik.mobile.util.AppPrefs;
import com.veldavik.mobile.util.DialogUtils;

/**
 * Base of the older app's screens. Each screen names what back and next do and drops its dialogs
 * in clearDialogs, which runs when the screen is destroyed. A screen with the sliding menu sets
 * slidingEnabled.
 */
public abstract class BaseActivity extends FragmentActivity {

	protected ScreenType screenType = ScreenType.OTHER;
	protected boolean slidingEnabled;
	private SlidingMenu slidingMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Strings.init(this);
		slidingMenu = new SlidingMenu(this);
	}

	/**
	 * The sliding menu's entries and the screens they open.
	 */
	private static final int[] MENU_ENTRIES = { R.id.menuParking, R.id.menuHistory, R.id.menuZoneCash,
			R.id.menuSettings, R.id.menuHelp, R.id.menuLogout };
	private static final Class<?>[] MENU_SCREENS = { ZoneActivity.class, ParkerHistoryActivity.class,
			ZoneCashListActivity.class, SettingsActivity.class, HelpActivity.class, LogoutActivity.class };

	/**
	 * A screen that enables sliding gets the menu (R.layout.sliding_menu); a tap on an entry opens
	 * its screen.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		slidingMenu.setSlidingEnabled(slidingEnabled);
		if (!slidingEnabled)
			return;
		View menu = getLayoutInflater().inflate(R.layout.sliding_menu, null);
		for (int i = 0; i < MENU_ENTRIES.length; i++) {
			final Class<?> screen = MENU_SCREENS[i];
			menu.findViewById(MENU_ENTRIES[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					slidingMenu.showContent();
					startActivity(new Intent(BaseActivity.this, screen));
				}
			});
		}
		slidingMenu.setMenu(menu);
		slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
	}

	public SlidingMenu getSlidingMenu() {
		return slidingMenu;
	}

	/**
	 * A touch on the view, or on any view inside it that is not a text field, hides the keyboard.
	 */
	public void setupUI(View view) {
		if (!(view instanceof EditText)) {
			view.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					DialogUtils.hideSoftKeyboard(BaseActivity.this);
					return false;
				}
			});
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				setupUI(group.getChildAt(i));
		}
	}

	/**
	 * Signs the user out on this device: no session and no automatic login.
	 */
	void logout() {
		AppPrefs.setAutoLogin(this, false);
		AppPrefs.clearSession(this);
	}

	@Override
	public void onBackPressed() {
		if (slidingMenu.isMenuShowing())
			slidingMenu.showContent();
		else
			onNavigateBack();
	}

	@Override
	protected void onDestroy() {
		clearDialogs();
		super.onDestroy();
	}

	/**
	 * Back, from the device's button; a screen that names it closeActivity has it there.
	 */
	public void onNavigateBack() {
		closeActivity();
	}

	/**
	 * On to the next screen; a screen that names it goNext has it there.
	 */
	public void onNavigateNext() {
		goNext();
	}

	public void closeActivity() {
	}

	public void goNext() {
	}

	/**
	 * Drops the screen's dialogs.
	 */
	public abstract void clearDialogs();

	/**
	 * The keyboard stays down until the user taps a field.
	 */
	protected void prepareScreen() {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	/**
	 * Empties the screen's PIN field (R.id.pinTextBox), if it has one.
	 */
	public void resetPinBox() {
		View pinBox = findViewById(R.id.pinTextBox);
		if (pinBox instanceof EditText)
			((EditText) pinBox).setText("");
	}

	/**
	 * The title bar shows the app's name.
	 */
	protected void setupToolbar() {
		setTitle(Strings.get(R.string.company_name));
	}

	/**
	 * The screen starts empty: its PIN field, if it has one, is emptied and takes the focus.
	 */
	protected void loadInitialData() {
		resetPinBox();
		View pinBox = findViewById(R.id.pinTextBox);
		if (pinBox != null)
			pinBox.requestFocus();
	}

	/**
	 * Whether the screen's help overlay is up.
	 */
	protected boolean overlayShown;

	/**
	 * The parker's sessions changed (one started or ended): the menus that list them are redrawn.
	 */
	public void onParkingChanged() {
		invalidateOptionsMenu();
	}

	/**
	 * No card on file: offers to add one (the screen offers PayPal itself).
	 */
	public void showPaymentOptions() {
		DialogUtils.showOptionDialog(this, Strings.get(R.string.cau_window_title),
				Strings.get(R.string.sw_payment_card_setup_dialog), true, new Runnable() {
					@Override
					public void run() {
						startActivity(new android.content.Intent(BaseActivity.this, PaymentActivity.class));
					}
				}, null);
	}
}
