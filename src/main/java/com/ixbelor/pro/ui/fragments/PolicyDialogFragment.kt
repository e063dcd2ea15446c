/*
 * Shows the privacy policy text from resources in an alert dialog whose OK button only closes it.
 * Building it in onCreateDialog lets the fragment rebuild it after recreation.
 */
package com.ixbelor.pro.ui.fragments

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.ixbelor.pro.R

/** The privacy policy. */
class PolicyDialogFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.privacy_policy_title)
            .setMessage(R.string.privacy_policy)
            .setPositiveButton(android.R.string.ok, null)
            .create()
}
