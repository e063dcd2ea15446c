/*
 * Hosts the main screen: a toolbar with a search box, a navigation drawer, a three-tab pager and a
 * banner, plus a mini player that is inserted above the pager while a song plays. Typed text is
 * debounced before suggestions are fetched from searchModel, and each new suggestion list is
 * turned into a cursor for suggestionAdapter. Event observers and the network listener are added
 * in onResume and removed in onPause, so app-wide events and connectivity changes reach this
 * screen only while it is resumed. On each resume it also checks whether another package should be
 * opened instead of this one.
 */
package com.ixbelor.pro.ui

import android.Manifest
import android.app.AlertDialog
import android.app.SearchManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.GravityCompat
import androidx.core.view.children
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayoutMediator
import com.ixbelor.pro.R
import com.ixbelor.pro.adapter.SuggestionCursorAdapter
import com.ixbelor.pro.adapter.ViewPagerAdapter
import com.ixbelor.pro.databinding.ActivityMainBinding
import com.ixbelor.pro.ext.getComponents
import com.ixbelor.pro.ext.hideKeyboard
import com.ixbelor.pro.ext.invisible
import com.ixbelor.pro.ext.visible
import com.ixbelor.pro.ui.fragments.PolicyDialogFragment
import com.ixbelor.pro.ui.views.MiniPlayerView
import com.ixbelor.pro.utils.Events
import com.ixbelor.pro.utils.RateDialog
import com.ixbelor.pro.viewmodel.SearchModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.schabi.newpipe.extractor.services.youtube.linkHandler.YoutubeStreamLinkHandlerFactory
import pub.devrel.easypermissions.EasyPermissions
import team.androider.library.NotificationCenter
import timber.log.Timber
import kotlin.coroutines.CoroutineContext

/**
 * Acting as a CoroutineScope on Dispatchers.Main means any launch here runs on the UI thread, so
 * coroutines can read and write view state and listener fields directly.
 */
class MainActivity : AppCompatActivity(), NotificationCenter.Delegate, EasyPermissions.PermissionCallbacks, CoroutineScope {

    lateinit var binding : ActivityMainBinding
    
    /**
     * Assigned in onCreateOptionsMenu, not in onCreate, so it must not be used before the menu
     * exists; the suggestion callback only uses it after a suggestion is chosen from that menu's
     * search box.
     */
    private lateinit var searchView : SearchView
    private lateinit var networkChangeReceiver : BroadcastReceiver
    /**
     * Created in onCreate and handed to searchView in onCreateOptionsMenu; the menu is built after
     * onCreate, so this is always initialized by then.
     */
    lateinit var suggestionAdapter: SuggestionCursorAdapter
    private val adapter by lazy { ViewPagerAdapter(this) }

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main

    /**
     * Network Listener
     */
    private val mNetworkCallback: ConnectivityManager.NetworkCallback = object : ConnectivityManager.NetworkCallback() {
        // A newly available network triggers a reset of lazyManager, and a lost one does too; only
        // a loss shows a message.
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            getComponents().utils.lazyManager.reset()
        }

        override fun onLost(network: Network) {
            super.onLost(network)
            getComponents().utils.lazyManager.reset()
            Snackbar.make(
                findViewById(android.R.id.content),
                R.string.internet_connection_message,
                Snackbar.LENGTH_LONG
            )
                .show()
        }
    }

    /**
     * Passed with the storage permission request so onPermissionsDenied can tell this request
     * apart from others before offering a retry.
     */
    private val PERMISSION_REQUEST_CODE = 3

    /**
     * Search View model to handle all behavior about search
     */
    internal val searchModel : SearchModel by viewModel()

    /**
     * rate dialog
     */
    private val rateDialog : RateDialog by inject()

    /*---------------------------***********************************************-----------------------*/

    /*---------------------------*** Lifecycle Methods and Override Methods ******-------------------------------------------------------*/

    /*---------------------------***********************************************-----------------------*/

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The binding must be inflated before setContentView and before any other step here
        // touches binding fields.
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        //initialize ads admob
        getComponents().adsLoader.adsInitialize()

        //setup toolbar
        binding.toolbar.title = getString(R.string.app_name)
        // Must come before supportActionBar is used below, otherwise supportActionBar is still
        // null and the home button is never enabled.
        setSupportActionBar(binding.toolbar)

        //setup tab
        setupTabLayout()

        //rate dialog
        rateDialog.showRateDialog(this)

        //load banner
        loadBanner()

        if (!getComponents().utils.isNetworkAvailable)
            Snackbar.make(findViewById(android.R.id.content), R.string.internet_connection_message, Snackbar.LENGTH_LONG)
                .show()

        //drawer layout
        val toggle = ActionBarDrawerToggle(this, binding.drawerLayout, R.string.open, R.string.close)
        binding.drawerLayout.addDrawerListener(toggle)
        toggle.syncState()
        toggle.drawerArrowDrawable.color = resources.getColor(R.color.white)
        // Shows the home button that the toggle draws as the drawer icon; its clicks arrive in
        // onOptionsItemSelected as android.R.id.home.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        binding.mainNavigationView.setNavigationItemSelectedListener {
            when (it.itemId) {
                R.id.nav_channel -> getComponents().drawerOptions.joinTelegram()
                R.id.nav_privacy -> {
                    val dialog = PolicyDialogFragment()
                    dialog.show(supportFragmentManager, "PolicyDialogFragment")
                }
                R.id.nav_rate -> getComponents().drawerOptions.rateApp()
                R.id.nav_share -> getComponents().drawerOptions.shareGpURL()
                R.id.nav_download_path -> showDownloadPathInfo()
            }
            binding.drawerLayout.closeDrawers()
            // Returning false leaves the tapped drawer item unselected, so the same item can be
            // tapped again; the drawer closes for every item, even unhandled ones.
            false
        }

        //suggestion for searching
        suggestionAdapter =
            SuggestionCursorAdapter(this, null) {
                // Passing true submits the query, so choosing a suggestion goes through
                // onQueryTextSubmit just like pressing search.
                searchView.setQuery(it, true)
                binding.toolbar
                    .collapseActionView()
                // Results are shown on tab 0, so the pager is moved back there if another tab is
                // open.
                if (binding.pager.currentItem != 0)
                    binding.pager.currentItem = 0
            }
        //observing list suggestion for swap cursor
        searchModel.suggestionResult.observe(this) {
            Timber.d("LIST -> $it")
            // Each row is (index, text) in the order of the adapter's column names; for ["a", "b"]
            // the rows are (0, "a") and (1, "b"), giving every row a distinct first column.
            val suggestions = MatrixCursor(SuggestionCursorAdapter.columnNames)
            for ((index, item) in it.withIndex())
                suggestions.addRow(arrayOf(index, item))
            suggestionAdapter.swapCursor(suggestions)
        }

    }

    private fun setupTabLayout(){

        // Tabs map by position: 0 is search, 1 music, 2 videos; any position past 2 would get a
        // tab with no text.
        binding.pager.adapter = adapter
        // Keeps the library tabs alive from the start, as they queue the progress work of downloads.
        binding.pager.offscreenPageLimit = 2

        //sync pager and adapter
        TabLayoutMediator(binding.tabLayout, binding.pager) { tab, position ->
            when (position) {
                0 -> {
                    tab.text = getString(R.string.title_search)
                }
                1 -> {
                    tab.text = getString(R.string.title_music)
                }
                2 -> {
                    tab.text = getString(R.string.title_videos)
                }
            }
        }.attach()

    }

    private fun loadBanner() {
        getComponents().adsLoader.loadBanner(binding.adViewContainer)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Hands the raw result to EasyPermissions, which then calls onPermissionsGranted or
        // onPermissionsDenied below.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    private fun checkPermission() {
        // Called on the checkPermission event and again from the retry action after a denial.
        if (EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Timber.d("Permission already granted")
        } else {
            EasyPermissions.requestPermissions(
                this,
                getString(R.string.permission_denied_message),
                PERMISSION_REQUEST_CODE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        }
    }

    /**
     * Shows the same message for any granted request; requestCode is not checked here.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        Snackbar.make(findViewById(android.R.id.content), R.string.permission_granted_message, Snackbar.LENGTH_LONG)
            .show()
    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        getComponents().utils.analyticsLogger("denied_download_permission", "user denied download permission")
        // The denial is logged for every request, but the retry message only appears for the
        // storage request made in checkPermission.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            Snackbar.make(findViewById(android.R.id.content), R.string.permission_try_message, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.permission_try_again) { checkPermission() }
                .show()

        }
    }

    override fun onResume() {
        super.onResume()
        // Each observer added here has a matching removal in onPause, keeping the two lists in
        // step so events are delivered only while the screen is resumed.
        NotificationCenter.addObserver(this, Events.checkPermission)
        NotificationCenter.addObserver(this, Events.streamingExtractionError)
        NotificationCenter.addObserver(this, Events.timeoutError)
        NotificationCenter.addObserver(this, Events.packageNameNotFoundException)
        NotificationCenter.addObserver(this, Events.songPlayingDidStarted)
        NotificationCenter.addObserver(this, Events.songPlayingDidReset)

        // The default network callback needs API 24 (N), so older devices fall back to a
        // connectivity broadcast receiver.
        if (SDK_INT >= Build.VERSION_CODES.N)
            registerConnectivityManager()
        else {
            // A new receiver is built on each resume and stored in the field so onPause can
            // unregister the same instance.
            networkChangeReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    getComponents().utils.lazyManager.reset()
                }
            }
            val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
            registerReceiver(networkChangeReceiver, filter)
        }

        // Runs on every resume, so returning to the screen repeats the package check.
        checkUpdates()
    }

    override fun onPause() {
        NotificationCenter.removeObserver(this, Events.checkPermission)
        NotificationCenter.removeObserver(this, Events.streamingExtractionError)
        NotificationCenter.removeObserver(this, Events.timeoutError)
        NotificationCenter.removeObserver(this, Events.packageNameNotFoundException)
        NotificationCenter.removeObserver(this, Events.songPlayingDidStarted)
        NotificationCenter.removeObserver(this, Events.songPlayingDidReset)

        // Chooses the same branch as onResume on the same device, so whatever onResume registered
        // is what gets removed here.
        if (SDK_INT >= Build.VERSION_CODES.N)
            unRegisterConnectivityManager()
        else
            unregisterReceiver(networkChangeReceiver)
        super.onPause()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu, menu)
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        // Re-run whenever the menu is invalidated, for example when the search box loses focus, so
        // searchView then points at the new menu's view.
        searchView = menu?.findItem(R.id.search_view)?.actionView as SearchView
        searchView.apply {
            suggestionsAdapter = suggestionAdapter
            setSearchableInfo(searchManager.getSearchableInfo(componentName))
            // Without this the expanded search box is limited to a default width instead of
            // filling the toolbar.
            maxWidth = Int.MAX_VALUE
            setIconifiedByDefault(true)
            setOnQueryTextListener(object : SearchView.OnQueryTextListener {

                // Holds the last text seen by onQueryTextChange; the debounce compares against it,
                // and it starts empty.
                var tempText = ""

                override fun onQueryTextSubmit(query: String?): Boolean {
                    // getId throws when the query is not a stream link, so the catch branch is the
                    // path for ordinary text; a parsed link only clears results and does nothing
                    // else.
                    return try {
                        //check if url
                        YoutubeStreamLinkHandlerFactory.getInstance().getId(query)
                        searchModel.clearResults()
                        true
                    } catch (e: Exception) {
                        // Ordinary text such as "rock songs" makes getId throw, which switches to
                        // the search tab, runs the search and closes the keyboard.
                        if (binding.pager.currentItem != 0)
                            binding.pager.currentItem  = 0
                        searchModel.search(query!!)
                        this@apply.hideKeyboard()
                        this@apply.clearFocus()
                        true
                    }
                }

                override fun onQueryTextChange(newText: String?): Boolean {
                    if (newText == null)
                        return false
                    // Repeated callbacks with unchanged text are ignored, so they do not start
                    // another delayed fetch.
                    if (newText == tempText)
                        return false
                    // Texts of two characters or fewer clear the suggestion list; "ab" clears,
                    // while "abc" waits to fetch.
                    if (newText.length <= 2) {
                        tempText = newText
                        suggestionAdapter.swapCursor(null)
                        return  false
                    }
                    tempText = newText
                    // A 500 ms debounce: typing "abc" and then "abcd" within that time starts two
                    // coroutines, but when the first wakes tempText is "abcd", so only the second
                    // fetches.
                    launch {
                        delay(500)
                        if (newText != tempText)
                            return@launch
                        searchModel.fetchSuggestionList(newText)
                    }
                    return true
                }

            })

            setOnQueryTextFocusChangeListener { _, hasFocus ->
                if (!hasFocus) {
                    // Losing focus rebuilds the menu, which collapses the search box and brings
                    // the tabs back; while it has focus the tabs are hidden.
                    invalidateOptionsMenu()
                    binding.tabLayout.visible()
                }
                else
                    binding.tabLayout.invisible()
            }
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem) =
        when (item.itemId) {
            android.R.id.home -> {
                // The drawer opens from the start edge; every other item goes to the default
                // handling.
                binding.drawerLayout.openDrawer(GravityCompat.START)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }

    override fun onBackPressed() {
        // Back closes an open drawer first and only leaves the screen when the drawer is already
        // closed.
        if (binding.drawerLayout.isDrawerOpen(GravityCompat.START)) {
            binding.drawerLayout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    /*---------------------------***********************************************-----------------------*/

    /*---------------------------*** Util Methods ******-------------------------------------------------------*/

    /*---------------------------***********************************************-----------------------*/

    /**
     * notify user about download path
     */
    private fun showDownloadPathInfo() {
        AlertDialog.Builder(this).apply {
            setTitle(R.string.drawer_path)
            setMessage(R.string.download_folder_path)
            setPositiveButton(android.R.string.yes) { dialog, _ -> dialog.dismiss() }
        }.show()
    }

    /**
     * opens the active package if installed, otherwise asks the user to get the new app
     */
    private fun checkUpdates() {
        // Nothing happens if no package name is stored, or if the stored name is this app's own
        // package.
        val activePackageName = getComponents().sharedSaver.activePackageName
        if (activePackageName != null) {
            Timber.d(activePackageName)
            if (packageName == activePackageName)
                return
            try {
                // Throws NameNotFoundException when the package is missing, which leads to the
                // update dialog; if it is installed but has no launch intent, nothing happens.
                packageManager.getApplicationInfo(activePackageName, 0)
                val intent = packageManager.getLaunchIntentForPackage(activePackageName)
                if (intent != null)
                    startActivity(intent)
            } catch (e: PackageManager.NameNotFoundException) {
                getComponents().utils.createAlertDialog(
                    getString(R.string.update_message),
                    getString(R.string.update_title),
                    this,
                    {
                        // Runs from the dialog's action with the same stored package name that was
                        // not found.
                        getComponents().utils.goToNewApp(activePackageName)
                    },
                    false
                )
            }
        }
    }

    /**
     * register connectivity manager
     */
    fun registerConnectivityManager() {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Paired with unRegisterConnectivityManager in onPause; both use the same mNetworkCallback
        // instance.
        connectivityManager.registerDefaultNetworkCallback(mNetworkCallback)
    }

    /**
     * unregister connectivity manager
     */
     fun unRegisterConnectivityManager() {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        connectivityManager.unregisterNetworkCallback(mNetworkCallback)
    }

    /*---------------------------***********************************************-----------------------*/

    /*---------------------------*** Event Methods ******-------------------------------------------------------*/

    /*---------------------------***********************************************-----------------------*/

    override fun didReceivedNotification(notificationId: Int, vararg args: Any?) {
        when (notificationId) {
            Events.checkPermission -> {
                checkPermission()
            }
            Events.streamingExtractionError, Events.timeoutError, Events.packageNameNotFoundException -> {
                // The first argument must be an Int string resource id for the message, or the
                // cast fails.
                Snackbar.make(findViewById(android.R.id.content), args[0] as Int, Snackbar.LENGTH_LONG)
                    .show()
            }
            Events.songPlayingDidStarted -> {
                // A new view is created on every start event, but it shares the fixed id
                // R.id.mini_player with any mini player already shown.
                val view = MiniPlayerView(this).apply {
                    id = R.id.mini_player
                }
                ConstraintSet().apply {
                    try {
                        //check view is already added
                        binding.container.children.first { it.id == R.id.mini_player }
                    } catch (e: Exception) {
                        binding.container.addView(view)
                    }

                    // Cloning after the add lets the constraint set include the view, and the
                    // constraints below are keyed by id, so they apply to whichever mini player is
                    // present.
                    clone(binding.container)
                    connect(view.id, ConstraintSet.TOP, binding.appBarLayout.id, ConstraintSet.BOTTOM)
                    connect(view.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
                    connect(view.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
                    // The pager is moved below the mini player so the two do not overlap.
                    connect(binding.pager.id, ConstraintSet.TOP, view.id, ConstraintSet.BOTTOM)
                    // Match-constraint width spans the view from start to end.
                    constrainWidth(view.id, ConstraintSet.MATCH_CONSTRAINT)
                    applyTo(binding.container)
                }
                
                // When the player's animation ends it is removed and the pager is attached again
                // directly under the app bar, restoring the layout used before playback.
                view.onAnimationEnd = {
                    binding.container.removeView(view)
                    ConstraintSet().apply {
                        clone(binding.container)
                        connect(binding.pager.id, ConstraintSet.TOP, binding.appBarLayout.id, ConstraintSet.BOTTOM)
                        applyTo(binding.container)
                    }
                }
            }
        }
    }

}
