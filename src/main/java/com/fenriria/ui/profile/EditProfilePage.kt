/*
 * Renders a screen for editing the signed-in user's profile. EditProfile reads the form definition
 * and the stored profile map from an activity-scoped AppConfigViewModel, keeps only the
 * user-editable fields and passes them to EditProfileView, showing a spinner until such fields
 * exist. EditProfileView copies the fields into a snapshot state list, seeded from the profile map
 * by initializeWithObj. Each row writes its edited value back into that list, and Save hands a
 * copy of the list to a callback that merges the values into the profile map and sends it to
 * EditProfileViewModel.updateProfileData. A confirmation dialog, driven by profileAction, clears
 * local profile data and restarts the activity after logout or account deletion.
 */
package com.fenriria.ui.profile

import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.google.firebase.auth.FirebaseAuth
import com.fenriria.core.LocalAppContainer
import com.fenriria.database.AppConfigViewModel
import com.fenriria.database.models.BookFormField
import com.fenriria.services.event_tracking.InAppUserEvent
import java.io.File

@Composable
fun EditProfile() {
    val navigator = LocalNavigator.currentOrThrow
    val activity = LocalActivity.current as AppCompatActivity
    // Scoping to the activity means this screen shares the same AppConfigViewModel instance, and
    // its loaded form and profile, with anything else in the activity that uses the activity as
    // owner.
    val appConfigViewModel = viewModel<AppConfigViewModel>(viewModelStoreOwner = activity)
    val userProfileForm = appConfigViewModel.userProfileForm.observeAsState()
    val eventTracker = LocalAppContainer.current.eventTrackingManager

    // No owner is given, so this view model comes from the composition's default owner rather than
    // the activity, and its update state is local to this screen.
    val editProfileViewModel = viewModel<EditProfileViewModel>()
    val isUpdatingProfile = editProfileViewModel.updatingProfileLiveData.observeAsState(false)

    // The key is the constant true, so the view event fires once each time this composable enters
    // composition, not on every recomposition.
    LaunchedEffect(key1 = true){
        eventTracker.trackAppViewViewed("accountEdit")
    }
    // With enabled set to false this handler does not intercept back presses, so the pop lambda is
    // not run from here and back is handled elsewhere.
    BackHandler(enabled = false) {
        navigator.pop()
    }
    val profileData = appConfigViewModel.userProfileMap.observeAsState(mapOf())
    // The result is null while the form has not loaded; comparing with true drops fields whose
    // userEditable is null as well as false.
    val formFields = userProfileForm.value?.fields?.filter { it.userEditable == true }

    if (formFields != null && formFields.isNotEmpty()) {
        Box(modifier = Modifier.fillMaxSize()) {
            EditProfileView(profileData.value, formFields) {
                // Starts from the full stored profile, so keys with no editable field are kept.
                // Edited fields overwrite their entries by id; fields with no value are left out.
                var newProfileData = profileData.value.toMutableMap()
                it.forEach {
                    // The forEach label skips just this field, so a null value leaves any existing
                    // stored entry for that id as it was. For example, a field with id "city" and
                    // value "Oslo" sets key "city" to "Oslo".
                    newProfileData[it.id.toString()] = it.defaultValue ?: return@forEach
                }
                // When this completion lambda runs is decided by EditProfileViewModel; once it
                // runs, the update is tracked and the screen is popped.
                editProfileViewModel.updateProfileData(newProfileData) {
                    eventTracker.trackUserEvent(InAppUserEvent.UserUpdated)
                    navigator.pop()
                }
            }
            // Drawn after the form inside the same Box, so the half-transparent layer covers the
            // form while an update is in progress.
            if (isUpdatingProfile.value){
                Box(modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.5f))) {
                    CircularProgressIndicator(modifier = Modifier.align(
                        Alignment.Center))
                }
            }
        }
    }
    else {
        CircularProgressIndicator()
    }
}

/**
 * Returns a new list of the same length and order, where each field takes its value from obj when
 * that value is non-null and its string form is not empty. For example, {"age": 30} sets age's
 * defaultValue to 30, while {"name": ""} leaves the name field with its own defaultValue. A value
 * of " " is not empty, so it is used.
 */
fun List<BookFormField>.initializeWithObj(obj: Map<String, Any>): List<BookFormField> {
    val fields = mutableListOf<BookFormField>()
    forEach {
        if (obj[it.id] != null && obj[it.id].toString().isNotEmpty()) {
            fields.add(it.copy(defaultValue = obj[it.id]))
        }
        else {
            fields.add(it)
        }
    }
    return fields
}

@Composable
private fun EditProfileView(profileData: Map<String, Any>, fields: List<BookFormField>, onSave: (List<BookFormField>) -> Unit) {
    val navigator = LocalNavigator.currentOrThrow
    // remember has no keys, so the list is seeded only from the first fields and profileData.
    // Later changes to the stored profile do not reset edits already made on this screen.
    val formList = remember {
        mutableStateListOf<BookFormField>().apply {
            addAll(fields.initializeWithObj(profileData))
        }
    }
    val context = LocalContext.current

    val eventTracker = LocalAppContainer.current.eventTrackingManager
    val subscriptionPrefs = LocalAppContainer.current.subscriptionPrefsManager

    // Null means no dialog is shown; setting a ProfileAction opens the confirmation dialog for
    // that action.
    var profileAction: ProfileAction? by remember {
        mutableStateOf(null)
    }
    val activity = LocalActivity.current
    profileAction?.let {
        // onDismissRequest does nothing, so tapping outside or pressing back leaves the dialog
        // open; only Cancel or a completed action clears profileAction.
        AlertDialog(
            onDismissRequest = {

            },
            title = {
                Text("Confirm")
            },
            text = {
                Text(
                    when(it){
                        ProfileAction.logout ->{
                            "Are you sure you want to logout?"
                        }
                        ProfileAction.deleteAccount -> {
                            "Are you sure you want to delete your account?\n\nNote this is irreversible."
                        }
                    }
                )
            },
            confirmButton = {
                Button(
                    onClick = {
                        val localFolder = File(context.cacheDir, "profile")
                        if (localFolder.exists()) {
                            // Files cached under cacheDir/profile are removed before either action
                            // runs, even if account deletion later fails.
                            localFolder.deleteRecursively()
                        }
                        when (it) {
                            ProfileAction.logout -> {
                                FirebaseAuth.getInstance().signOut()
                                eventTracker.trackUserEvent(InAppUserEvent.UserLogOut)
                                subscriptionPrefs.clear()
                                profileAction = null
                                activity?.let {
                                    // Starting a fresh instance of the same activity class and
                                    // finishing this one rebuilds the app's UI from scratch in its
                                    // signed-out state.
                                    ContextCompat.startActivity(activity, Intent(
                                        activity,
                                        activity.javaClass
                                    ), null)
                                    activity.finish()
                                }
                            }
                            ProfileAction.deleteAccount -> {
                                // The non-null assertion throws if no user is signed in when
                                // Delete Account is confirmed.
                                val user = (FirebaseAuth.getInstance().currentUser!!)
                                // delete the user.
                                user.delete().addOnCompleteListener{
                                    // On failure, only a toast is shown; profileAction stays set,
                                    // so the dialog remains open for a retry or Cancel.
                                    if (it.isSuccessful) {
                                        eventTracker.trackUserEvent(InAppUserEvent.UserDeleteAccount)
                                        subscriptionPrefs.clear()
                                        // The dialog is closed before the activity restart.
                                        profileAction = null
                                        activity?.let {
                                            ContextCompat.startActivity(activity, Intent(
                                                activity,
                                                activity.javaClass
                                            ), null)
                                            activity.finish()
                                        }
                                    } else {
                                        Toast.makeText(context, "Failed to delete account", Toast.LENGTH_SHORT).show()
                                    }
                                }
                            }
                        }
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.error,
                        contentColor = MaterialTheme.colorScheme.onError
                    )
                ){
                    Text(
                        when(it){
                            ProfileAction.logout -> {
                                "Logout"
                            }
                            ProfileAction.deleteAccount -> {
                                "Delete Account"
                            }

                        }
                    )

                }
            },
            dismissButton = {
                Button(onClick = {
                    profileAction = null
                }){
                    Text("Cancel")
                }
            }
        )
    }
    Box(modifier = Modifier
        .fillMaxSize()
        .background(
            Color.LightGray
        )) {

        Column {
            Column(modifier = Modifier
                .height(50.dp)
                .fillMaxWidth()
                .background(
                    MaterialTheme.colorScheme.primary
                )) {
                // weight(1f) makes the row fill the 50dp header. The two equally weighted spacers
                // split the free width, which centres the title between Cancel and Save.
                Row(modifier = Modifier.weight(1f)) {
                    TextButton(onClick = {
                        navigator.pop()
                    }) {
                        Text(text = "Cancel", color = Color.White)
                    }
                    Spacer(modifier = Modifier.weight(1f))
                    Text(text = "Edit Profile", color = Color.White, modifier = Modifier.align(
                        Alignment.CenterVertically))
                    Spacer(modifier = Modifier.weight(1f))
                    // toList passes a copy of the current field values, so later edits to formList
                    // do not change what was handed to onSave.
                    TextButton(onClick = {
                        onSave(formList.toList())
                    }) {
                        Text(text = "Save", color = Color.White)
                    }
                }
            }
            LazyColumn() {
                // Reading formList in the LazyColumn builder subscribes to the state list, so
                // replacing an entry rebuilds the items with the new value. Fields with a
                // non-empty valueOptions list get a picker row; all others get a text row.
                formList.forEachIndexed { index, field ->
                    if (!field.valueOptions.isNullOrEmpty()) {
                        item {
                            ProfileOptionsField(
                                title = field.name ?: "",
                                defaultValue = field.defaultValue?.toString() ?: "",
                                options = field.valueOptions
                            ) {
                                // defaultValue carries the edited value, and it is what the Save
                                // callback writes into the profile map.
                                formList[index] = field.copy(defaultValue = it)
                            }
                        }
                    }
                    else {
                        item {
                            ProfileTextField(
                                hint = field.name ?: "",
                                value = field.defaultValue?.toString() ?: "",
                                keyboardType = getKeyboardType(field.type ?: "")
                            ) {
                                formList[index] = field.copy(defaultValue = it)
                            }
                        }
                    }
                }
                // The empty, padded gray Text serves as a spacer strip that separates the form
                // fields from the Delete Account button.
                item {
                    Text(
                        "", modifier = Modifier
                            .background(
                                Color.LightGray
                            )
                            .padding(
                                start = 10.dp,
                                top = 20.dp,
                                bottom = 5.dp
                            )
                            .fillMaxWidth(),
                        color = Color.DarkGray
                    )
                    // This only opens the confirmation dialog; the deletion happens in the
                    // dialog's confirm button.
                    TextButton(
                        onClick = { profileAction = ProfileAction.deleteAccount }, modifier =
                        Modifier
                            .background(
                                Color.White
                            )
                    ) {
                        Text(text = "Delete Account")
                    }
                }
            }
        }
    }

}

/**
 * Matching ignores case, so "Number" gives a decimal keyboard and "EMAIL" an email keyboard; any
 * other string, including "", gives plain text.
 */
fun getKeyboardType(type: String): KeyboardType {
    return if (type.equals("number", ignoreCase = true)) {
        KeyboardType.Decimal
    }
    else if (type.equals("email", ignoreCase = true)) {
        KeyboardType.Email
    }
    else {
        KeyboardType.Text
    }

}
