/*
 * Reaches the application's single Components from any context or fragment by casting the
 * application context to App; the cast throws if the application is some other class.
 */
package com.ixbelor.pro.ext

import android.content.Context
import androidx.fragment.app.Fragment
import com.ixbelor.pro.App
import com.ixbelor.pro.components.Components

val Context.components: Components
    get() = (applicationContext as App).components

// Named apart on the JVM from the getter of components.
@JvmName("componentsOf")
fun Context.getComponents() = components

/**
 * requireContext throws when the fragment is not attached.
 */
val Fragment.requireComponents: Components
    get() = requireContext().components
