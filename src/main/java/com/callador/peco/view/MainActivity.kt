/*
 * Hosts the main screen: creation places the latest-movies list, forwards any deep link in the
 * launch intent, records launch preferences and requests an update manifest. The manifest request
 * is bound to the activity lifecycle and shown with a loading dialog. A newer version opens a
 * dialog that either starts DownloadService or, when dismissed without accepting, posts an update
 * notification. Back presses are intercepted for a press-twice-to-exit flow, whose timer lives in
 * a disposable set that onPause clears and replaces.
 */
package com.callador.peco.view

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import com.afollestad.materialdialogs.MaterialDialog
import com.callador.peco.App
import com.callador.peco.R
import com.callador.peco.api.ManifestApi
import com.callador.peco.api.response.ManifestResponse
import com.callador.peco.rx.ioToMain
import com.callador.peco.rx.withLoadingDialog
import com.callador.peco.config.DeepLinkResolver
import com.callador.peco.config.PreferencesHolder
import com.callador.peco.log.logInfo
import com.callador.peco.update.DownloadService
import com.callador.peco.update.UpdateNotifier
import com.callador.peco.update.VersionHelper
import com.callador.peco.view.home.MoviesFragment
import com.callador.peco.view.widget.ToastDialogFragment
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import org.joda.time.DateTime
import java.util.concurrent.TimeUnit

class MainActivity : RxAppCompatActivity() {

    /**
     * Kept so onPause can dismiss the exit prompt if it is still on screen.
     */
    private var toastDialog : ToastDialogFragment?= null
    /**
     * True while a back press should show the exit prompt. It stays false for the two seconds
     * after one, so back presses in that window fall through to the default handling.
     */
    private var exitToastReady = true
    /**
     * onPause replaces this with a fresh set, because a disposed CompositeDisposable immediately
     * disposes anything added to it later.
     */
    private var disposables : CompositeDisposable = CompositeDisposable()
    private var firstLaunch : Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        supportFragmentManager.beginTransaction().apply {
            replace(R.id.main, MoviesFragment.newInstance(MoviesFragment.ListType.LATEST))
            commit()
        }
        handleIntent()
        recordLaunch()
        checkForUpdate()
    }

    private fun handleIntent(){
        if(handleDeepLink()){
            return
        }
    }

    override fun onPause() {
        super.onPause()
        toastDialog?.dismiss()
        exitToastReady = true
        disposables.dispose()
        disposables = CompositeDisposable()
    }

    private fun checkForUpdate(){
        val request = App.getInstance().retrofitForApkUpdate.create(ManifestApi::class.java).getManifest().compose(bindToLifecycle())
        // Failures reach ErrorHandler, which only logs them, so a failed check shows the user
        // nothing.
        request.ioToMain().withLoadingDialog(this).subscribe(
                Consumer { handleManifest(it) }, ErrorHandler
        )
    }

    // Offers an update when the published version is newer than the installed one
    private fun handleManifest(manifest: ManifestResponse){
        // The parts are compared as numbers from the left, a missing part counting as 0, e.g.
        // "1.3.0" is newer than an installed "1.2.10". A non-digit part makes parseInt throw.
        val latest = manifest.properties.latestAppVersion.split(".").map { Integer.parseInt(it) }
        val installed = VersionHelper.getVersionName(App.getInstance()).split(".").map { Integer.parseInt(it) }
        val difference = (0 until maxOf(latest.size, installed.size))
                .map { latest.getOrElse(it) { 0 } - installed.getOrElse(it) { 0 } }.firstOrNull { it != 0 } ?: 0
        if(difference > 0){
            // Cleared by the update button so that dismissing after accepting does not also post a
            // notification. The later button or a cancel leaves it set.
            var notifyOnDismiss = true
            MaterialDialog.Builder(this@MainActivity)
                    .title(getString(R.string.app_update_title))
                    .content(manifest.properties.latestAppDescription)
                    .positiveText(getString(R.string.update))
                    .onPositive { dialog, which ->
                        notifyOnDismiss = false
                        // The app-wide flag blocks a second download while one is already marked
                        // as running.
                        if(App.getInstance().downloadingUpdate)
                            return@onPositive
                        App.getInstance().downloadingUpdate = true
                        val intent = Intent(App.getInstance(), DownloadService::class.java).apply {
                            putExtra("url", manifest.properties.latestAppUrl)
                        }
                        App.getInstance().startService(intent)
                    }
                    .negativeText(getString(R.string.later))
                    .dismissListener {
                        if(notifyOnDismiss) {
                            val notifier = UpdateNotifier(this)
                            notifier.showUpdateNotification(getString(R.string.app_name), getString(R.string.app_update_new), manifest.properties.latestAppUrl)
                        }
                    }
                    .show()
        }
        // Logged whether or not an update is offered.
        logInfo(manifest.properties.latestAppUrl)
    }


    private fun handleDeepLink():Boolean{
        var eaten = false
        if(intent.dataString != null){
            val link = DeepLinkResolver.buildDeepLinkIntent(this, Uri.parse(intent.dataString))
            if(link != null){
                startActivity(link)
            }
            // Any intent carrying data counts as handled, even when the resolver returns nothing
            // to start.
            eaten = true
        }
        return eaten
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent makes handleDeepLink read this new intent instead of the one that first
        // launched the activity.
        setIntent(intent)
        handleDeepLink()
    }

    private fun recordLaunch(){
        // Runs on every creation of the activity, so a recreated screen also overwrites the stored
        // date and mute setting.
        PreferencesHolder.lastBootDate = DateTime.now()
        PreferencesHolder.isMovieMuted = true
    }

    // First back press shows a toast; a second one within two seconds closes the app
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        // Only key-down events are taken, and only while the flag is set. Otherwise back reaches
        // super, which by default finishes the activity: that is the second press.
        if(exitToastReady && event != null && (event.action == KeyEvent.ACTION_DOWN)){
            when(event.keyCode){
                KeyEvent.KEYCODE_BACK -> {
                    toastDialog = ToastDialogFragment.create(this.getString(R.string.toast_confirm_to_close_application), 2, true, true)
                    toastDialog?.show(supportFragmentManager, "toast")
                    exitToastReady = false
                    disposables.add(
                            Observable.timer(2,TimeUnit.SECONDS)
                                    .ioToMain()
                                    .subscribe(Consumer {
                                        // Once this fires, the next back press shows the prompt
                                        // again instead of exiting.
                                        exitToastReady = true
                                    })
                    )
                    return true
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Logs the error and nothing more, so the update check fails silently.
     */
    private object ErrorHandler: Consumer<Throwable> {
        override fun accept(e: Throwable?) {
            logInfo("error $e")
        }
    }

}
