package jp.dalrerex.ubi_lab.com_pus.fragments

import android.support.v4.app.Fragment
import android.view.View

/**
 * The fragment's view, which the support library's Fragment has no requireView() for; throws
 * while there is none.
 */
fun Fragment.requireView(): View =
        view ?: throw IllegalStateException("Fragment $this did not return a View from onCreateView()")
