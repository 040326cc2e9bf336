/*
 * Tests the update check against a local HttpServer that records each request's query and answers
 * with the status and reply fields. The server starts on a free port when the test object is
 * built, and the system property points the check there before any launch. The @Before launch runs
 * without internet access, and only then does connectInternet let later launches reach the server.
 * The reply maps the package name to a version number: 23 brings up the new-version dialog and 22
 * does not.
 */
package com.prirovio.free.kbbi

import android.net.ConnectivityManager
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {

    private var status = 200
    private var reply = """{"com.prirovio.free.kbbi": 23}"""
    private val queries = ArrayList<String?>()
    /**
     * Port 0 lets the system pick a free port, which is read back through server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
        createContext("/") { exchange ->
            queries.add(exchange.requestURI.query)
            // Status and body are read from the fields at request time, so a case can change them
            // between launches.
            val body = reply.toByteArray()
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.write(body)
            exchange.close()
        }
        start()
    }
    private val prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    @Before
    fun prepareDataOfflineThenConnect() {
        System.setProperty("kbbi.update.url", "http://localhost:${server.address.port}/version")
        startMain()
        connectInternet()
    }

    @After
    fun stopServer() {
        server.stop(0)
        // Clearing the property lets later classes use the default address.
        System.clearProperty("kbbi.update.url")
    }

    /** Launches the prepared dictionary screen and waits for its update check to end. */
    private fun launch(): MainActivity {
        val main = startMain()
        awaitUpdateCheck(main)
        return main
    }

    /**
     * Filtering on the androidx AlertDialog excludes the platform ProgressDialog. The result is
     * null when no such dialog was shown.
     */
    private fun newVersionDialog() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().lastOrNull()

    @Test
    fun newerVersionOffersTheStore() {
        val main = launch()
        // One request with the query success=true, and the time of the check saved as
        // lastUpdateTime.
        assertEquals(listOf("success=true"), queries)
        assertTrue(prefs.getLong("lastUpdateTime", 0) > 0)
        newVersionDialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("market://details?id=com.prirovio.free.kbbi", shadowOf(main).nextStartedActivity.data.toString())

        // Removing lastUpdateTime makes the next launch check again.
        prefs.edit().clear().commit()
        launch()
        newVersionDialog()!!.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The negative button only closes the dialog.
        assertFalse(newVersionDialog()!!.isShowing)

        prefs.edit().clear().commit()
        // With no store app, the positive button shows google_play_not_found.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        val noStore = launch()
        newVersionDialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(noStore.getString(R.string.google_play_not_found), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun checksAtMostEvery48HoursAndOnlyOnAGoodReply() {
        reply = """{"com.prirovio.free.kbbi": 22}"""
        launch()
        // Version 22 brings no dialog, yet the check time is still recorded.
        assertEquals(null, newVersionDialog())
        val checked = prefs.getLong("lastUpdateTime", 0)
        assertTrue(checked > 0)
        launch()
        // A second launch right away makes no request.
        assertEquals(1, queries.size)
        // Moving the time back 48 × 3600000 ms, that is 172800000 ms, makes the next launch check
        // again.
        prefs.edit().putLong("lastUpdateTime", checked - 48 * 3600000L).commit()
        launch()
        assertEquals(2, queries.size)

        // A reply without the package key, and a 500 status, each leave lastUpdateTime unset. Each
        // makes one request, which brings the count to 4.
        for ((code, body) in listOf(200 to "{}", 500 to reply)) {
            prefs.edit().clear().commit()
            status = code
            reply = body
            launch()
            assertFalse(prefs.contains("lastUpdateTime"))
        }

        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // Empty capabilities take internet access away, so this launch makes no request and the
        // count stays 4.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance())
        launch()
        assertEquals(4, queries.size)
    }
}
