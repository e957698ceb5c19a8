/*
 * Posts notifications on one "agents" channel, which is created when the singleton is built. There
 * are two kinds: a waiting-for-permission notice keyed by session, and agent notices keyed by
 * notice id. Agent notices must claim their id in AgentNoticeDedupe first, and they release it if
 * posting throws, so a failed post can be retried. Notification ids are the hashCode of the
 * session or notice id, so a repeat for the same session replaces its notice, and
 * clearWaitingPermission cancels it. Tapping a notification opens the app's launch activity and
 * reuses an existing task.
 */
package com.raltaro.android.core.data.notifications

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.raltaro.android.core.data.R
import com.raltaro.android.core.protocol.AgentNotice
import com.raltaro.android.core.protocol.RemoteTerminalSession
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Posts short agent status notices.
 */
@Singleton
class AgentNotifier @Inject constructor(
  @ApplicationContext private val context: Context,
) {
  /**
   * On Android 8 and later, notify needs the channel to exist, so it is created before any post.
   */
  init {
    createChannels()
  }

  fun clearWaitingPermission(sessionId: String) {
    // Uses the same hash that notifyWaitingPermission posts under, so it removes that notice.
    NotificationManagerCompat.from(context).cancel(sessionId.hashCode())
  }

  fun notifyWaitingPermission(session: RemoteTerminalSession) {
    val notificationCopy = NotificationCopy.waitingPermission(session.displayName)
    // Null when the package has no launch activity; the notice is then posted with no tap action.
    val contentIntent = plainLaunchIntent()?.let { intent ->
      PendingIntent.getActivity(
        context,
        session.sessionId.hashCode(),
        intent,
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
      )
    }

    val notification = NotificationCompat.Builder(context, CHANNEL_AGENTS)
      .setSmallIcon(R.drawable.ic_raltaro_notification)
      .setContentTitle(notificationCopy.title)
      .setContentText(notificationCopy.text)
      .setPriority(NotificationCompat.PRIORITY_DEFAULT)
      .setAutoCancel(true)
      .apply { if (contentIntent != null) setContentIntent(contentIntent) }
      .build()

    post(session.sessionId.hashCode(), notification)
  }

  fun notifyAgentNotice(notice: AgentNotice, sessionName: String) {
    // Kinds with no copy return here before any dedupe claim is taken, so they never block a later
    // notice.
    val copy = NotificationCopy.agentNotice(notice.kind, sessionName, notice.agent) ?: return

    // 按 noticeId 去重：同一条通知只展示一次。
    if (!AgentNoticeDedupe.claim(notice.noticeId, AgentNoticeDedupe.Channel.LOCAL)) {
      return
    }

    val contentIntent = plainLaunchIntent()?.let { intent ->
      PendingIntent.getActivity(
        context,
        notice.noticeId.hashCode(),
        intent,
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
      )
    }

    val notification = NotificationCompat.Builder(context, CHANNEL_AGENTS)
      .setSmallIcon(R.drawable.ic_raltaro_notification)
      .setContentTitle(copy.title)
      .setContentText(copy.text)
      .setStyle(NotificationCompat.BigTextStyle().bigText(copy.text))
      .setPriority(NotificationCompat.PRIORITY_DEFAULT)
      .setAutoCancel(true)
      .apply { if (contentIntent != null) setContentIntent(contentIntent) }
      .build()

    post(notice.noticeId.hashCode(), notification) {
      // 展示失败时释放去重占用，允许之后再次展示。
      AgentNoticeDedupe.forget(notice.noticeId)
    }
  }

  /**
   * Only an exception thrown by notify triggers onFailure. A notice the system drops without
   * throwing counts as posted.
   */
  private fun post(notificationId: Int, notification: Notification, onFailure: (() -> Unit)? = null) {
    runCatching {
      NotificationManagerCompat.from(context).notify(notificationId, notification)
    }.onFailure { onFailure?.invoke() }
  }

  private fun plainLaunchIntent(): Intent? {
    return context.packageManager
      .getLaunchIntentForPackage(context.packageName)
      ?.apply {
        // CLEAR_TOP with SINGLE_TOP brings back an existing launch activity rather than stacking a
        // new one.
        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
      }
  }

  private fun createChannels() {
    // If the service is unavailable, no channel is created.
    val manager = context.getSystemService(NotificationManager::class.java) ?: return
    manager.createNotificationChannel(
      NotificationChannel(
        CHANNEL_AGENTS,
        NotificationCopy.AGENT_CHANNEL_NAME,
        NotificationManager.IMPORTANCE_DEFAULT,
      ).apply {
        description = NotificationCopy.AGENT_CHANNEL_DESCRIPTION
      },
    )
  }

  companion object {
    private const val CHANNEL_AGENTS = "agents"
  }
}
