/*
 * Every public method runs its statement through withDatabase, so a connection lives for one call
 * and is closed even when the block throws. The store keeps no state besides the context, and rows
 * come back as string maps.
 */
package database

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase

/**
 * Bookmarks in the bookmark table of db3, which MainActivity extracts into the databases folder.
 * Each call opens the file, so a missing file fails that call alone.
 */
class BookmarkStore(private val context: Context?) {

    private fun <T> withDatabase(block: (SQLiteDatabase) -> T): T {
        // context!! throws when the store was built with null. openDatabase without a create flag
        // throws if db3 is absent.
        val path = context!!.getDatabasePath("db3").path
        return SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE).use(block)
    }

    fun save(word: String?, translation: String?) {
        withDatabase { db ->
            val values = ContentValues()
            values.put("word", word)
            values.put("translation", translation)
            // insertOrThrow raises SQLException when the insert fails, instead of returning -1, so
            // callers see failure as an exception.
            db.insertOrThrow("bookmark", null, values)
        }
    }

    /**
     * Newest first; each row has the keys "id", "word" and "translation".
     */
    fun getBookmarks(): ArrayList<HashMap<String, String>> = withDatabase { db ->
        val result = ArrayList<HashMap<String, String>>()
        // Sorting by id descending puts newer rows first, on the premise that id grows with each
        // insert.
        db.rawQuery("SELECT id, word, translation FROM bookmark ORDER BY id DESC", null).use { cursor ->
            while (cursor.moveToNext()) {
                // A null translation becomes an empty string. id and word are taken as the cursor
                // gives them.
                result.add(hashMapOf(
                    "id" to cursor.getString(0),
                    "word" to cursor.getString(1),
                    "translation" to (cursor.getString(2) ?: "")
                ))
            }
        }
        result
    }

    fun deleteBookmark(word: String) {
        // Every row with this word is removed, so a word saved twice goes in one call.
        withDatabase { db -> db.delete("bookmark", "word = ?", arrayOf(word)) }
    }

    /**
     * queryNumEntries counts the rows; zero means empty.
     */
    fun isEmpty(): Boolean = withDatabase { db -> DatabaseUtils.queryNumEntries(db, "bookmark") == 0L }

    fun deleteAll() {
        // A null where clause deletes every row.
        withDatabase { db -> db.delete("bookmark", null, null) }
    }
}
