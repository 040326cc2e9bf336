/*
 * Shows the bookmark screen. onCreate sets up the toolbar as the action bar, a drawer toggle bound
 * to that toolbar, the navigation menu with the bookmark entry checked, and a ViewPager2 holding a
 * single BookmarkFragment. Drawer item choices are handled in this class, and the drawer is closed
 * after any choice. Back first closes an open drawer before normal back handling, and both onPause
 * and onStop turn off the closing transition animation.
 */
package com.prirovio.free.kbbi

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import app.base.BaseActivity
import app.base.BookmarkFragment
import com.google.android.material.navigation.NavigationView

class BookmarkActivity: BaseActivity(), NavigationView.OnNavigationItemSelectedListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before any findViewById call below, or those lookups fail.
        setContentView(R.layout.activity_bookmark)

        //Init Action Bar
        val toolbar = findViewById<Toolbar>(R.id.app_bar)
        // The toolbar has to become the action bar before the title is set on supportActionBar.
        setSupportActionBar(toolbar)

        if (supportActionBar != null) {
            supportActionBar!!.title = getString(R.string.bookmark)
        }

        //Init Navigation Drawer
        val drawerLayout = findViewById<DrawerLayout>(R.id.activity_main)
        val toggle = ActionBarDrawerToggle(
            this, drawerLayout, toolbar, R.string.openDrawer, R.string.closeDrawer,
        )
        drawerLayout.addDrawerListener(toggle)
        // Makes the toolbar's drawer indicator match the drawer's current open or closed state.
        toggle.syncState()

        //Register Navigation Menu Listener
        findViewById<NavigationView>(R.id.nav_menu).apply {
            setNavigationItemSelectedListener(this@BookmarkActivity)
            // Marks the bookmark entry as the current screen in the menu.
            setCheckedItem(R.id.nav_bookmark)
        }

        //Init ViewPager
        findViewById<ViewPager2>(R.id.view_pager_view).adapter =
            BookmarkPagerAdapter(supportFragmentManager, lifecycle)
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.nav_home -> {
                openHome()
                // Closes this activity after openHome, so it does not stay in the back stack.
                finish()
            }
            R.id.nav_rate -> {
                showRateDialog()
            }
            R.id.nav_publisher_store -> {
                openPublisherStore()
            }
        }
        // Runs for every item, including ids matched by no branch above.
        findViewById<DrawerLayout>(R.id.activity_main).closeDrawer(GravityCompat.START)
        // Returning true tells the NavigationView the item was handled.
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_bookmark_search, menu)
        return true
    }

    override fun onBackPressed() {
        val drawerLayout = findViewById<DrawerLayout>(R.id.activity_main)
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START)
        } else {
            try {
                // Falls through to the default back behavior; any exception is printed and
                // swallowed.
                onBackPressedDispatcher.onBackPressed()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onPause() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // On API 34 and above the newer call is used; 0 and 0 mean no enter or exit animation.
            overrideActivityTransition(Activity.OVERRIDE_TRANSITION_CLOSE, 0, 0)
        } else {
            @Suppress("DEPRECATION")
            overridePendingTransition(0, 0)
        }
        super.onPause()
    }

    override fun onStop() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(Activity.OVERRIDE_TRANSITION_CLOSE, 0, 0)
        } else {
            @Suppress("DEPRECATION")
            overridePendingTransition(0, 0)
        }
        super.onStop()
    }

    private class BookmarkPagerAdapter(fm: FragmentManager, lf: Lifecycle) : FragmentStateAdapter(
        fm, lf) {

        override fun getItemCount(): Int {
            // The pager always has exactly one page.
            return 1
        }

        override fun createFragment(position: Int): Fragment {
            return BookmarkFragment()
        }
    }
}
