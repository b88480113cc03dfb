/*
 * Holds the host Application in a static field for code that has no context of its own.
 * setApplication stores it and then initializes the library database. Until it has run, both
 * getters return null.
 */
package jp.prirabex.chai.util;

import android.app.Application;
import android.content.Context;

import jp.prirabex.chai.db.ChaiDatabaseManager;

/**
 * ホストアプリのApplicationを保持する。
 */
public class ApplicationHolder {
    private static Application application;

    /**
     * ライブラリを初期化する。ホストアプリのApplication#onCreateから一度だけ呼ぶこと。
     *
     * @param app ホストアプリのApplication。
     */
    public static void setApplication(Application app) {
        application = app;
        // The library's init point, reached once per process: the running version is recorded.
        ChaiDatabaseManager.init(app);
    }

    public static Application getApplication() {
        return application;
    }

    public static Context getContext() {
        return application;
    }
}
