package com.callador.peco.view.home

import android.support.v4.app.Fragment
import android.view.View

/**
 * The fragment's view, which must exist: Fragment.requireView() of later fragment libraries, for
 * the support library 28 this app is built with.
 */
fun Fragment.requireView(): View = view ?: throw IllegalStateException("Fragment $this has no view")
