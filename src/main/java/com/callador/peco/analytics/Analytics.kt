/*
 * Gathers the app's analytics calls in a companion object. Each public log method builds a
 * parameter map from its arguments and hands it, with an AnalyticsEvent, to one of two private
 * senders. The senders loop over the event's targets, write a warning-level log line and forward
 * to each sink, either as a plain event or with an explicit category. logPlayRate keeps its state
 * through the caller: it takes the last reported zoom level and returns the new one, so the caller
 * must store the result and pass it back on the next call.
 */
package com.callador.peco.analytics

import com.callador.peco.log.logWarning
import com.callador.peco.model.Movie
import com.callador.peco.view.movie.MovieDetailFragment

class Analytics {

    /**
     * Process log event.
     */
    companion object EventTracker {
        /**
         * Sinks name this event from the enum constant, lowercased, so PAGE_VIEW is logged as
         * page_view.
         */
        fun logPageView(page: String) {
            val params = hashMapOf<String, Any>(
                "page" to page
            )
            sendEvent(AnalyticsEvent.PAGE_VIEW, params)
        }


        fun logPushNotification(category: String, target: String) {
            sendEvent(AnalyticsEvent.PUSH_NOTIFICATION, hashMapOf(
                "category" to category,
                "target" to target
            ))
        }

        fun logTutorialMovie(progress: String) {
            sendEvent(AnalyticsEvent.TUTORIAL_MOVIE, hashMapOf("progress" to progress))
        }

        /**
         * Uses the same "progress" key as logTutorialMovie, but both sinks send it under the fixed
         * name "latest" rather than the enum name.
         */
        fun logLatestMovie(progres: String) {
            sendEvent(AnalyticsEvent.LATEST_MOVIE, hashMapOf("progress" to progres))
        }

        fun logClick(category: String, target: String, location: String, index: Int) {
            sendEvent(AnalyticsEvent.CLICK, hashMapOf(
                "category" to category,
                "target" to target,
                "location" to location,
                "index" to index
            ))
        }

        /**
         * Sorts playedTime / duration into quarter ranges and logs the range name as the category
         * only when the range differs from previousPosition. For example, with duration 200 and
         * playedTime 110 the rate is 0.55; if previousPosition is QUOTER, HALF is chosen, "p50" is
         * sent with movie_id, and HALF is returned. A zero duration yields ERROR with "div0",
         * which is logged on every call unless ERROR is passed back in.
         */
        fun logPlayRate(
            playedTime: Double,
            movie: Movie,
            previousPosition: MovieDetailFragment.ZoomLevel
        ): MovieDetailFragment.ZoomLevel {
            val (position, currentZoomLevel) = if (movie.duration == 0) {
                Pair("div0", MovieDetailFragment.ZoomLevel.ERROR)
            } else {
                // The Int duration is promoted to Double, so the division is fractional; the rate
                // only means a share of the movie when playedTime uses the same unit as duration.
                val rate = playedTime / movie.duration

                // Each branch also requires the previous level to differ, so staying in the same
                // range falls through to else. That branch keeps previousPosition and an empty
                // category, which is never sent because the levels match.
                when {
                    previousPosition != MovieDetailFragment.ZoomLevel.ZERO && rate < 0.25 -> Pair(
                        "p0",
                        MovieDetailFragment.ZoomLevel.ZERO
                    )
                    previousPosition != MovieDetailFragment.ZoomLevel.QUOTER && rate >= 0.25 && rate < 0.5 -> Pair(
                        "p25",
                        MovieDetailFragment.ZoomLevel.QUOTER
                    )
                    previousPosition != MovieDetailFragment.ZoomLevel.HALF && rate >= 0.5 && rate < 0.75 -> Pair(
                        "p50",
                        MovieDetailFragment.ZoomLevel.HALF
                    )
                    previousPosition != MovieDetailFragment.ZoomLevel.THREE_QUOTER && rate >= 0.75 -> Pair(
                        "p75",
                        MovieDetailFragment.ZoomLevel.THREE_QUOTER
                    )
                    else -> Pair("", previousPosition)
                }
            }


            // Only log when the play position has moved to a new range
            if (currentZoomLevel != previousPosition) {
                sendEventWithCategory(
                    AnalyticsEvent.PLAY_RATE_LOG_FIREBASE,
                    position,
                    hashMapOf("movie_id" to movie.id)
                )
            }
            return currentZoomLevel
        }

        fun logMovieFinished(movieId: Int) {
            sendEvent(AnalyticsEvent.MOVIE_FINISHED, hashMapOf("movie_id" to movieId))
        }

        fun logMovieRestart(movieId: Int) {
            sendEvent(AnalyticsEvent.MOVIE_RESTART, hashMapOf("movie_id" to movieId))
        }

        fun logMoviePause(movieId: Int) {
            sendEvent(AnalyticsEvent.MOVIE_PAUSE, hashMapOf("movie_id" to movieId))
        }

        fun logMovieViewTime(movieId: Int, time: Int) {
            sendEvent(
                AnalyticsEvent.MOVIE_VIEW_TIME,
                hashMapOf("time" to time, "movie_id" to movieId)
            )
        }

        fun logOpenedPlayerTime(time: Long) {
            sendEvent(
                AnalyticsEvent.OPENED_PLAYER_TIME,
                hashMapOf("time" to time)
            )
        }

        /**
         * Dispatches to every sink in event.targets in list order; an exception thrown by one sink
         * stops the sinks after it.
         */
        private fun sendEvent(event: AnalyticsEvent, parameters: HashMap<String, Any>) {
            event.targets.forEach {
                logWarning("logEvent: target = $it, event = $event, parameters = $parameters")
                it.logEvent(event, parameters)
            }
        }

        /**
         * Works like sendEvent but passes the category, which the sinks use as the event name only
         * for PLAY_RATE_LOG_FIREBASE.
         */
        private fun sendEventWithCategory(
            event: AnalyticsEvent,
            category: String,
            parameters: HashMap<String,
                    Any>
        ) {
            event.targets.forEach {
                logWarning("logEvent: target = $it, event = $event, parameters = $parameters")
                it.logWithCategory(event, category, parameters)
            }
        }
    }
}
