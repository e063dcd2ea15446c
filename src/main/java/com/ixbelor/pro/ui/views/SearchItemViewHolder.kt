/*
 * A shared holder type, so one item class can return either holder.
 */
package com.ixbelor.pro.ui.views

import android.view.View
import androidx.recyclerview.widget.RecyclerView

open class SearchItemViewHolder(view: View) : RecyclerView.ViewHolder(view)
