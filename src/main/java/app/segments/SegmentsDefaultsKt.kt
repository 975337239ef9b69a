/*
 * Supplies a default SegmentsConfig as a new DefaultSegmentsConfig instance.
 */
package app.segments

public fun defaultSegmentsConfiguration(): SegmentsConfig {
    return DefaultSegmentsConfig();
}
