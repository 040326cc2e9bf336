/*
 * Turns maps that carry "word" and "translation" keys into list rows. getView reuses a recycled
 * row when one is given, shows the word as plain text and the translation rendered from HTML, and
 * makes the bookmark button pass both raw strings to MainActivity.saveQuery.
 */
package app.base

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.text.HtmlCompat
import com.prirovio.free.kbbi.MainActivity

/**
 * Search result rows: the word, its translation rendered from HTML and a bookmark button.
 */
class ResultAdapter(
    private val context: Context,
    private val data: ArrayList<HashMap<String, String>>
) : BaseAdapter() {

    override fun getCount() = data.size

    override fun getItem(position: Int): Any = data[position]

    /**
     * Positions serve as ids, because the rows have no stable id of their own.
     */
    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val rowView = convertView
            ?: LayoutInflater.from(context).inflate(R.layout.result_item, parent, false)
        // The !! throws NullPointerException if a row lacks either key, so every map must carry
        // both.
        val word = data[position]["word"]!!
        val translation = data[position]["translation"]!!

        rowView.findViewById<TextView>(R.id.word_view).text = word
        rowView.findViewById<TextView>(R.id.translation_view).text =
            HtmlCompat.fromHtml(translation, HtmlCompat.FROM_HTML_MODE_LEGACY)
        // The listener is set again on every bind, so a recycled row saves the word it now shows.
        // The cast means that only a MainActivity context can host this adapter.
        rowView.findViewById<ImageButton>(R.id.bookmark_button).setOnClickListener {
            (context as MainActivity).saveQuery(word, translation)
        }
        return rowView
    }
}
