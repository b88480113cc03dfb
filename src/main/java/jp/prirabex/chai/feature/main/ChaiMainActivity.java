/*
 * Hosts the debug menu as a pager with sliding tabs. onCreate sets up the toolbar and app bar,
 * fills an adapter with one fragment per page, wires the tabs to the pager and reopens the page
 * shown last. onDestroy saves the current page index through LastPageStore, and the next onCreate
 * reads it back. The adapter builds its pages once, in two parallel lists of titles and fragments.
 * Any page fragment that listens for app bar offset changes is registered with the header.
 */
package jp.prirabex.chai.feature.main;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;

import com.google.samples.apps.iosched.ui.widget.SlidingTabLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.prirabex.chai.R;
import jp.prirabex.chai.base.BaseActivity;
import jp.prirabex.chai.common.BaseFragmentPagerAdapter;
import jp.prirabex.chai.common.DatabaseRegistry;
import jp.prirabex.chai.common.SqliteDatabaseInfo;
import jp.prirabex.chai.store.LastPageStore;
import jp.prirabex.chai.util.ApplicationHolder;
import jp.prirabex.chai.feature.app_history.AppHistoryFragment;
import jp.prirabex.chai.feature.file_explorer.FileExplorerFragment;

public class ChaiMainActivity extends BaseActivity {

    private MainPagerAdapter adapter;
    private ViewPager pager;
    /**
     * Passed to the adapter so that page fragments can subscribe to its offset changes.
     */
    private AppBarLayout header;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jp_prirabex_chai_activity_main);

        setupToolbar();
        getSupportActionBar().setTitle("Chai Debug Menu");

        header = (AppBarLayout) findViewById(R.id.jp_prirabex_chai_header);
        ViewCompat.setElevation(header,
                getResources().getDimension(R.dimen.jp_prirabex_chai_toolbar_elevation));

        // The header must already be found, because pages register with it while the adapter is
        // built. The context is used only to read tab titles.
        adapter = new MainPagerAdapter(getSupportFragmentManager(), getApplicationContext(), header);

        pager = (ViewPager) findViewById(R.id.jp_prirabex_chai_pager);
        pager.setAdapter(adapter);

        SlidingTabLayout tabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        tabLayout.setCustomTabView(R.layout.jp_prirabex_chai_tab_indicator, android.R.id.text1);
        tabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.jp_prirabex_chai_tab_accent));
        tabLayout.setDistributeEvenly(true);
        // Called after the pager has its adapter, because the tabs are built from the adapter's
        // page titles.
        tabLayout.setViewPager(pager);

        // The saved index is applied only when it is below the current page count, since the
        // number of database pages can change between launches. For example, a saved 7 with 6
        // pages leaves the pager on page 0.
        int lastPages = LastPageStore.getLastPage();
        if (lastPages < adapter.getCount()) {
            pager.setCurrentItem(lastPages);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Saved here, and read by the next onCreate.
        LastPageStore.saveLastPage(pager.getCurrentItem());
    }

    /**
     * Each branch below adds exactly one title and one fragment, so index i in both lists is the
     * same tab. getCount is taken from the title list.
     */
    private static class MainPagerAdapter extends BaseFragmentPagerAdapter {
        private List<String> titles = new ArrayList<>();
        private List<Fragment> fragments = new ArrayList<>();

        public MainPagerAdapter(FragmentManager fm, Context context, AppBarLayout header) {
            super(fm);

            titles.add(context.getString(R.string.jp_prirabex_chai_app_history));
            addPage(new AppHistoryFragment(), header);

            titles.add(context.getString(R.string.jp_prirabex_chai_app_info));
            addPage(new AppInfoFragment(), header);

            titles.add(context.getString(R.string.jp_prirabex_chai_shared_prefs));
            // With no shared preferences files, the tab keeps its title but shows a message page
            // instead of the file list.
            if (SharedPrefsFileListFragment.listSharedPrefsFiles().size() > 0) {
                addPage(new SharedPrefsFileListFragment(), header);
            } else {
                EmptyStateFragment fragment = new EmptyStateFragment();
                Bundle args = new Bundle();
                args.putString(EmptyStateFragment.ARG_MESSAGE, ApplicationHolder.getApplication()
                        .getString(R.string.jp_prirabex_chai_shared_prefs_not_use));
                fragment.setArguments(args);
                addPage(fragment, header);
            }

            titles.add(context.getString(R.string.jp_prirabex_chai_file_explorer));
            addPage(new FileExplorerFragment(), header);

            // Adds one tab per registered database, in registry order. An entry with an empty name
            // gets a placeholder tab with a message instead of a table list, and the loop then
            // moves on.
            Iterator<SqliteDatabaseInfo> i = DatabaseRegistry.getInstance().databases.iterator();
            while (i.hasNext()) {
                SqliteDatabaseInfo dbInfo = i.next();
                String dbName = dbInfo.name;
                if (TextUtils.isEmpty(dbName)) {
                    titles.add(context.getString(R.string.jp_prirabex_chai_sqlite_none));
                    EmptyStateFragment fragment = new EmptyStateFragment();
                    Bundle args = new Bundle();
                    args.putString(EmptyStateFragment.ARG_MESSAGE, ApplicationHolder.getApplication()
                            .getString(R.string.jp_prirabex_chai_sqlite_not_specified));
                    fragment.setArguments(args);
                    addPage(fragment, header);
                    continue;
                }
                titles.add(context.getString(R.string.jp_prirabex_chai_sqlite, dbName));
                TableListFragment fragment = new TableListFragment();
                Bundle args = new Bundle();
                // The table list page receives the database name and version under these argument
                // keys.
                args.putString("db_name", dbName);
                args.putInt("db_version", dbInfo.version);
                fragment.setArguments(args);
                addPage(fragment, header);
            }

            // A final tab, added on every run, shows the database named chai at version 1.
            titles.add(context.getString(R.string.jp_prirabex_chai_sqlite, "chai"));
            TableListFragment fragment = new TableListFragment();
            Bundle args = new Bundle();
            args.putString("db_name", "chai");
            args.putInt("db_version", 1);
            fragment.setArguments(args);
            addPage(fragment, header);

        }

        /**
         * Registering here means every page that implements OnOffsetChangedListener gets the
         * header's scroll offsets, whichever branch created it.
         */
        private void addPage(Fragment fragment, AppBarLayout header) {
            fragments.add(fragment);
            if (fragment instanceof AppBarLayout.OnOffsetChangedListener) {
                header.addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) fragment);
            }
        }

        @Override
        protected Fragment getItem(int position) {
            // Returns the same instance on each call; all pages are created up front in the
            // constructor.
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return titles.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }

}
