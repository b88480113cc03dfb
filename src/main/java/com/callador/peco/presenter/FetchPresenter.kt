package com.callador.peco.presenter

import c.a.a.e
import com.callador.peco.api.response.BaseResponse
import com.callador.peco.api.rx.ErrorConsumer
import com.callador.peco.api.rx.SuccessConsumer
import com.callador.peco.config.UserIdentity
import com.callador.peco.logging.logWarning
import com.callador.peco.util.ioToMain
import com.callador.peco.util.withLoadingDialog
import io.b.f_2

abstract class FetchPresenter<S : BaseResponse, R : e<S>>(

        private val lifecycle: com.trello.rxlifecycle2.b_2<*>?
) {
    var loading = false
    var refreshing = false
    var loaded = false
    protected var previousTotal: Int = 0
    private var total: Int = 0
    private var disposable: io.b.b.b_2? = null
    private val activity = when (lifecycle) {
        is com.trello.rxlifecycle2.components.a.a_2 -> lifecycle
        is com.trello.rxlifecycle2.components.a.b_2 -> lifecycle.activity as com.trello.rxlifecycle2.components.a.a_2
        else -> null
    }
    private var onComplete: () -> Unit = { }

    protected abstract fun hasNextPage(result: R): Boolean

    protected abstract fun countItems(result: R): Int

    protected abstract fun appendResult(result: R)

    protected abstract fun createRequest(): f_2<R>

    fun fetch(showProgress: Boolean = true) {
        logWarning("fetch called: showProgress = $showProgress, loading = $loading")
        // Set before the request chain is built, so a loading check made during the fetch sees it
        // as running.
        loading = true

        var f = UserIdentity.holder
                .userIdObservable
                .a(io.b.d.e<String, f_2<R>> { createRequest() })
                .ioToMain()

        if (lifecycle != null) {
            f = f.a(lifecycle.b<R>())
        }

        if (showProgress && activity != null) {
            f = f.withLoadingDialog(activity)
        }

        disposable = f
                .b(io.b.d.a_2 {
                    loading = false
                    onComplete()
                    // Cleared after it runs, so a callback set for one fetch does not fire again
                    // on later fetches.
                    onComplete = {}
                })
                .a(SuccessConsumer(activity) { result: R ->
                    loaded = true
                    // Stays true only while the response reports another page.
                    refreshing = hasNextPage(result)
                    // previousTotal keeps the count before this page: 20 loaded, then 15 more,
                    // gives previousTotal 20 and total 35.
                    previousTotal = total
                    total += countItems(result)
                    appendResult(result)
                }, ErrorConsumer(activity!!) {
                    // The error path also clears loading, so a failed fetch does not leave the
                    // presenter marked busy.
                    loading = false
                })
    }

    /**
     * Returns the counters to their state before the first fetch, so the next page count starts
     * from zero.
     */
    open fun reset() {
        loading = false
        refreshing = false
        loaded = false
        previousTotal = 0
        total = 0
    }
}
