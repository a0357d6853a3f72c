package cn.telteren.hub

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** App start and the hourly reminder. */
@RunWith(RobolectricTestRunner::class)
class ReminderTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val nm = app.getSystemService(NotificationManager::class.java)
    private val notes = shadowOf(nm)
    private val prefs = app.getSharedPreferences("nudge", Context.MODE_PRIVATE)

    private fun assertArmedAnHourAhead() {
        val alarm = alarms.peekNextScheduledAlarm()
        assertNotNull(alarm)
        val ahead = alarm!!.triggerAtTime - System.currentTimeMillis()
        assertTrue("alarm $ahead ms ahead", ahead in 3_590_000L..3_600_000L)
    }

    private fun fire() = NudgeReceiver().onReceive(app, Intent(NudgeHourly.ACTION))

    @Test
    fun startMakesChannelsAndArmsTheAlarm() {
        assertTrue(app is App)
        assertNotNull(nm.getNotificationChannel("psych"))
        assertNotNull(nm.getNotificationChannel(Notifier.CHANNEL_MONITOR))
        assertArmedAnHourAhead()
    }

    @Test
    fun firingPostsTheNextTextAdvancesAndRearms() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        prefs.edit().putInt("idx", NudgeHourly.POSTS.size + 1).commit()
        alarms.scheduledAlarms.clear()
        fire()
        val n = notes.allNotifications.single()
        assertEquals("psych", n.channelId)
        assertEquals(NudgeHourly.POSTS[1][0], shadowOf(n).contentTitle)
        assertEquals(NudgeHourly.POSTS[1][1], shadowOf(n).contentText)
        assertEquals(NudgeHourly.POSTS.size + 2, prefs.getInt("idx", 0))
        assertArmedAnHourAhead()

        NudgeHourly.cancel(app)
        assertNull(alarms.peekNextScheduledAlarm())
    }

    @Test
    fun withoutPermissionNothingIsPostedButTheAlarmIsRearmed() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        alarms.scheduledAlarms.clear()
        fire()
        assertTrue(notes.allNotifications.isEmpty())
        assertEquals(0, prefs.getInt("idx", 0))
        assertArmedAnHourAhead()
    }
}
