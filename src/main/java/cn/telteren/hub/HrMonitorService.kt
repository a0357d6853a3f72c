/*
 * Keeps a connected-device foreground service running with the notification built by Notifier, and
 * stops it on a stop intent or after a fixed time limit. start() launches it. Each start command
 * promotes it to the foreground again and restarts the timeout. onDestroy cancels any pending
 * timeout. hasRequiredPermission lets callers check Bluetooth access before starting.
 */
package cn.telteren.hub

import android.Manifest
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper

import androidx.core.content.ContextCompat

/**
 * 后台心率监控前台服务（connectedDevice 类型），收到 ACTION_STOP 时停止。
 */
class HrMonitorService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A stop intent ends the service and returns START_NOT_STICKY, so the system does not
        // recreate it.
        if (intent?.action == ACTION_STOP) {
            stopSelf()
            return START_NOT_STICKY
        }
        val notif = Notifier.monitorNotification(this)
        // API 29 and above take an explicit foreground service type; older versions use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(1002, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
        } else {
            startForeground(1002, notif)
        }
        // 运行时长达到上限后自动停止服务
        handler.removeCallbacks(autoStop)
        // The old timer is removed first, so each start command moves the stop to a full 7,200,000
        // ms (two hours) after the latest start instead of stacking timers.
        handler.postDelayed(autoStop, MAX_DURATION_MS)
        // START_STICKY asks the system to restart the service if it is killed; that restart brings
        // a null intent, which takes the normal foreground path above.
        return START_STICKY
    }

    private val handler = Handler(Looper.getMainLooper())
    private val autoStop = Runnable { stopSelf() }

    override fun onDestroy() {
        // Removing the pending stop keeps the main-thread handler from calling stopSelf after the
        // service is destroyed.
        handler.removeCallbacks(autoStop)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val ACTION_STOP = "cn.telteren.hub.action.STOP_MONITOR"
        private const val MAX_DURATION_MS = 2 * 60 * 60 * 1000L

        fun start(ctx: Context) {
            ContextCompat.startForegroundService(ctx, Intent(ctx, HrMonitorService::class.java))
        }

        /** 扫描所需的蓝牙权限是否已授予（Android 12+ 权限体系，旧版定位权限）。 */
        fun hasRequiredPermission(ctx: Context): Boolean =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // On API 31 and above, both the scan and the connect permissions must be granted.
                ContextCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_SCAN) ==
                    PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_CONNECT) ==
                    PackageManager.PERMISSION_GRANTED
            } else {
                // Below API 31, fine location is the only permission checked.
                ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED
            }
    }
}
