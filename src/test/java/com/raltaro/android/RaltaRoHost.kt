/*
 * The start command's host, not a test (surefire runs it only when named, see README.md): Robolectric
 * plays the Android device. It launches the real RaltaRoApplication and MainActivity, optionally types
 * a pairing code (-Draltaro.code=...) and presses 连接, prints the texts on the screen and writes a PNG
 * of it to target/screen.png.
 */
package com.raltaro.android

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onNodeWithText
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class RaltaRoHost {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        compose.waitUntil(5_000) { texts().isNotEmpty() }
        val code = System.getProperty("raltaro.code").orEmpty().trim()
        if (code.isNotEmpty()) {
            compose.onNode(hasSetTextAction()).performTextInput(code)
            compose.onNodeWithText("连接").performClick()
            // The claim and the status poll run on real sockets and on the main looper's clock:
            // let both move until the pairing screen is gone.
            val deadline = System.currentTimeMillis() + 30_000
            while (System.currentTimeMillis() < deadline && texts().any { it.startsWith("连接你的") }) {
                Thread.sleep(100)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                compose.waitForIdle()
            }
            repeat(20) {
                Thread.sleep(100)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            }
            compose.waitForIdle()
        }
        println("---- screen texts ----")
        texts().forEach(::println)
        val out = File("target/screen.png")
        out.parentFile.mkdirs()
        val root = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("---- screen written to ${out.absolutePath} ----")
    }

    private fun texts(): List<String> {
        val found = mutableListOf<String>()
        fun visit(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { found += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { found += "[${it.text}]" }
            node.children.forEach(::visit)
        }
        visit(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        return found
    }
}
