/*
 * Top-level helpers that drive activities the way Android's launcher and main looper would. await
 * is the common wait: it idles Robolectric's main looper, sleeps briefly so results posted from
 * worker threads can arrive, and fails after ten seconds. startMain and awaitStarted build on it.
 * settle and connectInternet supply what Robolectric's drawer animation and default network lack.
 */
package com.prirovio.free.kbbi

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.drawerlayout.widget.DrawerLayout
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The launcher's part: starts MainActivity, lets the first-launch data preparation finish and
 * follows the restart that MainActivity asks for when the data was not there yet.
 */
fun startMain(): MainActivity {
    // Whether db3 already exists decides if this launch prepares data and asks for a restart, so
    // it must be read before the first build.
    val prepared = RuntimeEnvironment.getApplication().getDatabasePath("db3").exists()
    val first = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    if (prepared) return first
    // On a first launch, the restart intent is built into a second MainActivity, which finds the
    // data in place.
    return Robolectric.buildActivity(MainActivity::class.java, awaitStarted(first)).setup().get()
}

/**
 * Runs the main looper until the activity starts another one, and returns that intent.
 */
fun awaitStarted(activity: Activity): Intent {
    var started: Intent? = null
    // nextStartedActivity takes the intent off the shadow's queue, so it is kept in started the
    // one time it appears.
    await { shadowOf(activity).nextStartedActivity?.also { started = it } != null }
    return started!!
}

/**
 * Runs the main looper until work on other threads makes the condition true.
 */
fun await(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10000
    while (true) {
        // The condition is checked after each idle, so work that the looper runs counts, and the
        // 20 ms sleep leaves time for other threads.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        // Throwing AssertionError makes a hang fail the test instead of blocking it.
        if (System.currentTimeMillis() > deadline) throw AssertionError("timed out")
        Thread.sleep(20)
    }
}

/**
 * Waits for the update check that MainActivity may have started on its own thread, then runs what
 * it posted to the main looper.
 */
fun awaitUpdateCheck(main: MainActivity) {
    // Reads MainActivity's private updateThread by reflection. The field must hold a thread,
    // because casting null to Thread throws, and join waits at most ten seconds.
    val check = MainActivity::class.java.getDeclaredField("updateThread")
    check.isAccessible = true
    (check.get(main) as Thread).join(10000)
    // Delivers what the finished thread posted, such as the new-version dialog.
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * Lets the drawer's slide finish, which Robolectric does not draw.
 */
fun settle(drawer: DrawerLayout) {
    // Advancing the clock one second lets the slide's timing run out, computeScroll applies the
    // drawer's final position, and the last idle runs the callbacks that follow.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    drawer.computeScroll()
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * Gives the host's active network internet access, which Robolectric's default network lacks.
 */
fun connectInternet() {
    val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    // Only the active network changes. Setting empty capabilities on it later takes the access
    // away again.
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, capabilities)
}
