/*
 * Hosts the file explorer's fragments in R.id.main and owns the one PathStack they share through
 * PathStackProvider. An intent from createIntent carries "dirName" and "displayName", and the
 * activity then starts on a FileListFragment built from those extras; without "dirName" it starts
 * on a FileExplorerFragment. Each FileListFragment pushes its segment onto the shared stack when
 * attached and pops it when detached.
 */
package jp.prirabex.chai.feature.file_explorer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import jp.prirabex.chai.R;
import jp.prirabex.chai.base.BaseActivity;

/**
 * ファイルエクスプローラーアクティビティ。
 */
public class ExplorerActivity extends BaseActivity implements PathStackProvider {
    private PathStack pathStack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jp_prirabex_chai_activity_explorer);
        setupToolbar();

        // アプリバーにタイトルを設定
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.jp_prirabex_chai_file_explorer);

        Intent intent = getIntent();
        Fragment fragment;

        if (intent.hasExtra("dirName")) {
            fragment = FileListFragment.fromBundle(intent.getExtras());
        } else {
            fragment = new FileExplorerFragment();
        }
        // A recreated activity keeps the fragments restored from its saved state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.main, fragment).commit();
        }
    }

    // region PathStackProviderの実装

    @Override
    public PathStack getPathStack() {
        // Created on first request, so every fragment attached to this activity instance works on
        // the same stack.
        if (pathStack == null) {
            pathStack = new PathStack();
        }
        return pathStack;
    }

    // endregion

    /**
     * 特定のディレクトリにあるファイルを表示するアクティビティへ遷移するためのIntentを生成する。
     *
     * @param context 文脈。
     * @param dirName ディレクトリの名前。
     * @param title 画面に表示するタイトル文字列。
     */
    public static Intent createIntent(Context context, String dirName, String title) {
        // These extra keys are the ones FileListFragment.fromBundle reads back in onCreate.
        return new Intent(context, ExplorerActivity.class)
                .putExtra("dirName", dirName)
                .putExtra("displayName", title);
    }
}
