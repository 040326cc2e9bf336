/*
 * Shows saved bookmarks as a searchable list, where each row is a map read from BookmarkStore with
 * "id", "word" and "translation" keys, and offers copy, share and delete actions on each row.
 * onAttach loads the bookmarks and wraps them in BookmarkAdapter. Text typed in the SearchView
 * runs the adapter's SearchFilter, whose publishResults swaps both the rows shown and, for the
 * current adapter, the fragment's data field. Clearing the query, or finishing a delete-all,
 * reloads the store and installs a new adapter. publishResults reads emptyView and searchView,
 * which are set in onViewCreated and onCreateOptionsMenu.
 */
package app.base

import android.app.ProgressDialog
import android.app.SearchManager
import android.content.Context
import android.graphics.Color
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.SearchView
import androidx.core.text.HtmlCompat
import androidx.core.view.MenuItemCompat
import androidx.fragment.app.ListFragment
import com.prirovio.free.kbbi.BookmarkActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import database.BookmarkStore
import java.util.HashMap
import java.util.Locale

/**
 * Covers the deprecated AsyncTask, ProgressDialog, MenuItemCompat.getActionView and
 * setHasOptionsMenu calls used below.
 */
@Suppress("DEPRECATION")
class BookmarkFragment : ListFragment(), SearchView.OnQueryTextListener {

    /**
     * Set only when the host context is a BookmarkActivity, and most members below dereference it
     * with !!.
     */
    private var activity: BookmarkActivity? = null
    private lateinit var bookmarkStore: BookmarkStore
    private lateinit var adapter: BookmarkAdapter
    private lateinit var searchView: SearchView
    /**
     * Rows the fragment is working with. It is replaced on every reload and by publishResults, so
     * it may point at a filtered copy rather than the store's full list.
     */
    private var data: ArrayList<HashMap<String, String>>? = null
    private lateinit var emptyView: View

    /**
     * Confirming starts DeleteAllTask, while cancelling only closes the dialog and leaves the
     * store untouched.
     */
    private fun showDeleteDialog() {
        MaterialAlertDialogBuilder(activity!!)
            .setIcon(R.drawable.ic_delete_black_48dp)
            .setTitle(getString(R.string.title_delete_favorite))
            .setMessage(getString(R.string.message_delete_favorite))
            .setPositiveButton(getString(R.string.label_ok)) { _, _ ->
                DeleteAllTask().execute()
            }
            .setNegativeButton(getString(R.string.label_cancel)) { dialog, _ ->
                dialog.cancel()
            }
            .show()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is BookmarkActivity) {
            this.activity = context
        }

        // If the host is not a BookmarkActivity, activity is still null here and is passed on as
        // null.
        bookmarkStore = BookmarkStore(activity)

        data = bookmarkStore.getBookmarks()
        adapter = BookmarkAdapter(activity, data)
        listAdapter = adapter
    }

    /**
     * Cached in each row's tag, so a recycled row reuses its three child views without calling
     * findViewById again.
     */
    private inner class RowHolder {
        var wordView: TextView? = null
        var translationView: TextView? = null
        var moreButton: ImageButton? = null
    }

    private inner class BookmarkAdapter(
        private val context: Context?,
        private val originalData: ArrayList<HashMap<String, String>>?
    ) : BaseAdapter(), Filterable {

        /**
         * Starts as the very same list object as originalData, so until a filter publishes, a
         * change to one list shows in the other.
         */
        private var filteredData: ArrayList<HashMap<String, String>>? = originalData
        private val searchFilter = SearchFilter()
        /**
         * Taken from the fragment's activity rather than the context parameter.
         */
        private val inflater: LayoutInflater =
            activity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        override fun getCount() = filteredData!!.size

        override fun getItem(position: Int): Any = filteredData!![position]

        /**
         * The id is only the position, so it changes when filtering reorders or drops rows.
         */
        override fun getItemId(position: Int) = position.toLong()

        override fun getFilter(): Filter = searchFilter

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

            val rowView: View
            val holder: RowHolder

            // A null convertView means a fresh row, so it is inflated and given a holder.
            // Otherwise the holder is read back from the recycled row's tag.
            if (convertView == null) {
                rowView = inflater.inflate(R.layout.bookmark_item, parent, false)
                holder = RowHolder()
                holder.wordView = rowView.findViewById(R.id.bookmark_word_view)
                holder.translationView = rowView.findViewById(R.id.bookmark_translation_view)
                holder.moreButton = rowView.findViewById(R.id.more_button)
                rowView.tag = holder
            } else {
                rowView = convertView
                holder = convertView.tag as RowHolder
            }

            val item = getItem(position) as HashMap<String, String>
            // Both keys must be present in every row map, or the !! throws during binding.
            val word = item["word"]!!
            val translation = item["translation"]!!

            // A predicate of it <= ' ' strips control characters as well as spaces from both ends.
            holder.wordView!!.text = word.trim { it <= ' ' }

            val styledTranslation = translation.trim()
            // Parsing twice renders markup that was stored entity-escaped. For example,
            // "&lt;b&gt;kata&lt;/b&gt;" first becomes the plain text "<b>kata</b>", and the second
            // parse turns that into bold "kata".
            val trans = HtmlCompat.fromHtml(styledTranslation, HtmlCompat.FROM_HTML_MODE_LEGACY)
            holder.translationView!!.text = HtmlCompat.fromHtml(trans.toString(), HtmlCompat.FROM_HTML_MODE_LEGACY)

            // Show a popup menu with "Share", "Delete", and "Copy" options
            holder.moreButton!!.setOnClickListener { view ->
                showPopupMenu(translation, word, position, this, view)
            }

            return rowView
        }

        /**
         * Shows a popup menu for the current bookmark item
         */
        private fun showPopupMenu(
            translation: String,
            word: String,
            position: Int,
            adapter: BookmarkAdapter,
            view: View
        ) {
            // The adapter is built with the fragment's activity as context, so this !! depends on
            // that activity being set.
            val popupMenu = PopupMenu(context!!, view)
            popupMenu.menuInflater.inflate(R.menu.item_popup_menu, popupMenu.menu)

            // Try to display icons
            try {
                // Reaches the popup's private helper by reflection and calls
                // setForceShowIcon(true) on it, so menu icons are drawn. Any exception is only
                // printed, and the menu still opens without icons.
                val popup = PopupMenu::class.java.getDeclaredField("mPopup")
                popup.isAccessible = true
                val menuPopupHelper = popup.get(popupMenu)
                val classPopupHelper = menuPopupHelper.javaClass
                val setForceIcons = classPopupHelper.getDeclaredMethod(
                    "setForceShowIcon",
                    Boolean::class.javaPrimitiveType
                )
                setForceIcons.invoke(menuPopupHelper, true)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            popupMenu.setOnMenuItemClickListener { menuItem ->
                onPopupItemClicked(translation, word, position, adapter, menuItem)
            }

            popupMenu.show()
        }

        /**
         * Handle the menu item click
         */
        private fun onPopupItemClicked(
            translation: String,
            word: String,
            position: Int,
            adapter: BookmarkAdapter,
            menuItem: MenuItem
        ): Boolean {
            // Returns true for the three handled ids so the click is consumed, and false for
            // anything else.
            when (menuItem.itemId) {
                R.id.popup_item_copy -> {
                    // Copy
                    if (this@BookmarkFragment.getActivity() is BookmarkActivity) {
                        val act = this@BookmarkFragment.getActivity() as BookmarkActivity
                        act.copyText(translation)
                    }
                    return true
                }

                R.id.popup_item_share -> {
                    // Share
                    if (this@BookmarkFragment.getActivity() is BookmarkActivity) {
                        val act = this@BookmarkFragment.getActivity() as BookmarkActivity
                        act.shareText(translation)
                    }
                    return true
                }

                R.id.popup_item_delete -> {
                    // Delete
                    try {
                        // The store is changed first, so if it throws, neither in-memory list is
                        // touched and the exception is dropped.
                        bookmarkStore.deleteBookmark(word)
                        // The row position indexes filteredData, and data always refers to that
                        // same list. The adapter is built from data, and publishResults assigns
                        // both from one results object, so the same index removes the matching
                        // row. originalData loses the word too, so a later filter does not bring
                        // it back.
                        data!!.removeAt(position)
                        // Removes every entry with this word, not only one, so duplicate words all
                        // vanish from later filters.
                        originalData!!.removeAll { it["word"] == word }
                        adapter.notifyDataSetChanged()
                    } catch (e: Exception) {
                        e.message
                    }
                    return true
                }
            }
            return false
        }

        /**
         * Android runs performFiltering on a worker thread and publishResults on the main thread,
         * so the loop reads originalData off the UI thread.
         */
        private inner class SearchFilter : Filter() {

            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val filteredResults = FilterResults()
                // A null or empty query returns originalData itself and its size, and the null
                // constString skips the matching loop.
                val constString = if (constraint == null || constraint.isEmpty()) {
                    filteredResults.values = originalData
                    filteredResults.count = originalData!!.size
                    null
                } else {
                    // Both sides are lowercased with the default locale, so matching is a
                    // case-insensitive substring test. For example, the query "Ma" matches the
                    // word "rumah".
                    constraint.toString().lowercase(Locale.getDefault())
                }

                if (constString != null) {
                    val newResults = ArrayList<HashMap<String, String?>>()
                    val len = originalData!!.size

                    for (i in 0 until len) {
                        val map = originalData[i]
                        val id = map["id"]
                        val word = map["word"]
                        val translation = map["translation"]
                        // Matching uses the HTML-stripped translation, so tag names never cause a
                        // hit. Matched rows also carry the stripped text instead of the stored
                        // markup.
                        val trans = activity!!.stripHtml(translation)

                        if (word!!.lowercase(Locale.getDefault())
                                .contains(constString, false) || trans.lowercase(Locale.getDefault())
                                .contains(constString, false)
                        ) {
                            val newMap = HashMap<String, String?>()
                            newMap["id"] = id
                            newMap["word"] = word
                            newMap["translation"] = trans
                            newResults.add(newMap)
                        }
                    }

                    filteredResults.values = newResults
                    filteredResults.count = newResults.size
                }

                return filteredResults
            }

            @Suppress("UNCHECKED_CAST")
            override fun publishResults(constraint: CharSequence, results: FilterResults) {
                // A null-query result puts originalData back into filteredData as the same object,
                // and a matched result installs the new copied list.
                filteredData = results.values as ArrayList<HashMap<String, String>>
                // Results that arrive after this adapter was replaced leave the fragment's data on
                // the current adapter's list.
                if (this@BookmarkFragment.adapter === this@BookmarkAdapter) {
                    this@BookmarkFragment.data = results.values as ArrayList<HashMap<String, String>>
                }

                try {
                    // Only an empty result changes the message. A non-empty query shows the
                    // no-match text formatted with the constraint, and otherwise the
                    // empty-bookmarks text is shown.
                    if (filteredData!!.size == 0) {
                        val textView = emptyView.findViewById<TextView>(R.id.text_empty)
                        val query = searchView.query.toString()

                        if (query.isNotEmpty()) {
                            textView.text = getString(R.string.empty_search_result, constraint)
                        } else {
                            textView.text = getString(R.string.empty_bookmark_data)
                        }
                    }
                } catch (e: NullPointerException) {
                    e.printStackTrace()
                }

                notifyDataSetChanged()
            }
        }
    }

    /**
     * Finds the search item in the supplied menu and binds its action view to the searchable
     * configuration of the host activity. The Done IME action makes the keyboard show a Done key,
     * which routes to onQueryTextSubmit.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Associate searchable configuration with the SearchView
        val searchManager = activity!!.getSystemService(Context.SEARCH_SERVICE) as SearchManager
        val item = menu.findItem(R.id.search)
        searchView = MenuItemCompat.getActionView(item) as SearchView
        searchView.setSearchableInfo(
            searchManager
                .getSearchableInfo(activity!!.componentName)
        )
        searchView.imeOptions = EditorInfo.IME_ACTION_DONE
        searchView.setOnQueryTextListener(this)
    }

    /**
     * Handle menu item click event
     *
     * @param item selected menu item
     * @return true if item is selected, false if not
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.delete_menu_item -> {
                // With nothing stored, a toast is shown instead of the confirmation dialog.
                if (bookmarkStore.isEmpty()) {
                    activity!!.showToast(getString(R.string.empty_bookmark_data))
                    return true
                }
                showDeleteDialog()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The filter publishes later and asynchronously. When the text becomes empty, the old list is
     * cleared and a fresh adapter is installed. A late result from the old adapter then cannot
     * reset data, because of the identity check in publishResults.
     */
    override fun onQueryTextChange(newText: String): Boolean {
        adapter.filter.filter(newText)

        // when all search texts are deleted
        if (newText.isEmpty()) {

            data!!.clear()
            data = bookmarkStore.getBookmarks()
            adapter = BookmarkAdapter(activity, data)
            listAdapter = adapter
            adapter.notifyDataSetChanged()
        }

        // Returning false leaves the SearchView's default handling in place.
        return false
    }

    /**
     * Hides the keyboard using the focused view's window token, or a new detached View's token
     * when nothing has focus. Returning true marks the submit as handled.
     */
    override fun onQueryTextSubmit(query: String): Boolean {
        try {
            val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(
                (activity!!.currentFocus ?: View(activity)).windowToken,
                0
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Sets fast scroll with the scrollbar on the left, and replaces dividers with a 6-pixel
        // gap. It also gives no visible selection highlight and no overscroll glow.
        listView.isFastScrollEnabled = true
        listView.verticalScrollbarPosition = View.SCROLLBAR_POSITION_LEFT
        listView.divider = null
        listView.dividerHeight = 6
        listView.setSelector(android.R.color.transparent)
        listView.cacheColorHint = Color.TRANSPARENT
        listView.overScrollMode = View.OVER_SCROLL_NEVER

        // Inflated without a parent and added next to the ListView, so the list can toggle it as
        // its empty view.
        emptyView = activity!!.layoutInflater.inflate(R.layout.empty_bookmark, null)

        val parent = listView.parent as ViewGroup
        parent.addView(emptyView)
        listView.emptyView = emptyView

        // Without this call the fragment would not receive onCreateOptionsMenu or
        // onOptionsItemSelected.
        setHasOptionsMenu(true)
    }

    /**
     * Clears the whole store off the main thread. The String params are unused, and the Boolean
     * result reports whether deleteAll threw.
     */
    private inner class DeleteAllTask : AsyncTask<String, Void, Boolean>() {

        private var progressDialog: ProgressDialog? = null

        /**
         * The progress dialog cannot be cancelled by touch or back, which blocks input until
         * onPostExecute dismisses it.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            progressDialog = ProgressDialog(activity)
            progressDialog!!.setMessage(getString(R.string.wait_delete_favorite))
            progressDialog!!.isIndeterminate = false
            progressDialog!!.setCanceledOnTouchOutside(false)
            progressDialog!!.setCancelable(false)
            progressDialog!!.show()
        }

        override fun doInBackground(vararg params: String?): Boolean {
            return try {
                bookmarkStore.deleteAll()
                true
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
        }

        override fun onPostExecute(success: Boolean) {
            // The dialog is dismissed only while the activity is not finishing.
            if (!activity!!.isFinishing) {
                if (progressDialog?.isShowing == true) {
                    progressDialog!!.dismiss()
                }
            }

            // The list is reloaded whether or not deletion succeeded, so it mirrors whatever the
            // store now holds.
            data!!.clear()
            data = bookmarkStore.getBookmarks()
            adapter = BookmarkAdapter(activity, data)
            listAdapter = adapter
            adapter.notifyDataSetChanged()

            // The toast text is chosen by the background result: the success message for true and
            // the error message for false.
            val message = if (success)
                getString(R.string.msg_success_delete_list)
            else
                getString(R.string.toast_delete_all_error)
            activity!!.showToast(message)
        }
    }
}
