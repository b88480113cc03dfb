/*
 * Places header rows from an optional ViewHolderFactory before the DataSource's items and converts
 * adapter positions to item indexes. Item types are the subclass's non-negative values and header
 * types are -1 - k, so one int tells the two apart and gives k back. Item views must be
 * BaseItemView, because the item holder casts to it.
 */
package jp.prirabex.chai.common.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import jp.prirabex.chai.common.BaseItemView;

/**
 * DataSourceの要素を表示するアダプター。ViewHolderFactoryを設定すると、そのヘッダー行が
 * 要素の上に表示される。
 */
public abstract class BaseRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final DataSource dataSource;
    private ViewHolderFactory viewHolderFactory;

    public BaseRecyclerAdapter(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * 要素の行のビューを生成する。
     *
     * @param viewType {@link #getItemViewTypeAt}が返したビューの種類。
     */
    protected abstract View createView(int viewType);

    /**
     * 要素の行のビューの種類を返す。0以上の値であること。
     *
     * @param index データソース上の要素の番号。
     */
    protected abstract int getItemViewTypeAt(int index);

    /**
     * ヘッダー行を設定する。
     *
     * @param factory ヘッダー行を生成するファクトリ。
     */
    public void setViewHolderFactory(ViewHolderFactory factory) {
        this.viewHolderFactory = factory;
        // A full refresh is needed because the header count shifts every item's position.
        notifyDataSetChanged();
    }

    /**
     * アダプター上の位置をデータソース上の要素の番号に変換する。
     *
     * @param position アダプター上の位置。
     * @return 要素の番号。ヘッダー行の場合は負の値。
     */
    public int getItemIndex(int position) {
        // With three header rows, position 0 gives -3 and position 3 gives item 0.
        return position - getHeaderCount();
    }

    private int getHeaderCount() {
        // Without a factory there are no headers, and positions equal item indexes.
        return viewHolderFactory == null ? 0 : viewHolderFactory.viewTypeCount();
    }

    @Override
    public int getItemCount() {
        return getHeaderCount() + dataSource.size();
    }

    @Override
    public int getItemViewType(int position) {
        // For example, with two headers whose factory types are 0 and 1, position 1 gives index
        // -1, so the type is -1 - 1 = -2, and onCreateViewHolder turns -2 back into -1 - (-2) = 1.
        int index = getItemIndex(position);
        if (index < 0) {
            // Header types are kept negative, apart from the item types.
            return -1 - viewHolderFactory.viewTypeAt(position);
        }
        return getItemViewTypeAt(index);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType < 0) {
            return viewHolderFactory.createViewHolder(parent, -1 - viewType);
        }
        // The item holder looks the item up by index at bind time, so a reused holder shows
        // whatever is at its new position.
        return new BaseViewHolder(createView(viewType)) {
            @Override
            public void bind(int index) {
                ((BaseItemView) itemView).setItem(dataSource.getItem(index));
            }
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((BaseViewHolder) holder).bind(getItemIndex(position));
    }

    /**
     * 要素の上に表示するヘッダー行を生成する。
     */
    public interface ViewHolderFactory {
        /**
         * @param pos ヘッダー行の位置。
         * @return その行のビューの種類。
         */
        int viewTypeAt(int pos);

        /**
         * @return ヘッダー行の数。ビューの種類ごとに1行。
         */
        int viewTypeCount();

        BaseViewHolder createViewHolder(ViewGroup parent, int viewType);
    }
}
