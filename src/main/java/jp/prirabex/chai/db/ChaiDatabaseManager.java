/*
 * Keeps a one-table history of app versions. init opens the "chai" database, creating its table on
 * first use, and records the running version code and name with the current time. A row is written
 * only the first time a version pair appears, and queryAppHistory reads the rows back newest
 * first.
 */
package jp.prirabex.chai.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jp.prirabex.chai.util.ErrorLogger;

/**
 * デバッグメニュー自身のデータベース"chai"。起動したアプリのバージョンの履歴を保持する。
 */
public class ChaiDatabaseManager extends SQLiteOpenHelper {
    private static final String NAME = "chai";
    private static final int VERSION = 1;
    private static final String TABLE_APP_HISTORY = "app_history";

    /**
     * getInstance returns null until init has run.
     */
    private static ChaiDatabaseManager instance;

    private ChaiDatabaseManager(Context context) {
        super(context, NAME, null, VERSION);
    }

    /**
     * ApplicationHolder.setApplicationで作られたインスタンスを取得する。
     */
    public static synchronized ChaiDatabaseManager getInstance() {
        return instance;
    }

    /**
     * インスタンスを作り、実行中のアプリのバージョンを履歴に記録する。初めて見たバージョンのみ
     * 追加されるので、記録される日時はそのバージョンが最初に起動した日時になる。
     *
     * @param context アプリのContext。
     */
    public static synchronized void init(Context context) {
        instance = new ChaiDatabaseManager(context);
        try {
            // If the lookup of the app's own package fails, the error is logged and the instance
            // stays without a history row.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            ContentValues values = new ContentValues();
            values.put("version_code", info.versionCode);
            values.put("version_name", info.versionName);
            values.put("first_seen", System.currentTimeMillis());
            // CONFLICT_IGNORE together with the UNIQUE(version_code, version_name) constraint
            // makes a launch of a known version add nothing, so first_seen keeps its first time.
            // This call also creates the table if the file is new.
            instance.getWritableDatabase().insertWithOnConflict(
                    TABLE_APP_HISTORY, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        } catch (PackageManager.NameNotFoundException e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * 起動したアプリのバージョンを、最初に起動した日時の新しい順に取得する。
     *
     * @return version_code, version_name, first_seen(ミリ秒)の列を持つカーソル。
     */
    public Cursor queryAppHistory() {
        // The caller owns the returned cursor and must close it.
        return getReadableDatabase().query(TABLE_APP_HISTORY,
                new String[]{"version_code", "version_name", "first_seen"},
                null, null, null, null, "first_seen DESC");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The UNIQUE pair is what lets init's conflict-ignoring insert keep one row per version.
        db.execSQL("CREATE TABLE " + TABLE_APP_HISTORY + " ("
                + "version_code INTEGER NOT NULL, "
                + "version_name TEXT NOT NULL, "
                + "first_seen INTEGER NOT NULL, "
                + "UNIQUE (version_code, version_name))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only version.
    }
}
