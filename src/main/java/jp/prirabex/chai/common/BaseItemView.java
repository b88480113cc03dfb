/*
 * Base for list rows: a vertical, full-width LinearLayout that stores the item it shows and hands
 * it to the subclass's bind.
 */
package jp.prirabex.chai.common;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import jp.prirabex.chai.R;

/**
 * リストの1行を表すビューの基底クラス。
 */
public abstract class BaseItemView extends LinearLayout {

    public BaseItemView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        // Full width and content height make each row stretch across the list.
        setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * 行の内容を表示する。行はタグ{@code jp_prirabex_chai_tag_item}にも保持する。
     *
     * @param item 表示する行。
     */
    public void setItem(Object item) {
        // The tag is set before bind, so code inside bind can already read the item from the view.
        setTag(R.id.jp_prirabex_chai_tag_item, item);
        bind(item);
    }

    /**
     * 行の内容をビューに反映する。
     *
     * @param item 表示する行。
     */
    protected abstract void bind(Object item);

    /**
     * dpをピクセルに変換する。
     */
    protected int dp(int value) {
        // At density 2.0, dp(8) is 16 px, and at 1.5, dp(3) is 4.5, which rounds to 5.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
