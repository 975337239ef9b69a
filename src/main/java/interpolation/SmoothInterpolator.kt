package interpolation

import android.view.animation.Interpolator

/** Eases in and out (smoothstep): slow at both ends of a fade. */
class SmoothInterpolator : Interpolator {
    override fun getInterpolation(input: Float): Float = input * input * (3 - 2 * input)
}
