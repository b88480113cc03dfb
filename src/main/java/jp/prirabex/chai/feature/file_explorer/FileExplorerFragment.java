/*
 * Shows a fixed list of the app's storage folders and opens the chosen one in ExplorerActivity.
 * onActivityCreated builds the rows from the activity context: the data directory and two folders
 * derived from it, the files and cache directories, and the external files directory when there is
 * one. The click listener hands each row's path and label to ExplorerActivity.createIntent, so the
 * row fields also serve as the explorer's arguments.
 */
package jp.prirabex.chai.feature.file_explorer;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.prirabex.chai.R;
import jp.prirabex.chai.feature.main.ItemAdapter;
import jp.prirabex.chai.feature.main.ListRow;

/**
 * アプリのフォルダの一覧を表示するフラグメント。フォルダを選ぶと、その中をエクスプローラーで開く。
 */
public class FileExplorerFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.jp_prirabex_chai_fragment_explorer, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        RecyclerView recyclerView = (RecyclerView) getView().findViewById(R.id.jp_prirabex_chai_scroll);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        Context context = getActivity();
        // The databases and shared_prefs rows are built as children of this directory rather than
        // asked of the system, so they are listed whether or not those folders exist yet.
        File dataDir = new File(context.getApplicationInfo().dataDir);
        List<ListRow> items = new ArrayList<>();
        items.add(new ListRow(ListRow.RowType.Blank, "", ""));
        items.add(new ListRow(ListRow.RowType.Header, "Folders", ""));
        // Each row holds the folder's label as title and its absolute path as name.
        items.add(new ListRow(ListRow.RowType.Content, "Data", dataDir));
        items.add(new ListRow(ListRow.RowType.Content, "Files", context.getFilesDir()));
        items.add(new ListRow(ListRow.RowType.Content, "Cache", context.getCacheDir()));
        items.add(new ListRow(ListRow.RowType.Content, "Databases", new File(dataDir, "databases")));
        items.add(new ListRow(ListRow.RowType.Content, "Shared prefs", new File(dataDir, "shared_prefs")));
        // getExternalFilesDir returns null when shared storage is unavailable, so that row is
        // added only when a directory comes back.
        File external = context.getExternalFilesDir(null);
        if (external != null) {
            items.add(new ListRow(ListRow.RowType.Content, "External files", external));
        }
        // The last row is always a folder row, External files or else Shared prefs, so it can be
        // marked ContentEnd without a size check.
        items.get(items.size() - 1).type = ListRow.RowType.ContentEnd;

        ItemAdapter adapter = new ItemAdapter(context, items);
        adapter.setOnItemClickListener(new ItemAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, ListRow item, long id) {
                // createIntent takes the path from item.name first and the label from item.title
                // second.
                startActivity(ExplorerActivity.createIntent(getActivity(), item.name, item.title));
            }
        });
        recyclerView.setAdapter(adapter);
    }
}
