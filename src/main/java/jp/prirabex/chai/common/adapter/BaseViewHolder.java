/*
 * Lets an adapter rebind a reused row by index alone, while the holder fetches its own data.
 */
package jp.prirabex.chai.common.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 要素の番号を受け取って表示を更新するViewHolder。
 */
public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * 表示を更新する。
     *
     * @param index データソース上の要素の番号。ヘッダー行では負の値。
     */
    public abstract void bind(int index);
}
