/*
 * Renders the screen shown while no user is signed in: a header image taken from app
 * configuration, then either a Login/Register tab switcher with the matching form or, when the
 * configuration enables OpenID, a single sign-in button. The configuration comes from an
 * activity-scoped AppConfigViewModel whose LiveData is observed as Compose state, so the layout
 * recomposes when it moves from Loading to loaded data. The OpenID button chains three async
 * steps: provider sign-in through the activity, Firebase sign-in with the returned credential,
 * then an optional callable function that receives the profile fields. A top-level mutable flag,
 * isFromHomeScreen, decides whether Back pops this screen or acts on the tabs.
 */
package com.fenriria.ui.login

import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Login
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.livedata.observeAsState
import androidx.lifecycle.viewmodel.compose.viewModel
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.google.firebase.auth.OAuthProvider
import com.google.firebase.auth.ktx.auth
import com.google.firebase.functions.ktx.functions
import com.google.firebase.ktx.Firebase
import com.fenriria.database.AppConfigState
import com.fenriria.database.AppConfigViewModel
import com.fenriria.services.AppLoadingHandler
import com.fenriria.services.DialogHandler
import com.fenriria.ui.components.rememberCacheImagePainter
import timber.log.Timber

@Composable
fun NotLoggedInParent() {
    // The cast throws unless the host is an AppCompatActivity. The activity is needed both for
    // finishAffinity and as the host of the provider sign-in flow.
    val context = LocalActivity.current as AppCompatActivity
    // Order matters: index 0 must be Login and index 1 Register, because the Back handler and the
    // form switch below compare selectedTab against those indexes.
    val tabs = listOf("Login", "Register")

    // remember keeps the chosen tab across recompositions only, not across configuration changes,
    // so a rotation resets it to Login.
    val selectedTab = remember { mutableStateOf(0) }
    // Passing the activity as the owner gives every composable in this activity that asks this way
    // the same view model instance, rather than one per navigation entry.
    val appConfigViewModel = viewModel<AppConfigViewModel>(LocalActivity.current as AppCompatActivity)
    // Loading is the initial value, so the first frame has a state before the LiveData emits.
    // appConfig below is therefore nullable and must be treated as not yet known.
    val appConfigState = appConfigViewModel.state.observeAsState(AppConfigState.Loading)
    val appConfig = appConfigState.value.data()
    val headerImageUrl = appConfigState.value.data()?.headerImageUrl
    val navigator = LocalNavigator.currentOrThrow
    // Back is resolved in priority order. If the flag is set, it pops the navigator once and
    // clears the flag. Otherwise, on the Login tab it closes every activity in the task, and on
    // Register it only switches back to Login.
    BackHandler {
        // isFromHomeScreen is a plain top-level var, so the lambda reads its value at the moment
        // Back is pressed.
        if(isFromHomeScreen){
            navigator.pop()
            isFromHomeScreen = false
        }else{
            if (selectedTab.value==0){
                context.finishAffinity()
            }else{
                selectedTab.value=0
            }
        }

    }
    Column(
        modifier = Modifier.background(MaterialTheme.colorScheme.primary),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(modifier = Modifier.height(64.dp))
        Image(
            painter = rememberCacheImagePainter(headerImageUrl),
            contentDescription = "App Header Logo",
            modifier = Modifier.fillMaxWidth().height(63.dp),
            contentScale = ContentScale.Fit
        )
        Spacer(modifier = Modifier.height(64.dp))
        // Example: while the config is still loading, appConfig is null, so isOpenId?:false yields
        // false and the tab row is shown. It disappears only once a loaded config has isOpenId
        // true.
        if (!(appConfig?.isOpenId?:false)) {
            val containerColor = Color(0xFFD0D0D0)
            Row(
                modifier = Modifier
                    .width(250.dp)
                    .height(48.dp)
                    .align(Alignment.CenterHorizontally)
                    .padding(2.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(containerColor),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // weight(1f) on each Box splits the 250dp row into two equal halves. The selected
                // tab is drawn white and bold, and the other blends into the grey container.
                tabs.forEachIndexed { index, title ->
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .padding(2.dp)
                            .clip(RoundedCornerShape(5.dp))
                            .background(if (selectedTab.value == index) Color.White else containerColor)
                            .clickable {
                                selectedTab.value = index
                            },
                        contentAlignment = Alignment.TopStart
                    ) {
                        Text(
                            text = title.uppercase(),
                            modifier = Modifier
                                .align(Alignment.Center)
                                .padding(5.dp),
                            color = Color.Black,
                            fontWeight = if (selectedTab.value == index) FontWeight.Bold else FontWeight.Normal,
                        )
                    }
                }
            }
        }
        // fillMaxHeight lets the list take the space left below the header and tabs.
        Surface(modifier = Modifier.fillMaxHeight()) {
            LazyColumn(
                modifier = Modifier.background(color = MaterialTheme.colorScheme.primary)
            ) {
                item {
                    Spacer(modifier = Modifier.height(16.dp))
                    Box(
                        modifier = Modifier.fillMaxWidth().padding(20.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // When appConfig is null, the box stays empty, so no form or button
                        // appears until the config has loaded.
                        if (appConfig != null) {
                            if (appConfig.isOpenId) {
                                Button(
                                    onClick = {
                                        if (appConfig.openIDProviderId.isNullOrEmpty()) {
                                            DialogHandler.showErrorDialog(
                                                listOf("Something went wrong")
                                            )
                                        } else {
                                            val provider = OAuthProvider.newBuilder(appConfig.openIDProviderId).build()
                                            // The loading indicator is raised before the async
                                            // chain. Every terminal branch below (no credential,
                                            // missing email or sub, no webhook, webhook done, and
                                            // each failure) dismisses it, so any new branch must
                                            // do the same.
                                            AppLoadingHandler.setAppLoading()
                                            Firebase.auth
                                                .startActivityForSignInWithProvider(/* activity = */ context,
                                                    /* provider = */ provider)
                                                .addOnCompleteListener {
                                                    // This logs only the outcome of the provider step;
                                                    // the credential sign-in is a separate task.
                                                    Timber.d("signInWithCredential:onComplete:" + it.isSuccessful)
                                                    if (it.isSuccessful) {
                                                        // A successful provider result can still carry no
                                                        // credential. That case is reported as a failure
                                                        // rather than passed on to signInWithCredential.
                                                        val credential = it.result?.credential

                                                        if (credential == null) {
                                                            AppLoadingHandler.dismissAppLoading()
                                                            DialogHandler.showErrorDialog(
                                                                listOf("Something went wrong")
                                                            )
                                                        } else {
                                                            // This second step signs in with the provider's
                                                            // credential and yields additionalUserInfo, whose
                                                            // profile map supplies the name, email and sub.
                                                            val auth = Firebase.auth
                                                            // Sign in with credential
                                                            auth.signInWithCredential(credential)
                                                                .addOnCompleteListener { authResultTask ->
                                                                    if (authResultTask.isSuccessful) {
                                                                        // name falls back to "Unknown", but email and sub
                                                                        // have no fallback. A profile missing either one, or
                                                                        // holding a non-string value, stops the flow at the
                                                                        // check below.
                                                                        val name = (authResultTask.result?.additionalUserInfo?.profile?.get("name") as? String) ?: "Unknown"
                                                                        val email = authResultTask.result?.additionalUserInfo?.profile?.get("email") as? String
                                                                        val sub =  authResultTask.result?.additionalUserInfo?.profile?.get("sub") as? String

                                                                        // This check returns before the webhook, so the
                                                                        // callable never receives a null email or
                                                                        // federatedId.
                                                                        if(email == null || sub == null){
                                                                            AppLoadingHandler.dismissAppLoading()
                                                                            DialogHandler.showErrorDialog(
                                                                                listOf("Something went wrong")
                                                                            )
                                                                            return@addOnCompleteListener
                                                                        }

                                                                        // With no webhook configured, the sign-in is already
                                                                        // complete, so the indicator is dismissed and this
                                                                        // screen is popped without further calls.
                                                                        if(appConfig.openIDWebhook.isNullOrEmpty()){
                                                                            AppLoadingHandler.dismissAppLoading()
                                                                            navigator.pop()
                                                                            return@addOnCompleteListener
                                                                        }

                                                                        // The callable name comes from the config. The
                                                                        // payload pairs the provider subject as federatedId
                                                                        // with the Firebase uid, which can be null if the
                                                                        // result has no user.
                                                                        Firebase.functions
                                                                            .getHttpsCallable(appConfig.openIDWebhook)
                                                                            .call(
                                                                                hashMapOf(
                                                                                    "email" to email,
                                                                                    "federatedId" to sub,
                                                                                    "name" to name,
                                                                                    "firebaseId" to authResultTask.result?.user?.uid
                                                                                )
                                                                            ).addOnCompleteListener { task ->
                                                                                AppLoadingHandler.dismissAppLoading()
                                                                                // The screen is popped whether the webhook succeeded
                                                                                // or not. A webhook failure is only logged and never
                                                                                // shown to the user, because the Firebase sign-in
                                                                                // has already succeeded.
                                                                                navigator.pop()
                                                                                if (!task.isSuccessful) {
                                                                                    Timber.e("Webhook failed ${task.exception?.message}")
                                                                                }else{
                                                                                    Timber.d("Webhook success ${task.getResult()?.data}")
                                                                                }
                                                                            }

                                                                    } else {
                                                                        AppLoadingHandler.dismissAppLoading()
                                                                        DialogHandler.showErrorDialog(
                                                                            listOf(authResultTask.exception?.message ?: "Something went wrong")
                                                                        )
                                                                    }
                                                                }
                                                        }
                                                    } else {
                                                        AppLoadingHandler.dismissAppLoading()
                                                        DialogHandler.showErrorDialog(
                                                            listOf(it.exception?.message ?: "Something went wrong")
                                                        )
                                                    }
                                                }
                                        }
                                    },
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(horizontal = 0.dp, vertical = 16.dp),
                                    shape = RoundedCornerShape(0.dp),
                                    colors = ButtonDefaults.buttonColors(
                                        containerColor = Color.White,
                                        contentColor = Color.Black,
                                        disabledContentColor = Color.Gray
                                    ),
                                ) {
                                    // The icon, spacer and text sit in the Button's row content,
                                    // so the 16dp spacer separates the icon from the label.
                                    Icon(
                                        imageVector = Icons.Default.Login,
                                        contentDescription = "Login",
                                        modifier = Modifier.size(16.dp)
                                    )
                                    Spacer(modifier = Modifier.width(16.dp))
                                    Text(
                                        text = "Login",
                                        modifier = Modifier.padding(4.dp),
                                    )
                                }
                            } else {
                                // The tab index chooses the form only in the non-OpenID case. In
                                // OpenID mode the tabs are hidden and selectedTab no longer
                                // affects the content.
                                if (selectedTab.value == 0) {
                                    Login()
                                } else {
                                    SignUpScreen()
                                }
                            }
                        }

                    }
                }

            }
        }
    }
}

/**
 * A plain global var rather than Compose state, so changing it never triggers recomposition. It is
 * only read when Back is pressed, and it is cleared after one pop.
 */
var isFromHomeScreen = false
