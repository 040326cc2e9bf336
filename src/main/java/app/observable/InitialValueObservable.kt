package app.observable

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Observer

abstract class InitialValueObservable<T : Any> : Observable<T>() {
    override fun subscribeActual(observer: Observer<in T>) {
        subscribeListener(observer)
        // The current value is emitted right after the listener is registered
        observer.onNext(initialValue)
    }

    /**
     * Read at subscribe time, so each subscriber gets the value current then.
     */
    protected abstract val initialValue: T

    protected abstract fun subscribeListener(observer: Observer<in T>)
}
