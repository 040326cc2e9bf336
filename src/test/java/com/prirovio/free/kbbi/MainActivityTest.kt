/*
 * Robolectric tests of the dictionary screen: first-launch data extraction and restart, search as
 * you type, bookmarking a result, drawer and toolbar navigation, the double back press and the
 * textChanges extension. Searches type into editQuery and then advance the looper clock 200 ms
 * before reading the list, so timed work started by typing has run. Most cases begin with
 * startMain, so the dictionary data is already in the databases folder.
 */
package com.prirovio.free.kbbi

import android.app.ProgressDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import app.textwatcher.textChanges
import com.google.android.material.navigation.NavigationView
import database.BookmarkStore
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val looper get() = shadowOf(Looper.getMainLooper())

    private fun search(main: MainActivity, text: String): ListView {
        main.findViewById<TextView>(R.id.editQuery).text = text
        looper.idleFor(Duration.ofMillis(200))
        return main.findViewById(R.id.listOffline)
    }

    /**
     * Reads the adapter's items directly, the maps whose "word" key holds the entry.
     */
    private fun words(list: ListView) =
        (0 until list.adapter.count).map { (list.adapter.getItem(it) as Map<*, *>)["word"] }

    @Test
    fun firstLaunchExtractsDataAndRestarts() {
        val databases = File(RuntimeEnvironment.getApplication().applicationInfo.dataDir, "databases")
        // The case relies on a fresh app data folder with no offline.db yet.
        assertFalse(File(databases, "offline.db").exists())
        val first = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Exactly one dialog, a progress dialog, must show while the data is prepared.
        val progress = ShadowDialog.getShownDialogs().single() as ProgressDialog
        assertEquals(first.getString(R.string.prepare_database), shadowOf(progress).message)

        val restart = awaitStarted(first)
        // Once the restart intent appears, both databases exist, the progress dialog has closed
        // and the first activity is finishing.
        assertTrue(File(databases, "offline.db").exists() && File(databases, "db3").exists())
        assertFalse(progress.isShowing)
        assertTrue(first.isFinishing)
        assertEquals(MainActivity::class.java.name, restart.component!!.className)
        // Masking with both flags checks that both are set, whatever other flags the intent
        // carries.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK,
            restart.flags and (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))

        val main = Robolectric.buildActivity(MainActivity::class.java, restart).setup().get()
        // The restarted screen opens no dialog of its own, so the shown list still holds only the
        // progress dialog.
        assertEquals(listOf(progress), ShadowDialog.getShownDialogs())
        assertEquals(listOf("kamus"), words(search(main, "kamus")))
    }

    @Test
    fun firstLaunchThatCannotWriteTheDataSaysSo() {
        val databases = File(RuntimeEnvironment.getApplication().applicationInfo.dataDir, "databases")
        databases.deleteRecursively()
        // A plain file named databases takes the folder's place, so writing the data fails.
        databases.writeText("")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val progress = ShadowDialog.getLatestDialog()
        await { !progress.isShowing }
        assertEquals(main.getString(R.string.prepare_database_failed), ShadowToast.getTextOfLatestToast())
        // A failed preparation asks for no restart.
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun searchListsMatchesAsYouType() {
        val main = startMain()
        val empty = main.findViewById<View>(R.id.emptyOffline)
        val clear = main.findViewById<View>(R.id.actionClear)
        // The clear action stays invisible while the box is empty.
        assertEquals(View.INVISIBLE, clear.visibility)

        val list = search(main, "ap")
        // The prefix "ap" yields apel and api in word order.
        assertEquals(listOf("apel", "api"), words(list))
        assertEquals(View.VISIBLE, list.visibility)
        assertEquals(View.VISIBLE, clear.visibility)
        val row = list.adapter.getView(1, null, list)
        assertEquals("api", row.findViewById<TextView>(R.id.word_view).text.toString())
        // The translation view shows the HTML rendered to text.
        assertEquals("api n panas dan cahaya yang keluar dari benda yang terbakar",
            row.findViewById<TextView>(R.id.translation_view).text.toString())

        search(main, "zzz")
        // No match hides the list and shows the empty view, whose text puts the query into the
        // empty string.
        assertEquals(View.GONE, list.visibility)
        assertEquals(View.VISIBLE, empty.visibility)
        assertEquals(main.getString(R.string.empty, "zzz"),
            main.findViewById<TextView>(R.id.text_empty_offline).text.toString())

        // Clearing empties the box and hides the list, the empty view and the clear action.
        clear.performClick()
        looper.idleFor(Duration.ofMillis(200))
        assertEquals("", main.findViewById<TextView>(R.id.editQuery).text.toString())
        assertEquals(View.GONE, list.visibility)
        assertEquals(View.GONE, empty.visibility)
        assertEquals(View.INVISIBLE, clear.visibility)
    }

    @Test
    fun bookmarkButtonSavesTheResult() {
        val main = startMain()
        val list = search(main, "kamus")
        // The button of a freshly bound row saves the word with its raw HTML translation.
        list.adapter.getView(0, null, list).findViewById<View>(R.id.bookmark_button).performClick()
        assertEquals(main.getString(R.string.notify_bookmark_save), ShadowToast.getTextOfLatestToast())
        val saved = BookmarkStore(main).getBookmarks().single()
        assertEquals("kamus", saved["word"])
        assertTrue(saved["translation"]!!.startsWith("<b>kamus</b>"))

        // With db3 gone, the store fails to open, and the screen shows notify_bookmark_fail
        // instead of crashing.
        main.getDatabasePath("db3").delete()
        list.adapter.getView(0, null, list).findViewById<View>(R.id.bookmark_button).performClick()
        assertEquals(main.getString(R.string.notify_bookmark_fail), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun drawerAndToolbarOpenTheirScreens() {
        val main = startMain()
        val drawer = main.findViewById<DrawerLayout>(R.id.drawer_layout)
        val menu = main.findViewById<NavigationView>(R.id.nav_view).menu
        // Each pick opens the drawer without animation, fires the item, lets the slide settle,
        // checks that the drawer closed and returns any started intent.
        fun pick(id: Int): Intent? {
            drawer.openDrawer(GravityCompat.START, false)
            menu.performIdentifierAction(id, 0)
            settle(drawer)
            assertFalse(drawer.isDrawerOpen(GravityCompat.START))
            return shadowOf(main).nextStartedActivity
        }

        // nav_kamus starts nothing, and nav_other opens a market: link.
        assertNull(pick(R.id.nav_kamus))
        assertEquals(BookmarkActivity::class.java.name, pick(R.id.nav_bookmarks)!!.component!!.className)
        val store = pick(R.id.nav_other)!!
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market", store.data!!.scheme)

        // nav_rate starts nothing itself; its dialog's positive button opens this package's
        // details page.
        assertNull(pick(R.id.nav_rate))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        looper.idle()
        assertEquals("market://details?id=com.prirovio.free.kbbi",
            shadowOf(main).nextStartedActivity.data.toString())

        shadowOf(main).clickMenuItem(R.id.action_list)
        assertEquals(BookmarkActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        // With checkActivities on, Robolectric throws ActivityNotFoundException for intents that
        // no activity resolves, so the store link turns into the google_play_not_found toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        pick(R.id.nav_other)
        assertEquals(main.getString(R.string.google_play_not_found), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun backClosesDrawerThenNeedsASecondPress() {
        val main = startMain()
        val drawer = main.findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.openDrawer(GravityCompat.START, false)
        main.onBackPressed()
        settle(drawer)
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        // The first press only closed the drawer, so no toast was shown.
        assertNull(ShadowToast.getLatestToast())

        // The next press only warns with back_press. After 1.6 s the warning has lapsed, so one
        // press warns again, and only a second press soon after finishes the screen.
        main.onBackPressed()
        assertEquals(main.getString(R.string.back_press), ShadowToast.getTextOfLatestToast())
        looper.idleFor(Duration.ofMillis(1600))
        main.onBackPressed()
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun textChangesEmitsCurrentThenWholeTextUntilDisposed() {
        val view = TextView(RuntimeEnvironment.getApplication())
        view.text = "a"
        val seen = ArrayList<String>()
        // textChanges emits the current text on subscribe, then the whole text after each change,
        // append included. After dispose, further changes go unseen.
        val disposable = view.textChanges().subscribe { seen.add(it.toString()) }
        view.text = "ab"
        view.append("c")
        disposable.dispose()
        view.text = "x"
        assertEquals(listOf("a", "ab", "abc"), seen)
    }
}
