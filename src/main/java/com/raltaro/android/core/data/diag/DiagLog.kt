/*
 * Writes diagnostic events as one-line JSON objects, both to logcat and to a file per local day
 * under the app's files directory. Until init sets the directory, event, days, file and clear do
 * nothing or return empty or null. File appends, purging and clearing all run in submission order
 * on one daemon thread, so they never interleave. Old files are purged at most once per day per
 * process, and files whose names do not parse as dates are left alone.
 */
package com.raltaro.android.core.data.diag

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object DiagLog {

  private const val TAG = "TermDiag"

  /** 保留窗口：7 天（按文件日期）。 */
  const val RETENTION_DAYS = 7

  /**
   * A single thread keeps appends, purges and clears in the order they were queued. Being a
   * daemon, it does not keep the process alive.
   */
  private val executor: ExecutorService = Executors.newSingleThreadExecutor { r ->
    Thread(r, "term-diag").apply { isDaemon = true }
  }

  /**
   * Null until init runs; every public method checks it first.
   */
  @Volatile
  private var root: File? = null

  /**
   * SimpleDateFormat is not thread-safe, so the caller threads and term-diag each get their own
   * instance. It uses the default time zone.
   */
  private val dayFormat = ThreadLocal.withInitial {
    SimpleDateFormat("yyyy-MM-dd", Locale.US)
  }

  private val timestampFormat = ThreadLocal.withInitial {
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US)
  }

  @Volatile
  private var appVersion = "-"

  @Volatile
  private var appBuild = "-"

  /**
   * Only read and written on the executor thread, so the check-then-set in purgeIfNeeded cannot
   * race.
   */
  @Volatile
  private var lastPurgeDay = ""

  fun init(context: Context, versionName: String, versionCode: Long) {
    val dir = File(context.filesDir, "logs/terminal-diag")
    dir.mkdirs()
    root = dir
    appVersion = versionName
    appBuild = versionCode.toString()
  }

  fun event(name: String, fields: Map<String, Any?> = emptyMap()) {
    val dir = root ?: return
    // The day is taken on the caller's thread, so an event queued just before midnight still goes
    // to that day's file.
    val day = dayFormat.get().format(Date())
    val payload = buildString {
      append('{')
      appendJsonField("event", name)
      append(",\"ts\":")
      appendJsonString(timestampFormat.get().format(Date()))
      append(",\"v\":")
      appendJsonString(appVersion)
      append(",\"b\":")
      appendJsonString(appBuild)

      // Sorting the keys gives a stable field order after the fixed event, ts, v and b fields.
      // Null values are dropped, and every other value is written as a JSON string, so 42 becomes
      // "42".
      fields.toSortedMap().forEach { (key, value) ->
        if (value == null) {
          return@forEach
        }
        append(',')
        appendJsonString(key)
        append(':')
        appendJsonString(value.toString())
      }

      append('}')
    }
    Log.i(TAG, payload)
    executor.execute {
      purgeIfNeeded(dir, day)
      // I/O errors are swallowed so that a failed append does not stop later queued work.
      runCatching {
        File(dir, "$day.log").appendText(payload + "\n")
      }
    }
  }

  /** 当前可用的诊断文件（按日期倒序）。 */
  fun days(): List<DiagDay> {
    val dir = root ?: return emptyList()
    // listFiles returns null if the directory is missing or cannot be read, which yields an empty
    // list.
    return dir.listFiles { file -> file.extension == "log" }
      ?.mapNotNull { file ->
        val day = file.nameWithoutExtension
        parseDay(day) ?: return@mapNotNull null
        DiagDay(day, file.length())
      }
      ?.sortedByDescending { it.day }
      ?: emptyList()
  }

  /**
   * The returned File may not exist. A name that does not parse as a date gives null.
   */
  fun file(day: String): File? {
    val dir = root ?: return null
    parseDay(day) ?: return null
    return File(dir, "$day.log")
  }

  fun clear() {
    val dir = root ?: return
    // Queued behind pending appends, so events logged before clear are deleted too.
    executor.execute {
      dir.listFiles { file -> file.extension == "log" }?.forEach { it.delete() }
    }
  }

  private fun purgeIfNeeded(dir: File, today: String) {
    if (lastPurgeDay == today) {
      return
    }
    lastPurgeDay = today

    // 只保留最近 7 天（包含今天）。
    val cutoff = Calendar.getInstance().apply {
      // 从今天往前回 6 天即可。
      add(Calendar.DAY_OF_YEAR, -(RETENTION_DAYS - 1))
    }
    // Formatting and re-parsing drops the time of day, so the threshold is midnight, the same as
    // the file dates parsed from names.
    val threshold = parseDay(dayFormat.get().format(cutoff.time)) ?: return
    dir.listFiles { file -> file.extension == "log" }?.forEach { file ->
      val fileDay = file.nameWithoutExtension
      val fileDate = parseDay(fileDay) ?: return@forEach
      if (fileDate.before(threshold)) {
        file.delete()
      }
    }
  }

  private fun parseDay(day: String): Date? {
    return runCatching {
      dayFormat.get().parse(day)
    }.getOrNull()
  }

  private fun StringBuilder.appendJsonField(key: String, value: String) {
    appendJsonString(key)
    append(':')
    appendJsonString(value)
  }

  /**
   * Escapes backslash, quote, newline, carriage return and tab, so a value stays inside its string
   * and the event stays on one line.
   */
  private fun StringBuilder.appendJsonString(value: String) {
    append('"')
    value.forEach { ch ->
      when (ch) {
        '\\' -> append("\\\\")
        '"' -> append("\\\"")
        '\n' -> append("\\n")
        '\r' -> append("\\r")
        '\t' -> append("\\t")
        else -> append(ch)
      }
    }
    append('"')
  }

}
