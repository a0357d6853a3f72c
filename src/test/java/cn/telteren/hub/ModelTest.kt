package cn.telteren.hub

import android.app.Notification
import android.app.NotificationManager
import java.net.Socket
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** On-device model, downloaded from the stub in stubs/ on this machine. */
@RunWith(RobolectricTestRunner::class)
class ModelTest {
    private val app = RuntimeEnvironment.getApplication()
    private val nm = app.getSystemService(NotificationManager::class.java)

    /** Starts the download from the page as the app does; returns the progress values shown and the final notification. */
    private fun download(): Pair<Set<Int>, Notification> {
        val a = signedIn()
        a.bridge.modelDownload()
        val intent = shadowOf(app).nextStartedService
        val service = Robolectric.buildService(ModelDownloadService::class.java, intent).create().startCommand(0, 1).get()
        val shown = HashSet<Int>()
        val until = System.currentTimeMillis() + 60_000
        while (!shadowOf(service).isStoppedBySelf && System.currentTimeMillis() < until) {
            idle()
            shadowOf(nm).getNotification(7101)?.let { shown += it.extras.getInt(Notification.EXTRA_PROGRESS, -1) }
            Thread.sleep(50)
        }
        assertTrue(shadowOf(service).isStoppedBySelf)
        return shown to shadowOf(nm).getNotification(7101)
    }

    private fun status() = JSONObject(signedIn().bridge.modelStatus())

    @Test
    fun downloadInstallsTheModel() {
        val java = System.getProperty("java.home") + "/bin/java"
        val server = ProcessBuilder(java, "stubs/ModelServer.java").inheritIO().start()
        try {
            val until = System.currentTimeMillis() + 30_000
            while (runCatching { Socket("127.0.0.1", 18080).close() }.isFailure && System.currentTimeMillis() < until) Thread.sleep(200)
            val (shown, last) = download()
            assertTrue("progress shown: $shown", shown.any { it in 1..99 })
            assertEquals("心溯本机模型已就绪", last.extras.getString(Notification.EXTRA_TITLE))
            assertEquals("本机模型已就绪", last.extras.getString(Notification.EXTRA_TEXT))
            val s = status()
            assertTrue(s.getBoolean("installed"))
            assertEquals(1.0, s.getDouble("progress"), 0.0)
            assertEquals(4 * 1024 * 1024L, app.filesDir.listFiles()!!.single().length())
        } finally {
            server.destroy()
            server.waitFor()
        }
    }

    @Test
    fun failedDownloadLeavesNoModel() {
        val (_, last) = download()
        val text = last.extras.getString(Notification.EXTRA_TEXT)!!
        val s = status()
        assertFalse(s.getBoolean("installed"))
        assertTrue(text, s.getString("message").startsWith("下载失败") && text.startsWith(s.getString("message")))
        assertTrue(app.filesDir.listFiles().isNullOrEmpty())
    }
}
