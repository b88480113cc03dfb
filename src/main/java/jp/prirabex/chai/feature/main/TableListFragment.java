/*
 * Lists the tables of one SQLite database and opens a table on tap. onCreate picks the database
 * from the db_name and db_version arguments: the name chai uses the shared ChaiDatabaseManager
 * instance, and any other name gets its own ChaiDatabaseHelper. onActivityCreated queries
 * sqlite_master through loadTables and builds the same blank, header, content, blank layout as the
 * shared-preference list. onDestroy closes the helper opened here.
 */
package jp.prirabex.chai.feature.main;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import jp.prirabex.chai.R;
import jp.prirabex.chai.util.ApplicationHolder;
import jp.prirabex.chai.db.ChaiDatabaseHelper;
import jp.prirabex.chai.db.ChaiDatabaseManager;
import jp.prirabex.chai.feature.sqlite.TableActivity;

/**
 * テーブル一覧を表示するフラグメント
 *
 */
public class TableListFragment extends Fragment {

    private String dbName;
    private ChaiDatabaseHelper dbHelper;
    private ChaiDatabaseManager chaiDbManager;
    private int dbVersion;

    private RecyclerView recyclerView;
    private ItemAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey("db_name")) {
            // db_version must come with db_name, because casting a missing value to Integer and
            // unboxing it into the int field throws on null.
            dbVersion = (Integer) arguments.getSerializable("db_version");
            dbName = (String) arguments.getSerializable("db_name");
            // Exactly one of dbHelper and chaiDbManager is set here; loadTables later repeats the
            // same name test to choose between them.
            if (!dbName.equals("chai")) {
                dbHelper = new ChaiDatabaseHelper(ApplicationHolder.getContext(), dbName, null, dbVersion);
            } else {
                chaiDbManager = ChaiDatabaseManager.getInstance();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.jp_prirabex_chai_fragment_tables, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        recyclerView = (RecyclerView) getView().findViewById(R.id.jp_prirabex_chai_scroll);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        adapter = new ItemAdapter(getActivity(), null);

        recyclerView.setAdapter(adapter);

        List<ListRow> items = new ArrayList<>();

        // 項目の設定
        items.add(new ListRow(ListRow.RowType.Blank, "", ""));
        items.add(new ListRow(ListRow.RowType.Header, "Tables", ""));
        List<ListRow> tables = loadTables();
        items.addAll(tables);

        // テーブルがない場合はヘッダを最後のコンテンツにしない
        if (!tables.isEmpty()) {
            // With tables t1 and t2 the list is Blank, Header, t1, t2, so index 3 becomes
            // ContentEnd.
            items.get(items.size() - 1).type = ListRow.RowType.ContentEnd;
        }

        items.add(new ListRow(ListRow.RowType.Blank, "", ""));
        items.add(new ListRow(ListRow.RowType.Blank, "", ""));
        items.add(new ListRow(ListRow.RowType.Blank, "", ""));
        items.add(new ListRow(ListRow.RowType.Blank, "", ""));

        // クリック時の設定
        adapter.setOnItemClickListener(new ItemAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(View view, ListRow item, long id) {
                if (item.type == ListRow.RowType.Content || item.type == ListRow.RowType.ContentEnd) {
                    Intent intent = new Intent(getActivity().getApplicationContext(), TableActivity.class);
                    // The database name and version chosen in onCreate travel with the table name
                    // to TableActivity.
                    intent.putExtra("table_name", item.name);
                    intent.putExtra("db_name", dbName);
                    intent.putExtra("db_version", dbVersion);
                    startActivity(intent);
                }
            }
        });

        // 項目の反映
        adapter.setItems(items);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The shared chai manager stays open; only this fragment's own helper is closed.
        if (dbHelper != null) {
            dbHelper.close();
        }
    }

    /**
     * Returns one Content row per table entry in sqlite_master, with an empty title and the table
     * name as name; a database with no tables gives an empty list.
     */
    private List<ListRow> loadTables() {
        List<ListRow> tableNames = new ArrayList<>();

        // テーブル一覧
        Cursor tablesCursor = null;
        SQLiteDatabase db = !dbName.equals("chai") ? dbHelper.getWritableDatabase() : chaiDbManager
                .getWritableDatabase();
        try {
            // sqlite_master lists every table, so internal ones such as sqlite_sequence appear too
            // when present; order by name sorts the rows.
            tablesCursor = db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' order by name", null);
            while (tablesCursor.moveToNext()) {
                String name = tablesCursor.getString(tablesCursor.getColumnIndex("name"));
                tableNames.add(new ListRow(ListRow.RowType.Content, "", name));
            }
        } finally {
            if (tablesCursor != null) {
                tablesCursor.close();
            }
        }

        return tableNames;
    }
}
