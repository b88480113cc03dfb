/*
 * Lists the analytics events the app can report; sinks use the constant's name as the event name
 * unless they map it specially. Every constant carries the same target list of both sinks.
 */
package com.callador.peco.analytics

import com.callador.peco.analytics.sink.AnalyticsSink
import com.callador.peco.analytics.sink.FirebaseSink
import com.callador.peco.analytics.sink.TalkingDataSink

enum class AnalyticsEvent {
    VIEW_ITEM,
    VIEW_ITEM_LIST,

    // app
    PAGE_VIEW,
    SEARCH,

    PUSH_NOTIFICATION,

    SCROLL_RATE,
    REVIEW_DIALOG,

    // social
    SHARE,

    // movie
    MOVIE_VIEW_TIME,
    PLAY_RATE_LOG_FIREBASE,
    MOVIE_FINISHED,
    MOVIE_RESTART,
    MOVIE_PAUSE,

    TUTORIAL_FIREBASE,
    LATEST_MOVIE,
    TUTORIAL_MOVIE,
    TUTORIAL_MOVIE_REACTION,

    MARKING,
    UNDO_MARKING,

    MOVIE_MARKING,
    MOVIE_UNDO_MARKING,
    TAP_COMMENT_BUTTON,
    SEND_COMMENT,
    DELETE_COMMENT,

    // ad
    AD_FIREBASE,

    OPENED_PLAYER_TIME,

    SEARCH_MOVIE,
    TAP_BUTTON_OF_INVITE_FRIEND,
    MOVIE_TAB,
    CLICK,

    UPDATE_FAVORITE_ANIMAL,

    CLICK_ALBUM_NO_MEDIA_BANNER;

    /**
     * Initialised separately for each constant, so each holds its own mutable list; each list
     * contains the two singleton sinks in dispatch order.
     */
    val targets: ArrayList<AnalyticsSink> = arrayListOf(FirebaseSink, TalkingDataSink)
}
