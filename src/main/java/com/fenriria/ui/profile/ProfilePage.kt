/*
 * Renders the account screen: a header with back and edit slots, a lazy list of profile form
 * sections, purchases and a restore row, then a final row built by ProfileItemContent, plus a
 * confirmation dialog for logout or account deletion. State comes from the activity-scoped
 * AppConfigViewModel's LiveData, the app container's managers and flows, and CurrentUserManager.
 * The dialog is driven by one nullable ProfileAction state, which is also passed to the final row.
 * Confirming deletes the cached profile directory, signs out or deletes the Firebase user, clears
 * subscription preferences and relaunches the current activity. The Map extensions turn stored
 * profile values into display text.
 */
package com.fenriria.ui.profile

import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.google.firebase.auth.FirebaseAuth
import com.fenriria.app_database.entities.FormEntity
import com.fenriria.core.LocalAppContainer
import com.fenriria.database.AppConfigState
import com.fenriria.database.AppConfigViewModel
import com.fenriria.database.models.BookFormField
import com.fenriria.services.CurrentUserManager
import com.fenriria.services.event_tracking.InAppUserEvent
import com.fenriria.utils.extensions.isStrictBoolean
import com.fenriria.utils.extensions.toYesNo
import java.io.File

/**
 * Builds the whole profile screen from shared view-model and container state; isRoot only decides
 * whether the BackHandler at the end is registered.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun Profile(isRoot: Boolean = false) {
    val navigator = LocalNavigator.currentOrThrow
    val activity = LocalActivity.current as AppCompatActivity
    // Passing the activity as the owner scopes the view model to the activity, so other
    // composables that ask for it the same way share one instance and its LiveData.
    val appConfigViewModel = viewModel<AppConfigViewModel>(activity)
    val purchasesList = appConfigViewModel.purchasesListLiveData.observeAsState(listOf())
    val appShare = LocalAppContainer.current.appConfigManager.appShareFlow.collectAsStateWithLifecycle(null)
    val restoringPurchases = appConfigViewModel.restoreSubscriptionLoading.observeAsState(initial = false)
    val subscriptionPrefs = LocalAppContainer.current.subscriptionPrefsManager
    val eventTrackingManager = LocalAppContainer.current.eventTrackingManager

    val configState = appConfigViewModel.state.observeAsState(initial = AppConfigState.Loading)

    // Stays null until the LiveData emits; while it is null, sectionList is null and no profile
    // sections are listed.
    val userProfileForm: FormEntity? by appConfigViewModel.userProfileForm.observeAsState()

    val userProfileMap = appConfigViewModel.userProfileMap.observeAsState(mapOf())
    val config = configState.value.data()
    appConfigViewModel.trigger.observeAsState()
    val sectionList = userProfileForm?.profileFieldsMap
    // Holds the action awaiting confirmation; null means no dialog is shown, and setting a value
    // opens the dialog below.
    var showLogoutConfirmation = remember { mutableStateOf<ProfileAction?>(null) }
    val context = LocalContext.current

    val currentUser by CurrentUserManager.currentUserLiveData.observeAsState()
    // A user counts as logged in only with a non-empty email: a null user, a null email or "" all
    // give false, which hides the fields, purchases, restore row and Edit button.
    val isUserLoggedIn = currentUser?.email?.isEmpty()?.not() ?: false

    // The constant key runs this once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(true) {
        eventTrackingManager.trackAppViewViewed("account")
    }

    Box(modifier = Modifier
        .fillMaxSize()
        .background(Color.LightGray)) {
        Column {
            // Header
            Column(
                modifier = Modifier
                    .height(50.dp)
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.primary)
            ) {
                Row(modifier = Modifier.weight(1f)) {
                    // A stack size above 1 means there is a screen to pop back to; otherwise a
                    // 50dp box fills the slot.
                    if (navigator.size > 1) {
                        TextButton(onClick = { navigator.pop() }) {
                            backButtonContent()
                        }
                    } else {
                        Box(modifier = Modifier.width(50.dp))
                    }
                    // This spacer and the matching one after the title share the free width
                    // equally, so with equal-width side slots the title stays centred.
                    Spacer(modifier = Modifier.weight(1f))
                    Text(
                        text = "Profile",
                        modifier = Modifier.align(Alignment.CenterVertically),
                        color = MaterialTheme.colorScheme.secondary,
                    )
                    Spacer(modifier = Modifier.weight(1f))
                    // Edit is offered only to logged-in users; the 50dp placeholder keeps the
                    // header symmetric when it is hidden.
                    if (isUserLoggedIn) {
                        TextButton(onClick = { navigator.push(EditProfileScreen()) }) {
                            editButtonContent()
                        }
                    } else {
                        Box(modifier = Modifier.width(50.dp))
                    }
                }
            }
            LazyColumn(modifier = Modifier
                .background(Color.White)
                .wrapContentHeight()
                .fillMaxWidth()) {
                // Profile fields
                if (isUserLoggedIn) {
                    // Each map entry becomes a sticky header, given its position among the keys,
                    // followed by one item per field in that section.
                    sectionList?.forEach { (k, v) ->
                        stickyHeader {
                            ProfileCategoryHeader(k)(this, sectionList.keys.indexOf(k))
                        }
                        for (profileItem in v) {
                            item {
                                // The State itself is passed rather than its value, so each item
                                // reads the current profile map when it composes.
                                ProfileFieldItem(profileItem, userProfileMap)(this)
                            }
                        }
                    }

                    purchasesList.value.forEach {
                        item {
                            ProfileSubscriptionItem(it)(this)
                        }
                    }

                    // Restore Purchases Item
                    item {
                        ProfileRestoreItem(appConfigViewModel, restoringPurchases)(this)
                    }
                }

                // Logout
                item {
                    // Added whether or not the user is logged in, and receives the dialog state so
                    // it can request confirmation.
                    ProfileItemContent(isUserLoggedIn, config, context, navigator, appShare, showLogoutConfirmation)(this)
                }
            }
        }
        // Shadows the AppCompatActivity above with the nullable activity, so the relaunch steps
        // below use safe calls.
        val activity = LocalActivity.current
        //Dialogs
        showLogoutConfirmation.value?.let { action ->
            AlertDialog(
                onDismissRequest = {},
                confirmButton = {
                    Button(
                        onClick = {
                            val cacheDir = File(context.cacheDir, "profile")
                            if (cacheDir.exists()) {
                                cacheDir.deleteRecursively() // deletes cache/profile and everything inside it
                            }
                            when (action) {
                                // Logout signs out, records the event, clears subscription prefs
                                // and closes the dialog, then starts a new instance of the same
                                // activity class and finishes this one, so the UI is rebuilt
                                // without the old session state.
                                ProfileAction.logout -> {
                                    FirebaseAuth.getInstance().signOut()
                                    eventTrackingManager.trackUserEvent(InAppUserEvent.UserLogOut)
                                    subscriptionPrefs.clear()
                                    showLogoutConfirmation.value = null
                                    activity?.apply {
                                        ContextCompat.startActivity(
                                            this,
                                            Intent(this, javaClass),
                                            null
                                        )
                                        finish()
                                    }
                                }

                                ProfileAction.deleteAccount -> {
                                    val auth = FirebaseAuth.getInstance()
                                    // Deletion is asynchronous: the dialog stays open until the
                                    // listener runs. The profile cache has already been removed
                                    // before the result arrives. On failure only a toast is shown
                                    // and the dialog remains, so the user can retry or cancel.
                                    auth.currentUser!!.delete().addOnCompleteListener { task ->
                                        if (task.isSuccessful) {
                                            eventTrackingManager.trackUserEvent(InAppUserEvent.UserDeleteAccount)
                                            subscriptionPrefs.clear()
                                            showLogoutConfirmation.value = null
                                            activity?.apply {
                                                ContextCompat.startActivity(
                                                    this,
                                                    Intent(this, javaClass),
                                                    null
                                                )
                                                finish()
                                            }
                                        } else {
                                            // Uses the composition's context captured earlier,
                                            // which is still available when the listener fires.
                                            Toast.makeText(
                                                context,
                                                "Failed to delete account",
                                                Toast.LENGTH_SHORT
                                            ).show()
                                        }
                                    }
                                }
                            }
                        },
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.error,
                            contentColor = MaterialTheme.colorScheme.onError,
                        )
                    ) {
                        ProfileActionLabel(action)
                    }
                },
                dismissButton = {
                    Button(onClick = { showLogoutConfirmation.value = null }) {
                        CancelLabel()
                    }
                },
                title = { ProfileDialogTitle() },
                text = { Text(
                    when(action) {
                        // The when covers both actions, so the message always matches the button
                        // label from ProfileActionLabel.
                        ProfileAction.logout -> "Are you sure you want to logout?"
                        ProfileAction.deleteAccount -> "Are you sure you want to delete your account?\n\nNote this is irreversible."
                    }
                ) },
            )
        }
    }
    if (!isRoot) {
        BackHandler(
            enabled = false,
            onBack = {
                navigator.pop()
            }
        )
    }
}
@Composable
private fun backButtonContent() {
    // Tinted with the secondary colour to match the header title on the primary background.
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = MaterialTheme.colorScheme.secondary)
}

@Composable
private fun editButtonContent() {
    Text("Edit", color = MaterialTheme.colorScheme.secondary)
}

@Composable
private fun CancelLabel() {
    Text("Cancel")
}

@Composable
private fun ProfileDialogTitle() {
    Text("Confirm")
}

/**
 * Boolean fields are mapped through their valueOptions: a stored value whose text is exactly
 * "true" or "false" is matched by string to an option's value and its label is returned, or ""
 * when no option matches. Any other stored text is returned as is. For example, a stored true with
 * an option true labelled "Yes" gives "Yes", and a stored "maybe" gives "maybe". A missing key
 * falls back to the field's defaultValue, matched the same way. Non-boolean fields use the
 * key-based overload.
 */
fun Map<String, Any?>.getCleanValue(bookFormField: BookFormField): String {
    return if (bookFormField.type.equals("boolean", ignoreCase = true)) {
        if (containsKey(bookFormField.id)) {
            val value = this[bookFormField.id]
            // toBooleanStrictOrNull accepts only the exact lowercase "true" or "false". A null
            // stored value becomes the text "null", which is not accepted, so "null" is returned.
            val strictBool = value.toString().toBooleanStrictOrNull() ?: return value.toString()
            bookFormField.valueOptions.find { it.value.toString() == strictBool.toString() }?.label ?: ""
        } else {
            val defaultValue = bookFormField.defaultValue.toString()
            bookFormField.valueOptions.find { it.value.toString() == defaultValue }?.label ?: ""
        }
    } else
        getCleanValue(key = bookFormField.id)
}

/**
 * Gives "" for a missing key or a null value. Values that pass isStrictBoolean are shown through
 * toYesNo, and anything else through toString, so a stored 42 gives "42".
 */
private fun Map<String, Any?>.getCleanValue(key: String): String {
    this.let {
        return if (it.containsKey(key)) {
            val value = it[key]
            if (value != null) {
                if (value.isStrictBoolean()) {
                    value.toYesNo()
                } else value.toString()
            } else ""
        } else ""
    }
}
