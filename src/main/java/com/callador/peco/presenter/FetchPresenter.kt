/*
 * Drives paged loading for a presenter. fetch waits for a user id from UserIdentity, runs the
 * subclass's createRequest, delivers on the main thread, and feeds each result through
 * hasNextPage, countItems and appendResult. The flags loading, refreshing and loaded, together
 * with the running totals, are shared state that callers read to decide on further fetches, and
 * reset clears them. Subclasses hold the page cursor themselves.
 */
package com.callador.peco.presenter

import retrofit2.adapter.rxjava2.Result
import com.callador.peco.api.response.BaseResponse
import com.callador.peco.api.rx.ErrorConsumer
import com.callador.peco.api.rx.SuccessConsumer
import com.callador.peco.config.UserIdentity
import com.callador.peco.log.logWarning
import com.callador.peco.rx.ioToMain
import com.callador.peco.rx.withLoadingDialog
import com.trello.rxlifecycle2.LifecycleProvider
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.trello.rxlifecycle2.components.support.RxFragment
import io.reactivex.Flowable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Function

abstract class FetchPresenter<S : BaseResponse, R : Result<S>>(

        private val lifecycle: LifecycleProvider<*>?
) {
    var loading = false
    var refreshing = false
    var loaded = false
    /**
     * Total before the latest page was added, which is the offset where new items begin; pages of
     * 20 then 15 leave previousTotal 20 and total 35.
     */
    protected var previousTotal: Int = 0
    private var total: Int = 0
    private var disposable: Disposable? = null
    /**
     * Activity used for the loading dialog and the consumers; for a fragment it is the host
     * activity, cast to RxAppCompatActivity.
     */
    private val activity = when (lifecycle) {
        is RxAppCompatActivity -> lifecycle
        is RxFragment -> lifecycle.activity as RxAppCompatActivity
        else -> null
    }
    private var onComplete: () -> Unit = { }

    protected abstract fun hasNextPage(result: R): Boolean

    protected abstract fun countItems(result: R): Int

    protected abstract fun appendResult(result: R)

    protected abstract fun createRequest(): Flowable<R>

    fun fetch(showProgress: Boolean = true) {
        logWarning("fetch called: showProgress = $showProgress, loading = $loading")
        loading = true

        // flatMap starts a new request for each user id emitted, so a later id triggers another
        // fetch within the same subscription.
        var f = UserIdentity.holder
                .userIdObservable
                .flatMap(Function<String, Flowable<R>> { createRequest() })
                .ioToMain()

        if (lifecycle != null) {
            // Binding ends the stream when the activity or fragment reaches its matching lifecycle
            // event.
            f = f.compose(lifecycle.bindToLifecycle<R>())
        }

        if (showProgress && activity != null) {
            f = f.withLoadingDialog(activity)
        }

        disposable = f
                .doOnComplete(Action {
                    loading = false
                    onComplete()
                    onComplete = {}
                })
                .subscribe(SuccessConsumer(activity) { result: R ->
                    loaded = true
                    // refreshing stays true while the server reports a next page.
                    refreshing = hasNextPage(result)
                    previousTotal = total
                    total += countItems(result)
                    appendResult(result)
                }, ErrorConsumer(activity) {
                    loading = false
                })
    }

    open fun reset() {
        loading = false
        refreshing = false
        loaded = false
        previousTotal = 0
        total = 0
    }
}
