/*
 * Shows one SharedPreferences file. It sets up the toolbar with an up button and a title, then
 * adds SharedPrefsContentFragment into R.id.main with the launching intent's extras as its
 * arguments.
 */
package jp.prirabex.chai.feature.shared_preference;

import android.os.Bundle;

import jp.prirabex.chai.R;
import jp.prirabex.chai.base.BaseActivity;

/**
 * SharedPreferencesのXMLファイルの内容を参照するアクティビティ
 *
 */
public class SharedPrefsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jp_prirabex_chai_activity_base);
        setupToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.jp_prirabex_chai_shared_prefs);
        // After recreation the fragment manager restores the tagged fragment, so this check keeps
        // a second copy from being added.
        if (getSupportFragmentManager().findFragmentByTag("SharedPrefsActivity") == null) {
            SharedPrefsContentFragment fragment = new SharedPrefsContentFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.main, fragment, "SharedPrefsActivity")
                    .commit();
        }
    }
}
