package io.parking.core.ui.widgets.picker.shortcut

/** The v3 duration picker shows its shortcuts in the same row of choices. */
typealias V3ShortcutPicker = ShortcutPicker
