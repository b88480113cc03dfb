/*
 * Keeps one int in the library's own preferences file, opened through ApplicationHolder's context,
 * so it works only after setApplication has run. A page that was never saved reads as 0.
 */
package jp.prirabex.chai.store;

import android.content.Context;
import android.content.SharedPreferences;

import jp.prirabex.chai.util.ApplicationHolder;

/**
 * デバッグメニューで最後に表示していたタブの位置を保存する。
 */
public class LastPageStore {
    private static final String PREFS_NAME = "jp_prirabex_chai";
    private static final String KEY_LAST_PAGE = "last_page";

    public static int getLastPage() {
        return prefs().getInt(KEY_LAST_PAGE, 0);
    }

    public static void saveLastPage(int page) {
        prefs().edit().putInt(KEY_LAST_PAGE, page).apply();
    }

    private static SharedPreferences prefs() {
        return ApplicationHolder.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
