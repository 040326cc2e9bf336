/*
 * Hands callers RxAndroid's main-thread scheduler, so they can observe results there before they
 * update views.
 */
package scheduler

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Scheduler

object UiScheduler {
    /**
     * The main thread's scheduler: what runs on it may touch views.
     */
    fun get(): Scheduler = AndroidSchedulers.mainThread()
}
