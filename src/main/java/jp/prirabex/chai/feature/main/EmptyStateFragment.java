/*
 * Shows one centered message, taken from the fragment's arguments under ARG_MESSAGE, in a TextView
 * built in code without a layout. The caller must set the arguments before the view is created.
 */
package jp.prirabex.chai.feature.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * 表示する内容がないことを伝えるフラグメント
 */
public class EmptyStateFragment extends Fragment {
    /** 表示するメッセージの引数名。 */
    public static final String ARG_MESSAGE = "message";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(inflater.getContext());
        view.setGravity(Gravity.CENTER);
        view.setText(getArguments().getString(ARG_MESSAGE));
        return view;
    }
}
