/*
 * Shows an image file in a dialog together with its pixel width and height. A caller sets the file
 * with setFile and then adds the fragment with showAllowingStateLoss. onCreateDialog decodes the
 * file and builds the dialog. onSaveInstanceState stores the file under the key "file", and a
 * recreated dialog reads it back from there.
 */
package jp.prirabex.chai.feature.file_explorer;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import jp.prirabex.chai.R;
import jp.prirabex.chai.util.ApplicationHolder;

/**
 * 画像ファイルのプレビューと画像サイズを表示するダイアログ
 */
public class ImageViewerFragment extends DialogFragment {

    /**
     * Must be set through setFile before the dialog is created, because onCreateDialog reads it
     * without a null check. It is kept in the saved state, so a recreated dialog has it too.
     */
    private File file;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A recreated fragment starts with an empty field, so the file is read back from the key
        // written in onSaveInstanceState.
        if (savedInstanceState != null) {
            file = (File) savedInstanceState.getSerializable("file");
        }
        // If the file no longer exists, the fragment dismisses itself and shows a toast through
        // the application context. It still returns the superclass's default dialog, because this
        // method must return a Dialog.
        if (!file.exists()) {
            dismissAllowingStateLoss();
            Toast.makeText(ApplicationHolder.getApplication(), "file not found!", Toast.LENGTH_LONG).show();
            return super.onCreateDialog(savedInstanceState);
        }

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View contentView = inflater.inflate(R.layout.jp_prirabex_chai_fragment_image_viewer, null,
                false);
        ImageView imageView = (ImageView) contentView.findViewById(R.id.jp_prirabex_chai_image);
        TextView sizeView = (TextView) contentView.findViewById(R.id.jp_prirabex_chai_size);

        // The options object is passed so that after decoding, outWidth and outHeight hold the
        // image's size in pixels.
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        imageView.setImageBitmap(bm);
        int imageHeight = options.outHeight;
        int imageWidth = options.outWidth;
        // The size is appended to the text the layout's size view already holds; for example, a
        // 640 by 480 image adds "640px : 480px".
        sizeView.setText(sizeView.getText().toString() + imageWidth + "px : " + imageHeight + "px");

        Dialog dialog = new Dialog(getActivity());
        dialog.setTitle(file.getName());
        dialog.setContentView(contentView);

        final Window window = dialog.getWindow();
        // Set after setContentView, so the dialog spans the full width and is as tall as its
        // content.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    /**
     * Adds this fragment in its own transaction and commits with commitAllowingStateLoss, so the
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
