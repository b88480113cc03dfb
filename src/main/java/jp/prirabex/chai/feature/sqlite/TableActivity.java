/*
 * Shows every row of one SQLite table as a grid of text cells, with the column names in bold
 * across the top. onCreate picks the database from the intent and reads the whole table with one
 * query, adding a TableRow for each cursor row. onDestroy closes only a helper that this activity
 * opened itself.
 */
package jp.prirabex.chai.feature.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import jp.prirabex.chai.R;
import jp.prirabex.chai.base.BaseActivity;
import jp.prirabex.chai.db.ChaiDatabaseHelper;
import jp.prirabex.chai.db.ChaiDatabaseManager;

/**
 * テーブルの列と行を表示するアクティビティ。
 * Intentのextraに"table_name", "db_name", "db_version"を受け取る。
 */
public class TableActivity extends BaseActivity {

    /**
     * Set only when a database other than the library's own is opened, so onDestroy has something
     * of its own to close.
     */
    private ChaiDatabaseHelper dbHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jp_prirabex_chai_activity_table);
        setupToolbar();

        String tableName = getIntent().getStringExtra("table_name");
        String dbName = getIntent().getStringExtra("db_name");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(tableName);

        // As in TableListFragment, "chai" is the library's own database.
        SQLiteDatabase db;
        if (!dbName.equals("chai")) {
            // db_version defaults to 1 when the extra is missing.
            dbHelper = new ChaiDatabaseHelper(this, dbName, null, getIntent().getIntExtra("db_version", 1));
            db = dbHelper.getReadableDatabase();
        } else {
            db = ChaiDatabaseManager.getInstance().getReadableDatabase();
        }

        TableLayout table = (TableLayout) findViewById(R.id.jp_prirabex_chai_table);
        // The table name is wrapped in double quotes with any embedded quote doubled. A name like
        // my"t becomes "my""t", and names with spaces or keywords work the same way.
        Cursor cursor = db.query('"' + tableName.replace("\"", "\"\"") + '"', null, null, null, null, null, null);
        try {
            TableRow header = new TableRow(this);
            for (String column : cursor.getColumnNames()) {
                addCell(header, column).setTypeface(Typeface.DEFAULT_BOLD);
            }
            table.addView(header);
            while (cursor.moveToNext()) {
                TableRow row = new TableRow(this);
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // SQL NULL is shown as the word NULL; every other value is read as text with
                    // getString.
                    addCell(row, cursor.isNull(i) ? "NULL" : cursor.getString(i));
                }
                table.addView(row);
            }
        } finally {
            cursor.close();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (dbHelper != null) {
            dbHelper.close();
        }
    }

    private TextView addCell(TableRow row, String text) {
        TextView cell = new TextView(this);
        cell.setText(text);
        // This is 8 dp in pixels. At density 2.0 it gives 16 px on the sides and 8 px above and
        // below.
        int padding = Math.round(8 * getResources().getDisplayMetrics().density);
        cell.setPadding(padding, padding / 2, padding, padding / 2);
        row.addView(cell);
        return cell;
    }
}
