/*
 * Draws a circular drag dial for picking a session length in minutes, where each full turn adds
 * one lap. It also shows the resulting end time and the formatted duration. A drag detector turns
 * pointer positions into a clamped running angle held in remembered state, and that angle yields a
 * lap count and a minute within the lap, which go out through onTimeSelected. The lap count keys
 * the color list built by createSegments, with one color per ring, and the canvas redraws the
 * rings and a knob from the same angle. The texts read the caller's LiveData rather than local
 * state, so they change only when the caller updates it.
 */
package ui.session.composables

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.center
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.LiveData
import app.format.formatDuration
import app.format.formatTimeOrDateSpannable
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.ZoneId
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToLong
import kotlin.math.sin

/**
 * numberOfSegments is the number of minute steps per full turn, and minDuration and maxDuration
 * are counted in the same steps to bound the total angle; with the defaults of 60 and 100 the dial
 * spans 600 degrees, one lap plus 40 minutes.
 */
@Composable
fun RatePickerDial(
    modifier: Modifier = Modifier,
    createdAt: OffsetDateTime,
    timeZone: String,
    currentSelectedDuration: LiveData<Long?>,
    numberOfSegments: Int = 60,
    initialDuration: Long = 0L,
    minDuration: Long = 0L,
    maxDuration: Long = 100L,
    onTimeSelected: (Float) -> Unit
) {
    // Only this observed value feeds the end-time label and the duration text below.
    val selectedDuration = currentSelectedDuration.observeAsState()

    // Degrees covered by one minute on the dial
    val oneMinuteAsDegree = 360f / numberOfSegments

    // Calculate Angle for Minimum and Maximum Duration
    val minAngle = minDuration * oneMinuteAsDegree
    val maxAngle = maxDuration * oneMinuteAsDegree

    /// Initial angle based on the initial duration
    var currentAngle = remember { mutableFloatStateOf(initialDuration * oneMinuteAsDegree) }
    // Minute within the current lap, compared on every drag event so that the haptic tick and the
    // callback fire only when it changes.
    val duration = remember { mutableLongStateOf(initialDuration) } // Minutes
    // Last pointer angle in screen terms, where 0 is at three o'clock and angles grow clockwise;
    // the dial counts from twelve o'clock, hence the 90 degree shift and the double modulo to stay
    // in 0 until 360. An initial 15 minutes gives 90 - 90 = 0.
    val lastScreenAngle = remember { mutableFloatStateOf(((initialDuration * oneMinuteAsDegree - 90) % 360 + 360) % 360) }
    // Moves by the same clamped difference as currentAngle on every event, and its whole turns
    // give the lap count.
    val currentTargetAngle = remember { mutableFloatStateOf(currentAngle.floatValue) }
    // Completed laps by integer division, so an initial 75 minutes starts at lap 1.
    val currentLevel = remember { mutableIntStateOf(((initialDuration / 60)).toInt()) }
    // Rebuilt only when the lap count changes; at lap n the list holds n + 1 colors, one full ring
    // per finished lap plus the partial ring.
    val segments = remember(currentLevel.value) {
        createSegments(
            startColor = Color(0xFF56AF85),
            endColor = Color(0xFF244938),
            maxDuration = maxDuration,
            numberOfSegments = currentLevel.value
        )
    }
    val hapticFeedback = LocalHapticFeedback.current
    val context = LocalContext.current

    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            modifier = modifier
                .aspectRatio(1f)
                .pointerInput(Unit) {
                    // Keyed on Unit, so the detector is installed once and keeps the bounds and
                    // callback from the composition that started it, while the remembered holders
                    // are read fresh on each event.
                    detectDragGestures { change, _ ->
                        val center = size.center

                        // Calculate the angle of the pointer with respect to the center of the view
                        val pointerAngle = atan2(
                            change.position.y - center.y, change.position.x - center.x
                        )
                        val degrees = Math.toDegrees(pointerAngle.toDouble()).toFloat()
                        // atan2 gives -180 to 180, so this shift maps pointing straight up, -90,
                        // to 270.
                        val normalizedDegrees = (degrees + 360) % 360

                        // Calculate the change in angle based on the arc
                        val angleChange =
                            (normalizedDegrees - lastScreenAngle.floatValue + 540) % 360f - 180

                        // Update the current angle and constrain it within the valid range
                        val newAngle = (currentAngle.floatValue + angleChange)
                            .coerceIn(minAngle, maxAngle)

                        // The step above is wrapped into -180 to 180 so that crossing the 0/360
                        // seam counts as a small move: last 350 and now 10 gives (10 - 350 + 540)
                        // % 360 - 180 = 20. Taking the difference after clamping means a push past
                        // a bound adds nothing.
                        val angleDiff = newAngle - currentAngle.floatValue
                        currentTargetAngle.floatValue += angleDiff
                        currentAngle.floatValue = newAngle

                        // Update the last screen angle
                        lastScreenAngle.floatValue = normalizedDegrees

                        // Update the level (completed turns) when the angle moved
                        if (angleDiff != 0f) {
                            // Whole turns truncated, so a target of 450 degrees gives lap 1.
                            val newLevel = (currentTargetAngle.floatValue / 360).toInt()
                            if (newLevel != currentLevel.value) {
                                currentLevel.value = newLevel
                            }
                        }

                        // Update duration
                        val realAngle = (currentAngle.floatValue % 360 + 360) % 360
                        // The angle within the current turn becomes minutes, rounded: 93 degrees
                        // at 6 per minute is 15.5, giving 16.
                        val newDuration = (realAngle / oneMinuteAsDegree).roundToLong()
                            .coerceIn(0L, maxDuration)
                        if (newDuration != duration.value) {
                            // One tick per minute step, fired only when the in-lap minute changes.
                            hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
                            duration.value = newDuration

                            // Reports laps times 60 plus the in-lap minute, so 450 degrees with 60
                            // segments reports 60 + 15 = 75; the 60 per lap here is fixed whatever
                            // numberOfSegments is.
                            onTimeSelected((currentLevel.value * 60f) + duration.value)
                        }
                    }
                },
            contentAlignment = Alignment.Center
        ) {
            Image(
                painter = painterResource(2131231599),
                contentDescription = null,
                modifier = modifier.padding(16.dp)
            )

            Canvas(modifier = Modifier.fillMaxSize().padding(16.dp)) {
                // The ring stroke is 8.5% of the width, and the radius is half the width minus
                // half the stroke so the stroke's outer edge meets the canvas edge.
                val strokeWidth = this.size.width * 0.085f
                val outerRadius = this.size.width
                val innerRadius = outerRadius / 2 - strokeWidth / 2

                // Draw spiral path
                segments.forEachIndexed { index, segmentColor ->

                    val sweepAngle = if(index == segments.size - 1) {
                        // Only the last ring is partial: at 450 degrees with two colors, ring 0
                        // sweeps 360 and ring 1 sweeps 450 - 360 = 90. All rings share one radius
                        // and start at twelve o'clock, so later rings paint over earlier ones.
                        currentAngle.floatValue - (index * 360)
                    } else {
                        360f
                    }

                    drawArc(
                        color = segmentColor,
                        startAngle = -90f,
                        sweepAngle = sweepAngle,
                        useCenter = false,
                        topLeft = Offset(center.x - innerRadius, center.y - innerRadius),
                        size = Size(innerRadius * 2, innerRadius * 2),
                        style = Stroke(width = strokeWidth, cap = StrokeCap.Round)
                    )
                }

                // Knob at the end of the current angle
                val knobAngle = Math.toRadians((currentAngle.floatValue - 90).toDouble())
                // Subtracting 90 turns the dial angle into the screen angle that cos and sin
                // expect, which puts the knob at the arc's end on the ring's center line.
                val knobCenter = Offset(
                    center.x + cos(knobAngle).toFloat() * innerRadius,
                    center.y + innerRadius * sin(knobAngle).toFloat()
                )
                val knobRadius = strokeWidth * 0.6f
                val knobBorderWidth = 4.dp.toPx()

                // The knob border takes the color of the newest ring.
                drawCircle(
                    color = segments.last(),
                    radius = knobRadius,
                    center = knobCenter,
                    style = Stroke(width = knobBorderWidth)
                )
                // The white fill's radius drops by half the border, so it reaches the middle of
                // the border stroke and leaves its outer half showing.
                drawCircle(
                    color = Color.White,
                    radius = knobRadius - knobBorderWidth / 2,
                    center = knobCenter
                )
            }

            // End time of the session for the selected duration
            LabelValueText(
                modifier = Modifier.padding(bottom = 16.dp),
                labelAndValue = Pair(
                    stringResource(2131952913),
                    formatTimeOrDateSpannable(
                        createdAt.plusMinutes(selectedDuration.value ?: 0L),
                        context,
                        ZoneId.of(timeZone)
                    )
                ),
                highlighted = false
            )
        }

        Text(
            formatDuration(selectedDuration.value ?: 0L, context),
            modifier =  Modifier
                .fillMaxWidth()
                .padding(vertical = 10.dp)
                .align(Alignment.CenterHorizontally),
            fontSize = 30.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * Builds numberOfSegments + 1 colors, because the range is inclusive, fading from startColor
 * toward endColor over the whole hours in maxDuration.
 */
fun createSegments(
    startColor: Color,
    endColor: Color,
    maxDuration: Long,
    numberOfSegments: Int
): List<Color> {
    val hoursToRender = (maxDuration / 60).toInt()

    return (0..numberOfSegments).map { segment ->
        // Calculate interpolation factor (t) based on the segment index
        val interpolationFactor = if (hoursToRender == 0) 0f else segment.toFloat() / hoursToRender

        // Interpolate between the first and last color
        lerp(startColor, endColor, interpolationFactor)
    }
}
