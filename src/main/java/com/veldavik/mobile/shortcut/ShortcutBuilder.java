package com.veldavik.mobile.shortcut;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.veldavik.mobile.util.DialogUtils;
import com.veldavik.mobile.util.ParkerEntry;
import com.veldavik.mobile.util.SessionManager;
import com.veldavik.mobile.util.ShortcutOption;

import java.util.List;

/**
 * Puts one button a rate shortcut into a layout of the activity: its label and price. A tap on the
 * custom one (type 2) picks a duration, any other selects the shortcut.
 */
public class ShortcutBuilder {

	private final Activity activity;

	public ShortcutBuilder(Activity activity) {
		this.activity = activity;
	}

	/**
	 * The shortcuts for new parking (SessionManager.getShortcuts); true when one of them waives
	 * the convenience fee.
	 */
	public boolean buildStartShortcuts(int containerId, ShortcutListener listener) {
		return build(containerId, listener, SessionManager.getShortcuts());
	}

	/**
	 * The shortcuts for extending the entry; true when one of them waives the convenience fee.
	 */
	public boolean buildExtendShortcuts(int containerId, ShortcutListener listener, boolean showPrices,
			List<ShortcutOption> options, ParkerEntry entry) {
		return build(containerId, listener, options, showPrices);
	}

	private boolean build(int containerId, final ShortcutListener listener, List<ShortcutOption> options) {
		return build(containerId, listener, options, true);
	}

	private boolean build(int containerId, final ShortcutListener listener, List<ShortcutOption> options,
			boolean showPrices) {
		ViewGroup container = (ViewGroup) activity.findViewById(containerId);
		container.removeAllViews();
		boolean convFeeWaived = false;
		if (options == null)
			return false;
		for (final ShortcutOption option : options) {
			Button button = new Button(activity);
			button.setText(!showPrices || option.getType() == 2 || option.getAmountInCents() == 0 ? option.getLabel()
					: option.getLabel() + "  " + DialogUtils.formatCents(option.getAmountInCents()));
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (option.getType() == 2)
						listener.onDurationPicked(v, option);
					else
						listener.onShortcutSelected(v, option);
				}
			});
			container.addView(button);
			convFeeWaived |= option.isConvFeeWaived();
		}
		return convFeeWaived;
	}
}
