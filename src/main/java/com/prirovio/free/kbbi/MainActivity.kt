/*
 * Runs the dictionary's main screen: on first start it extracts the bundled data.zip asset into
 * the app's databases directory and relaunches itself, and once offline.db and db3 both exist it
 * wires the query field to OfflineSearch and lists matches. Extraction runs on a background thread
 * that reports to zipHandler on the main looper, which dismisses the progress dialog and either
 * restarts the activity or shows a failure toast. When online and 48 hours have passed since the
 * last saved check, a background thread fetches a version code and posts an update dialog through
 * updateHandler. Back presses close the drawer first, then need a second press within 1.5 seconds.
 */
package com.prirovio.free.kbbi

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.preference.PreferenceManager

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.navigation.NavigationView

import dalvik.system.ZipPathValidator

import app.base.BaseActivity
import app.base.ResultAdapter

import scheduler.UiScheduler
import app.textwatcher.textChanges

import database.BookmarkStore
import query.OfflineSearch

import network.ApiUrls
import network.HttpFetcher

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

import org.json.JSONException
import org.json.JSONObject

class MainActivity : BaseActivity(), NavigationView.OnNavigationItemSelectedListener {
    
    /**
     * Set by the first back press and cleared 1500 ms later, so a second press only exits inside
     * that window.
     */
    private var backPressedOnce = false
    /**
     * Created in showZipDialog before extraction starts, so zipHandler always has a dialog to
     * dismiss.
     */
    private lateinit var zipDialog: ProgressDialog
    private lateinit var prefs: SharedPreferences
    private lateinit var listViewOffline: ListView
    private lateinit var emptyViewOffline: RelativeLayout
    private lateinit var emptyTextOffline: TextView
    private lateinit var editQuery: AppCompatEditText
    private lateinit var actionClear: ImageButton
    private lateinit var navigationView: NavigationView
    /**
     * Always ends with a separator, which is why file paths below are built by plain string
     * concatenation.
     */
    private lateinit var pathDatabase: String
    private lateinit var offlineSearch: OfflineSearch
    private lateinit var bookmarkStore: BookmarkStore
    private lateinit var updateHandler: Handler
    private val context: Context = this

    /**
     * The dialog cannot be cancelled, so it stays up until zipHandler dismisses it. Extraction
     * runs on unzipThread, which a short wrapper thread starts, so the main thread is free to draw
     * the dialog.
     */
    private fun showZipDialog() {
        zipDialog = ProgressDialog(context)
        zipDialog.setMessage(getString(R.string.prepare_database))
        zipDialog.setCancelable(false)
        zipDialog.show()
        
        Thread {
            unzipThread.start()
        }.start()
    }

    /**
     * A Thread object can be started once; showZipDialog is called only from onCreate, so each
     * activity instance starts this at most once.
     */
    private val unzipThread = object : Thread() {
        override fun run() {
            var zipInputStream: ZipInputStream? = null
            try {
                val dir = File(pathDatabase)
                if (!dir.exists()) {
                    dir.mkdirs()
                }
                
                zipInputStream = ZipInputStream(assets.open("data.zip"))
                
                // Clear ZipPathValidator callback here
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    // Clearing the callback removes any platform validator on entry names, so
                    // checkPathInside below is the check applied to each entry.
                    ZipPathValidator.clearCallback()
                }
                var zipEntry: ZipEntry? = zipInputStream.nextEntry
                
                while (zipEntry != null) {
                    // Validate path traversal
                    try {
                        // An entry that resolves outside the directory makes run return here; the
                        // finally block still closes the stream, and no message is sent.
                        checkPathInside(File(pathDatabase, zipEntry.name), pathDatabase)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        return
                    }
                    
                    if (!zipEntry.isDirectory) {
                        // Because pathDatabase ends in a separator, this is the same path that
                        // checkPathInside just verified.
                        val fileOutputStream = FileOutputStream(pathDatabase + zipEntry.name)
                        val bufferedOutputStream = BufferedOutputStream(fileOutputStream, 2048)
                        val buffer = ByteArray(2048)
                        var count: Int
                        
                        try {
                            // ZipInputStream.read returns -1 at the end of the current entry, so
                            // only this entry's bytes are copied; a 5000-byte entry is read as
                            // 2048, 2048 and 904 bytes.
                            while (zipInputStream.read(buffer, 0, 2048).also { count = it } != -1) {
                                bufferedOutputStream.write(buffer, 0, count)
                            }
                            
                            bufferedOutputStream.flush()
                        } finally {
                            bufferedOutputStream.close()
                        }
                    } else {
                        val entryDir = File(pathDatabase + zipEntry.name)
                        if (!entryDir.isDirectory) {
                            entryDir.mkdirs()
                        }
                    }
                    
                    // Closing the entry before nextEntry moves the stream past any unread bytes to
                    // the next header.
                    zipInputStream.closeEntry()
                    // Clear ZipPathValidator again after each entry
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        ZipPathValidator.clearCallback()
                    }
                    zipEntry = zipInputStream.nextEntry
                }
                
                // Sent only after every entry is written without an exception.
                zipHandler.sendEmptyMessage(10)
                
            } catch (e: Exception) {
                // Any I/O failure, including a missing asset, lands here and reports code 1.
                zipHandler.sendEmptyMessage(1)
            } finally {
                zipInputStream?.close()
            }
        }
    }

    /**
     * Runs on the main looper because it dismisses the dialog. Code 10, which is sent after the
     * last entry is written, dismisses it and relaunches; code 1, sent when extraction fails,
     * dismisses it and says so.
     */
    val zipHandler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == 10) {
                zipDialog.dismiss()
                relaunchActivity()
            } else if (msg.what == 1) {
                zipDialog.dismiss()
                showToast(getString(R.string.prepare_database_failed))
            }
        }
    }

    /**
     * Both sides are canonicalized, so "." and ".." segments and symbolic links are resolved
     * before the prefix test. With a destination of /data/app/databases, an entry named ../x
     * becomes /data/app/x and throws.
     */
    private fun checkPathInside(file: File, destDir: String) {
        val destDirCanonicalPath = File(destDir).canonicalPath
        val outputFileCanonicalPath = file.canonicalPath
        if (!outputFileCanonicalPath.startsWith(destDirCanonicalPath)) {
            throw Exception("Unzip security failed, please contact to our email from setting page.")
        }
    }

    /**
     * On API 23 and up it requires an active network whose capabilities include internet access;
     * that capability is declared by the network and is not a verified connection. Older versions
     * fall back to the deprecated connected-or-connecting state.
     */
    private fun isNetworkAvailable(): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val network = connectivityManager.activeNetwork ?: return false
            val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
            return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } else {
            @Suppress("DEPRECATION")
            val networkInfo = connectivityManager.activeNetworkInfo
            @Suppress("DEPRECATION")
            return networkInfo != null && networkInfo.isConnectedOrConnecting
        }
    }

    /**
     * Starts a new MainActivity on a cleared task, so onCreate runs again and now finds both
     * database files. Zero animation resources are passed around both startActivity and finish,
     * which suppresses the transition.
     */
    private fun relaunchActivity() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(Activity.OVERRIDE_TRANSITION_CLOSE, 0, 0)
        } else {
            @Suppress("DEPRECATION")
            overridePendingTransition(0, 0)
        }
        
        val intent = Intent(context, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(Activity.OVERRIDE_TRANSITION_CLOSE, 0, 0)
        } else {
            @Suppress("DEPRECATION")
            overridePendingTransition(0, 0)
        }
        finish()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(Activity.OVERRIDE_TRANSITION_OPEN, 0, 0)
        } else {
            @Suppress("DEPRECATION")
            overridePendingTransition(0, 0)
        }
    }

    /**
     * Runs off the main thread because it performs a network request. The check time is saved only
     * after the response parses and contains the key; a null response or a JSONException saves
     * nothing, so the next onCreate tries again.
     */
    private val updateThread = object : Thread() {
        override fun run() {
            if (isNetworkAvailable()) {
                val urlApp = ApiUrls.UrlProvider.url() + "?success=true"
                val resultApi = HttpFetcher.fetch(urlApp)
                
                if (resultApi != null) {
                    try {
                        val jsonObject = JSONObject(resultApi)
                        // getInt throws JSONException when the key is missing or not numeric,
                        // which skips the time save below.
                        val latestVersionCode = jsonObject.getInt("com.prirovio.free.kbbi")
                        
                        val editor = prefs.edit()
                        // Saved before the version comparison, so the 48-hour wait restarts even
                        // when no newer version is reported.
                        editor.putLong("lastUpdateTime", System.currentTimeMillis())
                        editor.apply()
                        
                        if (latestVersionCode > 22) {
                            // Skips posting when the activity is already finishing, because the
                            // dialog needs a live window.
                            if (!isFinishing) {
                                updateHandler.post(updateDialogRunnable)
                            }
                        }
                    } catch (e: JSONException) {
                        e.message
                    }
                }
            }
        }
    }

    /**
     * Posted through updateHandler, so it runs on the main looper. The dialog is not cancelable,
     * so only its two buttons close it; the positive button passes the details URI to openStore.
     */
    private val updateDialogRunnable = Runnable {
        MaterialAlertDialogBuilder(context)
            .setIcon(R.drawable.ic_app)
            .setCancelable(false)
            .setTitle(getString(R.string.found_new_version))
            .setMessage(getString(R.string.found_new_version_desc))
            .setPositiveButton(getString(R.string.update)) { _, _ ->
                openStore("market://details?id=com.prirovio.free.kbbi")
            }
            .setNegativeButton(getString(R.string.cancel)) { dialog, _ ->
                dialog.dismiss()
            }
            .show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        
        supportActionBar?.title = getString(R.string.kamus)
        
        val drawer: DrawerLayout = findViewById(R.id.drawer_layout)
        val toggle = ActionBarDrawerToggle(
            this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close
        )
        drawer.addDrawerListener(toggle)
        toggle.syncState()
        
        val dataDir = applicationInfo.dataDir
        prefs = PreferenceManager.getDefaultSharedPreferences(context)
        
        listViewOffline = findViewById(R.id.listOffline)
        emptyViewOffline = findViewById(R.id.emptyOffline)
        emptyTextOffline = findViewById(R.id.text_empty_offline)
        editQuery = findViewById(R.id.editQuery)
        actionClear = findViewById(R.id.actionClear)
        navigationView = findViewById(R.id.nav_view)
        
        // For example, a data directory of /data/app gives /data/app/databases/.
        pathDatabase = dataDir + File.separator + "databases" + File.separator
        navigationView.setNavigationItemSelectedListener(this)
        navigationView.setCheckedItem(R.id.nav_kamus)
        
        listViewOffline.visibility = View.GONE
        emptyViewOffline.visibility = View.GONE
        
        actionClear.setOnClickListener {
            editQuery.setText("")
        }
        
        // Bookmark store init
        bookmarkStore = BookmarkStore(context)
        
        // Both files must exist. If either is missing, the whole archive is extracted again and
        // the activity relaunches.
        val offlineDbFile = File(pathDatabase + "offline.db")
        val bookmarkDbFile = File(pathDatabase + "db3")
        
        if (offlineDbFile.exists() && bookmarkDbFile.exists()) {
            // Offline only
            offlineSearch = OfflineSearch(context)
            
            editQuery.textChanges()
                .map { obj: CharSequence -> obj.toString() }
                .filter { text ->
                    if (text.isNotEmpty()) {
                        actionClear.visibility = View.VISIBLE
                    } else {
                        actionClear.visibility = View.INVISIBLE
                    }
                    true
                }
                .debounce(100, TimeUnit.MILLISECONDS, UiScheduler.get())
                .subscribe {
                    val data = offlineSearch.getDataKBBIList(it)
                    
                    if (data.size > 0) {
                        listViewOffline.visibility = View.VISIBLE
                        emptyViewOffline.visibility = View.GONE
                        listViewOffline.adapter = ResultAdapter(context, data)
                    } else {
                        emptyViewOffline.visibility = View.VISIBLE
                        emptyTextOffline.text = getString(R.string.empty, it)
                        listViewOffline.visibility = View.GONE
                    }
                    
                    // An empty query hides the "no results" view even when the search above just
                    // showed it.
                    if (editQuery.text.toString().length <= 0) {
                        emptyViewOffline.visibility = View.GONE
                    }
                }
            
            // UPDATE APP
            if (isNetworkAvailable()) {
                // 48 × 3,600,000 ms = 172,800,000 ms, which is 48 hours. With the default
                // lastUpdateTime of 0, the first online start always checks.
                val updateTimeDelay: Long = 48 * 3600000L
                val lastUpdateTime = prefs.getLong("lastUpdateTime", 0)
                val nextUpdateTime = lastUpdateTime + updateTimeDelay
                
                if (nextUpdateTime < System.currentTimeMillis()) {
                    // updateHandler is assigned only here and before updateThread starts, and
                    // updateDialogRunnable is posted only from that thread, so the handler is set
                    // whenever it is used.
                    updateHandler = Handler(Looper.getMainLooper())
                    updateThread.start()
                }
            }
        } else {
            showZipDialog()
        }
    }

    override fun onBackPressed() {
        val drawer: DrawerLayout = findViewById(R.id.drawer_layout)
        
        when {
            // An open drawer takes priority and does not change backPressedOnce.
            drawer.isDrawerOpen(GravityCompat.START) -> {
                drawer.closeDrawer(GravityCompat.START)
            }
            backPressedOnce -> {
                try {
                    // Delegates to the dispatcher for the normal back handling; any exception is
                    // printed and the activity stays.
                    onBackPressedDispatcher.onBackPressed()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            else -> {
                backPressedOnce = true
                showToast(getString(R.string.back_press))
                // Clears the flag after 1500 ms, so a later press starts the two-press sequence
                // over.
                Handler(Looper.getMainLooper()).postDelayed({ 
                    backPressedOnce = false 
                }, 1500)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The dictionary item is this screen, so selecting it only closes the drawer below.
            R.id.nav_kamus -> { }
            R.id.nav_bookmarks -> openBookmarks()
            R.id.nav_other -> openPublisherStore()
            R.id.nav_rate -> showRateDialog()
        }
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        // Returning true marks the tapped item as selected.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_list -> {
                openBookmarks()
                return true
            }
        }
        // Other menu items go to the default handling.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Any exception from the store, not only a specific type, produces the failure toast instead
     * of propagating.
     */
    fun saveQuery(word: String?, translation: String?) {
        try {
            bookmarkStore.save(word, translation)
            showToast(getString(R.string.notify_bookmark_save))
        } catch (e: Exception) {
            showToast(getString(R.string.notify_bookmark_fail))
        }
    }

    override fun onResume() {
        super.onResume()
        // re-select the dictionary item in the drawer
        if (navigationView.isEnabled) {
            // navigationView is assigned in onCreate, which always runs before onResume, so it is
            // initialized here.
            navigationView.setCheckedItem(R.id.nav_kamus)
        }
    }
}
