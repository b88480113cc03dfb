/*
 * Sets up an activity's toolbar as its action bar with an Up arrow. handleHomeItem finishes the
 * activity when the item is that arrow (android.R.id.home).
 */
package com.callador.peco.config

import android.app.Activity
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.MenuItem

object ToolbarHelper {
    /**
     * Makes the toolbar the activity's action bar, with the title and an Up button.
     */
    fun setupToolbar(activity: AppCompatActivity, toolbar: Toolbar, title: String) {
        activity.setSupportActionBar(toolbar)
        activity.supportActionBar?.apply {
            this.title = title
            setDisplayHomeAsUpEnabled(true)
        }
    }

    /**
     * Closes the activity when the item is Up, and tells whether it was.
     */
    fun handleHomeItem(activity: Activity, item: MenuItem?): Boolean {
        // A null item gives a null id, which is not home, so the method returns false.
        if (item?.itemId != android.R.id.home) {
            return false
        }
        // Finishing the activity returns the user to the previous activity on the back stack.
        activity.finish()
        return true
    }
}
