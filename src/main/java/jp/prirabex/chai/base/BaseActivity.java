/*
 * Base for the debug menu screens: sets up their toolbar and makes Up act like Back.
 */
package jp.prirabex.chai.base;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import jp.prirabex.chai.R;

/**
 * デバッグメニューの画面の基底クラス。アプリバーの上矢印は戻るボタンと同じ動作をする。
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * レイアウトのツールバーをアプリバーとして設定する。setContentViewの後に呼ぶこと。
     */
    protected void setupToolbar() {
        // The toolbar must exist in the layout already set, which is why this is called after
        // setContentView.
        Toolbar toolbar = (Toolbar) findViewById(R.id.jp_prirabex_chai_toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Routing Up through onBackPressed also applies any subclass override of
            // onBackPressed.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
