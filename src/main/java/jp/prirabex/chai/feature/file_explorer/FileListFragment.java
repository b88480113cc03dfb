/*
 * Lists one directory of the explorer in a RecyclerView and opens, shares or deletes its entries.
 * On attach the fragment pushes its PathSegment onto the activity's shared PathStack and pops it
 * on detach, so the stack's path tracks the directory being shown; loadFiles lists that path,
 * sorts the files and builds a FileAdapter whose header is a breadcrumb of the stack. Tapping a
 * directory replaces this fragment with one for the child and names the back stack entry by the
 * current path, which the breadcrumb pops back to; other taps open the file, and a long press
 * shows FileActionDialog wired to fileActionListener.
 */
package jp.prirabex.chai.feature.file_explorer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jp.prirabex.chai.R;
import jp.prirabex.chai.feature.main.ItemAdapter;
import jp.prirabex.chai.feature.main.ListRow;
import jp.prirabex.chai.util.FileUtils;
import jp.prirabex.chai.widget.CompactContentView;

/**
 * エクスプローラーのファイル部分を表すフラグメント。
 */
public class FileListFragment extends Fragment {
    /** アプリ内で特別対応する画像ファイルの拡張子。 */
    public static final String[] IMAGE_EXTENSIONS = new String[]{".jpg", ".bmp", ".gif", ".png"};

    private RecyclerView recyclerView;
    private PathStack pathStack;
    private PathSegment segment;

    FileAdapter adapter;

    /** Also given to an action dialog restored with the activity. */
    private final FileActionDialog.FileActionListener fileActionListener = new FileActionDialog.FileActionListener() {
        @Override
        public void onDelete(File file, int position) {
            // position is the entry index read from the row tag, so removeItem drops the same
            // FileEntry and row; when deletion fails the list is left unchanged.
            if (file.delete()) {
                Toast.makeText(getActivity(), getString(R.string.jp_prirabex_chai_explorer_deletion_completed, file.getAbsolutePath()), Toast.LENGTH_SHORT).show();
                adapter.removeItem(position);
            } else {
                Toast.makeText(getActivity(), getString(R.string.jp_prirabex_chai_explorer_deletion_failed, file.getAbsolutePath()), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onShare(final File file, final int position) {
            shareFile(file);
        }

        @Override
        public void onOpen(final File file, final int position) {
            openFile(file);
        }
    };

    /**
     * ファイルを表示するフラグメントを生成する。
     *
     * @param dirName ディレクトリ名。
     * @param displayName 画面に表示する、ディレクトリを表す文字列。
     */
    public static FileListFragment newInstance(String dirName, String displayName) {
        // onAttach reads both keys from these arguments to build the path segment.
        FileListFragment frag = new FileListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("dirName", dirName);
        bundle.putString("displayName", displayName);
        frag.setArguments(bundle);
        return frag;
    }

    /**
     * Bundleからフラグメントを生成する。
     *
     * @param bundle オプションの値を保持するオブジェクト。
     */
    public static Fragment fromBundle(Bundle bundle) {
        // Reads the same keys that ExplorerActivity.createIntent puts into its intent extras.
        return newInstance(bundle.getString("dirName"), bundle.getString("displayName"));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Pushing here and popping in onDetach keep the shared stack in step with the attached
        // fragments; pop removes the segment only when it still sits at the top, matched by name.
        segment = new PathSegment(
                getArguments().getString("dirName"),
                getArguments().getString("displayName"));
        pathStack = ((PathStackProvider) activity).getPathStack();
        pathStack.push(segment);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        pathStack.pop(segment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.jp_prirabex_chai_fragment_explorer, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.jp_prirabex_chai_scroll);

        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // breadcrumbを生成
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        // A crumb click pops the back stack inclusively to the entry named by that crumb's path;
        // each entry was named with the path of the fragment that navigated away, so going from B
        // into C records B's path and clicking crumb B restores the B listing.
        View breadcrumb = pathStack.createBreadcrumbView(getActivity(), new PathStack.OnSegmentClickListener() {
            @Override
            public void onSegmentClick(PathSegment segment, String path) {
                getFragmentManager().popBackStack(path, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        });
        breadcrumb.setLayoutParams(layoutParams);

        loadFiles();

        if (adapter == null) {
            return;
        }

        // The breadcrumb becomes the adapter header even when the directory is empty.
        adapter.setHeaderView(breadcrumb);

        // A dialog restored with the activity lost its listener, so it gets this fragment's.
        FileActionDialog actionDialog = (FileActionDialog) getFragmentManager().findFragmentByTag("property");
        if (actionDialog != null) {
            actionDialog.setListener(fileActionListener);
        }
    }

    @SuppressWarnings("unchecked")
    private void loadFiles() {
        // The path comes from all stack segments via PathSegment.join, including this fragment's
        // own segment pushed in onAttach.
        String path = pathStack.getPath();
        File[] files = new File(path).listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                String name = pathname.getName();
                return !name.equals("");
            }
        });

        // listFiles gives null when the path is not a readable directory; both that and an empty
        // listing show a toast and an empty adapter, so the header can still be attached.
        if (files == null || files.length == 0) {
            Toast.makeText(getActivity(), R.string.jp_prirabex_chai_explorer_data_not_found, Toast.LENGTH_SHORT).show();
            adapter = new FileAdapter(getActivity(), Collections.<FileEntry>emptyList());
            recyclerView.setAdapter(adapter);
            return;
        }

        // "戻る"を表すエントリー、ディレクトリ、その他のファイル(名前順)の順に並べる。
        Arrays.sort(files, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareFiles((File) o1, (File) o2);
            }

            // Rows named like the back placeholder sort first, then directories before files, then
            // by String.compareTo on the name, which is case-sensitive, so "Zeta" sorts before
            // "alpha".
            public int compareFiles(File file1, File file2) {
                final String place_holder = "build/generated/source/rs";

                if (file1.getName().equals(place_holder)) {
                    return -1;
                }

                if (file2.getName().equals(place_holder)) {
                    return 1;
                }

                if (file1.isDirectory() && !file2.isDirectory()) {
                    return -1;
                }

                if (file2.isDirectory() && !file1.isDirectory()) {
                    return 1;
                }

                return file1.getName().compareTo(file2.getName());
            }
        });

        LinkedList<FileEntry> entries = new LinkedList<>();

        for (File f : files) {
            String name = f.getName();
            String subtitle = null;

            // A placeholder entry is shown with its parent directory's name and the back label as
            // subtitle instead of size and time.
            if (name.equals("build/generated/source/rs")) {
                name = f.getParentFile().getName();
                subtitle = getString(R.string.jp_prirabex_chai_back);
            }
            entries.add(new FileEntry(f, name, subtitle));
        }

        // The adapter is rebuilt on every load and replaces the previous one, along with the click
        // listeners set below.
        adapter = new FileAdapter(getActivity(), entries);
        recyclerView.setAdapter(adapter);

        adapter.setOnItemClickListener(new ItemAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, ListRow row, long id) {
                // The tag is the index into entries stored by onBindViewHolder, not the adapter
                // position, which also counts the header row.
                FileEntry entry = adapter.getItem((Integer) view.getTag(R.id.jp_prirabex_chai_tag_position));
                File file = entry.getFile();
                String name = file.getName();

                // "戻る"を表す行の場合
                if (name.equals("build/generated/source/rs")) {
                    // Popping the back stack returns to the fragment that opened this directory.
                    getFragmentManager().popBackStack();
                    return;
                }

                if (file.isDirectory()) {
                    // The child fragment takes this fragment's container id, and the back stack
                    // entry is named by the current path so breadcrumb clicks can pop to it.
                    getFragmentManager()
                            .beginTransaction()
                            .replace(getId(), FileListFragment.newInstance(name, entry.getDisplayName()))
                            .addToBackStack(pathStack.getPath())
                            .commit();
                    return;
                }

                // ディレクトリ以外のエントリは開く
                openFile(file);
            }
        });

        adapter.setOnItemLongClickListener(new ItemAdapter.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(View view, ListRow row, long id) {
                int position = (Integer) view.getTag(R.id.jp_prirabex_chai_tag_position);
                FileEntry entry = adapter.getItem(position);

                // The dialog gets the entry index so onDelete can remove the matching row.
                FileActionDialog.newInstance(getActivity(), entry.getDisplayName(), entry.getFile(), position, fileActionListener);
            }
        });
    }

    /**
     * ファイルを開くための画面を表示する。
     *
     * @param f 開くファイルのオブジェクト。
     */
    protected void openFile(File f) {
        launchFileIntent(Intent.ACTION_VIEW, f);
    }

    /**
     * ファイルを共有するための画面を表示する。
     *
     * @param f 共有するファイルのオブジェクト。
     */
    protected void shareFile(File f) {
        launchFileIntent(Intent.ACTION_SEND, f);
    }

    /**
     * ファイル開く、または、共有するための画面を表示する。
     *
     * @param action actionの種類。{@link Intent#ACTION_SEND},
     * {@link Intent#ACTION_VIEW}を渡すこと。
     * @param f エントリのオブジェクト。
     */
    private void launchFileIntent(String action, File f) {
        // アプリ内ストレージのファイルの場合、アプリ内viewerを起動
        if (!f.getAbsolutePath().startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
            // The image check is a case-sensitive suffix match on the path, so "photo.JPG" is not
            // treated as an image here and falls through to the text check.
            for (String ext : IMAGE_EXTENSIONS) {
                if (f.getAbsolutePath().endsWith(ext)) {
                    showImagePreview(f);
                    return;
                }
            }

            // Files that are neither a listed image nor text get only a not-implemented toast; no
            // external app is tried for them.
            if (FileUtils.isTextFile(f.getAbsolutePath())) {
                showFilePreview(f);
                return;
            } else {
                Toast.makeText(getActivity(), R.string.jp_prirabex_chai_explorer_not_implemented_yet, Toast.LENGTH_LONG).show();
                return;
            }
        }

        String extension = "";

        // ファイル名からMIME typeを解決する。
        int dotPosition = f.getName().lastIndexOf('.');

        // The extension is the part after the last dot, lower-cased with a fixed locale:
        // "Report.PDF" gives "pdf", and a name without a dot keeps no extension.
        if (0 <= dotPosition) {
            extension = f.getName().substring(dotPosition + 1).toLowerCase(Locale.US);
        }

        // getMimeTypeFromExtension returns null for an unknown extension, and the intent then
        // carries a null type.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        Intent intent;

        // ACTION_VIEW carries the file as data; any other action is built as ACTION_SEND with the
        // file as EXTRA_STREAM.
        if (Intent.ACTION_VIEW.equals(action)) {
            intent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(Uri.fromFile(f), mimeType)
                    .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            intent = new Intent(Intent.ACTION_SEND)
                    .setType(mimeType)
                    .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f))
                    .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        // Without an app that handles the intent the user sees a toast instead of a crash.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), R.string.jp_prirabex_chai_explorer_opener_not_found, Toast.LENGTH_LONG).show();
        }
    }

    /** アプリ内画像ビューワーを起動する。 */
    private void showImagePreview(File f) {
        ImageViewerFragment previewFragment = new ImageViewerFragment();
        // The viewer is given this fragment as its target and the file before it is shown.
        previewFragment.setTargetFragment(this, 0);
        previewFragment.setFile(f);
        previewFragment.showAllowingStateLoss(getActivity(), null);
    }

    /* アプリ内テキストビューワーを起動する。 */
    private void showFilePreview(File f) {
        TextViewerFragment previewFragment = new TextViewerFragment();
        previewFragment.setTargetFragment(this, 0);
        previewFragment.setFile(f);
        previewFragment.showAllowingStateLoss(getActivity(), null);
    }

    /**
     * ファイル一覧を表すアダプター。
     */
    private static class FileAdapter extends ItemAdapter {
        /**
         * entries and the adapter's rows from FileEntry.toItems are parallel lists in the same
         * order; removeItem keeps them aligned.
         */
        private final List<FileEntry> entries;

        public FileAdapter(Context context, List<FileEntry> entries) {
            super(context, FileEntry.toItems(entries), true);
            this.entries = entries;
        }

        /**
         * 要素を取得する。
         *
         * @param position 要素のインデックス。
         * @return 要素のFileEntryオブジェクト。
         */
        public FileEntry getItem(int position) {
            return entries.get(position);
        }

        // 描画処理をオーバーライド
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);

            // getItemIndex maps the adapter position to an index into entries; a negative value
            // means the row has no entry, and such rows get no tag.
            int p = getItemIndex(position);

            if (p < 0) {
                return;
            }

            CompactContentView content = (CompactContentView) holder.itemView;
            // This tag is what the click and long-click listeners read to find the entry.
            content.setTag(R.id.jp_prirabex_chai_tag_position, p);
            FileEntry entry = entries.get(p);

            // Only directories show the forward arrow; clearing it for files matters because a
            // view may be reused from a directory row.
            if (entry.isDirectory()) {
                content.setCompoundDrawableRight(entry.getIcon(content.getContext()));
            } else {
                content.setCompoundDrawableRight(null);
            }
        }

        /**
         * position is an entry index; both lists are trimmed so later tags and rows still line up.
         */
        public void removeItem(int position) {
            entries.remove(position);
            getItems().remove(position);
            notifyDataSetChanged();
        }
    }

    /**
     * ファイルやディレクトリ情報を表すエントリー。
     */
    static class FileEntry {
        private static String[] UNITS = {"B", "KB", "MB", "GB", "TB", "PB"};
        private File file;
        private String name;
        private String subtitle;

        /**
         * コンストラクター
         *
         * @param file ファイルオブジェクト
         * @param name リストに表示する名前
         * @param subtitle リストに表示するサブタイトル。
         */
        public FileEntry(File file, String name, String subtitle) {
            this.file = file;
            this.name = name;
            this.subtitle = subtitle;
        }

        /**
         * 表示用のファイル名を取得する。
         *
         * @return 表示文字列
         */
        public String getDisplayName() {
            // A null or empty name falls back to the file's own name.
            return TextUtils.isEmpty(name) ? file.getName() : name;
        }

        /**
         * ファイルのサブタイトルを取得する。サブタイトルは、{@code subtitle}が設定されている場合は
         * {@code subtitle}、していない場合は、ファイルサイズと最終更新日時を表す文字列。
         *
         * @param format 日付の書式指定
         * @return サブタイトル。
         */
        public String getSubtitle(SimpleDateFormat format) {
            // Without a set subtitle, a directory shows "-" in place of a size, followed by the
            // last-modified time in the given format.
            return TextUtils.isEmpty(subtitle) ?
                   (file.isDirectory() ? "-" : formatSize(file.length())) + ", " +
                   format.format(new Date(file.lastModified())) :
                   subtitle;
        }

        /**
         * ファイルがディレクトリかどうかを確認する。
         *
         * @return ディレクトリの場合{@code true}、それ以外の場合{@code false}。
         */
        public boolean isDirectory() {
            return file.isDirectory();
        }

        /**
         * ディレクトリの場合、リスト右横に表示するアイコンを取得する。
         *
         * @param context 文脈。
         * @return ディレクトリの場合、アイコンを表すDrawable。それ以外の場合、null。
         */
        public Drawable getIcon(Context context) {
            if (!file.isDirectory()) {
                return null;
            }

            // Bounds are set to the intrinsic size, which a compound drawable needs in order to be
            // drawn.
            Drawable drawable = context.getResources().getDrawable(R.drawable.jp_prirabex_chai_ic_arrow_next);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            return drawable;
        }

        /**
         * ファイルオブジェクトを取得する。
         *
         * @return ファイルオブジェクト。
         */
        public File getFile() {
            return file;
        }

        /**
         * バイト数を適切な文字列へ変換する。
         *
         * @param bytes バイト数。
         * @return 人間の読みやすい、変換後の文字列。
         */
        @SuppressLint("DefaultLocale")
        private static String formatSize(long bytes) {
            int i = 0;

            // i counts how many times the size is divided by 1024 while it stays above 1024: 1024
            // gives i = 0 and "1024B", 1536 gives i = 1 and "1.50KB", 5000000 gives i = 2 and
            // "4.77MB".
            for (long n = bytes; n > 1024; i++) {
                n /= 1024;
            }

            int index = Math.min(i, UNITS.length - 1);
            String unit = UNITS[index];

            if (i == 0) {
                return String.format("%d%s", bytes, unit);
            } else {
                return String.format("%.2f%s", bytes / Math.pow(1024, i), unit);
            }
        }

        /**
         * ファイルエントリーを表す、リストの1行へ変換する。
         *
         * @param entries リストを構成する、ファイルエントリーのリスト。
         * @return リストを構成する、行表現のリスト。
         */
        public static List<ListRow> toItems(List<FileEntry> entries) {
            // 日付の表示形式
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);
            // Times are formatted in the Tokyo time zone whatever the device setting.
            format.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));

            ArrayList<ListRow> items = new ArrayList<>(entries.size());

            // 各エントリーを行へ変換
            for (FileEntry fe : entries) {
                items.add(new ListRow(
                        ListRow.RowType.Content,
                        fe.getDisplayName(),
                        fe.getSubtitle(format)));
            }

            if (!items.isEmpty()) {
                // The last row is marked ContentEnd instead of Content.
                items.get(items.size() - 1).type = ListRow.RowType.ContentEnd;
            }

            return items;
        }
    }
}
