/*
 * Supplies the main pager's three pages: position 0 is the search page, 1 the music library, and
 * any other position the video library.
 */
package com.ixbelor.pro.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.ixbelor.pro.entity.SavedFileType
import com.ixbelor.pro.ui.fragments.LibraryFragment
import com.ixbelor.pro.ui.fragments.SearchFragment

/** The tabs Search, Music and Videos. */
class ViewPagerAdapter(activity: FragmentActivity) : FragmentStateAdapter(activity) {
    /**
     * Must agree with the cases of createFragment; raising the count alone would add more video
     * pages.
     */
    override fun getItemCount() = 3

    override fun createFragment(position: Int): Fragment = when (position) {
        0 -> SearchFragment()
        1 -> LibraryFragment.newInstance(SavedFileType.MUSIC)
        else -> LibraryFragment.newInstance(SavedFileType.VIDEO)
    }
}
