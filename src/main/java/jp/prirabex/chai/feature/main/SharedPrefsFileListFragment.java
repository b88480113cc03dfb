/*
 * Builds the list of SharedPreferences XML files for the main screen and opens a file's contents
 * on tap. onActivityCreated lays out the rows as a leading blank, a header, one content row per
 * file from listSharedPrefsFiles, then four blanks, and hands them to the adapter. Clicking a
 * content row starts SharedPrefsActivity with the file's name and full file name as extras.
 */
package jp.prirabex.chai.feature.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import jp.prirabex.chai.R;
import jp.prirabex.chai.util.ApplicationHolder;
import jp.prirabex.chai.feature.shared_preference.SharedPrefsActivity;

/**
 * SharedPreferencesのXMLファイル一覧を表示するフラグメント
 *
 */
public class SharedPrefsFileListFragment extends Fragment {

    private RecyclerView recyclerView;
    private ItemAdapter adapter;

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
        items.add(new ListRow(ListRow.RowType.Header, "SharedPreferences", ""));
        Collection<? extends ListRow> prefsFiles = listSharedPrefsFiles();
        items.addAll(prefsFiles);

        // ファイルがない場合はヘッダを最後のコンテンツにしない
        if (!prefsFiles.isEmpty()) {
            // With files a.xml and b.xml the list is Blank, Header, a, b, so index 3 becomes
            // ContentEnd and marks the end of the category.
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
                // Header and blank rows are ignored; only file rows open the viewer.
                if (item.type == ListRow.RowType.Content || item.type == ListRow.RowType.ContentEnd) {
                    Intent intent = new Intent(getActivity().getApplicationContext(), SharedPrefsActivity.class);
                    // These extras become the arguments of SharedPrefsContentFragment, because
                    // SharedPrefsActivity passes its intent extras straight through to it.
                    intent.putExtra("name", item.name);
                    intent.putExtra("full_file_name", item.fullFileName);
                    startActivity(intent);
                }
            }
        });

        // 項目の反映
        adapter.setItems(items);
    }

    /**
     * Reads the shared_prefs directory beside the app's files directory, since both sit under the
     * app's data directory. Returns an empty list when that directory is missing or cannot be
     * listed.
     */
    public static Collection<? extends ListRow> listSharedPrefsFiles() {
        List<ListRow> prefsNames = new ArrayList<>();

        File path = new File(ApplicationHolder.getContext().getFilesDir().getParentFile(), "shared_prefs");
        if (!path.exists()) {
            return prefsNames;
        }
        File[] files = path.listFiles();
        if (files == null) {
            return prefsNames;
        }
        // Sorts with String.compareTo on the names, which is case-sensitive, so B.xml comes before
        // a.xml.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File file1, File file2) {
                return file1.getName().compareTo(file2.getName());
            }
        });
        for (File file : files) {
            String sharedPrefsFileName = file.getName();
            // Drops the last four characters of the file name, so prefs.xml gives prefs; the title
            // stays empty.
            String name = sharedPrefsFileName.substring(0, sharedPrefsFileName.length() - 4);
            prefsNames.add(new ListRow(ListRow.RowType.Content, "", name, sharedPrefsFileName));
        }
        return prefsNames;
    }
}
