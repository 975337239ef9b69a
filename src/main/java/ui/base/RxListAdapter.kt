package ui.base

import androidx.recyclerview.widget.RecyclerView
import io.reactivex.r_2
import subject.ActionSubject

abstract class RxListAdapter<T> : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Subclasses emit through subject. Outside code sees it only as r_2.
     */
    protected val subject = ActionSubject.create<T>()
    val observable: r_2<T> = subject
}
