/*
 * Binds a list of ListRow items to recycler views, picks a view class per row type, and routes
 * clicks on content rows to the registered listeners. The public constructors wrap the list in an
 * ItemDataSource handed to the base adapter. The base adapter asks getItemViewTypeAt for each
 * row's type and createView for a view of that type. Content views share one click listener and
 * one long-click listener; these read the row from the view's tag and forward it along with the
 * view's id. setItems swaps the list and refreshes.
 */
package jp.prirabex.chai.feature.main;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import jp.prirabex.chai.R;
import jp.prirabex.chai.common.BaseItemView;
import jp.prirabex.chai.common.adapter.BaseRecyclerAdapter;
import jp.prirabex.chai.common.adapter.BaseViewHolder;
import jp.prirabex.chai.common.adapter.DataSource;
import jp.prirabex.chai.widget.CompactContentView;
import jp.prirabex.chai.widget.ContentItemView;
import jp.prirabex.chai.widget.DefaultItemView;
import jp.prirabex.chai.widget.HeaderItemView;

/**
 * Shows ListRow items and passes the clicked or long-clicked content item
 * to the registered listeners.
 */
public class ItemAdapter extends BaseRecyclerAdapter {

    /**
     * Kept with its own type so getItemViewTypeAt, setItems and getItems can reach the row list,
     * which the base class sees only as a DataSource.
     */
    private final ItemDataSource dataSource;
    OnItemClickListener itemClickListener;
    OnItemLongClickListener itemLongClickListener;
    private boolean compactMode;
    private final Context context;
    private View.OnClickListener clickListener;
    private View.OnLongClickListener longClickListener;

    public ItemAdapter(Context context, List<ListRow> items) {
        this(context, new ItemDataSource().setItems(items), false);
    }

    public ItemAdapter(Context context, List<ListRow> items, boolean compact) {
        this(context, new ItemDataSource().setItems(items), compact);
    }

    private ItemAdapter(Context context, ItemDataSource dataSource, boolean compact) {
        super(dataSource);
        this.context = context;
        this.dataSource = dataSource;
        this.compactMode = compact;
        // Created once and shared by every content view. The row is read from the view's item tag,
        // not from a position. A click while no listener is set does nothing.
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ItemAdapter.this.itemClickListener != null) {
                    // The third argument is the clicked view's id, not the row's position.
                    ItemAdapter.this.itemClickListener.onItemClick(v, (ListRow) v.getTag(R.id.jp_prirabex_chai_tag_item), v.getId());
                }
            }
        };
        longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (ItemAdapter.this.itemLongClickListener != null) {
                    ItemAdapter.this.itemLongClickListener.onItemLongClick(v, (ListRow) v.getTag(R.id.jp_prirabex_chai_tag_item), v.getId());
                }
                // Returning true consumes the long click, so the same press does not also fire the
                // click listener.
                return true;
            }
        };
    }

    @Override
    protected View createView(int viewType) {
        return createViewHolder(viewType);
    }

    protected BaseItemView createViewHolder(int viewType) {
        // View types are RowType ordinals. Content and ContentEnd share one view class and are the
        // only rows given click listeners. Header gets a header view, and any other type gets the
        // default view.
        if (viewType == ListRow.RowType.Content.ordinal()
                || viewType == ListRow.RowType.ContentEnd.ordinal()) {
            BaseItemView view;

            // The compact flag is fixed at construction and chooses which content view class is
            // used.
            if (compactMode) {
                view = new CompactContentView(context);
            } else {
                view = new ContentItemView(context);
            }

            view.setOnClickListener(clickListener);
            view.setOnLongClickListener(longClickListener);
            return view;
        } else if (viewType == ListRow.RowType.Header.ordinal()) {
            return new HeaderItemView(context);
        }
        return new DefaultItemView(context);
    }

    @Override
    protected int getItemViewTypeAt(int index) {
        // For example, a Header row returns RowType.Header.ordinal(), which createViewHolder maps
        // back to a HeaderItemView.
        return dataSource.getItemAt(index).type.ordinal();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.itemLongClickListener = listener;
    }

    /**
     * Replaces the list reference held by the data source, then redraws every row.
     */
    public void setItems(List<ListRow> rows) {
        dataSource.setItems(rows);
        notifyDataSetChanged();
    }

    /**
     * ViewHolderFactoryを差し替え、指定したビューを表示する
     */
    public void setHeaderView(final View view) {
        // The given view becomes the one header row above the items; its bind does nothing.
        setViewHolderFactory(new ViewHolderFactory() {
            @Override
            public int viewTypeAt(int pos) {
                // Every position reports view type 0, so each holder comes from createViewHolder
                // below and wraps the given view.
                return 0;
            }

            @Override
            public int viewTypeCount() {
                return 1;
            }

            @Override
            public BaseViewHolder createViewHolder(ViewGroup parent, int viewType) {
                return new BaseViewHolder(view) {
                    @Override
                    public void bind(int index) {

                    }
                };
            }
        });
    }

    protected List<ListRow> getItems() {
        // Returns the list the data source currently holds, which is the list last passed in.
        return dataSource.items;
    }

    public interface OnItemClickListener {
        /**
         * row receives the clicked view's id.
         */
        public void onItemClick(View v, ListRow obj, long row);
    }

    public interface OnItemLongClickListener {
        public void onItemLongClick(View v, ListRow obj, long row);
    }

    /**
     * size reports 0 for a null list, so the adapter then shows no rows. getItem and getItemAt
     * index straight into the list.
     */
    private static class ItemDataSource implements DataSource {

        List<ListRow> items;

        @Override
        public Object getItem(int i) {
            return getItemAt(i);
        }

        /**
         * Returns this so that the constructors can create and fill the source in a single
         * expression.
         */
        public ItemDataSource setItems(List<ListRow> items) {
            this.items = items;
            return this;
        }

        @Override
        public int size() {
            return items == null ? 0 : items.size();
        }

        public ListRow getItemAt(int i) {
            return items.get(i);
        }
    }

}
