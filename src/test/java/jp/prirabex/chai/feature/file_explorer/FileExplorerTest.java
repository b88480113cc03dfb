/*
 * Robolectric tests of the file explorer. They cover opening it from the main menu's pager,
 * browsing folders, previewing text and images, deleting and sharing through the long-press menu,
 * and surviving recreation. Each test writes real files under the app's files folder or external
 * storage, builds ExplorerActivity with createIntent(path, title) and reads the screen through
 * Views. The last tests check PathStack, PathSegment.join and FileEntry subtitles directly, since
 * they carry the path, ordering and size rules the screen shows.
 */
package jp.prirabex.chai.feature.file_explorer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.prirabex.chai.R;
import jp.prirabex.chai.feature.main.ChaiMainActivity;

import static jp.prirabex.chai.Views.click;
import static jp.prirabex.chai.Views.find;
import static jp.prirabex.chai.Views.longPress;
import static jp.prirabex.chai.Views.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The file explorer from the menu's tab, and the rules it rests on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class FileExplorerTest {
    /**
     * The Robolectric application, whose files folder holds each test's files.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void explorerBrowsesShowsAndDeletesTheAppsFiles() throws IOException {
        File notes = new File(context.getFilesDir(), "notes");
        File todo = write(new File(notes, "todo.txt"), 0);
        // A real 3 by 2 PNG, so the image preview has a size to report.
        Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(new File(notes, "dot.png")));
        ChaiMainActivity menu = Robolectric.buildActivity(ChaiMainActivity.class).setup().get();
        ViewPager pager = (ViewPager) menu.findViewById(R.id.jp_prirabex_chai_pager);
        // Page 3 of the menu pager holds the Files row; idling lets the page lay out before it is
        // clicked.
        pager.setCurrentItem(3);
        ShadowLooper.idleMainLooper();
        click(pager, "Files");
        ExplorerActivity explorer = Robolectric.buildActivity(ExplorerActivity.class,
                shadowOf(menu).getNextStartedActivity()).setup().get();
        View shown = explorer.findViewById(R.id.main);
        // The first two texts are the title and the only entry, the notes folder.
        assertEquals(Arrays.asList("Files", "notes"), texts(shown).subList(0, 2));

        click(shown, "notes");
        assertEquals(Arrays.asList("Files > notes", "dot.png"), texts(shown).subList(0, 2));
        click(shown, "todo.txt");
        // Text files open in a dialog showing their contents, here the line written by write.
        assertEquals(Arrays.asList("buy milk" + System.lineSeparator()), dialogTexts());
        click(shown, "dot.png");
        // Images open in a dialog giving their width and height in pixels.
        assertEquals(Arrays.asList("Size: 3px : 2px"), dialogTexts());
        longPress(shown, "todo.txt");
        // Item 0 of the long-press menu deletes the file, both from disk and from the list.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        assertFalse(todo.exists());
        assertFalse(texts(shown).contains("todo.txt"));

        // Back goes up one folder, returning to the root title.
        explorer.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals("Files", texts(shown).get(0));
        click(shown, "notes");
        TextView crumbs = find(shown, "Files > notes");
        ((Spanned) crumbs.getText()).getSpans(0, 1, ClickableSpan.class)[0].onClick(crumbs);
        ShadowLooper.idleMainLooper();
        assertEquals("Files", texts(shown).get(0));
    }

    @Test
    public void recreatedExplorerKeepsItsListAndDialogs() throws IOException {
        File pics = new File(context.getFilesDir(), "pics");
        File todo = write(new File(pics, "todo.txt"), 0);
        Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(new File(pics, "dot.png")));
        ActivityController<ExplorerActivity> controller = Robolectric.buildActivity(ExplorerActivity.class,
                ExplorerActivity.createIntent(context, pics.getPath(), "Pics")).setup();
        click(controller.get().findViewById(R.id.main), "dot.png");

        // After recreation the open dialog is restored and the list is not added twice, so main
        // holds one child.
        controller.recreate();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("Size: 3px : 2px"), dialogTexts());
        View shown = controller.get().findViewById(R.id.main);
        assertEquals(1, ((ViewGroup) shown).getChildCount());
        assertEquals(Arrays.asList("Pics", "dot.png"), texts(shown).subList(0, 2));
        ShadowDialog.getLatestDialog().dismiss();
        longPress(shown, "todo.txt");
        // The long-press menu also survives recreation and still deletes the file.
        controller.recreate();
        ShadowLooper.idleMainLooper();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        assertFalse(todo.exists());
        assertFalse(texts(controller.get().findViewById(R.id.main)).contains("todo.txt"));
    }

    @Test
    public void sharingAnExternalFileSendsItAsAStream() throws IOException {
        File external = Environment.getExternalStorageDirectory();
        // Ten bytes in external storage; files there are expected to be shared by their file URI.
        File photo = write(new File(external, "photo.jpg"), 10);
        ExplorerActivity explorer = Robolectric.buildActivity(ExplorerActivity.class,
                ExplorerActivity.createIntent(context, external.getPath(), "External")).setup().get();
        longPress(explorer.findViewById(R.id.main), "photo.jpg");
        // Item 1 of the long-press menu shares the file.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);

        Intent share = shadowOf(explorer).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(photo), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void pathStackPopsOnlyItsTopAndJoinsIntoAPath() {
        PathStack stack = new PathStack();
        // The root segment is "/", so joining adds no second slash and gives /data/files.
        stack.push(new PathSegment("/", null), new PathSegment("data", "Data"), new PathSegment("files", null));
        assertEquals("/data/files", stack.getPath());

        // data is not on top of the stack, so this pop changes nothing.
        stack.pop(new PathSegment("data", null));
        assertEquals("/data/files", stack.getPath());
        // Given data and files together, both leave the stack; their titles differ from the pushed
        // ones, so the test expects matching to ignore titles.
        stack.pop(new PathSegment("data", null), new PathSegment("files", null));
        assertEquals("/", stack.getPath());
        // join puts the separator only between segments: /tmp, a and b give /tmp/a/b.
        assertEquals("/tmp/a/b", PathSegment.join(Arrays.asList(
                new PathSegment("/tmp", null), new PathSegment("a", null), new PathSegment("b", null)), "/"));
    }

    @Test
    public void entriesListFoldersFirstThenFilesByNameWithTheirSizes() throws IOException {
        File box = new File(context.getFilesDir(), "box");
        for (String folder : new String[]{"d", "b", "a", "c"}) {
            new File(box, folder).mkdirs();
        }
        File alpha = write(new File(box, "alpha"), 1536);
        write(new File(box, "Zeta"), 10);
        ExplorerActivity explorer = Robolectric.buildActivity(ExplorerActivity.class,
                ExplorerActivity.createIntent(context, box.getPath(), "Box")).setup().get();

        List<String> names = new ArrayList<>(texts(explorer.findViewById(R.id.main)));
        // Folders come first in name order, then files by case-sensitive name, so Zeta sorts
        // before alpha because capital Z (90) is below a (97).
        List<String> sorted = Arrays.asList("a", "b", "c", "d", "Zeta", "alpha");
        // retainAll drops the title and subtitles, leaving only the entry names in screen order.
        names.retainAll(sorted);
        assertEquals(sorted, names);
        // The quoted pattern prints the fixed word then for any date, which keeps the expected
        // subtitle stable.
        SimpleDateFormat at = new SimpleDateFormat("'then'");
        // 1536 bytes is 1.5 times 1024, shown with two decimals as 1.50KB; folders show a dash in
        // place of a size.
        assertEquals("1.50KB, then", new FileListFragment.FileEntry(alpha, null, null).getSubtitle(at));
        assertEquals("-, then", new FileListFragment.FileEntry(box, null, null).getSubtitle(at));
    }

    @Test
    public void aMissingFolderShowsDataNotFound() {
        File missing = new File(context.getFilesDir(), "missing");
        ExplorerActivity explorer = Robolectric.buildActivity(ExplorerActivity.class,
                ExplorerActivity.createIntent(context, missing.getPath(), "Missing")).setup().get();

        // A missing folder gives a toast and an empty list under the title.
        assertEquals("Data not found.", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Missing"), texts(explorer.findViewById(R.id.main)));
    }

    private static List<String> dialogTexts() {
        // Reads the latest dialog's texts from its decor view, through Views.texts.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return texts(dialog.getWindow().getDecorView());
    }

    /** Writes a file of size bytes ("buy milk" when size is 0), making its folder. */
    private static File write(File file, int size) throws IOException {
        // Creates any missing parent folders first, so tests can write into fresh directories.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(size == 0 ? "buy milk".getBytes() : new byte[size]);
        }
        return file;
    }
}
