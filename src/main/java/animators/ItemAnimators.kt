package animators

import android.animation.TimeInterpolator
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView

/** Rows added to the list come in with the given interpolator. */
class AnimatedItemAnimator : DefaultItemAnimator() {
    private var interpolator: TimeInterpolator? = null

    fun setInterpolator(interpolator: TimeInterpolator) {
        this.interpolator = interpolator
    }

    override fun animateAdd(holder: RecyclerView.ViewHolder): Boolean {
        val added = super.animateAdd(holder)
        interpolator?.let { holder.itemView.animate().interpolator = it }
        return added
    }
}

/** Rows change in place, without the cross-fade. */
class PlainItemAnimator : DefaultItemAnimator() {
    init {
        supportsChangeAnimations = false
    }
}
