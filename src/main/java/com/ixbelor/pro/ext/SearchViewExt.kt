package com.ixbelor.pro.ext

import android.content.Context
import android.os.IBinder
import android.view.inputmethod.InputMethodManager

import androidx.appcompat.widget.SearchView

fun SearchView.hideKeyboard() {
    val methodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // Prefer the focused child's token; fall back to the view's own token only when nothing has focus
    val token: IBinder? = focusedChild.let { if (it != null) it.windowToken else windowToken }
    // A null token means no window to hide the keyboard from, so nothing is requested.
    if (token != null) {
        methodManager.hideSoftInputFromWindow(token, 0)
    }

}
