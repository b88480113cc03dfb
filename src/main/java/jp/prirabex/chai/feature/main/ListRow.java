/*
 * Models one row of the main screens' lists: a row type plus title and name strings, and, for
 * shared-preference rows, the XML file name. The enum gives each type a fixed indent number.
 */
package jp.prirabex.chai.feature.main;

/**
 * リスト表示用のモデル
 *
 */
public class ListRow {

    /**
     * title and name must be non-null, since toString is called on both.
     */
    public ListRow(RowType rowType, Object title, Object name) {
        this.type = rowType;
        this.title = title.toString();
        this.name = name.toString();
    }

    public ListRow(RowType rowType, Object title, Object name, Object fullFileName) {
        this.type = rowType;
        this.title = title.toString();
        this.name = name.toString();
        this.fullFileName = fullFileName.toString();
    }

    public RowType type;

    public String title;

    public String name;

    public String fullFileName;

    public enum RowType {
        /** ヘッダ */
        Header(0),
        /** それ以外のコンテンツ */
        Content(1),
        /** カテゴリの最後のコンテンツ */
        ContentEnd(1),
        /** 空行 */
        Blank(2);

        RowType(int indent) {
            this.indent = indent;
        }

        public final int indent;
    }
}
