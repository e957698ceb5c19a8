/*
 * Unsubscribes the old subscription only if it exists and no replacing ID is set.
 */
package com.raltaro.android.feature.terminal

internal suspend fun unsubscribeReplacedSubscription(old: String?, controller: TerminalController) {
    if (old != null && controller.replacingSubscriptionId == null) {
        controller.relay.unsubscribeTerminal(old)
    }
}
