/*
 * Shows the text of a file in a dialog. A caller sets the file with setFile and adds the fragment
 * with showAllowingStateLoss. onCreateDialog reads the file line by line into the layout's text
 * view and builds the dialog. onSaveInstanceState keeps the file under the key "file", so a
 * recreated dialog can read the file again.
 */
package jp.prirabex.chai.feature.file_explorer;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import jp.prirabex.chai.R;
import jp.prirabex.chai.util.ApplicationHolder;
import jp.prirabex.chai.util.ErrorLogger;

/**
 * テキストファイルを表示するダイアログ
 */
public class TextViewerFragment extends DialogFragment {

    /**
     * Must be set through setFile before the dialog is created, because onCreateDialog reads it
     * without a null check. It is kept in the saved state, so a recreated dialog has it too.
     */
    private File file;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A recreated fragment starts with an empty field, so the file comes back from the key
        // written in onSaveInstanceState.
        if (savedInstanceState != null) {
            file = (File) savedInstanceState.getSerializable("file");
        }
        // For a missing file, the fragment dismisses itself, shows a toast through the application
        // context, and returns the superclass's default dialog so that a Dialog is still returned.
        if (!file.exists()) {
            dismissAllowingStateLoss();
            Toast.makeText(ApplicationHolder.getApplication(), "file not found!", Toast.LENGTH_LONG).show();
            return super.onCreateDialog(savedInstanceState);
        }

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View contentView = inflater.inflate(R.layout.jp_prirabex_chai_fragment_text_view, null,
                false);
        TextView textView = (TextView) contentView.findViewById(R.id.jp_prirabex_chai_text);
        // Any text the layout already gives the view is kept as a prefix, and the file's lines are
        // appended after it.
        StringBuilder content = new StringBuilder(textView.getText());

        BufferedReader reader = null;
        FileReader in = null;
        try {
            in = new FileReader(file);
            reader = new BufferedReader(in);
            String line;

            // readLine strips line endings, so each line gets the platform separator back. For
            // example, lines "a" and "b" become "a\nb\n" where the separator is \n, so a non-empty
            // file's text ends with a separator.
            while ((line = reader.readLine()) != null) {
                content.append(line).append(System.getProperty("line.separator"));
            }
        } catch (FileNotFoundException e) {
            // Read errors are only logged, and the text read before the error is still shown.
            ErrorLogger.log(e);
        } catch (IOException e) {
            ErrorLogger.log(e);
        } finally {
            try {
                // reader stays null when the FileReader constructor throws, and then there is
                // nothing to close.
                if (reader != null) {
                    reader.close();
                    in.close();
                }
            } catch (IOException e) {
                ErrorLogger.log(e);
            }
        }

        // The whole text is set in one call after reading ends.
        textView.setText(content.toString());

        Dialog dialog = new Dialog(getActivity());
        dialog.setTitle(file.getName());
        dialog.setContentView(contentView);

        final Window window = dialog.getWindow();
        // Set after setContentView, so the dialog is full width and as tall as its content.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    /**
     * Adds and shows this fragment in a transaction committed with commitAllowingStateLoss, so the
     * call does not throw after the activity has saved its state. setFile must be called first.
     */
    public void showAllowingStateLoss(FragmentActivity activity, String tag) {
        assert activity != null;
        FragmentTransaction trx = activity.getSupportFragmentManager().beginTransaction();
        trx.add(this, tag);
        trx.show(this);
        trx.commitAllowingStateLoss();
    }

    public void setFile(File file) {
        this.file = file;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written under the same key that onCreateDialog reads back.
        outState.putSerializable("file", file);
    }
}
