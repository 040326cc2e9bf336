/*
 * Robolectric tests of the bookmark screen, each reaching it as a user would. Words are saved
 * through MainActivity.saveQuery, the toolbar's list action is clicked, and the recorded intent is
 * built into a BookmarkActivity. Rows are read by binding fresh views from the adapter of the
 * single BookmarkFragment's ListView. Filtering and deleting deliver their results later, so
 * checks wait with await. Each delete is checked against BookmarkStore as well, because the list
 * and db3 must agree.
 */
package com.prirovio.free.kbbi

import android.content.ClipboardManager
import android.content.Intent
import android.database.DataSetObserver
import android.os.Looper
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import app.base.BookmarkFragment
import com.google.android.material.navigation.NavigationView
import database.BookmarkStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class BookmarkActivityTest {

    private val looper get() = shadowOf(Looper.getMainLooper())

    /** Bookmarks the words from the dictionary screen, then opens the bookmark screen from its toolbar. */
    private fun openBookmarks(vararg words: String): BookmarkActivity {
        val main = startMain()
        // Each translation is HTML such as <b>api</b> <i>arti</i> api, which the list shows
        // stripped as "api arti api".
        words.forEach { main.saveQuery(it, "<b>$it</b> <i>arti</i> $it") }
        shadowOf(main).clickMenuItem(R.id.action_list)
        // The click only records the intent. Building the screen from that intent gives it exactly
        // what MainActivity sent.
        val intent = shadowOf(main).nextStartedActivity
        val screen = Robolectric.buildActivity(BookmarkActivity::class.java, intent).setup().get()
        // Runs what setup posted to the main looper before the screen is checked.
        looper.idle()
        return screen
    }

    /**
     * This overloads the standard listOf by parameter type; calls with strings still reach
     * kotlin.collections.listOf. single() fails unless the screen holds exactly one fragment.
     */
    private fun listOf(screen: BookmarkActivity) =
        (screen.supportFragmentManager.fragments.single() as BookmarkFragment).listView

    private fun searchViewOf(screen: BookmarkActivity) =
        screen.findViewById<Toolbar>(R.id.app_bar).menu.findItem(R.id.search).actionView as SearchView

    /**
     * Binds each position to a new view and joins the texts as "word: translation", so the
     * comparisons also check the adapter's order.
     */
    private fun shown(list: ListView) = (0 until list.adapter.count).map {
        list.adapter.getView(it, null, list).let { row ->
            row.findViewById<TextView>(R.id.bookmark_word_view).text.toString() + ": " +
                row.findViewById<TextView>(R.id.bookmark_translation_view).text
        }
    }

    private fun emptyText(list: ListView) = (list.emptyView as TextView).text.toString()

    /**
     * Clicks a row's more button, then picks an item from the latest popup. As the tests below use
     * them, item 0 copies, 1 shares and 2 deletes. getChildAt counts visible children, so row 0 is
     * the top row.
     */
    private fun popupItem(list: ListView, row: Int, item: Int) {
        list.getChildAt(row).findViewById<android.view.View>(R.id.more_button).performClick()
        val menu = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as ListView
        menu.performItemClick(null, item, 0)
        looper.idle()
    }

    @Test
    fun listsBookmarksOrSaysThereAreNone() {
        val none = listOf(openBookmarks())
        assertEquals(0, none.adapter.count)
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.empty_bookmark_data), emptyText(none))

        val list = listOf(openBookmarks("api", "kamus"))
        // kamus was saved last, so it comes first.
        assertEquals(listOf("kamus: kamus arti kamus", "api: api arti api"), shown(list))
    }

    @Test
    fun searchViewFiltersByWordOrTranslationInAnyCase() {
        val screen = openBookmarks("api", "kamus", "apel")
        val list = listOf(screen)
        val search = searchViewOf(screen)

        // Matching ignores case and looks at both word and translation: "AP" keeps apel and api,
        // and "ARTI KAMUS" matches only kamus's translation.
        search.setQuery("AP", false)
        await { list.adapter.count == 2 }
        assertEquals(listOf("apel: apel arti apel", "api: api arti api"), shown(list))
        search.setQuery("ARTI KAMUS", false)
        await { list.adapter.count == 1 }

        search.setQuery("zzz", false)
        await { list.adapter.count == 0 }
        // When nothing matches, the empty view shows empty_search_result with the query.
        assertEquals(screen.getString(R.string.empty_search_result, "zzz"), emptyText(list))

        search.setQuery("", false)
        await { listOf(screen).adapter.count == 3 }
    }

    @Test
    fun rowPopupCopiesSharesAndDeletes() {
        val screen = openBookmarks("api", "kamus")
        val list = listOf(screen)

        // Copy puts the stripped translation on the clipboard, not the word.
        popupItem(list, 0, 0)
        val clipboard = screen.getSystemService(ClipboardManager::class.java)
        assertEquals("kamus arti kamus", clipboard.primaryClip!!.getItemAt(0).text.toString())

        popupItem(list, 0, 1)
        val chooser = shadowOf(screen).nextStartedActivity
        // The chooser carries the ACTION_SEND intent in EXTRA_INTENT, and the shared text is
        // stripped as well.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("kamus arti kamus", send.getStringExtra(Intent.EXTRA_TEXT))

        // Delete removes the top row from the list and from the store.
        popupItem(list, 0, 2)
        assertEquals(listOf("api: api arti api"), shown(list))
        assertEquals(listOf("api"), BookmarkStore(screen).getBookmarks().map { it["word"] })
    }

    @Test
    fun deletingDuringOrAfterASearchKeepsListAndStoreInStep() {
        val screen = openBookmarks("api", "kamus", "apel")
        val list = listOf(screen)
        val search = searchViewOf(screen)
        search.setQuery("ap", false)
        await { list.adapter.count == 2 }
        // The filtered list shows apel and then api, so this deletes apel.
        popupItem(list, 0, 2)
        search.setQuery("a", false)
        // Waiting for a count other than 1 skips the stale filtered list. The new filter must read
        // the store without apel, which leaves kamus and api.
        await { list.adapter.count != 1 }
        assertEquals(listOf("kamus: kamus arti kamus", "api: api arti api"), shown(list))

        var published = false
        // Clearing the query leaves the count at 2, the same as before, so a count cannot show
        // that the full list has arrived; the observer flags the next publish instead.
        list.adapter.registerDataSetObserver(object : DataSetObserver() {
            override fun onChanged() { published = true }
        })
        search.setQuery("", false)
        await { published }
        // Deleting the top row of the unfiltered list removes kamus from both the list and the
        // store.
        popupItem(list, 0, 2)
        assertEquals(listOf("api: api arti api"), shown(list))
        assertEquals(listOf("api"), BookmarkStore(screen).getBookmarks().map { it["word"] })
    }

    @Test
    fun deleteAllAsksThenEmptiesTheStore() {
        val empty = openBookmarks()
        // With nothing saved, delete-all only shows a toast and opens no confirmation dialog.
        shadowOf(empty).clickMenuItem(R.id.delete_menu_item)
        assertEquals(empty.getString(R.string.empty_bookmark_data), ShadowToast.getTextOfLatestToast())
        assertFalse(ShadowDialog.getLatestDialog() is AlertDialog)

        val screen = openBookmarks("api", "kamus")
        shadowOf(screen).clickMenuItem(R.id.delete_menu_item)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // Cancelling keeps both bookmarks.
        looper.idle()
        assertEquals(2, BookmarkStore(screen).getBookmarks().size)

        shadowOf(screen).clickMenuItem(R.id.delete_menu_item)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The success toast marks the end of the deletion, so the wait ends there before the
        // store, the list and the dialog are checked.
        await { ShadowToast.getTextOfLatestToast() == screen.getString(R.string.msg_success_delete_list) }
        assertTrue(BookmarkStore(screen).isEmpty())
        assertEquals(0, listOf(screen).adapter.count)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun drawerGoesHomeRatesOrOpensTheStore() {
        val screen = openBookmarks()
        // Here the drawer's id is activity_main, while the dictionary screen's drawer is
        // drawer_layout.
        val drawer = screen.findViewById<DrawerLayout>(R.id.activity_main)
        val menu = screen.findViewById<NavigationView>(R.id.nav_menu).menu

        // nav_rate shows a dialog whose message is rate_desc, and nav_publisher_store starts an
        // ACTION_VIEW intent.
        menu.performIdentifierAction(R.id.nav_rate, 0)
        assertEquals(screen.getString(R.string.rate_desc),
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
        menu.performIdentifierAction(R.id.nav_publisher_store, 0)
        assertEquals(Intent.ACTION_VIEW, shadowOf(screen).nextStartedActivity.action)

        drawer.openDrawer(GravityCompat.START, false)
        // Back with the drawer open only closes the drawer; the screen stays.
        screen.onBackPressed()
        settle(drawer)
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        assertFalse(screen.isFinishing)

        // Home starts MainActivity and finishes this screen.
        menu.performIdentifierAction(R.id.nav_home, 0)
        assertEquals(MainActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        assertTrue(screen.isFinishing)
    }
}
