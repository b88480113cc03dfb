/*
 * A list row showing a title, a secondary name and a one-pixel divider, all built in code. The
 * constructor creates and adds the three views once. bind fills them from a ListRow each time the
 * row is reused.
 */
package jp.prirabex.chai.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import jp.prirabex.chai.R;
import jp.prirabex.chai.common.BaseItemView;
import jp.prirabex.chai.feature.main.ListRow;

/**
 * コンテンツ行。タイトルと名前を表示し、カテゴリの最後の行以外は下に区切り線を引く。
 */
public class ContentItemView extends BaseItemView {
    /**
     * These are protected so that subclasses such as CompactContentView can restyle the texts
     * after this constructor has run.
     */
    protected final TextView titleView;
    protected final TextView nameView;
    private final View divider;

    public ContentItemView(Context context) {
        super(context);
        titleView = new TextView(context);
        titleView.setTextColor(Color.BLACK);
        titleView.setTextSize(16);
        nameView = new TextView(context);
        nameView.setTextColor(getResources().getColor(R.color.jp_prirabex_chai_half_black));
        nameView.setTextSize(14);
        divider = new View(context);
        divider.setBackgroundColor(getResources().getColor(R.color.jp_prirabex_chai_divider));

        setPadding(dp(16), dp(8), dp(16), 0);
        addView(titleView);
        addView(nameView);
        LayoutParams dividerParams = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
        dividerParams.topMargin = dp(8);
        addView(divider, dividerParams);
    }

    @Override
    protected void bind(Object item) {
        ListRow row = (ListRow) item;
        titleView.setText(row.title);
        // Empty or null text hides its view entirely, so a row with only a title takes no space
        // for the name.
        titleView.setVisibility(TextUtils.isEmpty(row.title) ? GONE : VISIBLE);
        nameView.setText(row.name);
        nameView.setVisibility(TextUtils.isEmpty(row.name) ? GONE : VISIBLE);
        // INVISIBLE rather than GONE keeps the divider's pixel and its top margin, so the last row
        // of a category is as tall as the others.
        divider.setVisibility(row.type == ListRow.RowType.ContentEnd ? INVISIBLE : VISIBLE);
    }
}
