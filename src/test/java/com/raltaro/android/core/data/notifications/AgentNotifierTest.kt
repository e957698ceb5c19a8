/*
 * Pairs MainActivity with a stub relay that starts with its default sessions, then drives the
 * single session through relay commands. It reads the posted notification titles from
 * Robolectric's shadow NotificationManager. It checks that a completed notice posts once and a
 * dismissed notice is not posted again. A new notice must still post. A permission wait posts a
 * notice that disappears once the session goes idle.
 */
package com.raltaro.android.core.data.notifications

import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import com.raltaro.android.MainActivity
import com.raltaro.android.await
import com.raltaro.android.feature.sessions.SessionsViewModel
import com.raltaro.android.pair
import com.raltaro.relaystub.RelayStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Mac's session events post agent notices (once per notice) and the permission wait. */
@RunWith(RobolectricTestRunner::class)
class AgentNotifierTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Default initial sessions; the test expects exactly one, as relay.sessions.single() requires.
     */
    private val relay = RelayStub(log = {}).start()

    @After
    fun stop() = relay.shutdown()

    /**
     * Looked up from the current activity on each access.
     */
    private val manager: NotificationManager get() = compose.activity.getSystemService(NotificationManager::class.java)!!

    private fun titles(): List<String?> = shadowOf(manager).allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) }

    @Test
    fun postsNoticesOnceAndThePermissionWait() {
        compose.pair(relay, "Mac")
        // Taken from the activity's ViewModelStore; the wait below makes sure the list has loaded
        // before any command is sent.
        val sessions = ViewModelProvider(compose.activity)[SessionsViewModel::class.java].sessions
        compose.await { sessions.value.isNotEmpty() }
        val session = relay.sessions.single()
        val name = session.displayName

        relay.command(session.sessionId, "#notice completed")
        compose.await { titles() == listOf("$name 已完成") }
        // The user dismisses it; the same notice arriving again with the next update stays dismissed.
        manager.cancelAll()
        relay.command(session.sessionId, "#wait")
        relay.command(session.sessionId, "#notice failed")
        compose.await { titles().isNotEmpty() }
        // Only the failed notice is present; the completed one, repeated with the update, is not
        // re-posted after the dismissal.
        assertEquals(listOf("$name 异常结束"), titles())

        manager.cancelAll()
        // #idle first ends the earlier wait, so the #wait that follows is a new change into
        // waiting.
        relay.command(session.sessionId, "#idle")
        relay.command(session.sessionId, "#wait")
        compose.await { titles() == listOf("$name 等待确认") }
        relay.command(session.sessionId, "#idle")
        // No cancel here: going idle alone must remove the wait notice.
        compose.await { titles().isEmpty() }
    }
}
