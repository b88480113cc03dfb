/*
 * Shows a separate placeholder view instead of the list whenever the attached adapter is missing
 * or holds no items. An inner adapter observer re-runs the visibility check after full changes,
 * insertions and removals. Setting emptyView also runs the check. setAdapter moves the single
 * observer from the old adapter to the new one.
 */
package com.callador.peco.utils

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.View

class EmptyRecyclerView : RecyclerView {

    var emptyView:View? = null
        set(value) {
            field = value
            // Running the check here makes the list and placeholder agree at once, before any
            // adapter event arrives.
            updateEmptyState()
        }
    /**
     * One instance serves every adapter, so the unregister call in setAdapter removes the same
     * object that was registered earlier.
     */
    private val observer : Observer = Observer()

    private inner class Observer : RecyclerView.AdapterDataObserver(){
        override fun onChanged() {
            super.onChanged()
            updateEmptyState()
        }

        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            super.onItemRangeInserted(positionStart, itemCount)
            updateEmptyState()
        }

        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
            super.onItemRangeRemoved(positionStart, itemCount)
            updateEmptyState()
        }
    }

    constructor(context:Context):super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle:Int) : super(context, attrs, defStyle)

    // Shows the empty view and hides the list while there is no adapter or it has no items
    private fun updateEmptyState(){
        // With no placeholder set, nothing is toggled and the list keeps whatever visibility it
        // already has.
        val emptyView = emptyView ?: return
        val hasItems = (adapter?.itemCount ?: 0) != 0
        emptyView.visibility =
                if (hasItems) View.GONE else View.VISIBLE
        visibility = if (hasItems) View.VISIBLE else View.GONE
    }

    override fun setAdapter(adapter: RecyclerView.Adapter<*>?) {
        val oldAdapter = this.adapter
        super.setAdapter(adapter)
        // The old adapter stops notifying this view. A null old or new adapter is skipped by the
        // safe calls.
        oldAdapter?.unregisterAdapterDataObserver(observer)
        adapter?.registerAdapterDataObserver(observer)
    }
}
