/*
 * A smaller ContentItemView: the constructor lets the parent build its views, then shrinks both
 * texts and the padding. setCompoundDrawableRight puts a drawable, or nothing, after the title
 * text.
 */
package jp.prirabex.chai.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * 小さめのコンテンツ行。タイトルの右にアイコンを表示できる。
 */
public class CompactContentView extends ContentItemView {

    public CompactContentView(Context context) {
        super(context);
        titleView.setTextSize(14);
        nameView.setTextSize(12);
        setPadding(dp(12), dp(4), dp(12), 0);
    }

    /**
     * タイトルの右にアイコンを表示する。
     *
     * @param drawable 境界が設定されたアイコン。{@code null}の場合は表示しない。
     */
    public void setCompoundDrawableRight(Drawable drawable) {
        titleView.setCompoundDrawables(null, null, drawable, null);
    }
}
