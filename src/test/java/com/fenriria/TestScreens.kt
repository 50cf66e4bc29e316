package com.fenriria

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule

/** The texts that every window of the app shows now, in order. */
fun ComposeTestRule.screenText(): List<String> {
    val out = mutableListOf<String>()
    fun walk(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { out += it.text }
        node.children.forEach { walk(it) }
    }
    onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes(false).forEach { walk(it) }
    return out
}

/** Lets background work (stand-ins' threads, Room, coroutines) and the UI run until the screen stops changing. */
fun ComposeTestRule.settle(quietMillis: Long = 1_500, maxMillis: Long = 20_000) {
    val end = System.currentTimeMillis() + maxMillis
    var last = emptyList<String>()
    var since = System.currentTimeMillis()
    while (System.currentTimeMillis() < end) {
        Thread.sleep(100)
        mainClock.advanceTimeBy(100)
        waitForIdle()
        val now = screenText()
        if (now != last) { last = now; since = System.currentTimeMillis() }
        else if (System.currentTimeMillis() - since >= quietMillis) return
    }
}
