/*
 * Gives the dictionary and bookmark screens shared helpers for toasts, copying and sharing, moving
 * between the two screens and reaching the store. Copy and share both pass their text through
 * stripHtml first, so the markup of stored translations never reaches the clipboard or a share
 * target. Both store links, the publisher search and the rate dialog's details page, go through
 * openStore.
 */
package app.base

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.prirovio.free.kbbi.BookmarkActivity
import com.prirovio.free.kbbi.MainActivity

/**
 * Shared helpers of the dictionary and bookmark screens.
 */
abstract class BaseActivity : AppCompatActivity() {

    fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Stored translations are HTML; the clipboard and shares get them as plain text.
     */
    fun stripHtml(html: String?): String =
        HtmlCompat.fromHtml(html ?: "", HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim()

    fun copyText(text: String) {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip's label is the kamus string; only the clip's text is stripped of HTML.
        clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.kamus), stripHtml(text)))
    }

    fun shareText(text: String) {
        val intent = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, stripHtml(text))
        // Wrapping the send intent in a chooser lets the user pick a target each time.
        startActivity(Intent.createChooser(intent, getString(R.string.share)))
    }

    fun openHome() {
        startActivity(Intent(this, MainActivity::class.java))
    }

    fun openBookmarks() {
        startActivity(Intent(this, BookmarkActivity::class.java))
    }

    fun openPublisherStore() {
        openStore("market://search?q=pub:prirovio")
    }

    fun showRateDialog() {
        MaterialAlertDialogBuilder(this)
            .setIcon(R.drawable.ic_app)
            .setTitle(getString(R.string.rate))
            .setMessage(getString(R.string.rate_desc))
            .setPositiveButton(getString(R.string.rate)) { _, _ ->
                openStore("market://details?id=$packageName")
            }
            .setNegativeButton(getString(R.string.cancel)) { dialog, _ ->
                dialog.dismiss()
            }
            .show()
    }

    protected fun openStore(link: String) {
        try {
            // A market: URI needs an installed app that handles it. Without one, startActivity
            // throws ActivityNotFoundException, which becomes the google_play_not_found toast
            // instead of a crash.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        } catch (e: ActivityNotFoundException) {
            showToast(getString(R.string.google_play_not_found))
        }
    }
}
