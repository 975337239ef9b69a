package com.veldavik.mobile;

import android.view.View;
import android.widget.AdapterView;

import com.veldavik.mobile.util.ParkerEntry2;

/**
 * A tap on a history row expands it (and collapses the others), or collapses it again; an
 * expanded row asks which sessions still run, to offer cancelling this one.
 */
class EntryClickListener implements AdapterView.OnItemClickListener {

	private final ParkerHistoryActivity activity;

	EntryClickListener(ParkerHistoryActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ParkerEntry2 entry = activity.entries.get(position);
		boolean expand = !entry.selected;
		for (ParkerEntry2 other : activity.entries)
			other.selected = false;
		entry.selected = expand;
		activity.selectedIndex = position;
		activity.selectedEntry = entry;
		activity.entryAdapter.notifyDataSetChanged();
		if (expand)
			activity.loadSessions();
	}
}
