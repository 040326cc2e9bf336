/*
 * Each call opens offline.db read-only, runs one prefix query on the kbbi table and closes the
 * file, so no connection is kept between searches. Matches come back as maps with "word" and
 * "translation" keys.
 */
package query

import android.content.Context
import android.database.sqlite.SQLiteDatabase

/**
 * Looks words up in offline.db, which MainActivity extracts into the databases folder.
 */
class OfflineSearch(private val context: Context) {

    /**
     * Entries whose word begins with the text, in word order; none for a blank text.
     */
    fun getDataKBBIList(text: String): ArrayList<HashMap<String, String>> {
        val result = ArrayList<HashMap<String, String>>()
        // Without this guard, a blank text would become the pattern "%" and match every entry.
        if (text.isBlank()) {
            return result
        }
        val path = context.getDatabasePath("offline.db").path
        // The text is bound as a parameter, so trimmed "ap" becomes "ap%", a prefix match; a % or
        // _ the user types still acts as a wildcard. At most 100 rows come back. A missing file
        // throws out of this method.
        SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery(
                "SELECT word, translation FROM kbbi WHERE word LIKE ? ORDER BY word LIMIT 100",
                arrayOf(text.trim() + "%")
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    result.add(hashMapOf("word" to cursor.getString(0), "translation" to cursor.getString(1)))
                }
            }
        }
        return result
    }
}
