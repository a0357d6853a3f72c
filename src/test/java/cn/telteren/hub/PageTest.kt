package cn.telteren.hub

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.speech.tts.TextToSpeech
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** Background monitor, read aloud, popup window and tabs, each from the page. */
@RunWith(RobolectricTestRunner::class)
class PageTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun monitorRunsInTheForegroundUntilItsStopAction() {
        val a = signedIn()
        a.bridge.hrMonitorStart()
        assertNull(shadowOf(app).peekNextStartedService())
        grantBluetooth()
        val asked = shadowOf(a).lastRequestedPermission
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(2))
        val started = shadowOf(app).nextStartedService
        val control = Robolectric.buildService(HrMonitorService::class.java, started).create().startCommand(0, 1)
        val service = shadowOf(control.get())
        assertEquals(1002, service.lastForegroundNotificationId)
        val n = service.lastForegroundNotification
        assertEquals(Notifier.CHANNEL_MONITOR, n.channelId)
        val stop = shadowOf(n.actions.single().actionIntent).savedIntent
        assertEquals(HrMonitorService.ACTION_STOP, stop.action)
        control.withIntent(stop).startCommand(0, 2)
        assertTrue(service.isStoppedBySelf)

        a.bridge.hrMonitorStop()
        assertEquals(HrMonitorService.ACTION_STOP, shadowOf(app).nextStartedService.action)
    }

    @Test
    fun monitorStopsItselfTwoHoursAfterTheLatestStart() {
        grantBluetooth()
        signedIn().bridge.hrMonitorStart()
        val control = Robolectric.buildService(HrMonitorService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        idle(60 * 60 * 1000L)
        control.startCommand(0, 2)
        idle(119 * 60 * 1000L)
        assertFalse(shadowOf(control.get()).isStoppedBySelf)
        idle(60 * 1000L)
        assertTrue(shadowOf(control.get()).isStoppedBySelf)
    }

    @Test
    fun readAloudReportsEachResultToThePage() {
        signedIn().bridge.ttsSpeak("早安", 1f, "t0")
        val a = launch()
        a.bridge.ttsSpeak("  晚安  ", 1.2f, "t1"); idle()
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS); idle()
        assertEquals("晚安", tts.lastSpokenText)
        assertEquals("window.__onTtsDone&&window.__onTtsDone(\"t1\",\"ok\")", a.lastJs)

        a.bridge.ttsSpeak("再见", 1f, "t2"); idle()
        tts.utteranceProgressListener.onError("t2", TextToSpeech.ERROR_SYNTHESIS); idle()
        assertEquals("window.__onTtsDone&&window.__onTtsDone(\"t2\",\"error\")", a.lastJs)
        a.bridge.ttsStop(); idle()
        assertTrue(tts.isStopped)
    }

    @Test
    fun pageWindowOpensInThePopupAndClosesFromThePageOrTheBar() {
        val a = signedIn()
        val popup = a.findViewById<View>(R.id.popup)
        fun open(): WebView {
            val transport = a.web.WebViewTransport()
            val msg = Message.obtain(Handler(Looper.getMainLooper()), 0, transport)
            assertTrue(shadowOf(a.web).webChromeClient.onCreateWindow(a.web, false, true, msg))
            assertEquals(View.VISIBLE, popup.visibility)
            return transport.webView
        }
        val w = open()
        val chrome = shadowOf(w).webChromeClient as PopupWebChromeClient
        chrome.onReceivedTitle(w, "测评中心")
        chrome.onReceivedTitle(w, " ")
        assertEquals("测评中心", a.findViewById<TextView>(R.id.popupTitle).text.toString())
        chrome.onCloseWindow(w)
        assertEquals(View.GONE, popup.visibility)
        assertTrue(shadowOf(w).wasDestroyCalled())

        open()
        a.click(R.id.popupClose)
        assertEquals(View.GONE, popup.visibility)
    }

    @Test
    fun tabsShowTheirSectionOfThePage() {
        val a = signedIn()
        assertEquals("file:///android_asset/index.html", shadowOf(a.web).lastLoadedUrl)
        val page = a.assets.open("index.html").bufferedReader().readText()
        for ((id, name) in listOf(R.id.tabChat to "chat", R.id.tabMe to "me", R.id.tabHome to "home")) {
            assertTrue(page.contains("<section id=\"$name\""))
            a.click(id)
            assertEquals("showTab('$name')", a.lastJs)
            assertTrue(a.findViewById<View>(id).isSelected)
        }
        assertFalse(a.findViewById<View>(R.id.tabMe).isSelected)
    }
}
