/*
 * Shows the host app's package name, version, install and update times and data folder as one
 * category of rows. onActivityCreated reads the PackageInfo for the context's own package and
 * appends one content row per field, the last one already typed ContentEnd. If the lookup throws,
 * the exception is logged and the list keeps only the blank row and the header.
 */
package jp.prirabex.chai.feature.main;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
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
import jp.prirabex.chai.util.ErrorLogger;

/**
 * アプリの情報(パッケージ名、バージョン、インストール・更新日時、データフォルダ)を表示するフラグメント
 */
public class AppInfoFragment extends Fragment {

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
        items.add(new ListRow(ListRow.RowType.Header, "App info", ""));

        Context context = getActivity();
        try {
            // Flags 0 asks only for the basic package fields, which are all that the rows below
            // read.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            items.add(new ListRow(ListRow.RowType.Content, "Package", info.packageName));
            // versionName can be null; String.valueOf turns that into the text null instead of
            // passing null on.
            items.add(new ListRow(ListRow.RowType.Content, "Version name", String.valueOf(info.versionName)));
            items.add(new ListRow(ListRow.RowType.Content, "Version code", info.versionCode));
            // Both times are epoch milliseconds, formatted in the device's default time zone.
            items.add(new ListRow(ListRow.RowType.Content, "Installed", format.format(new Date(info.firstInstallTime))));
            items.add(new ListRow(ListRow.RowType.Content, "Updated", format.format(new Date(info.lastUpdateTime))));
            items.add(new ListRow(ListRow.RowType.ContentEnd, "Data folder", info.applicationInfo.dataDir));
        } catch (PackageManager.NameNotFoundException e) {
            ErrorLogger.log(e);
        }

        recyclerView.setAdapter(new ItemAdapter(getActivity(), items));
    }
}
