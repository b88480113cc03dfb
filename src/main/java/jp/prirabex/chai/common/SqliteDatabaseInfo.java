/*
 * Describes a host app database by its file name and version, both fixed at construction.
 */
package jp.prirabex.chai.common;

/**
 * ホストアプリのデータベースを表す。
 */
public class SqliteDatabaseInfo {
    /** データベースのファイル名。 */
    public final String name;

    /** データベースのバージョン。 */
    public final int version;

    public SqliteDatabaseInfo(String name, int version) {
        this.name = name;
        this.version = version;
    }
}
