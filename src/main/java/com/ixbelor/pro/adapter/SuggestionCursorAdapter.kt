/*
 * Shows search suggestions from a cursor as one-line text rows, and each row calls onPick with its
 * text when tapped. The cursor must have the columns of columnNames, because bindView reads the
 * text by position and CursorAdapter needs the _id column.
 */
package com.ixbelor.pro.adapter

import android.content.Context
import android.database.Cursor
import android.provider.BaseColumns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cursoradapter.widget.CursorAdapter

/**
 * Search suggestions of a cursor with columnNames; picking one calls onPick with its text.
 */
class SuggestionCursorAdapter(context: Context, cursor: Cursor?, private val onPick: (String) -> Unit) :
    CursorAdapter(context, cursor, 0) {

    override fun newView(context: Context, cursor: Cursor, parent: ViewGroup): View =
        LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false)

    override fun bindView(view: View, context: Context, cursor: Cursor) {
        // Column 1 is "suggestion"; column 0 is _id.
        val text = cursor.getString(1)
        (view as TextView).text = text
        // Rows are recycled, so the listener is set again on every bind to carry this row's text.
        view.setOnClickListener { onPick(text) }
    }

    companion object {
        val columnNames = arrayOf(BaseColumns._ID, "suggestion")
    }
}
