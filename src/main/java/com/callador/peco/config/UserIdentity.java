/*
 * Hands out two random UUID strings, each created on its first request and stored under its own
 * key, so later calls and later launches return the same value.
 */
package com.callador.peco.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.callador.peco.App;

import java.util.UUID;

import io.reactivex.Flowable;

/**
 * The install's and the user's ids, each made once and kept in the app's preferences.
 */
public class UserIdentity {
    public static final UserIdentity holder = new UserIdentity();

    /**
     * The install's id, sent as X-UIID.
     */
    public String getUiid() {
        return id("uiid");
    }

    public String getUserIdLazy() {
        return id("userId");
    }

    /**
     * Emits the user's id once it is known; requests wait for it.
     */
    public Flowable<String> getUserIdObservable() {
        // fromCallable runs id() at subscription, so each subscriber gets the stored id or creates
        // it.
        return Flowable.fromCallable(this::getUserIdLazy);
    }

    /**
     * synchronized makes the read, create and write one step, so two threads asking at once get
     * the same UUID. apply() updates the in-memory preferences at once, before the disk write.
     */
    private synchronized String id(String key) {
        SharedPreferences preferences =
                App.getInstance().getSharedPreferences("user_identity", Context.MODE_PRIVATE);
        String id = preferences.getString(key, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString(key, id).apply();
        }
        return id;
    }
}
