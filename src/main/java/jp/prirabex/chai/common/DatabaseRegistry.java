/*
 * Holds the list of host app databases that the debug menu shows, in registration order.
 */
package jp.prirabex.chai.common;

import java.util.ArrayList;
import java.util.List;

/**
 * デバッグメニューに表示するホストアプリのデータベースを登録する。
 * 登録した順に、1つにつき1つのタブが表示される。
 */
public class DatabaseRegistry {
    /**
     * One instance is made at class load, so every caller sees the same list.
     */
    private static final DatabaseRegistry INSTANCE = new DatabaseRegistry();

    /** 登録されたデータベース。ホストアプリが追加する。 */
    public final List<SqliteDatabaseInfo> databases = new ArrayList<>();

    public static DatabaseRegistry getInstance() {
        return INSTANCE;
    }
}
