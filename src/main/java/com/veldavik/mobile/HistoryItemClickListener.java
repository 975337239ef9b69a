package com.veldavik.mobile;

import android.view.View;
import android.widget.AdapterView;

import com.veldavik.mobile.util.HistoryEntry;

/**
 * A tap on a history line expands it (and collapses the one expanded before); a tap on the
 * expanded line collapses it.
 */
class HistoryItemClickListener implements AdapterView.OnItemClickListener {

	private final ZoneCashHistoryActivity activity;

	HistoryItemClickListener(ZoneCashHistoryActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		HistoryEntry entry = activity.entries.get(position);
		boolean expand = !entry.expanded;
		if (activity.selectedEntry != null)
			activity.selectedEntry.expanded = false;
		entry.expanded = expand;
		activity.selectedEntry = entry;
		activity.selectedIndex = position;
		activity.entryAdapter.notifyDataSetChanged();
	}
}
