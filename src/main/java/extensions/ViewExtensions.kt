package extensions

import android.app.Activity
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.transition.AutoTransition
import androidx.transition.Scene
import androidx.transition.Transition
import androidx.transition.TransitionInflater
import androidx.transition.TransitionManager
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

/** The view's clicks, while subscribed. */
fun View.clicks(): Observable<Unit> = Observable.create { emitter ->
    setOnClickListener { if (!emitter.isDisposed) emitter.onNext(Unit) }
    emitter.setCancellable { setOnClickListener(null) }
}

/** The editor actions (IME action ids) of the field, while subscribed; the field's own handling goes on. */
fun TextView.editorActions(): Observable<Int> = Observable.create { emitter ->
    setOnEditorActionListener { _, actionId, _ -> if (!emitter.isDisposed) emitter.onNext(actionId); false }
    emitter.setCancellable { setOnEditorActionListener(null) }
}

/** Clicks with repeats within half a second dropped. */
fun View.throttledClicks(): Observable<Unit> = throttleClicks(500)

fun View.throttleClicks(millis: Long): Observable<Unit> = clicks().throttleFirst(millis, TimeUnit.MILLISECONDS)

fun CompositeDisposable.addDisposable(disposable: Disposable?) {
    disposable?.let { add(it) }
}

fun CompositeDisposable.addTo(disposable: Disposable?) = addDisposable(disposable)

fun CompositeDisposable.safeAdd(disposable: Disposable?) = addDisposable(disposable)

operator fun CompositeDisposable.plusAssign(disposable: Disposable?) = addDisposable(disposable)

/** Shows the scene in its root, with the given transition or the default one. */
fun Scene.go(activity: Activity?, transition: Transition?) {
    if (transition == null) TransitionManager.go(this) else TransitionManager.go(this, transition)
}

/** [transitionTo], as the scene binders call it. */
fun goToScene(scene: Scene, activity: Activity?, transitionRes: Int? = null, onEnd: Transition.TransitionListener? = null) =
    scene.transitionTo(activity, transitionRes, onEnd)

/** Shows the scene with the transition of [transitionRes] (the default one without it), telling [listener] of it. */
fun Scene.transitionTo(activity: Activity?, transitionRes: Int? = null, listener: Transition.TransitionListener? = null) {
    val transition = transitionRes?.let { TransitionInflater.from(sceneRoot.context).inflateTransition(it) } ?: AutoTransition()
    listener?.let { transition.addListener(it) }
    go(activity, transition)
}

fun View.hideKeyboard(context: Context) {
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        .hideSoftInputFromWindow(windowToken, 0)
}

fun View.showKeyboard() {
    requestFocus()
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        .showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
}

/** Calls [action] with each change of the text, as TextWatcher.onTextChanged gets it. */
fun TextView.onTextChanged(action: (CharSequence?, Int, Int, Int) -> Unit) {
    addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = action(s, start, before, count)
        override fun afterTextChanged(s: Editable?) {}
    })
}

/** The text as a String. */
fun Editable.textString(): String = toString()

/** The text trimmed, or null when nothing but spaces is left. */
fun Editable.toCleanString(): String? = toString().trim().ifEmpty { null }
