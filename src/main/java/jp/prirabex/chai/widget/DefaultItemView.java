/*
 * A blank spacer row at least dp(16) high; bind ignores the item because the row shows nothing.
 */
package jp.prirabex.chai.widget;

import android.content.Context;

import jp.prirabex.chai.common.BaseItemView;

/**
 * 空行。
 */
public class DefaultItemView extends BaseItemView {

    public DefaultItemView(Context context) {
        super(context);
        setMinimumHeight(dp(16));
    }

    @Override
    protected void bind(Object item) {
    }
}
