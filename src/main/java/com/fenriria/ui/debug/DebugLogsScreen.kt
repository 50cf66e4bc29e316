/*
 * Shows the in-memory log as a navigation screen, with a row of priority buttons above a scrolling
 * list of entries. Content observes InMemoryLogging.logsLiveData and keeps the chosen priority in
 * remembered state. The filtered list is rebuilt only when either of these changes. The screen
 * holds no data of its own, so parceling writes one int and the Creator reads it back and discards
 * it before building a fresh instance.
 */
package com.fenriria.ui.debug

import android.os.Parcel
import android.os.Parcelable
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.fenriria.core.logging.InMemoryLog
import com.fenriria.core.logging.InMemoryLogging
import com.fenriria.core.navigation.NavScreen

class DebugLogsScreen : NavScreen {
    override val key: String
        get() = "DebugLogsScreen"

    @Composable
    override fun Content() {

        // Starts as an empty list until the LiveData first emits, then recomposes on each new
        // value.
        val logs by InMemoryLogging.logsLiveData.observeAsState(emptyList<InMemoryLog>())
        // Null means no filter. Plain remember does not survive configuration changes, so the
        // selection resets then.
        var priorityFilter by remember { mutableStateOf<InMemoryLog.Priority?>( null) }

        // Keyed on both inputs so filtering reruns only when either changes. For example, with
        // WARN selected, only WARN entries are kept.
        val filtered = remember(logs, priorityFilter) {
            logs.filter { (priorityFilter == null || it.priority == priorityFilter) }
        }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.White)
                .padding(16.dp),
        ) {
            // horizontalScroll lets the buttons scroll sideways when all priorities do not fit the
            // width.
            Row(modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.primary)
                .padding(10.dp)
                .horizontalScroll(rememberScrollState())) {
                InMemoryLog.Priority.entries.forEach {
                    val isSelected = priorityFilter == it
                    // Tapping the selected button sets the filter back to null, showing
                    // everything. Tapping another replaces the selection, so at most one priority
                    // is active.
                    TextButton(
                        onClick = {
                            priorityFilter = if (isSelected) {
                                null
                            } else {
                                it
                            }
                        }, colors = ButtonDefaults.textButtonColors(
                            containerColor = if (isSelected) MaterialTheme.colorScheme.primary else Color.Transparent,
                            contentColor = if (isSelected) MaterialTheme.colorScheme.onPrimary else Color.Black
                        )
                    ) {
                        Text(modifier = Modifier.align(Alignment.CenterVertically), text = it.name)
                    }
                }
            }
            // weight(1f) gives the list all height left below the filter row.
            LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)) {
                items(filtered) { item ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // Covers every Priority entry, so a new entry needs a branch here.
                            // DEBUG and WARN share yellow, and ERROR, ASSERT and UNKNOWN share
                            // red, so the dot alone does not tell them apart.
                            val color = when (item.priority) {
                                InMemoryLog.Priority.DEBUG -> Color.Yellow
                                InMemoryLog.Priority.VERBOSE -> Color.Blue
                                InMemoryLog.Priority.INFO -> Color.Gray
                                InMemoryLog.Priority.WARN -> Color.Yellow
                                InMemoryLog.Priority.ERROR -> Color.Red
                                InMemoryLog.Priority.ASSERT -> Color.Red
                                InMemoryLog.Priority.UNKNOWN -> Color.Red
                            }
                            Box(
                                modifier = Modifier
                                    .size(15.dp)
                                    .background(color, CircleShape)
                            )
                            // weight(1f) gives the message the width left after the 15dp dot and
                            // 8dp spacing, so long text wraps.
                            Text(modifier = Modifier.weight(1f), color = Color.Black, text = item.message)

                    }

                }
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes one placeholder int. createFromParcel must read exactly one int to stay in step with
     * this.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }

    /**
     * Rebuilds the screen without restoring any field, since DebugLogsScreen has none.
     */
    class Creator: Parcelable.Creator<DebugLogsScreen> {
        override fun createFromParcel(source: Parcel): DebugLogsScreen {
            source.readInt()
            return DebugLogsScreen()
        }

        override fun newArray(size: Int): Array<DebugLogsScreen?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DebugLogsScreen> = Creator()
    }
}
