/*
 * Supplies BaseRecyclerAdapter's items: size sets the item count and getItem feeds each row.
 */
package jp.prirabex.chai.common.adapter;

/**
 * アダプターに表示する要素の並び。
 */
public interface DataSource {
    Object getItem(int index);

    int size();
}
