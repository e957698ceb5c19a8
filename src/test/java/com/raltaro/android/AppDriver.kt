/*
 * Test helpers, not a test: drive the real app (MainActivity under Robolectric) through its screens
 * against the relay stand-in.
 */
package com.raltaro.android

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.raltaro.android.core.protocol.PairingPayload
import com.raltaro.android.core.protocol.protocolJson
import com.raltaro.android.feature.terminal.RaltaRoTerminalView
import com.raltaro.relaystub.RelayStub

typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** The stand-in's pairing code with the Mac named [hostName] (so two Macs can be told apart). */
fun RelayStub.code(hostName: String): String =
    protocolJson.encodeToString(PairingPayload.serializer(), offer.copy(hostName = hostName))

/** Waits (real time, looper idled) until [condition] holds. */
fun AppRule.await(timeoutMs: Long = 20_000, condition: () -> Boolean) = waitUntil(timeoutMs, condition)

fun AppRule.awaitNode(matcher: SemanticsMatcher) = await { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

fun AppRule.awaitText(text: String) = awaitNode(hasText(text))

/** Types [code] into the pairing screen shown and taps 连接. */
fun SemanticsNodeInteractionsProvider.typeCode(code: String) {
    onNode(hasSetTextAction()).performScrollTo().performTextReplacement(code)
    onNodeWithText("连接").performScrollTo().performClick()
}

/** Every text on the screen (editable ones in brackets), in semantics order. */
fun SemanticsNodeInteractionsProvider.screenTexts(): List<String> {
    val found = mutableListOf<String>()
    fun visit(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { found += it.text }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { found += "[${it.text}]" }
        node.children.forEach(::visit)
    }
    visit(onRoot(useUnmergedTree = true).fetchSemanticsNode())
    return found
}

/** The terminal view in [view]'s tree, if one is shown. */
fun terminalViewIn(view: View): RaltaRoTerminalView? = when (view) {
    is RaltaRoTerminalView -> view
    is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { terminalViewIn(view.getChildAt(it)) }
    else -> null
}

/** The root's model, the same instance RaltaRoRoot uses. */
val AppRule.app: AppViewModel get() = ViewModelProvider(activity)[AppViewModel::class.java]

/** Pairs with [relay] through the pairing screen shown now; returns once its host is the active one. */
fun AppRule.pair(relay: RelayStub, hostName: String) {
    typeCode(relay.code(hostName))
    await { app.pairingCatalog.value.selectedHostId == relay.hostId }
}

/** Opens the host switcher: the drawer, then its Mac card. */
fun AppRule.openHostSheet() {
    awaitNode(hasContentDescription("打开终端任务"))
    onNodeWithContentDescription("打开终端任务").performClick()
    onNodeWithContentDescription("切换 Mac").performClick()
    awaitText("已配对的 Mac")
}
