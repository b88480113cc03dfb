/*
 * Shows the options screen: a toolbar above a RecyclerView whose adapter lists fixed label/action
 * pairs, here a single entry that opens the bundled license page. onCreate sets the layout, sets
 * up the toolbar through ToolbarHelper and attaches the adapter. Toolbar item presses are passed
 * back to ToolbarHelper in onOptionsItemSelected. Each row binds its label into the option_item
 * layout and, on tap, runs that entry's action with the adapter's context.
 */
package com.callador.peco.view.option

import android.content.Context
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.callador.peco.App
import com.callador.peco.R
import com.callador.peco.config.ToolbarHelper
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity

class OptionSupportActivity : RxAppCompatActivity() {

    class OptionViewHolder(v: View) : RecyclerView.ViewHolder(v)

    class LicenseOptionAdapter(val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Pairs a visible label with the action run on tap; the action receives the context given
         * to the adapter.
         */
        data class Item(val label: String, val onClick: (Context) -> Unit)

        /**
         * Built once when the adapter is created, so labels are resolved with that context; the
         * item count and each binding read from this list.
         */
        val items:ArrayList<Item> = arrayListOf(
                Item( context.getString(R.string.option_license) ){ App.getInstance().openUri("file:///android_asset/licenses.html", false) }
        )


        override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
            return inflateViewHolder(parent!!, viewType)
        }

        override fun getItemCount(): Int {
               return  items.size
        }

        fun inflateViewHolder(parent:ViewGroup, viewType:Int) : OptionViewHolder {

           return    LayoutInflater.from(parent.context).inflate(R.layout.option_item, parent, false).let{
                OptionViewHolder(it)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
           val item = holder.itemView

            // The label goes into the row's content TextView.
            item?.findViewById<TextView>(R.id.content)?.text =  items[position].label

            // The listener looks up items[position] at click time with the position captured at
            // bind, which matches while the list is left unchanged.
            item?.setOnClickListener {
                items[position].onClick(context)
            }
        }

    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_option_items)

        ToolbarHelper.setupToolbar(this,findViewById<Toolbar>(R.id.toolbar), getResources().getString(R.string.option))

        val recycleView = findViewById<RecyclerView>(R.id.optionList)

        recycleView.adapter = LicenseOptionAdapter(this)

    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Handle item selection
        if ( ToolbarHelper.handleHomeItem(this , item) ) {
            // ToolbarHelper reported the item as handled, so the event is consumed here.
            return  true
        }
        return super.onOptionsItemSelected(item)
    }


}
