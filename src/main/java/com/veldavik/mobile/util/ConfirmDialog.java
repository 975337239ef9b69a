/*
 * Builds a confirmation AlertDialog. Every public constructor wraps its callback in a
 * DialogInterface.OnClickListener and passes it to the private constructor. That constructor sets
 * the icon, title and message, stores the listeners and loads the default button texts. The
 * buttons are added only in onCreate, so the text setters take effect only when called before the
 * dialog is first created.
 */
package com.veldavik.mobile.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.veldavik.mobile.ConfirmAcceptListener;
import com.veldavik.mobile.ConfirmDeclineListener;
import com.veldavik.mobile.R;

/**
 * A dialog with an icon (0 for none), a title, a message and a positive button, plus a negative
 * button when a decline listener is given. The buttons close the dialog.
 */
public class ConfirmDialog extends AlertDialog {

	/**
	 * These default to R.string.ok and R.string.cancel. Changes made after onCreate has run are
	 * not applied to the buttons.
	 */
	private String positiveText;
	private String negativeText;
	private final DialogInterface.OnClickListener positiveListener;
	/**
	 * Null means no negative button. Only the accept/decline constructor can set this.
	 */
	private final DialogInterface.OnClickListener negativeListener;

	public ConfirmDialog(Context context, int icon, String title, String message,
			DialogInterface.OnClickListener listener) {
		this(context, icon, title, message, listener, null);
	}

	public ConfirmDialog(Context context, int icon, String title, String message,
			final ConfirmAcceptListener acceptListener, final ConfirmDeclineListener declineListener) {
		this(context, icon, title, message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				acceptListener.onAccept();
			}
		}, declineListener == null ? null : new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				declineListener.onDecline();
			}
		});
	}

	private ConfirmDialog(Context context, int icon, String title, String message,
			DialogInterface.OnClickListener positiveListener,
			DialogInterface.OnClickListener negativeListener) {
		super(context);
		// An icon of 0 means no icon, so setIcon is skipped.
		if (icon != 0)
			setIcon(icon);
		setTitle(title);
		setMessage(message);
		this.positiveListener = positiveListener;
		this.negativeListener = negativeListener;
		positiveText = context.getString(R.string.ok);
		negativeText = context.getString(R.string.cancel);
	}

	public void setPositiveText(String text) {
		positiveText = text;
	}

	public void setNegativeText(String text) {
		negativeText = text;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setButton(BUTTON_POSITIVE, positiveText, positiveListener);
		if (negativeListener != null)
			setButton(BUTTON_NEGATIVE, negativeText, negativeListener);
		// The buttons are set before super.onCreate so they are in place when AlertDialog builds
		// its layout.
		super.onCreate(savedInstanceState);
	}

	/**
	 * The positive button runs the action.
	 */
	public ConfirmDialog(Context context, int icon, String title, String message, final Runnable action) {
		this(context, icon, title, message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				action.run();
			}
		});
	}

	/**
	 * Called when the dialog's button is pressed.
	 */
	public interface OnDoneButtonClickListener {
		void onDoneButtonClicked();
	}


	public ConfirmDialog(Context context, int icon, String title, String message,
			final OnDoneButtonClickListener listener) {
		this(context, icon, title, message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				listener.onDoneButtonClicked();
			}
		}, null);
	}
}
