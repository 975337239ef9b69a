package com.veldavik.mobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.util.DialogUtils;
import com.veldavik.mobile.util.ParkerEntry2;

import java.util.List;

/**
 * The rows of the parking history: zone, space or plate, times and amount; the selected row also
 * shows its actions (email receipt, dispute or pay a ticket, and cancel while the parking runs).
 */
public class EntryAdapter extends ArrayAdapter<ParkerEntry2> {

	public EntryAdapter(Context context, List<ParkerEntry2> entries) {
		super(context, R.layout.parker_history_row, entries);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView
				: LayoutInflater.from(getContext()).inflate(R.layout.parker_history_row, parent, false);
		ParkerEntry2 entry = getItem(position);
		((TextView) row.findViewById(R.id.historyZoneText)).setText(entry.getZoneNumber() + " " + entry.getZoneName()
				+ " - " + entry.getLocation());
		((TextView) row.findViewById(R.id.historyTimeText)).setText(entry.getStartTime() + " - " + entry.getEndTime());
		((TextView) row.findViewById(R.id.historyAmountText)).setText(DialogUtils.formatCents(entry.getAmountInCents()));
		row.findViewById(R.id.historyActions).setVisibility(entry.selected ? View.VISIBLE : View.GONE);
		if (!entry.selected)
			row.findViewById(R.id.cancel_session).setVisibility(View.GONE);
		return row;
	}

	/**
	 * The position of the entry with the id, -1 when not listed.
	 */
	public int getPositionForEntry(String parkerEntryId) {
		for (int i = 0; i < getCount(); i++)
			if (getItem(i).getParkerEntryId().equals(parkerEntryId))
				return i;
		return -1;
	}
}
