/*
 * Shared helpers start MainActivity and reach its views. launch opens it from the launcher intent
 * and then runs the main looper for 500 ms. signedIn saves a session and marks the tour as done
 * before launching. click idles 400 ms after each press so delayed UI steps can run, while type
 * only sets text. web, bridge and lastJs reach the WebView through its Robolectric shadow.
 */
package cn.telteren.hub

import android.Manifest
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts MainActivity the way the launcher does: from the package's launch intent. */
fun launch(): MainActivity {
    val app = RuntimeEnvironment.getApplication()
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    // setup() takes the activity through create, start and resume before idling.
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { idle(500) }
}

/** A saved session whose first-run tour is already done, so the page is in front. */
fun signedIn(): MainActivity {
    val app = RuntimeEnvironment.getApplication()
    NativeAuth.saveSession(app, NativeAuth.Account("tester", "tester", "student"))
    // commit() writes the flag synchronously, so the activity reads it at launch.
    app.getSharedPreferences("hub", 0).edit().putBoolean("guide_shown", true).commit()
    return launch()
}

fun grantBluetooth() = shadowOf(RuntimeEnvironment.getApplication())
    .grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)

/**
 * Advances the paused main looper's clock by ms and runs every task due by then; with 0 it runs
 * only tasks already due.
 */
fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

val MainActivity.web: WebView get() = findViewById(R.id.web)
/**
 * The cast throws if no interface is registered under that name.
 */
val MainActivity.bridge get() = shadowOf(web).getJavascriptInterface("HubNative") as MainActivity.Bridge
val MainActivity.lastJs: String get() = shadowOf(web).lastEvaluatedJavascript ?: ""

/** The shown TextView whose text contains [text], or null. */
fun MainActivity.textView(text: String): TextView? {
    val found = ArrayList<View>()
    window.decorView.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
    // Hidden views can match too, so only a shown one is returned.
    return found.filterIsInstance<TextView>().firstOrNull { it.isShown }
}

fun MainActivity.click(id: Int) = findViewById<View>(id).performClick().also { idle(400) }
fun MainActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
