/*
 * Gives typed access to the views of the activity_main layout, whose root must be a DrawerLayout.
 * inflate builds the view tree, and every field is looked up once in the constructor.
 */
package com.ixbelor.pro.databinding

import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.drawerlayout.widget.DrawerLayout
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.ixbelor.pro.R

/** View binding of activity_main, as the binding generator would write it. */
class ActivityMainBinding private constructor(val root: DrawerLayout) {
    /**
     * The same object as root.
     */
    val drawerLayout: DrawerLayout = root
    /**
     * The fields are non-null, so an id missing from the layout makes construction throw.
     */
    val container: ConstraintLayout = root.findViewById(R.id.container)
    val appBarLayout: AppBarLayout = root.findViewById(R.id.app_bar_layout)
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)
    val tabLayout: TabLayout = root.findViewById(R.id.tab_layout)
    val pager: ViewPager2 = root.findViewById(R.id.pager)
    val adViewContainer: FrameLayout = root.findViewById(R.id.ad_view_container)
    val mainNavigationView: NavigationView = root.findViewById(R.id.main_navigation_view)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false) as DrawerLayout)
    }
}
