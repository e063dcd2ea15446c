/*
 * Shows the downloads of one type, chosen by the type argument, along with their progress. It
 * merges two streams of the shared LibraryModel: files gives the rows, and status gives work infos
 * from which a map of file id to percent is built. Any change rebuilds the whole list. It also
 * listens for queueNewDownload, so only the tab matching the new download's type enqueues the
 * worker chain and refreshes.
 */
package com.ixbelor.pro.ui.fragments

import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixbelor.pro.R
import com.ixbelor.pro.entity.SavedFile
import com.ixbelor.pro.entity.SavedFileType
import com.ixbelor.pro.utils.Events
import com.ixbelor.pro.viewmodel.LibraryModel
import com.ixbelor.pro.workers.DownloadWorker
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.adapters.ItemAdapter
import com.mikepenz.fastadapter.items.AbstractItem
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import team.androider.library.NotificationCenter

/**
 * The Music or Videos tab: the downloads of one SavedFileType with their progress.
 */
class LibraryFragment : BaseFragment(), NotificationCenter.Delegate {
    /**
     * Scoped to the activity, so the Music and Videos tabs use the same LibraryModel.
     */
    private val libraryModel: LibraryModel by sharedViewModel()
    private val itemAdapter = ItemAdapter<LibraryItemView>()
    /**
     * Requires creation through newInstance; without the argument, the !! throws.
     */
    private val type by lazy { SavedFileType.valueOf(requireArguments().getString(TYPE)!!) }
    /**
     * Replaced, not merged, on each status change; files with no entry show 0.
     */
    private var progress = mapOf<Long, Int>()

    override val layoutId: Int
        get() = R.layout.fragment_library

    override fun onFragmentCreated(view: View) {
        view.findViewById<RecyclerView>(R.id.list).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = FastAdapter.with(itemAdapter)
        }
        libraryModel.files.observe(viewLifecycleOwner) { show() }
        libraryModel.status.observe(viewLifecycleOwner) { infos ->
            progress = infos.associate {
                // Finished work carries its values in outputData, while running work reports them
                // through progress.
                val data = if (it.state.isFinished) it.outputData else it.progress
                // A missing id maps to -1 and a missing percent to 0, and for duplicate ids the
                // last info wins. Running id 5 at 40 and finished id 7 at 100 give {5=40, 7=100}.
                data.getLong(DownloadWorker.ID, -1) to data.getInt(DownloadWorker.PERCENTAGE, 0)
            }
            show()
        }
        // A deletion changes the stored files, so the list is loaded again.
        libraryModel.fileDeleted.observe(viewLifecycleOwner) { libraryModel.refresh() }
        // Both library tabs live as long as the pager, so each download is started by the tab of its type.
        NotificationCenter.addObserver(this, Events.queueNewDownload)
    }

    override fun onResume() {
        super.onResume()
        // Refreshing on every resume picks up changes made while the tab was hidden.
        libraryModel.refresh()
    }

    override fun onDestroyView() {
        // Paired with the addObserver in onFragmentCreated, so events arriving after the view is
        // gone don't reach this fragment.
        NotificationCenter.removeObserver(this, Events.queueNewDownload)
        super.onDestroyView()
    }

    override fun didReceivedNotification(notificationId: Int, vararg args: Any?) {
        // args[1] is the type that DownloadManager posts after the id; the other tab returns here,
        // so the chain is enqueued only once.
        if (args[1] != type) return
        libraryModel.enqueueWorkerRequest()
        libraryModel.refresh()
    }

    /**
     * Until files has loaded, this shows an empty list.
     */
    private fun show() = itemAdapter.set(libraryModel.files.value?.get(type).orEmpty().map {
        LibraryItemView(it, progress[it.fileId] ?: 0)
    })

    inner class LibraryItemView(val file: SavedFile, private val percentage: Int) :
        AbstractItem<LibraryItemView.ViewHolder>() {
        override val layoutRes = R.layout.item_library
        override val type = R.id.library_item

        init {
            // A stable identifier lets FastAdapter match rows across each full set.
            identifier = file.fileId
        }

        override fun getViewHolder(v: View) = ViewHolder(v)

        override fun bindView(holder: ViewHolder, payloads: List<Any>) {
            super.bindView(holder, payloads)
            holder.title.text = file.title
            // Shows the stored description, such as a resolution, next to the percent; a failed
            // download shows -1.
            holder.progress.text = getString(R.string.library_progress, file.description, percentage)
            // Rows are recycled, so the listeners are rebound to this file on every bind.
            holder.delete.setOnClickListener { libraryModel.delete(file) }
            holder.retry.setOnClickListener { libraryModel.retryDownload(file) }
        }

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val title: TextView = view.findViewById(R.id.title)
            val progress: TextView = view.findViewById(R.id.progress)
            val delete: ImageButton = view.findViewById(R.id.button_delete)
            val retry: ImageButton = view.findViewById(R.id.button_retry)
        }
    }

    companion object {
        private const val TYPE = "type"

        /**
         * Stores the enum's name, which type reads back with valueOf.
         */
        fun newInstance(type: SavedFileType) = LibraryFragment().apply { arguments = bundleOf(TYPE to type.name) }
    }
}
