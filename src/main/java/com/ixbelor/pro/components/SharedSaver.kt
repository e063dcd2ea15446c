/*
 * Keeps activePackageName in the private preferences file "saver", so it lasts across launches.
 */
package com.ixbelor.pro.components

import android.content.Context

class SharedSaver(context: Context) {
    private val preferences = context.getSharedPreferences("saver", Context.MODE_PRIVATE)

    /** The package the users should move to, as the config address last gave it. */
    var activePackageName: String?
        get() = preferences.getString(ACTIVE_PACKAGE, null)
        set(value) = preferences.edit().putString(ACTIVE_PACKAGE, value).apply()

    private companion object {
        const val ACTIVE_PACKAGE = "active_package_name"
    }
}
