package com.prirovio.free.kbbi

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The launcher's part: starts MainActivity, lets the first-launch data preparation finish and
 * follows the restart that MainActivity asks for.
 */
fun startMain(): MainActivity {
    val first = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    return Robolectric.buildActivity(MainActivity::class.java, awaitStarted(first)).setup().get()
}

/**
 * Runs the main looper until the activity starts another one, and returns that intent.
 */
fun awaitStarted(activity: android.app.Activity): Intent {
    val deadline = System.currentTimeMillis() + 10000
    while (System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(activity).nextStartedActivity?.let { return it }
        Thread.sleep(20)
    }
    throw AssertionError("no activity started")
}

/**
 * Gives the host's active network internet access, which Robolectric's default network lacks.
 */
fun connectInternet() {
    val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, capabilities)
}
