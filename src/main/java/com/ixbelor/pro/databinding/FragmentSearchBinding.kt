/*
 * Gives typed access to the list and can_search views of an already inflated fragment_search view;
 * bind only looks them up, and a missing id makes it throw.
 */
package com.ixbelor.pro.databinding

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixbelor.pro.R

/** View binding of fragment_search, as the binding generator would write it. */
class FragmentSearchBinding private constructor(val root: View) {
    val list: RecyclerView = root.findViewById(R.id.list)
    val canSearch: TextView = root.findViewById(R.id.can_search)

    companion object {
        fun bind(view: View) = FragmentSearchBinding(view)
    }
}
