/*
 * Runs LocalModel.runDownload inside a foreground service, with progress shown in a notification.
 * onStartCommand posts a first notification, registers a throttled tick callback with LocalModel
 * and starts a worker thread. When runDownload returns, that thread writes a final notification
 * from LocalModel.status, clears the callback and stops the service. start is the entry point for
 * callers.
 */
package cn.telteren.hub

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

/**
 * 本机模型下载前台服务：在后台线程中执行 [LocalModel.runDownload]，
 * 并通过 [LocalModel.setOnTick] 回调在通知栏显示进度，结束后停止自身。
 */
class ModelDownloadService : Service() {

    private val notifyHandler = Handler(Looper.getMainLooper())
    /**
     * Volatile because it is written from whatever thread LocalModel calls the tick callback on.
     */
    @Volatile private var lastNotify = 0L

    override fun onCreate() {
        super.onCreate()
        ensureChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // startForeground must be called soon after startForegroundService, so a 0% notification
        // goes up before any work starts.
        val first = buildNotification(0.0, "准备下载心溯本机模型…")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10+ 传入前台服务类型 dataSync
            startForeground(NOTIFY_ID, first, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIFY_ID, first)
        }
        // 进度→通知栏（节流约 1 秒，完成时立即刷新）
        LocalModel.setOnTick { p, msg ->
            val now = System.currentTimeMillis()
            // Ticks every 0.2 s produce at most one notification per second; a tick with p >= 1.0
            // always posts, so completion is never dropped.
            if (now - lastNotify > 1000L || p >= 1.0) {
                lastNotify = now
                notifyHandler.post { update(buildNotification(p, msg)) }
            }
        }
        Thread {
            LocalModel.runDownload(applicationContext)
            // 下载结束后按实际状态写最终通知，稍候再停止服务。
            try {
                // The text reads ready when installed, otherwise LocalModel.message, or a default
                // when that is blank; the 1.2 s sleep keeps the final notification up before
                // stopSelf.
                val s = LocalModel.status(applicationContext)
                val msg = if (s.optBoolean("installed")) "本机模型已就绪" else LocalModel.message.ifBlank { "下载结束" }
                val last = buildNotification(s.optDouble("progress", 0.0), msg, s.optBoolean("installed"))
                // Posted like the ticks, so a tick still queued on the main thread cannot replace it.
                notifyHandler.post { update(last) }
                Thread.sleep(1200)
            } catch (_: Exception) {}
            LocalModel.setOnTick(null)
            stopSelf()
        }.start()
        // The system does not restart the service after killing it.
        return START_NOT_STICKY
    }

    private fun update(n: Notification) {
        try {
            val nm = getSystemService(NotificationManager::class.java)
            nm.notify(NOTIFY_ID, n)
        } catch (_: Exception) {}
    }

    private fun ensureChannel() {
        val nm = getSystemService(NotificationManager::class.java)
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "本机模型下载", NotificationManager.IMPORTANCE_LOW)
            )
        }
    }

    private fun buildNotification(p: Double, text: String, done: Boolean = false): Notification {
        // For example, p = 0.456 gives 45; values outside 0..1 are clamped, so -0.1 becomes 0 and
        // 1.2 becomes 100.
        val pct = (p * 100).toInt().coerceIn(0, 100)
        val title = if (done) "心溯本机模型已就绪" else "正在下载心溯本机模型"
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(if (done) text else "$text（$pct%）")
            .setOngoing(!done)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
        // At 0% the bar is indeterminate; a done notification has no bar and is not ongoing, so
        // the user can dismiss it.
        if (!done) builder.setProgress(100, pct, pct <= 0)
        return builder.build()
    }

    override fun onDestroy() {
        // Cleared here too, so ticks stop reaching this service if it is destroyed before the
        // worker ends.
        LocalModel.setOnTick(null)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL_ID = "xinsu_model_download"
        private const val NOTIFY_ID = 7101
        fun start(ctx: Context) {
            // Any failure to start is swallowed, so callers get no signal.
            try {
                ContextCompat.startForegroundService(
                    ctx, Intent(ctx, ModelDownloadService::class.java)
                )
            } catch (_: Exception) {}
        }
    }
}
