/*
 * Robolectric tests of the movie list screen against the stub server from ApiTest. They cover
 * paging on scroll, pull-to-refresh, error dialogs, the tag list header and the force-update
 * dialog. Each test builds a real activity or presenter, waits until the view or presenter state
 * settles, then asserts on dialogs, adapter counts or presenter flags. Reflection reads private
 * fields of MoviesFragment and SwipeRefreshLayout to reach the presenter, its subscriptions and
 * the refresh listener, so renaming those fields breaks these tests.
 */
package com.callador.peco

import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.widget.ImageView
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.callador.peco.api.response.MoviesResponse
import com.callador.peco.api.rx.ErrorConsumer
import com.callador.peco.api.rx.SuccessConsumer
import com.callador.peco.event.FavoriteSuccess
import com.callador.peco.model.Tag
import com.callador.peco.presenter.MoviesPresenter
import com.callador.peco.view.MainActivity
import com.callador.peco.view.home.MovieListAdapter
import com.callador.peco.view.home.MoviesFragment
import com.callador.peco.view.option.OptionSupportActivity
import io.reactivex.disposables.CompositeDisposable
import okhttp3.Headers
import okhttp3.ResponseBody
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import retrofit2.HttpException
import retrofit2.Response
import retrofit2.adapter.rxjava2.Result
import java.io.IOException

class MoviesListTest : ApiTest() {

    /**
     * Returns the newest dialog only when it is a MaterialDialog, else null, so tests can read its
     * content or title view.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as? MaterialDialog

    @Test
    fun latestMoviesPageOnScrollAndReloadOnPull() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.movieList)
        waitUntil { list.adapter?.itemCount == 10 }
        // getShownDialogs keeps every dialog shown so far, so this check still passes after the
        // loading dialog has closed.
        assertTrue(ShadowDialog.getShownDialogs().any { (it as? MaterialDialog)?.contentView?.text?.toString() == "Loading…" })
        val first = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Red Horizon", first.findViewById<TextView>(R.id.title).text)
        waitUntil { first.findViewById<ImageView>(R.id.thumbnail).drawable != null }

        val fragment = activity.supportFragmentManager.findFragmentById(R.id.main) as MoviesFragment
        // The presenter sits in a private field named viewModel; reflection reads it so the paging
        // and refresh flags can be checked directly.
        val presenter = MoviesFragment::class.java.getDeclaredField("viewModel")
            .apply { isAccessible = true }.get(fragment) as MoviesPresenter
        // Pages hold ten movies: each scroll to the last row should append one page, taking the
        // count from 10 to 20 and then to 30.
        for (count in listOf(20, 30)) {
            list.scrollToPosition(list.adapter!!.itemCount - 1)
            waitUntil { list.adapter?.itemCount == count }
        }
        assertEquals(30, presenter.movies.size)
        // The last page has no next-page token: scrolling fetches nothing more.
        assertFalse(presenter.refreshing)
        // Scrolling to the top and back to row 29 reaches the end of the list again; the count
        // must stay at 30 once loading stops.
        list.scrollToPosition(0)
        list.scrollToPosition(29)
        waitUntil { !presenter.loading }
        assertEquals(30, list.adapter!!.itemCount)

        val refresh = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // A refresh is expected to drop back to the first page of ten while the presenter reports
        // refreshing.
        waitUntil { list.adapter?.itemCount == 10 && presenter.refreshing }
    }

    @Test
    fun serverErrorShowsErrorDialog() {
        // The stub server is set to fail before the activity starts, so the very first fetch gets
        // a 500.
        server.setFailStatus(500)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { latestDialog()?.contentView?.text?.toString() == activity.getString(R.string.error_server) }
    }

    @Test
    fun errorConsumerPicksMessageByCause() {
        val activity = Robolectric.buildActivity(OptionSupportActivity::class.java).setup().get()
        // Feeds one error to a fresh ErrorConsumer and returns the text of the dialog it shows.
        fun messageFor(error: Throwable): String? {
            ErrorConsumer(activity).accept(error)
            return latestDialog()?.contentView?.text?.toString()
        }
        // Builds the HttpException Retrofit raises for a status code, with an empty body.
        fun http(code: Int) = HttpException(Response.error<Any>(code, ResponseBody.create(null, "")))

        // With a network present, a 503 maps to the server message, a 404 to the network message
        // and an IOException to the system message.
        assertEquals(activity.getString(R.string.error_server), messageFor(http(503)))
        assertEquals(activity.getString(R.string.error_network), messageFor(http(404)))
        assertEquals(activity.getString(R.string.error_system), messageFor(IOException("refused")))
        val connectivity = activity.getSystemService(android.net.ConnectivityManager::class.java)
        shadowOf(connectivity).setActiveNetworkInfo(null)
        // With no active network the network message wins even over a 503, so connectivity is
        // checked before the status code.
        assertEquals(activity.getString(R.string.error_network), messageFor(http(503)))

        // A presenter without a screen fails quietly and is no longer busy.
        server.setFailStatus(500)
        // A presenter given null for its screen has nowhere to show the error; the test expects
        // only its flags to change.
        val detached = MoviesPresenter(null).apply { fetch() }
        waitUntil { !detached.loading }
        assertFalse(detached.loaded)
    }

    @Test
    fun savedFavouriteReloadsTheListOnReturn() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val list = controller.get().findViewById<RecyclerView>(R.id.movieList)
        waitUntil { list.adapter?.itemCount == 10 }
        list.scrollToPosition(9)
        waitUntil { list.adapter?.itemCount == 20 }

        // Posting FavoriteSuccess and then pausing and resuming should reset the two loaded pages
        // to the first ten.
        EventBus.getDefault().post(FavoriteSuccess())
        controller.pause().resume()
        waitUntil { list.adapter?.itemCount == 10 }
        val fragment = controller.get().supportFragmentManager.findFragmentById(R.id.main)
        val subscriptions = MoviesFragment::class.java.getDeclaredField("disposables")
            .apply { isAccessible = true }.get(fragment) as CompositeDisposable
        // Exactly one subscription is expected after the reload, so the reload must not leave
        // earlier ones in the fragment's CompositeDisposable.
        assertEquals(1, subscriptions.size())
    }

    @Test
    fun tagListPutsTheInfluencerProfileAboveItsMovies() {
        val host = Robolectric.buildActivity(OptionSupportActivity::class.java).setup().get()
        val fragment = MoviesFragment.newInstance(MoviesFragment.ListType.TAG, tag = Tag(1, "cats", "All about cats"))
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val list = fragment.view!!.findViewById<RecyclerView>(R.id.movieList)
        // Eleven rows: the tag's profile row plus a first page of ten movies.
        waitUntil { list.adapter?.itemCount == 11 }
        assertEquals(MovieListAdapter.ItemType.INFLUENCER_PROFILE.value, list.adapter!!.getItemViewType(0))
    }

    @Test
    fun forceUpdateHeaderShowsForceDialog() {
        val activity = Robolectric.buildActivity(OptionSupportActivity::class.java).setup().get()
        // Passes a successful empty response, carrying the given header name and value pairs, to a
        // SuccessConsumer.
        fun accept(vararg header: String) = SuccessConsumer<MoviesResponse, Result<MoviesResponse>>(activity)
            .accept(Result.response(Response.success(MoviesResponse(null, null), Headers.of(*header))))

        // A force-update header set to false and no header at all must both show no dialog.
        accept("x-peco-force-update", "false")
        accept()
        assertEquals(null, latestDialog())
        accept("x-peco-force-update", "true")
        val dialog = latestDialog()
        assertNotNull(dialog)
        assertEquals(activity.getString(R.string.update_title), dialog!!.titleView.text.toString())
        // The force-update dialog cannot be cancelled, so the user cannot dismiss it.
        assertFalse(shadowOf(dialog).isCancelable)
    }
}
