package jp.prirabex.chai.feature.main;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.prirabex.chai.R;
import jp.prirabex.chai.common.DatabaseRegistry;
import jp.prirabex.chai.common.SqliteDatabaseInfo;
import jp.prirabex.chai.db.ChaiDatabaseManager;
import jp.prirabex.chai.feature.shared_preference.SharedPrefsActivity;
import jp.prirabex.chai.feature.sqlite.TableActivity;

import static jp.prirabex.chai.Views.click;
import static jp.prirabex.chai.Views.texts;
import static jp.prirabex.chai.feature.main.ListRow.RowType.Blank;
import static jp.prirabex.chai.feature.main.ListRow.RowType.Content;
import static jp.prirabex.chai.feature.main.ListRow.RowType.ContentEnd;
import static jp.prirabex.chai.feature.main.ListRow.RowType.Header;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The debug menu from ChaiMainActivity, and the list rules its tabs rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class ChaiMenuTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void unregisterDatabases() {
        DatabaseRegistry.getInstance().databases.clear();
    }

    @Test
    public void menuShowsOneTabPerPageAndReopensOnTheLastOne() {
        DatabaseRegistry.getInstance().databases.add(new SqliteDatabaseInfo("movies.db", 1));
        ActivityController<ChaiMainActivity> controller = Robolectric.buildActivity(ChaiMainActivity.class).setup();
        View tabs = controller.get().findViewById(R.id.sliding_tabs);
        assertEquals(Arrays.asList("App history", "App info", "Shared prefs", "File explorer", "movies.db", "chai"),
                texts(tabs));

        click(tabs, "File explorer");
        controller.pause().stop().destroy();

        ChaiMainActivity reopened = Robolectric.buildActivity(ChaiMainActivity.class).setup().get();
        assertEquals(3, ((ViewPager) reopened.findViewById(R.id.jp_prirabex_chai_pager)).getCurrentItem());
    }

    @Test
    public void appInfoAndAppHistoryTabsShowTheirRows() {
        ContentValues older = new ContentValues();
        older.put("version_code", 900);
        older.put("version_name", "0.9.0");
        older.put("first_seen", 0L);
        ChaiDatabaseManager.getInstance().getWritableDatabase().insert("app_history", null, older);

        ChaiMainActivity activity = Robolectric.buildActivity(ChaiMainActivity.class).setup().get();

        List<String> history = texts(page(activity, 0));
        assertTrue(history.toString(), history.containsAll(Arrays.asList("1.0.0 (1000003)", "0.9.0 (900)")));
        List<String> info = texts(page(activity, 1));
        assertTrue(info.toString(), info.containsAll(Arrays.asList("com.callador.peco", "1.0.0", "1000003",
                context.getApplicationInfo().dataDir)));
    }

    @Test
    public void sharedPrefsTabOpensAFileWithItsKeysTypesAndValues() {
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("user", "ann").putInt("count", 3).commit();
        ChaiMainActivity activity = Robolectric.buildActivity(ChaiMainActivity.class).setup().get();

        click(page(activity, 2), "settings");

        SharedPrefsActivity prefs = Robolectric.buildActivity(SharedPrefsActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        List<String> shown = texts(prefs.findViewById(R.id.main));
        assertTrue(shown.toString(), shown.containsAll(
                Arrays.asList("settings.xml", "count", "Integer: 3", "user", "String: ann")));
    }

    @Test
    public void databaseTabOpensATableWithItsColumnsAndRows() {
        SQLiteDatabase db = context.openOrCreateDatabase("movies.db", Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE movie (id INTEGER, title TEXT)");
        db.execSQL("INSERT INTO movie VALUES (7, 'Alien')");
        db.setVersion(1);
        db.close();
        DatabaseRegistry.getInstance().databases.add(new SqliteDatabaseInfo("movies.db", 1));
        ChaiMainActivity activity = Robolectric.buildActivity(ChaiMainActivity.class).setup().get();

        click(page(activity, 4), "movie");

        TableActivity table = Robolectric.buildActivity(TableActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals(Arrays.asList("id", "title", "7", "Alien"),
                texts(table.findViewById(R.id.jp_prirabex_chai_table)));
    }

    @Test
    public void sharedPrefsTabWithoutFilesShowsTheEmptyStateMessage() {
        ChaiMainActivity activity = Robolectric.buildActivity(ChaiMainActivity.class).setup().get();

        assertEquals(Arrays.asList("This app has no SharedPreferences files."), texts(page(activity, 2)));
    }

    @Test
    public void onlyTheLastFileRowIsRetypedNeverTheHeader() {
        ChaiMainActivity host = Robolectric.buildActivity(ChaiMainActivity.class).setup().get();
        assertEquals(Arrays.asList(Blank, Header, Blank, Blank, Blank, Blank), prefsFileRowTypes(host));

        context.getSharedPreferences("a", Context.MODE_PRIVATE).edit().putInt("n", 1).commit();
        context.getSharedPreferences("b", Context.MODE_PRIVATE).edit().putInt("n", 2).commit();
        assertEquals(Arrays.asList(Blank, Header, Content, ContentEnd, Blank, Blank, Blank, Blank),
                prefsFileRowTypes(host));
    }

    /** Shows the page at index as the pager does, and returns its view. */
    private static View page(ChaiMainActivity activity, int index) {
        ((ViewPager) activity.findViewById(R.id.jp_prirabex_chai_pager)).setCurrentItem(index);
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.jp_prirabex_chai_pager + ":" + index).getView();
    }

    /** The row types a new SharedPrefsFileListFragment in host lists. */
    private static List<ListRow.RowType> prefsFileRowTypes(ChaiMainActivity host) {
        SharedPrefsFileListFragment fragment = new SharedPrefsFileListFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        RecyclerView list = (RecyclerView) fragment.getView().findViewById(R.id.jp_prirabex_chai_scroll);
        List<ListRow.RowType> types = new ArrayList<>();
        for (ListRow row : ((ItemAdapter) list.getAdapter()).getItems()) {
            types.add(row.type);
        }
        return types;
    }
}
