/*
 * Rx helpers: one moves work off the main thread and back, the other ties a loading dialog to a
 * stream's life.
 */
package com.callador.peco.rx

import android.app.Activity
import com.callador.peco.R
import com.callador.peco.view.widget.DialogFactory
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Does the work on the io scheduler and hands the results to the main thread.
 */
fun <T> Flowable<T>.ioToMain(): Flowable<T> =
    subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

/**
 * This applies the same scheduler pair to Observable streams.
 */
fun <T> Observable<T>.ioToMain(): Observable<T> =
    subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

/**
 * Shows the loading dialog from subscription until the stream ends or is cancelled.
 */
fun <T> Flowable<T>.withLoadingDialog(activity: Activity): Flowable<T> {
    // The dialog is created when the operator is applied, not per subscription, so every
    // subscription to the result shows and dismisses the same dialog.
    val dialog = DialogFactory.createDialog(activity, activity.getString(R.string.loading))
    return doOnSubscribe { dialog.show() }.doFinally { dialog.dismiss() }
}
