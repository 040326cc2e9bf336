/*
 * Prints what a user first sees after launch: the toolbar title, the search box hint, the drawer's
 * item titles and any dialog still showing. It connects the network before launch so the update
 * check can run, and waits for that check, whose dialog comes from another thread, before reading
 * the screen.
 */
package com.prirovio.free.kbbi

import android.app.Dialog
import android.widget.TextView
import com.google.android.material.navigation.NavigationView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/**
 * Starts the app in its host, as Android's launcher would, and prints the dictionary screen.
 * No test: it runs only on request, `mvn -B test -Dtest=Launcher`.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        connectInternet()
        val main = startMain()
        awaitUpdateCheck(main)
        println("title: " + main.supportActionBar?.title)
        println("search box: hint \"" + main.findViewById<TextView>(R.id.editQuery).hint + "\"")
        val menu = main.findViewById<NavigationView>(R.id.nav_view).menu
        // Item titles are joined with commas in menu order.
        println("drawer: " + (0 until menu.size()).joinToString { menu.getItem(it).title!! })
        val dialog: Dialog? = ShadowDialog.getLatestDialog()
        // Only a showing dialog is printed; a latest dialog that was dismissed is skipped.
        if (dialog != null && dialog.isShowing) {
            println("dialog: " + dialog.findViewById<TextView>(android.R.id.message)?.text)
        }
    }
}
