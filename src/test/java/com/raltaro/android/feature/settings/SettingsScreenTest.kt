/*
 * Drives Settings through the running app: each test pairs with the RelayStub, opens Settings from
 * the drawer, then checks the theme, the quick command manager, the update check or the About and
 * diagnostic log pages. Persistence is checked against real files, the DataStore file for the
 * theme and a cache file served through the shadow content resolver for export and import. The
 * update test puts its own UpdateViewModel into the activity's store before Settings is opened, so
 * Settings reads from a MockWebServer.
 */
package com.raltaro.android.feature.settings

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.dp
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.preferencesDataStoreFile
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.raltaro.android.MainActivity
import com.raltaro.android.typeCode
import com.raltaro.android.core.crypto.DeviceIdentity
import com.raltaro.android.core.data.quickcommands.defaultQuickCommands
import com.raltaro.android.core.update.UpdateClient
import com.raltaro.android.core.update.UpdateDownloader
import com.raltaro.android.core.update.UpdateManifest
import com.raltaro.android.core.update.UpdateRepository
import com.raltaro.android.core.update.UpdateStore
import com.raltaro.android.core.update.UpdateViewModel
import com.raltaro.android.core.update.updateJson
import com.raltaro.relaystub.RelayStub
import java.io.File
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Quick commands, theme, update and the diagnostic log through the running app: paired with the
 * relay stand-in, Settings opened from the drawer.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SettingsScreenTest {
    /**
     * Launches MainActivity before each test, starting on the pairing screen.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Created with each test instance, so every test pairs with a fresh stub; the empty log lambda
     * drops the stub's log lines.
     */
    private val relay = RelayStub(log = {}).start()

    @After
    fun stop() = relay.shutdown()

    @Test
    fun themeChipsApplyAtOnceAndPersistAcrossRestart() {
        openSettings()
        // The first text's colour stands in for the theme: light text, with luminance above 0.5,
        // means the dark theme.
        assertTrue("dark by default", textColor("检查更新").luminance() > 0.5f)
        compose.onNodeWithText("浅色").performClick()
        compose.waitUntil(5_000) { textColor("检查更新").luminance() < 0.5f }
        // The DataStore file the app's preferences are written to; the choice is checked as
        // stored, not only as shown.
        val stored = File(compose.activity.filesDir, "datastore/raltaro.preferences_pb")
        compose.waitUntil(5_000) { stored.exists() && stored.readText().contains("LIGHT") }

        // Recreates the activity, so the theme must come back from the stored preference.
        compose.activityRule.scenario.recreate()
        // The open sheet is saved state, so the new activity shows Settings again, in the stored theme.
        compose.waitUntil(5_000) { shows("检查更新") && textColor("检查更新").luminance() < 0.5f }
    }

    @Test
    fun quickCommandsAddEditDeleteReorderRestoreExportAndImport() {
        openSettings()
        compose.onNodeWithText("快捷命令").performClick()
        awaitText("拖动左侧把手排序 · 左滑删除 · 点击编辑")
        // The manager opens on the default catalog, in its stored order.
        val defaults = defaultQuickCommands.map { it.title }
        assertEquals(defaults, titles())

        compose.onNodeWithContentDescription("新建快捷命令").performClick()
        // Saving with an empty name is refused in place with 请输入名称.
        compose.onNodeWithText("保存").performClick()
        awaitText("请输入名称")
        editorField(0).performTextInput("测试")
        editorField(1).performTextInput("make test")
        compose.onNodeWithText("保存").performClick()
        // A new command is placed at the top of the list.
        compose.waitUntil(5_000) { titles().firstOrNull() == "测试" }

        compose.onNode(row("pwd")).performClick()
        awaitText("编辑快捷命令")
        editorField(1).performTextReplacement("pwd -P")
        compose.onNodeWithText("保存").performClick()
        // Saving an edit moves pwd to the top, ahead of 测试 and ls.
        compose.waitUntil(5_000) { titles().take(3) == listOf("pwd", "测试", "ls") }
        assertTrue(shows("pwd -P"))

        // A left swipe on a row deletes it with no confirmation.
        compose.onNode(row("clear")).performTouchInput { swipeLeft() }
        compose.waitUntil(5_000) { "clear" !in titles() }

        // The handle of the first row dragged down past one row's step swaps it with the next.
        compose.onAllNodes(hasContentDescription("拖动排序"), useUnmergedTree = true)[0].performTouchInput {
            down(center)
            // Ten moves of 12 dp give a 120 dp drag, past one row's step, so the first two rows
            // swap.
            repeat(10) { moveBy(Offset(0f, 12.dp.toPx())) }
            up()
        }
        compose.waitUntil(5_000) { titles().take(2) == listOf("测试", "pwd") }
        // The list after the edits, which export and import must bring back exactly.
        val edited = titles()

        val file = File(compose.activity.cacheDir, "commands.json")
        val uri = Uri.fromFile(file)
        val resolver = shadowOf(compose.activity.contentResolver)
        // The output and input suppliers point the picked URI at the same cache file, so the
        // import reads what the export wrote.
        resolver.registerOutputStreamSupplier(uri) { file.outputStream() }
        resolver.registerInputStreamSupplier(uri) { file.inputStream() }
        menu("导出")
        pickDocument(uri)
        // The toast counts every command in the exported list.
        awaitText("已导出 ${edited.size} 条")
        assertTrue(file.readText().contains("make test"))

        menu("恢复默认")
        // Restoring defaults asks for confirmation first.
        compose.onNodeWithText("确认").performClick()
        compose.waitUntil(5_000) { titles() == defaults }

        menu("导入")
        pickDocument(uri)
        awaitText("已导入 ${edited.size} 条")
        // The import replaces the list wholesale, not appending to the defaults.
        assertEquals(edited, titles())
    }

    @Test
    fun checkUpdateReportsAnAvailableVersion() {
        val key = DeviceIdentity.generate()
        // A manifest for version 0.2.0, build 11, which must be newer than the app's own 0.1.4
        // (10) for the check to report it.
        val manifest = updateJson.encodeToString(UpdateManifest.serializer(), UpdateManifest(version = "0.2.0", build = 11)).toByteArray()
        val server = MockWebServer()
        server.enqueue(MockResponse().setBody(String(manifest)))
        // The server answers in enqueue order: the manifest body first, then the Base64 signature
        // of the manifest's exact bytes under the test key.
        server.enqueue(MockResponse().setBody(Base64.getEncoder().encodeToString(key.sign(manifest))))
        server.start()
        try {
            // The activity's UpdateViewModel, which Settings takes, reads this test's server and key.
            val context = compose.activity.applicationContext
            val http = OkHttpClient()
            // The client trusts only the test key's raw public key, so the signature above must
            // check out for the version to be shown.
            val client = UpdateClient(http, server.url("/").toString(), Base64.getEncoder().encodeToString(key.publicKeyRaw()))
            // A DataStore file of its own keeps the update state apart from the app's preferences.
            val store = UpdateStore(PreferenceDataStoreFactory.create { context.preferencesDataStoreFile("update-ui") })
            val repository = UpdateRepository(context, client, store, UpdateDownloader(context, http))
            // Asking the provider with this factory creates the view model in the activity's
            // store; the later lookup for UpdateViewModel then finds this instance.
            ViewModelProvider(compose.activity, viewModelFactory { initializer { UpdateViewModel(repository) } })[UpdateViewModel::class.java]
            openSettings()
            compose.onNodeWithText("检查更新").performClick()
            awaitText("发现新版本 v0.2.0")
        } finally {
            server.shutdown()
        }
    }

    @Test
    fun aboutShowsTheVersionAndTheDiagnosticLogListsToday() {
        openSettings()
        // The version row, shown as name and build, opens the About page.
        compose.onNodeWithText("0.1.4 (10)").performClick()
        awaitText("版本 0.1.4")
        awaitText("构建 10")
        compose.onNodeWithText("诊断日志").performClick()
        // The log list names each day in ISO form, so the format uses Locale.US to keep digits and
        // separators fixed.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        awaitText(today)
        compose.onNodeWithText(today).performClick()
        // Today's log holds connection.state entries written while pairing.
        compose.waitUntil(5_000) { shows("connection.state", substring = true) }
        compose.onNodeWithContentDescription("返回日志列表").performClick()
        compose.onNodeWithText("清空").performClick()
        awaitText("暂无诊断日志")
        compose.onNodeWithContentDescription("关闭诊断日志").performClick()
        // Closing the log returns to a screen that shows this text.
        awaitText("远程终端 · 手机与 Mac 协同")
    }

    private fun openSettings() {
        awaitText("连接")
        compose.typeCode(relay.pairingCode)
        // Pairing can take longer than the 10 s used by awaitText, so this wait allows 20 s.
        compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription("打开终端任务")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("打开终端任务").performClick()
        compose.onNodeWithText("设置").performClick()
        // 外观 is the first section, and its appearance marks Settings as open.
        awaitText("外观")
    }

    /** Long-presses the add button and picks [item] from its menu. */
    private fun menu(item: String) {
        // A long press on the add button opens the menu with export, import and restore.
        compose.onNodeWithContentDescription("新建快捷命令").performTouchInput { longClick() }
        compose.onNodeWithText(item).performClick()
    }

    /** Answers the system document picker the screen just started with [uri]. */
    private fun pickDocument(uri: Uri) {
        val activity = shadowOf(compose.activity)
        // Takes the document picker intent the screen has just launched; it throws if none was
        // started.
        val started = activity.nextStartedActivityForResult
        // Answers the picker with RESULT_OK and the URI as its data, the way a real picker returns
        // a chosen document.
        activity.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /** The editor's name (0) and command (1) fields: the last two, after the terminal's composer behind. */
    private fun editorField(i: Int) = compose.onAllNodes(hasSetTextAction()).let { it[it.fetchSemanticsNodes().size - 2 + i] }

    /** The quick command rows (handle, title, command merged), in list order. */
    private fun row(title: String) = hasContentDescription("拖动排序") and hasText(title)

    /**
     * Each row merges its handle, title and command, so the first Text of a merged node is the
     * row's title.
     */
    private fun titles() = compose.onAllNodes(hasContentDescription("拖动排序")).fetchSemanticsNodes()
        .map { it.config[SemanticsProperties.Text].first().text }

    private fun shows(text: String, substring: Boolean = false) =
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Ten seconds, shorter than pairing's wait in openSettings.
     */
    private fun awaitText(text: String) = compose.waitUntil(10_000) { shows(text) }

    /**
     * Reads the first matching node's drawn colour through its text layout.
     */
    private fun textColor(text: String) = compose.onAllNodes(hasText(text))[0].fetchSemanticsNode().let { node ->
        val results = mutableListOf<TextLayoutResult>()
        // The GetTextLayoutResult action fills the list with the node's current layout.
        node.config[SemanticsActions.GetTextLayoutResult].action!!(results)
        // The style's colour is the one resolved from the current theme.
        results[0].layoutInput.style.color
    }
}
