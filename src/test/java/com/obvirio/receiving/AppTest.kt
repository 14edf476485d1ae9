package com.obvirio.receiving

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket

/** Starts the backend stand-in from stubs/ on a free loopback port and points the app at it. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app = RuntimeEnvironment.getApplication()
    private lateinit var backend: Process
    lateinit var backendUrl: String
    /**
     * The socket is closed at once, so the port is free but nothing listens on it.
     */
    val deadUrl = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }

    @Before
    fun startBackend() {
        backend = ProcessBuilder("python3", "stubs/backend.py", "stubs/data.json").start()
        backendUrl = "http://127.0.0.1:" + backend.inputStream.bufferedReader().readLine()
        setting(Session.KEY_BASE_URL, backendUrl)
    }

    @After
    fun stopBackend() = backend.destroy()

    /**
     * commit writes synchronously, so the next request in the app already sees the value.
     */
    fun setting(key: String, value: String) =
        app.getSharedPreferences(Session.PREFS, 0).edit().putString(key, value).commit()

    /** Runs the main looper until the condition holds. */
    fun await(condition: () -> Boolean) {
        // Waits at most 10 seconds; the condition is checked once more afterwards so a timeout
        // fails with a message.
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            // idle runs the tasks already posted to the main thread, such as results handed back
            // from background work.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue("timed out", condition())
    }

    fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * A list without an adapter yet counts as having no rows.
     */
    fun rows(activity: Activity, id: Int): List<Any> =
        activity.findViewById<ListView>(id).adapter?.let { a -> (0 until a.count).map(a::getItem) } ?: emptyList()

    fun click(activity: Activity, id: Int) = activity.findViewById<Button>(id).performClick()

    fun typeLogin(login: LoginActivity, username: String, password: String) {
        login.findViewById<EditText>(R.id.usernameInput).setText(username)
        login.findViewById<EditText>(R.id.passwordInput).setText(password)
        click(login, R.id.loginButton)
    }

    /** Logs in on the login screen and returns the intent it started. */
    fun logIn(username: String = "petrov", password: String = "priemka1"): Intent {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        typeLogin(login, username, password)
        await { login.isFinishing }
        // The started intent is returned so a test can build the next screen from it.
        return shadowOf(login).nextStartedActivity
    }
}
