package app.segments

/**
 * Configuration for the segments.
 *
 * @param unitDistance Distance between adjacent segments.
 * @param unitBarWidth Width of a segment bar.
 * @param rectCount Number of rectangles (segments) that are rendered.
 * @param labelTexts Text labels of the segments.
 * @param labelMarginsAndAnchor Triples of two margins and an anchor for the labels.
 */
public data class SegmentsConfiguration(
    public var unitDistance: Float,
    public var unitBarWidth: Float,
    public var rectCount: Int,
    public var labelTexts: List<String>,
    public var labelMarginsAndAnchor: List<Triple<Float, Float, Float>>,
)
