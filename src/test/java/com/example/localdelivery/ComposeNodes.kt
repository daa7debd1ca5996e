package com.example.localdelivery

import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** Finds and drives Compose nodes without androidx.compose.ui:ui-test. */
object ComposeNodes {
    private val roots = mutableListOf<ViewRootForTest>()

    /** Call before the activity is created: every AndroidComposeView (activity, dialogs, popups) reports here. */
    fun install() {
        roots.clear()
        ViewRootForTest.onViewCreatedCallback = { roots += it }
    }

    /** Also runs the frame still due: the next test's compositions would wait for it forever. */
    fun uninstall() {
        val looper = shadowOf(Looper.getMainLooper())
        repeat(100) { if (!looper.isIdle) looper.runOneTask() }
        ViewRootForTest.onViewCreatedCallback = null
        roots.clear()
    }

    /**
     * Lets the main looper run posted work and a few Choreographer frames (recomposition, layout), one task at a
     * time up to a clock limit: while a popup is open a frame asks for the next one, which Looper.idle() follows forever.
     */
    fun idle(frames: Int = 5) {
        val looper = shadowOf(Looper.getMainLooper())
        val end = SystemClock.uptimeMillis() + 16L * frames
        while (SystemClock.uptimeMillis() <= end) {
            if (!looper.isIdle) looper.runOneTask()
            else {
                val next = looper.nextScheduledTaskTime.toMillis().takeIf { it > 0 } ?: Long.MAX_VALUE
                ShadowSystemClock.advanceBy(Duration.ofMillis(minOf(next, end + 1) - SystemClock.uptimeMillis()))
            }
        }
    }

    fun attachedRoots(): List<ViewRootForTest> = roots.filter { it.view.isAttachedToWindow }

    /** merged = true mirrors ui-test's default: a Button's node carries its child Text. */
    fun allNodes(merged: Boolean = true): List<SemanticsNode> = attachedRoots().flatMap {
        flatten(if (merged) it.semanticsOwner.rootSemanticsNode else it.semanticsOwner.unmergedRootSemanticsNode)
    }

    private fun flatten(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::flatten)

    fun textOf(n: SemanticsNode): String =
        (n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text)).joinToString(" ")

    fun byText(text: String): List<SemanticsNode> = allNodes().filter { textOf(it).contains(text) }

    fun click(n: SemanticsNode) {
        val target = generateSequence(n) { it.parent }.firstOrNull { SemanticsActions.OnClick in it.config }
        val action = target?.config?.getOrNull(SemanticsActions.OnClick)?.action ?: error("node ${n.id} is not clickable")
        check(action()) { "click on ${n.id} not handled" }
        idle()
    }

    fun typeText(n: SemanticsNode, text: String) {
        val action = n.config.getOrNull(SemanticsActions.SetText)?.action ?: error("node ${n.id} takes no text")
        check(action(AnnotatedString(text))) { "SetText on ${n.id} not handled" }
        idle()
    }

    /** Idles until [condition] holds: the app's repository work runs on other threads too. */
    fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out; the screen shows:\n${dump()}" }
            idle(2)
            Thread.sleep(5)
        }
    }

    fun waitForText(text: String) = waitUntil { byText(text).isNotEmpty() }

    fun clickText(text: String) {
        waitForText(text)
        click(byText(text).last())
    }

    /** Types into the text field whose label (or current text) contains [label]. */
    fun typeInto(label: String, text: String) {
        waitUntil { fieldLabelled(label) != null }
        typeText(fieldLabelled(label)!!, text)
    }

    private fun fieldLabelled(label: String) =
        allNodes().lastOrNull { SemanticsActions.SetText in it.config && textOf(it).contains(label) }

    fun texts(): List<String> = allNodes().map(::textOf).filter { it.isNotBlank() }

    fun dump(): String = allNodes().joinToString("\n") { n ->
        "#${n.id} tag=${n.config.getOrNull(SemanticsProperties.TestTag)} text='${textOf(n)}' " +
            "click=${SemanticsActions.OnClick in n.config} setText=${SemanticsActions.SetText in n.config}"
    }
}
