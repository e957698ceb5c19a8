/*
 * The start command's host, not a test (surefire runs it only when named, see README.md): Robolectric
 * plays the Android device. It launches the real RaltaRoApplication and MainActivity, optionally types
 * a pairing code (-Draltaro.code=...) and presses 连接, prints the texts on the screen and writes a PNG
 * of it to target/screen.png (drawn from its semantics and the terminal's rows, so it runs without
 * native graphics).
 */
package com.raltaro.android

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class RaltaRoHost {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        compose.waitUntil(5_000) { texts().isNotEmpty() }
        val code = System.getProperty("raltaro.code").orEmpty().trim()
        if (code.isNotEmpty()) {
            compose.typeCode(code)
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
        terminalViewIn(compose.activity.window.decorView)?.let { view ->
            println("---- terminal ----")
            println(view.controller?.emulator?.getScreenText().orEmpty())
        }
        val out = File("target/screen.png")
        out.parentFile.mkdirs()
        ImageIO.write(picture(), "png", out)
        println("---- screen written to ${out.absolutePath} ----")
    }

    /**
     * The screen as a picture, from what the device knows of it without a GPU (Robolectric's native
     * graphics do not run on every machine): each text at its place, controls outlined, and the
     * terminal's rows.
     */
    private fun picture(): BufferedImage {
        val density = compose.activity.resources.displayMetrics.density
        val root = compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()
        val image = BufferedImage(root.size.width, root.size.height, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        g.color = Color(0x0E, 0x12, 0x18)
        g.fillRect(0, 0, image.width, image.height)
        g.font = Font(Font.SANS_SERIF, Font.PLAIN, (13 * density).toInt())
        fun draw(node: SemanticsNode) {
            val b = node.boundsInRoot
            val control = node.config.contains(SemanticsActions.OnClick) ||
                node.config.contains(SemanticsProperties.EditableText)
            if (control) {
                g.color = Color(0x4C, 0x8D, 0xFF)
                g.drawRoundRect(b.left.toInt(), b.top.toInt(), b.width.toInt(), b.height.toInt(), 16, 16)
            }
            val text = node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }
                ?: node.config.getOrNull(SemanticsProperties.EditableText)?.text
            if (!text.isNullOrEmpty()) {
                g.color = Color(0xE6, 0xED, 0xF3)
                g.drawString(text, b.left + 4, b.top + (b.height + g.fontMetrics.ascent) / 2)
            }
            node.children.forEach(::draw)
        }
        draw(root)
        terminalViewIn(compose.activity.window.decorView)?.let { view ->
            val at = IntArray(2).also(view::getLocationInWindow)
            g.color = Color(0xC8, 0xD3, 0xDC)
            g.font = Font(Font.MONOSPACED, Font.PLAIN, (12 * density).toInt())
            view.controller?.emulator?.getScreenText()?.lines()?.forEachIndexed { row, line ->
                g.drawString(line, at[0] + 4, at[1] + (row + 1) * g.fontMetrics.height)
            }
        }
        g.dispose()
        return image
    }

    private fun texts(): List<String> = compose.screenTexts()
}
