// The views of layout activity_movie_details by id, as the Kotlin Android Extensions plugin would
// give them (that plugin is not served for the project's Kotlin): just those MovieDetailsActivity
// uses.
package kotlinx.android.synthetic.main.activity_movie_details

import android.app.Activity
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.callador.peco.R

/**
 * Each property calls findViewById on every read and stores nothing, so the lookup repeats each
 * time and the view's type comes from the property's declared type. The properties read the
 * activity's content view, so they find a view only after setContentView has set the layout.
 */
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.closeButton: View get() = findViewById(R.id.closeButton)
val Activity.moviesPager: ViewPager get() = findViewById(R.id.moviesPager)
val Activity.pageControl: TabLayout get() = findViewById(R.id.pageControl)
val Activity.toolbarIcon: ImageView get() = findViewById(R.id.toolbarIcon)
val Activity.toolbarTitle: TextView get() = findViewById(R.id.toolbarTitle)
