package com.veldavik.mobile.util;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.veldavik.mobile.R;
import com.veldavik.mobile.i18n.Strings;

/**
 * Dialogs, checks and fonts shared by the older app's screens. The dialog methods may be called
 * from worker threads: they show the dialog on the UI thread.
 */
public class DialogUtils {

	private static Typeface lightCondensedTypeface;

	/**
	 * A spinner dialog with the message, not shown yet.
	 */
	public static ProgressDialog createProgressDialog(Context context, String message) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage(message);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setCancelable(false);
		return dialog;
	}

	/**
	 * A message with one button that runs the action.
	 */
	public static void showActionDialog(final Context context, final String title, final String message,
			final boolean cancelable, final Runnable action) {
		runOnUiThread(context, new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(context)
						.setTitle(title)
						.setMessage(message)
						.setCancelable(cancelable)
						.setPositiveButton(Strings.get(R.string.ok), runs(action))
						.show();
			}
		});
	}

	public static void showMessageDialog(Context context, String title, String message, boolean cancelable,
			Runnable action) {
		showActionDialog(context, title, message, cancelable, action);
	}

	/**
	 * A question with yes and no buttons, each running its action.
	 */
	public static void showOptionDialog(final Context context, final String title, final String message,
			final boolean cancelable, final Runnable onYes, final Runnable onNo) {
		runOnUiThread(context, new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(context)
						.setTitle(title)
						.setMessage(message)
						.setCancelable(cancelable)
						.setPositiveButton(Strings.get(R.string.yes), runs(onYes))
						.setNegativeButton(Strings.get(R.string.no), runs(onNo))
						.show();
			}
		});
	}

	/**
	 * The request failed: retry runs the action again.
	 */
	public static void showRetryDialog(final Context context, final Runnable retry) {
		runOnUiThread(context, new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(context)
						.setTitle(Strings.get(R.string.error))
						.setMessage(Strings.get(R.string.ws_retry_message))
						.setCancelable(false)
						.setPositiveButton(Strings.get(R.string.retry), runs(retry))
						.show();
			}
		});
	}

	public static void showErrorDialog(Context context) {
		showAlert(context, Strings.get(R.string.error), Strings.get(R.string.generic_error));
	}

	public static void showAlert(final Context context, final String title, final String message) {
		runOnUiThread(context, new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(context)
						.setTitle(title)
						.setMessage(message)
						.setPositiveButton(Strings.get(R.string.ok), null)
						.show();
			}
		});
	}

	/**
	 * Whether this app's version (SessionManager.getAppVersion) is at least the given one; dotted
	 * numbers compare part by part, and an empty minimum allows any version.
	 */
	public static boolean isVersionSupported(String minVersion) {
		if (minVersion == null || minVersion.length() == 0)
			return true;
		String[] app = SessionManager.getAppVersion().split("\\.");
		String[] min = minVersion.split("\\.");
		for (int i = 0; i < Math.max(app.length, min.length); i++) {
			int a = i < app.length ? Integer.parseInt(app[i].trim()) : 0;
			int m = i < min.length ? Integer.parseInt(min[i].trim()) : 0;
			if (a != m)
				return a > m;
		}
		return true;
	}

	/**
	 * The body font from the assets (AppPrefs.getBodyFontFile), or the default one.
	 */
	public static Typeface getLightCondensedTypeface(Context context) {
		if (lightCondensedTypeface == null) {
			String file = AppPrefs.getBodyFontFile(context);
			lightCondensedTypeface = file == null ? Typeface.DEFAULT
					: Typeface.createFromAsset(context.getAssets(), file);
		}
		return lightCondensedTypeface;
	}

	public static void hideSoftKeyboard(Activity activity) {
		View focus = activity.getCurrentFocus();
		if (focus != null) {
			InputMethodManager manager =
					(InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			manager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	private static DialogInterface.OnClickListener runs(final Runnable action) {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (action != null)
					action.run();
			}
		};
	}

	private static void runOnUiThread(Context context, Runnable runnable) {
		if (context instanceof Activity)
			((Activity) context).runOnUiThread(runnable);
		else
			new Handler(Looper.getMainLooper()).post(runnable);
	}

	/**
	 * The generic error; its button runs the action.
	 */
	public static void showErrorDialog(Context context, Runnable action) {
		showActionDialog(context, Strings.get(R.string.error), Strings.get(R.string.generic_error), false, action);
	}

	public static void showConnectionError(Context context) {
		showConnectionError(context, null);
	}

	/**
	 * The server could not be reached; the button runs the action.
	 */
	public static void showConnectionError(Context context, Runnable action) {
		showActionDialog(context, Strings.get(R.string.connection_error_title),
				String.format(Strings.get(R.string.connection_error), ""), false, action);
	}

	/**
	 * A message with an icon and one button that runs the action.
	 */
	public static void showIconDialog(final Context context, final int icon, final String title,
			final String message, final boolean cancelable, final Runnable action) {
		runOnUiThread(context, new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(context)
						.setIcon(icon)
						.setTitle(title)
						.setMessage(message)
						.setCancelable(cancelable)
						.setPositiveButton(Strings.get(R.string.ok), runs(action))
						.show();
			}
		});
	}

	/**
	 * A question with an icon and OK and cancel buttons, each running its action.
	 */
	public static void showConfirmDialog(final Context context, final int icon, final String title,
			final String message, final boolean cancelable, final Runnable onOk, final Runnable onCancel) {
		runOnUiThread(context, new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(context)
						.setIcon(icon)
						.setTitle(title)
						.setMessage(message)
						.setCancelable(cancelable)
						.setPositiveButton(Strings.get(R.string.ok), runs(onOk))
						.setNegativeButton(Strings.get(R.string.cancel), runs(onCancel))
						.show();
			}
		});
	}

	public static void showToast(final Context context, final String message, final int duration) {
		runOnUiThread(context, new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, message, duration).show();
			}
		});
	}

	/**
	 * A phone number or email address as shown to the user: ten digits as (555) 123-4567, else as
	 * given.
	 */
	public static String formatDisplayText(String text) {
		if (text == null)
			return "";
		if (text.matches("[0-9]{10}"))
			return "(" + text.substring(0, 3) + ") " + text.substring(3, 6) + "-" + text.substring(6);
		return text;
	}

	/**
	 * A retry dialog: done runs onDone, cancel runs onCancel.
	 */
	public interface DialogListener {
		void onDone();

		void onCancel();
	}

	/**
	 * A spinner dialog with the message, shown at once.
	 */
	public static ProgressDialog showProgressDialog(Context context, String message) {
		ProgressDialog dialog = createProgressDialog(context, message);
		dialog.show();
		return dialog;
	}

	/**
	 * A message with one button that calls the listener.
	 */
	public static void showDialog(final Context context, final String title, final String message,
			final boolean cancelable, final ConfirmDialog.OnDoneButtonClickListener listener) {
		showActionDialog(context, title, message, cancelable, new Runnable() {
			@Override
			public void run() {
				listener.onDoneButtonClicked();
			}
		});
	}

	/**
	 * A question with three answers: yes, no and later.
	 */
	public static void showDialog(final Context context, final String title, final String message,
			final DialogInterface.OnClickListener onYes, final DialogInterface.OnClickListener onNo,
			final DialogInterface.OnClickListener onLater) {
		runOnUiThread(context, new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(context)
						.setTitle(title)
						.setMessage(message)
						.setPositiveButton(Strings.get(R.string.yes), onYes)
						.setNegativeButton(Strings.get(R.string.no), onNo)
						.setNeutralButton(Strings.get(R.string.later), onLater)
						.show();
			}
		});
	}

	/**
	 * The request failed: retry or cancel.
	 */
	public static void showDialog(final Context context, final DialogListener listener) {
		runOnUiThread(context, new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(context)
						.setTitle(Strings.get(R.string.error))
						.setMessage(Strings.get(R.string.ws_retry_message))
						.setCancelable(false)
						.setPositiveButton(Strings.get(R.string.retry), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								listener.onDone();
							}
						})
						.setNegativeButton(Strings.get(R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								listener.onCancel();
							}
						})
						.show();
			}
		});
	}

	/**
	 * Minutes as days, hours and minutes, e.g. 1565 gives "1 d 2 h 5 min".
	 */
	public static String formatDuration(Context context, int minutes) {
		int days = minutes / (60 * 24);
		int hours = minutes % (60 * 24) / 60;
		int mins = minutes % 60;
		StringBuilder sb = new StringBuilder();
		if (days > 0)
			sb.append(days).append(' ').append(Strings.get(R.string.duration_days_short)).append(' ');
		if (hours > 0)
			sb.append(hours).append(' ').append(Strings.get(R.string.duration_hours_short)).append(' ');
		if (mins > 0 || sb.length() == 0)
			sb.append(mins).append(' ').append(Strings.get(R.string.duration_minutes_short));
		return sb.toString().trim();
	}

	/**
	 * Seconds as a duration, with its units (formatDuration) or as whole minutes alone.
	 */
	public static String formatDurationText(Context context, int seconds, boolean addUnit) {
		return addUnit ? formatDuration(context, seconds / 60) : String.valueOf(seconds / 60);
	}

	/**
	 * Cents as an amount of money, e.g. 250 gives "$2.50".
	 */
	public static String formatCents(int cents) {
		return NumberFormat.getCurrencyInstance(Locale.US).format(cents / 100.0);
	}

	/**
	 * A 10-digit number as (555) 123-4567; other numbers as they are.
	 */
	public static String formatPhoneNumber(String number) {
		if (number == null || !number.matches("\\d{10}"))
			return number;
		return "(" + number.substring(0, 3) + ") " + number.substring(3, 6) + "-" + number.substring(6);
	}

	/**
	 * A server time ("yyyy-MM-dd HH:mm:ss"); null when it can't be read.
	 */
	public static Date parseDate(String text) {
		try {
			return new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US).parse(text);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * A date as a server time ("yyyy-MM-dd HH:mm:ss").
	 */
	public static String convertToDate(Date date) {
		return new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US).format(date);
	}

	private static final String SERVER_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * The picture of a card brand.
	 */
	public static int getCardIcon(String cardType) {
		if ("mastercard".equalsIgnoreCase(cardType))
			return R.drawable.card_mastercard;
		if ("discover".equalsIgnoreCase(cardType))
			return R.drawable.card_discover;
		if ("americanexpress".equalsIgnoreCase(cardType) || "amex".equalsIgnoreCase(cardType))
			return R.drawable.card_amex;
		return R.drawable.card_visa;
	}

	/**
	 * Whether the digits of the number (dashes and spaces aside) pass the Luhn check.
	 */
	public static boolean isValidCardNumber(String cardNumber) {
		String digits = cardNumber.replaceAll("[- ]", "");
		if (!digits.matches("\\d{13,19}"))
			return false;
		int sum = 0;
		for (int i = 0; i < digits.length(); i++) {
			int d = digits.charAt(digits.length() - 1 - i) - '0';
			if (i % 2 == 1) {
				d *= 2;
				if (d > 9)
					d -= 9;
			}
			sum += d;
		}
		return sum % 10 == 0;
	}

	/**
	 * The device's maker, model and Android version, for reports.
	 */
	public static String getDeviceDetails() {
		return "Manufacturer: " + android.os.Build.MANUFACTURER + "\nModel: " + android.os.Build.MODEL
				+ "\nAndroid: " + android.os.Build.VERSION.RELEASE + " (SDK " + android.os.Build.VERSION.SDK_INT + ")";
	}
}
