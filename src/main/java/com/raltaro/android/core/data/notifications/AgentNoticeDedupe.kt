/*
 * Keeps an in-memory map from notice id to claim time, so a notice claimed through either channel
 * is shown only once within ten minutes. Both public methods are synchronized, and every claim
 * first drops expired entries.
 */
package com.raltaro.android.core.data.notifications

import java.util.concurrent.ConcurrentHashMap

/**
 * 防重复：同一个 noticeId 在 TTL 内只允许展示一次系统通知。
 */
object AgentNoticeDedupe {

  enum class Channel { LOCAL, PUSH }

  private data class Entry(val channel: Channel, val atMs: Long)

  private const val TTL_MS: Long = 10 * 60 * 1000L

  private val seen = ConcurrentHashMap<String, Entry>()

  /**
   * 尝试占用 [noticeId]；第一次返回 true（应展示通知），再次返回 false（应丢弃）。
   * 10 分钟后可重新占用。
   */
  @Synchronized
  fun claim(noticeId: String, channel: Channel): Boolean {
    // Empty ids are never deduplicated or recorded.
    if (noticeId.isEmpty()) {
      return true
    }
    val now = System.currentTimeMillis()
    prune(now)
    val prev = seen[noticeId]
    // Uses <= while prune uses >, so a claim made at t is still blocked at t+600000 ms. At
    // t+600001 ms the entry has been pruned, and the claim succeeds.
    if (prev != null && now - prev.atMs <= TTL_MS) {
      return false
    }
    seen[noticeId] = Entry(channel, now)
    return true
  }

  /** 释放 [noticeId]，使其可被再次占用。 */
  @Synchronized
  fun forget(noticeId: String) {
    seen.remove(noticeId)
  }

  private fun prune(now: Long) {
    val iterator = seen.entries.iterator()
    while (iterator.hasNext()) {
      val entry = iterator.next()
      if (now - entry.value.atMs > TTL_MS) {
        iterator.remove()
      }
    }
  }
}
