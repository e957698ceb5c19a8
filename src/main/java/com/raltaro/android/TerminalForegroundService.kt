package com.raltaro.android

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.raltaro.android.core.data.notifications.NotificationCopy
import java.util.concurrent.atomic.AtomicInteger

/**
 * Keeps the process in the foreground, with the "终端连接" notification, while at least one
 * terminal is shown. Each [start] is matched by one [stop]; the service runs from the first start
 * until the stop that balances the last one.
 */
class TerminalForegroundService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Creating an existing channel again changes nothing the user chose.
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                NotificationCopy.FOREGROUND_CHANNEL_NAME,
                NotificationManager.IMPORTANCE_LOW,
            ).apply { description = NotificationCopy.FOREGROUND_CHANNEL_DESCRIPTION },
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_terminal)
            .setContentTitle(NotificationCopy.FOREGROUND_SERVICE_TITLE)
            .setContentText(NotificationCopy.FOREGROUND_SERVICE_TEXT)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .build()
        // The type must match the manifest's foregroundServiceType (dataSync, API 29+): the
        // service keeps the relay connection that streams the terminal.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        } else {
            0
        }
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, type)
        // Not restarted after the process dies: no terminal is shown then.
        return START_NOT_STICKY
    }

    companion object {
        private const val CHANNEL_ID = "terminal_connection"
        private const val NOTIFICATION_ID = 1001

        /** Terminals currently shown; the service runs while this is above zero. */
        private val shown = AtomicInteger(0)

        fun start(context: Context) {
            if (shown.incrementAndGet() == 1) {
                // The system may refuse a foreground start (app in the background); the terminal
                // still works without it.
                runCatching {
                    ContextCompat.startForegroundService(context, Intent(context, TerminalForegroundService::class.java))
                }
            }
        }

        fun stop(context: Context) {
            if (shown.decrementAndGet() == 0) {
                context.stopService(Intent(context, TerminalForegroundService::class.java))
            }
        }
    }
}
