/*
 * Shows search results from the shared SearchModel in a list and turns its LiveData updates into
 * UI. Each result list is mapped into SearchItemView rows whose callbacks send download, play and
 * share taps back to the model. The rows are then diffed into itemAdapter, which FastAdapter feeds
 * to the RecyclerView. Count updates from the model trigger ad loads, and its video options open a
 * quality dialog that calls the model again to start the download. All observers are registered in
 * onFragmentCreated after the binding and adapter are set, so every update finds the list ready.
 */
package com.ixbelor.pro.ui.fragments

import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.snackbar.Snackbar
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.adapters.ItemAdapter
import com.mikepenz.fastadapter.diff.FastAdapterDiffUtil
import com.ixbelor.pro.R
import com.ixbelor.pro.data.PlayerItem
import com.ixbelor.pro.databinding.FragmentSearchBinding
import com.ixbelor.pro.ext.invisible
import com.ixbelor.pro.ext.requireComponents
import com.ixbelor.pro.ext.visible
import com.ixbelor.pro.ui.views.SearchItemView
import com.ixbelor.pro.utils.Events
import com.ixbelor.pro.viewmodel.SearchModel
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import team.androider.library.AppUtils
import team.androider.library.NotificationCenter
import timber.log.Timber

class SearchFragment : BaseFragment() {

    private lateinit var binding: FragmentSearchBinding
    /**
     * Holds the rows that fastAdapter below wraps; both the diffed results and the extra inserted
     * rows go through this adapter.
     */
    val itemAdapter = ItemAdapter<SearchItemView>()
    private val fastAdapter = FastAdapter.with(itemAdapter)

    /**
     * Comes from the host activity's scope, so other fragments of that activity share this model
     * and its LiveData.
     */
    internal val searchModel: SearchModel by sharedViewModel()

    override val layoutId: Int
        get() = R.layout.fragment_search

    override fun onFragmentCreated(view: View) {
        binding = FragmentSearchBinding.bind(view)
        binding.list.layoutManager = LinearLayoutManager(activity)
        binding.list.itemAnimator = DefaultItemAnimator()
        binding.list.adapter = fastAdapter

        // Runs once per view creation, 2000 ms later, on the UI thread.
        AppUtils.runOnUIThread({ searchModel.fetchTrendList() }, 2000)

        searchModel.searchResult.observe(this) { items ->

            if (items.isNotEmpty()) {
                // An empty result shows canSearch with the link error text; a non-empty one hides
                // it.
                binding.canSearch.invisible()
            } else {
                binding.canSearch.visible()
                binding.canSearch.text = context?.getString(R.string.youtube_link_error)
            }

            val modelItems = items.map { videoItem ->
                videoItem.onDownload {
                    // Without permissions the tap only asks for them.
                    if (!hasPermissions()) return@onDownload
                    showSnackBar(R.string.process_start_message)
                    searchModel.onDownloadMusic(it.videoId)
                }.onDownloadVideo {
                    if (!hasPermissions()) return@onDownloadVideo
                    showSnackBar(R.string.fetching_list)
                    searchModel.fetchVideoOptionals(it.videoId)
                }.onPlay {
                    showSnackBar(R.string.play_start_music_message)
                    PlayerItem.play(it.videoId)
                }.onShare {
                    searchModel.onShare(requireContext())
                }
            }

            // replace all items with diff
            FastAdapterDiffUtil.set(itemAdapter, modelItems)

            // The inserts run in order and each one shifts the next, so the rows land at positions
            // 1, 9 and 17 with seven results between them. They are added after the diff, so the
            // next set call replaces them too.
            if (items.size >= 18) {
                arrayOf(0, 1, 2).forEach { index ->
                    itemAdapter.add(index * 8 + 1, SearchItemView("", "", "", false))
                }
            }
        }

        searchModel.searchError.observe(this) { haveError ->
            if (haveError) Snackbar.make(view, R.string.search_error, Snackbar.LENGTH_LONG).show()
        }

        searchModel.searchCount.observe(this) {
            Timber.d("COUNT -> $it")
            // && binds before ||, so an ad loads at counts 1, 3, 6, 9 and so on, but never at 0 or
            // 2.
            if (it == 1 || it % 3 == 0 && it != 0) requireComponents.adsLoader.ad.loadAd()
        }

        searchModel.videoOptionals.observe(this) { options ->
            val alertBuilder = AlertDialog.Builder(requireContext())
            alertBuilder.setTitle(R.string.choose_video_quality)
            // -1 leaves no quality preselected. The picked index is looked up in options.third,
            // so a list shorter than the labels posts an extraction error instead of downloading.
            alertBuilder.setSingleChoiceItems(options.second, -1) { dialogInterface, index ->
                options.third.elementAtOrNull(index)?.let { selectedVideoStream ->
                    showSnackBar(R.string.process_start_message)
                    searchModel.onDownloadVideo(options.first, selectedVideoStream)
                } ?: run {
                    NotificationCenter.post(Events.streamingExtractionError, R.string.extraction_error)
                }
                // Runs after either branch, so a failed lookup also closes the dialog.
                dialogInterface.dismiss()
            }
            alertBuilder.show()
        }
    }
}
