/*
 * A category heading row: one bold title in the primary color, with less padding below than above
 * so it sits close to its rows. bind reads only the ListRow's title and ignores its name and type.
 */
package jp.prirabex.chai.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import jp.prirabex.chai.R;
import jp.prirabex.chai.common.BaseItemView;
import jp.prirabex.chai.feature.main.ListRow;

/**
 * カテゴリの見出し行。
 */
public class HeaderItemView extends BaseItemView {
    private final TextView titleView;

    public HeaderItemView(Context context) {
        super(context);
        titleView = new TextView(context);
        titleView.setTextColor(getResources().getColor(R.color.jp_prirabex_chai_primary));
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextSize(14);
        setPadding(dp(16), dp(8), dp(16), dp(4));
        addView(titleView);
    }

    @Override
    protected void bind(Object item) {
        titleView.setText(((ListRow) item).title);
    }
}
