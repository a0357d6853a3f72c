/*
 * Creates the notification channels, then schedules the hourly nudge, each time the app process
 * starts.
 */
package cn.telteren.hub

import android.app.Application

/**
 * Application entry: sets up notification channels and schedules the hourly nudge.
 */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Notifier.ensureChannels(this)
        NudgeHourly.schedule(this)
    }
}
