package ui.base

import androidx.recyclerview.widget.RecyclerView
import io.reactivex.Observable
import subject.ActionSubject

abstract class RxListAdapter<T> : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Subclasses emit through subject. Outside code sees it only as an Observable.
     */
    protected val subject = ActionSubject.create<T>()
    val observable: Observable<T> = subject
}
