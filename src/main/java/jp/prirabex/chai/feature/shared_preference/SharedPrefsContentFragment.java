/*
 * Lists every key of one SharedPreferences file with the type and text of its value. The fragment
 * expects two arguments: name, used to open the file, and full_file_name, shown as the header.
 * onActivityCreated copies the file's entries into a sorted map, adds one content row per entry
 * and marks the last row as the end of the category.
 */
package jp.prirabex.chai.feature.shared_preference;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jp.prirabex.chai.R;
import jp.prirabex.chai.feature.main.ItemAdapter;
import jp.prirabex.chai.feature.main.ListRow;

/**
 * SharedPreferencesの1ファイルのキー、型、値を表示するフラグメント
 */
public class SharedPrefsContentFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.jp_prirabex_chai_fragment_tables, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        RecyclerView recyclerView = (RecyclerView) getView().findViewById(R.id.jp_prirabex_chai_scroll);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // "name" is the file name without ".xml", the name the app opens the file with.
        String name = getArguments().getString("name");
        // The TreeMap orders the rows by natural string order of the keys, so uppercase keys come
        // before lowercase ones.
        Map<String, ?> values = new TreeMap<>(
                getActivity().getSharedPreferences(name, Context.MODE_PRIVATE).getAll());

        List<ListRow> items = new ArrayList<>();
        items.add(new ListRow(ListRow.RowType.Blank, "", ""));
        items.add(new ListRow(ListRow.RowType.Header, getArguments().getString("full_file_name"), ""));
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            Object value = entry.getValue();
            // The value text is the runtime class's simple name followed by toString, for example
            // Boolean: true or Long: 42.
            items.add(new ListRow(ListRow.RowType.Content, entry.getKey(),
                    value.getClass().getSimpleName() + ": " + value));
        }
        // The header stays a header when the file has no keys.
        if (!values.isEmpty()) {
            items.get(items.size() - 1).type = ListRow.RowType.ContentEnd;
        }

        recyclerView.setAdapter(new ItemAdapter(getActivity(), items));
    }
}
