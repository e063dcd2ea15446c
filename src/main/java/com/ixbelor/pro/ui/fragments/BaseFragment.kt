/*
 * Base of the app's pages. It inflates layoutId and calls onFragmentCreated once the view exists,
 * so subclasses set themselves up there. It also offers a storage permission check and a long
 * snackbar.
 */
package com.ixbelor.pro.ui.fragments

import android.Manifest
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar
import com.ixbelor.pro.utils.Events
import pub.devrel.easypermissions.EasyPermissions
import team.androider.library.NotificationCenter

/**
 * A page that inflates layoutId and sets itself up in onFragmentCreated.
 */
abstract class BaseFragment : Fragment() {
    abstract val layoutId: Int

    abstract fun onFragmentCreated(view: View)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(layoutId, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after the view exists, so subclasses may use viewLifecycleOwner and requireView
        // inside it.
        onFragmentCreated(view)
    }

    /** True when storage may be written; else asks the activity to request it and gives false. */
    fun hasPermissions(): Boolean {
        if (EasyPermissions.hasPermissions(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) return true
        // The request is left to whoever listens for the event; callers must act again later,
        // since this returns false right away.
        NotificationCenter.post(Events.checkPermission)
        return false
    }

    /**
     * requireView throws if the view has already been destroyed.
     */
    fun showSnackBar(res: Int) = Snackbar.make(requireView(), res, Snackbar.LENGTH_LONG).show()
}
