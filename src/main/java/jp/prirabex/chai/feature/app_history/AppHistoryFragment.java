/*
 * Lists each recorded app version with the time it was first seen, as rows for the shared
 * ItemAdapter. onActivityCreated starts the list with a blank row and a header. It appends one
 * content row per row of the library database's history cursor, then retypes the last content row
 * so the adapter draws it as the end of the category.
 */
package jp.prirabex.chai.feature.app_history;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.prirabex.chai.R;
import jp.prirabex.chai.db.ChaiDatabaseManager;
import jp.prirabex.chai.feature.main.ItemAdapter;
import jp.prirabex.chai.feature.main.ListRow;

/**
 * 起動したアプリのバージョンと、それぞれを最初に起動した日時を表示するフラグメント
 */
public class AppHistoryFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.jp_prirabex_chai_fragment_tables, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        RecyclerView recyclerView = (RecyclerView) getView().findViewById(R.id.jp_prirabex_chai_scroll);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        List<ListRow> items = new ArrayList<>();
        items.add(new ListRow(ListRow.RowType.Blank, "", ""));
        items.add(new ListRow(ListRow.RowType.Header, "App history", ""));

        // Times are formatted in the device's default time zone, and the fixed US locale keeps the
        // digits the same whatever the user's language.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Cursor cursor = ChaiDatabaseManager.getInstance().queryAppHistory();
        try {
            while (cursor.moveToNext()) {
                // Column 0 is read as the version code, column 1 as the version name and column 2
                // as epoch milliseconds. For name 1.2 and code 12 the title reads 1.2 (12).
                String version = cursor.getString(1) + " (" + cursor.getInt(0) + ")";
                String firstSeen = format.format(new Date(cursor.getLong(2)));
                items.add(new ListRow(ListRow.RowType.Content, version, firstSeen));
            }
        } finally {
            // Closing in finally releases the cursor even when reading a row throws.
            cursor.close();
        }
        // The header stays a header when there is no history.
        if (items.size() > 2) {
            items.get(items.size() - 1).type = ListRow.RowType.ContentEnd;
        }

        recyclerView.setAdapter(new ItemAdapter(getActivity(), items));
    }
}
