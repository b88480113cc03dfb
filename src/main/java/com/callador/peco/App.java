package com.callador.peco;

import android.app.Application;

import jp.prirabex.chai.util.ApplicationHolder;

/**
 * The application: holds the app-wide objects and starts what must run before any screen.
 */
public class App extends Application {
    private static App instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ApplicationHolder.setApplication(this);
    }

    public static App getInstance() {
        return instance;
    }
}
