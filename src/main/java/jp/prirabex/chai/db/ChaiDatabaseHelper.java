/*
 * Opens a database under the given name and version, leaving its tables untouched.
 */
package jp.prirabex.chai.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * ホストアプリのデータベースを、そのままの形で開く。テーブルの作成や更新は行わない。
 */
public class ChaiDatabaseHelper extends SQLiteOpenHelper {

    public ChaiDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        // SQLiteOpenHelper still compares this version with the file's, and if the given version
        // is higher it runs the empty onUpgrade and then records the new version in the file.
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The host app owns the schema.
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The host app owns the schema.
    }
}
