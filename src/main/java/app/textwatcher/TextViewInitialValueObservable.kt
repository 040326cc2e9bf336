/*
 * Turns a TextView's text edits into an RxJava stream. Each subscription creates one
 * TextWatcherDisposable, which is both the TextWatcher that forwards onTextChanged text to the
 * observer and the disposable that detaches it. The base class registers this listener first and
 * then emits the view's current text, so a subscriber sees the existing text before any edits.
 * Disposing removes the watcher from the view through onDispose.
 */
package app.textwatcher

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import io.reactivex.rxjava3.android.MainThreadDisposable
import app.observable.InitialValueObservable
import io.reactivex.rxjava3.core.Observer

internal class TextViewInitialValueObservable(
    private val view: TextView
) : InitialValueObservable<CharSequence>() {

    override fun subscribeListener(observer: Observer<in CharSequence>) {
        val disposable = TextWatcherDisposable(view, observer)
        // The subscriber gets its disposable before the watcher is attached, so it can dispose
        // from onSubscribe; the watcher is then not attached at all.
        observer.onSubscribe(disposable)
        if (!disposable.isDisposed) {
            view.addTextChangedListener(disposable)
        }
    }

    /**
     * Read at subscription time, so the first value is whatever text the view holds at that
     * moment.
     */
    override val initialValue get() = view.text

    private class TextWatcherDisposable(
        private val view: TextView,
        private val observer: Observer<in CharSequence>
    ) : MainThreadDisposable(), TextWatcher {

        override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
            // Dispose may be requested before the watcher is removed, so callbacks arriving in
            // that gap are dropped here.
            if (!isDisposed()) {
                observer.onNext(charSequence)
            }
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit

        override fun afterTextChanged(s: Editable) = Unit

        override fun onDispose() {
            view.removeTextChangedListener(this)
        }
    }
}
