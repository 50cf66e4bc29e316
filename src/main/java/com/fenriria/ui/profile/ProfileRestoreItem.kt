/*
 * Shows either a restore-subscriptions button or, while a restore is running, a spinner in a gray
 * 50dp bar. The loading flag is held in State, so recomposition swaps between the two whenever the
 * flag changes. The button only starts the restore; it does not set the flag itself.
 */
package com.fenriria.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.fenriria.database.AppConfigViewModel

class ProfileRestoreItem(
    private val appConfigVM: AppConfigViewModel,
    private val restoreSubscriptionLoading: State<Boolean>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope){
        // Reading .value here subscribes this composable to the flag, so each change redraws the
        // item.
        if(restoreSubscriptionLoading.value){
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp)
                    .background(Color.LightGray),
                contentAlignment = Alignment.TopStart
            ){
                CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))

            }
        }
        else {
            // Taps cannot reach this button while loading, because it is not composed then.
            TextButton(
                onClick = {
                    appConfigVM.restoreUserSubscriptions()
                },
            ) {
                Text("restore")
            }
        }

    }
}
