package com.fenriria

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.fenriria.abm.MainActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.gson.Gson

/** Starts MainActivity as the launcher (or a link, with [intent]) would, after a test has seeded the stand-ins. */
fun launchApp(intent: Intent? = null): ActivityScenario<MainActivity> =
    if (intent == null) ActivityScenario.launch(MainActivity::class.java)
    else ActivityScenario.launch(intent.setClass(ApplicationProvider.getApplicationContext(), MainActivity::class.java))

/** Writes [value] at [path] of the Database stand-in (null removes it). */
fun seed(path: String, value: Any?) = FirebaseDatabase.getInstance().writeValue(path, value)

/** Writes each top-level node of the JSON test resource [name] into the Database stand-in. */
fun seedFromResource(name: String) {
    val text = object {}.javaClass.getResource("/$name")!!.readText()
    @Suppress("UNCHECKED_CAST")
    (Gson().fromJson(text, Map::class.java) as Map<String, Any?>).forEach { (k, v) -> seed(k, v) }
}

/** The stand-ins keep their state in statics, which outlive a test: call this from @After. */
fun resetStandIns() {
    FirebaseAuth.reset()
    FirebaseDatabase.reset()
}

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
