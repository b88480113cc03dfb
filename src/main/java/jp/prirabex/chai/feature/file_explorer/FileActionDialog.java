/*
 * Shows a long-press action menu for one file or directory and reports the chosen action to a
 * FileActionListener, together with the list position it was opened for. newInstance stores title,
 * file and position in the arguments, shows the dialog under the tag "property" and only then sets
 * the listener; onCreateDialog runs later and reads everything back from the arguments.
 * Directories are offered deletion only, while files are offered deletion, sending and opening.
 */
package jp.prirabex.chai.feature.file_explorer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ArrayAdapter;

import java.io.File;

/**
 * ファイルをクリックした時に出るアクションを選択するためのダイアログを表す。
 */
public class FileActionDialog extends DialogFragment {
    /**
     * The labels are shown as the list rows and are also matched in onClick to pick the callback,
     * so renaming one means changing both places.
     */
    private static final String[] FILE_ACTIONS = { "削除", "送る", "開く" };
    private static final String[] DIRECTORY_ACTIONS = { "削除" };

    private FileActionListener listener;

    /**
     * ダイアログを生成する。
     *
     * @param activity ダイアログを出すアクティビティ。
     * @param title アプリ上部に表示する文字列。
     * @param file ファイルのオブジェクト。
     * @param listener ダイアログ上でリスト上のアイテムを選択した時のイベント。
     */
    public static FileActionDialog newInstance(
            FragmentActivity activity,
            String title,
            File file,
            int position,
            FileActionListener listener) {
        FileActionDialog dialog = new FileActionDialog();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putSerializable("file", file);
        bundle.putInt("position", position);
        dialog.setArguments(bundle);
        dialog.show(activity.getSupportFragmentManager(), "property");

        // Setting the listener after show still works because the dialog is built later, but a
        // dialog recreated by the fragment manager has no listener until the list fragment sets
        // one again.
        dialog.setListener(listener);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        final int position = bundle.getInt("position");
        final File file = (File) bundle.getSerializable("file");
        String title = bundle.getString("title");

        // Without a title the file's absolute path is shown.
        if (title == null) {
            title = file.getAbsolutePath();
        }

        final String[] actions = file.isDirectory() ? DIRECTORY_ACTIONS : FILE_ACTIONS;

        // ダイアログの本文をリスト形式で設定
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                getActivity(),
                android.R.layout.simple_list_item_1,
                actions);

        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setAdapter(
                        adapter,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dismiss();

                                // A negative which is not a row index and would fail the array
                                // lookup below.
                                if (which < 0) {
                                    return;
                                }

                                String action = actions[which];

                                if ("削除".equals(action)) {
                                    listener.onDelete(file, position);
                                } else if ("送る".equals(action)) {
                                    listener.onShare(file, position);
                                } else if ("開く".equals(action)) {
                                    listener.onOpen(file, position);
                                }
                            }
                        })
                .setCancelable(true)
                .create();
    }

    /**
     * ファイルがクリックされた時に発生するイベントを設定する。
     *
     * @param listener ファイルを選択した時の処理を表すイベント。
     */
    public void setListener(FileActionListener listener) {
        this.listener = listener;
    }

    /**
     * ファイルがクリックされた時に発生するイベント。
     */
    public interface FileActionListener {
        void onDelete(File file, int position);
        void onShare(File file, int position);
        void onOpen(File file, int position);
    }
}
