package com.veldavik.mobile;

import android.widget.AdapterView;

/**
 * Listens to the zone screen's parent and child zone lists.
 */
public interface ZoneSelectionListener extends AdapterView.OnItemSelectedListener {
}
