/*
 * Builds the profile page's list item: optional login, support, legal and share rows, then
 * bookmarks, stored content, debug-only rows, an optional logout row and a version label. Each row
 * is a TextButton that is shown or hidden by the constructor's login flag, the optional AppConfig
 * and the share-model state. Click handlers are remembered lambdas that push screens on the
 * Voyager navigator, start an email intent, share text, or write to profileAction for the owner to
 * act on. The OpenID login chains three async steps: a provider sign-in, a credential sign-in,
 * then an optional callable-function webhook. It brackets them with the app loading indicator.
 */
package com.fenriria.ui.profile

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import cafe.adriel.voyager.navigator.Navigator
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.OAuthProvider
import com.google.firebase.auth.ktx.auth
import com.google.firebase.functions.ktx.functions
import com.google.firebase.ktx.Firebase
import com.fenriria.App
import com.fenriria.LoginRedirectAction
import com.fenriria.LoginRedirector
import com.fenriria.database.R
import com.fenriria.database.models.AppConfig
import com.fenriria.services.AppLoadingHandler
import com.fenriria.services.DialogHandler
import com.fenriria.services.appconfig.AppShareModel
import com.fenriria.ui.bookForm.FormScreen
import com.fenriria.ui.debug.DebugLogsScreen
import com.fenriria.ui.storedBookmarkedContent.BookmarkedContentScreen
import com.fenriria.ui.storedBookmarkedContent.StoredContentScreen
import com.fenriria.utils.extensions.shareTextViaApps
import timber.log.Timber

/**
 * Content of one lazy-list item on the profile page: the login, support, legal, share, bookmark,
 * stored content and logout rows, followed by the version label.
 */
class ProfileItemContent(
  private val isLoggedIn: Boolean,
  private val appConfig: AppConfig?,
  private val context: Context,
  private val navigator: Navigator,
  private val appShareModel: State<AppShareModel?>,
  private val profileAction: MutableState<ProfileAction?>,
) {
  /**
   * Emits every row in a fixed order inside the caller's lazy item scope, with gray-band Text
   * spacers and thin Dividers between groups; it reads constructor values directly rather than
   * using itemScope.
   */
  @Composable
  operator fun invoke(itemScope: LazyItemScope) {
    // The login row appears only while logged out, and the logout row only while logged in, so
    // exactly one of the two is present.
    if (!isLoggedIn) {
      // A local copy serves as both the remember key and the value the lambda captures.
      val config = appConfig
      // The click handler is remembered and rebuilt only when the config or context instance
      // changes; otherwise a click would run against the config it captured earlier.
      val onLoginClick: () -> Unit = remember(config, context) {
          fun () {
            // With no config loaded yet, a click does nothing at all: no dialog and no loading
            // indicator.
            if (config == null) return
            // A config that is not OpenID skips Firebase and just hands off to LoginRedirector
            // with the toLogin action.
            if (!config.isOpenId) {
              LoginRedirector.setAction(LoginRedirectAction.toLogin)
              return
            }
            val providerId = config.openIDProviderId
            // A null or empty provider id falls through to the error dialog at the end, and the
            // loading indicator is never started.
            if (!providerId.isNullOrEmpty()) {
              val provider = OAuthProvider.newBuilder(providerId).build()

              val pendingResultTask: Task<AuthResult>

              // The loading indicator is raised before the sign-in starts, and every completion
              // branch below dismisses it exactly once.
              AppLoadingHandler.setAppLoading()

              // The context must be an Activity, because startActivityForSignInWithProvider
              // launches the provider's sign-in flow from it and the cast throws otherwise.
              pendingResultTask =
                Firebase.auth
                  .startActivityForSignInWithProvider(context as Activity, provider)

              pendingResultTask.addOnCompleteListener { task ->
                Timber.d("signInWithCredential:onComplete:" + task.isSuccessful)

                if (task.isSuccessful) {
                  val authResult = task.result
                  // The first task yields only a credential, and a null credential goes to the
                  // generic error branch.
                  val credential: AuthCredential? = authResult?.credential

                  if (credential != null) {
                    // The credential is used in a second sign-in, and that result carries the
                    // additional user info whose profile map is read below.
                    Firebase.auth.signInWithCredential(credential).addOnCompleteListener { signInTask ->
                      if (signInTask.isSuccessful) {
                        val user = signInTask.result?.additionalUserInfo

                        // Profile values are untyped, so each is accepted only when it is a
                        // String. A missing or non-string name becomes "Unknown", while email and
                        // sub become null.
                        val name: String =
                          when (val nameField = user?.profile?.get("name")) {
                            is String -> nameField
                            else -> "Unknown"
                          }
                        val email: String? =
                          when (val mail = user?.profile?.get("email")) {
                            is String -> mail
                            else -> null
                          }
                        val federatedId: String? =
                          when (val id = user?.profile?.get("sub")) {
                            is String -> id
                            else -> null
                          }

                        // Both email and the sub-derived federatedId are required, and if either
                        // is missing an error dialog is shown even though the Firebase sign-in
                        // itself succeeded.
                        if (email != null && federatedId != null) {
                          val webhook = config.openIDWebhook
                          // With no webhook configured, the sign-in is kept and the flow just ends
                          // by dismissing the loading indicator.
                          if (!webhook.isNullOrEmpty()) {
                            val functions = Firebase.functions
                            // firebaseId may be null when the sign-in result has no user, and it
                            // is sent as-is.
                            val data =
                              hashMapOf(
                                "email" to email,
                                "federatedId" to federatedId,
                                "name" to name,
                                "firebaseId" to signInTask.result?.user?.uid,
                              )

                            // The webhook string is used as the callable function's name, not as a
                            // URL.
                            functions
                              .getHttpsCallable(webhook)
                              .call(data)
                              .addOnCompleteListener { webhookTask ->
                                AppLoadingHandler.dismissAppLoading()
                                // A webhook failure is only logged: no dialog is shown and the
                                // user stays signed in.
                                if (!webhookTask.isSuccessful) {
                                  Timber.e("Webhook failed ${webhookTask.exception?.message}")
                                } else {
                                  Timber.d("Webhook success ${webhookTask.result?.data}")
                                }
                              }
                          } else {
                            AppLoadingHandler.dismissAppLoading()
                          }
                        } else {
                          AppLoadingHandler.dismissAppLoading()
                          DialogHandler.showErrorDialog(listOf("Something went wrong"))
                        }
                      } else {
                        AppLoadingHandler.dismissAppLoading()
                        // The exception message is preferred, and "Something went wrong" is the
                        // fallback when there is none.
                        DialogHandler.showErrorDialog(listOf(signInTask.exception?.message ?: "Something went wrong"))
                      }
                    }
                  } else {
                    AppLoadingHandler.dismissAppLoading()
                    DialogHandler.showErrorDialog(listOf("Something went wrong"))
                  }
                } else {
                  AppLoadingHandler.dismissAppLoading()
                  // This branch is reached when the provider sign-in itself fails or is cancelled.
                  DialogHandler.showErrorDialog(listOf(task.exception?.message ?: "Something went wrong"))
                }
              }
            } else {
              DialogHandler.showErrorDialog(listOf("Something went wrong"))
            }
          }
      }
      TextButton(
        onClick = onLoginClick,
        modifier =
          Modifier,
        enabled = true,
        shape = ButtonDefaults.textShape,
        colors = ButtonDefaults.textButtonColors(),
        elevation = null,
        border = null,
        contentPadding = ButtonDefaults.TextButtonContentPadding,
        interactionSource = null,
        content = { Text("Login") },
      )
    }

    // An empty LightGray text band acts as a section separator, with 20dp of padding above and 5dp
    // below.
    Text(
      text = "",
      color = Color.DarkGray,
      modifier =
        Modifier
          .background(Color.LightGray)
          .padding(start = 10.dp, top = 20.dp, bottom = 5.dp)
          .fillMaxWidth(),
    )

    // The support row is shown only when supportEmail is non-empty, even if a support form id
    // exists.
    if (!appConfig?.supportEmail.isNullOrEmpty()) {
      val config = appConfig
      val onSupportClick: () -> Unit = remember(config, navigator, context) {
          fun () {
            val supportFormId = config?.supportFormId
            // A configured support form takes priority and opens in-app; otherwise the email path
            // is used.
            if (!supportFormId.isNullOrEmpty()) {
              navigator.push(FormScreen(supportFormId))
            } else {
              // config is non-null here because the row's condition required a non-empty
              // supportEmail on appConfig when this lambda was built.
              val uri: Uri =
                Uri.fromParts(
                  "mailto",
                  config!!.supportEmail,
                  null,
                )
              // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email, and
              // the subject and body are prefilled.
              val intent: Intent =
                Intent(Intent.ACTION_SENDTO, uri)
              intent.putExtra(Intent.EXTRA_SUBJECT, "Support Request")
              intent.putExtra(Intent.EXTRA_TEXT, "Please describe your issue here.")
              try {
                // When no email app is installed, the exception is caught, logged and shown as a
                // dialog instead of crashing.
                ContextCompat.startActivity(context, intent, null)
              } catch (e: ActivityNotFoundException) {
                Timber.e(e, "No app to send the support mail")
                DialogHandler.showErrorDialog(listOf("No email app found"))
              }
            }
          }
      }
      TextButton(
        onClick = onSupportClick,
        modifier =
          Modifier,
        enabled = true,
        shape = ButtonDefaults.textShape,
        colors = ButtonDefaults.textButtonColors(),
        elevation = null,
        border = null,
        contentPadding = ButtonDefaults.TextButtonContentPadding,
        interactionSource = null,
        content = { Text("Support") },
      )
    }

    // Dividers are drawn even when the row above them is hidden, so hidden rows can leave adjacent
    // dividers.
    Divider(modifier = Modifier.height(0.2.dp), color = Color.Gray)

    // The terms row depends only on termsOfService being non-empty, and the pushed screen receives
    // no argument from it.
    if (!appConfig?.termsOfService.isNullOrEmpty()) {
      val onTermsClick: () -> Unit = remember(navigator) {
          fun () {
            navigator.push(TermsOfServiceScreen())
          }
      }
      TextButton(
        onClick = onTermsClick,
        modifier =
          Modifier,
        enabled = true,
        shape = ButtonDefaults.textShape,
        colors = ButtonDefaults.textButtonColors(),
        elevation = null,
        border = null,
        contentPadding = ButtonDefaults.TextButtonContentPadding,
        interactionSource = null,
        content = { Text("Terms of Service") },
      )
    }

    Divider(modifier = Modifier.height(0.2.dp), color = Color.Gray)

    // Same pattern as terms: the row appears only when privacyPolicy is non-empty.
    if (!appConfig?.privacyPolicy.isNullOrEmpty()) {
      val onPrivacyClick: () -> Unit = remember(navigator) {
          fun () {
            navigator.push(PrivacyPolicyScreen())
          }
      }
      TextButton(
        onClick = onPrivacyClick,
        modifier =
          Modifier,
        enabled = true,
        shape = ButtonDefaults.textShape,
        colors = ButtonDefaults.textButtonColors(),
        elevation = null,
        border = null,
        contentPadding = ButtonDefaults.TextButtonContentPadding,
        interactionSource = null,
        content = { Text("Privacy Policy") },
      )
    }

    Divider(modifier = Modifier.height(0.2.dp), color = Color.Gray)

    // Reading the state's value during composition makes this item recompose when the share model
    // arrives, and the row stays hidden while it is null.
    appShareModel
      .value
      ?.let { model ->
        val onShareClick: () -> Unit = remember(context, model) {
            fun () {
              shareModel(context, model)
            }
        }
        TextButton(
          onClick = onShareClick,
          modifier =
            Modifier,
          enabled = true,
          shape = ButtonDefaults.textShape,
          colors = ButtonDefaults.textButtonColors(),
          elevation = null,
          border = null,
          contentPadding = ButtonDefaults.TextButtonContentPadding,
          interactionSource = null,
          content = { Text("Share App") },
        )
      }

    Text(
      text = "",
      color = Color.DarkGray,
      modifier =
        Modifier
          .background(Color.LightGray)
          .padding(start = 10.dp, top = 20.dp, bottom = 5.dp)
          .fillMaxWidth(),
    )

    // Bookmarks and stored content are shown regardless of login state or config.
    val onBookmarksClick: () -> Unit = remember(navigator) {
        fun () {
          navigator.push(BookmarkedContentScreen())
        }
    }

    TextButton(
      onClick = onBookmarksClick,
      modifier = Modifier,
      enabled = true,
      shape = ButtonDefaults.textShape,
      colors = ButtonDefaults.textButtonColors(),
      elevation = null,
      border = null,
      contentPadding = ButtonDefaults.TextButtonContentPadding,
      interactionSource = null,
      content = { Text("Bookmarks") },
    )

    Divider(modifier = Modifier.height(0.2.dp), color = Color.Gray)

    val onStoredClick: () -> Unit = remember(navigator) {
        fun () {
          navigator.push(StoredContentScreen())
        }
    }
    TextButton(
      onClick = onStoredClick,
      modifier = Modifier,
      enabled = true,
      shape = ButtonDefaults.textShape,
      colors = ButtonDefaults.textButtonColors(),
      elevation = null,
      border = null,
      contentPadding = ButtonDefaults.TextButtonContentPadding,
      interactionSource = null,
      content = { Text("Stored Content") },
    )

    // Debug builds only: debug logs and a test notification.
    if ((context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
      // These handlers are not remembered, so new lambdas are created on each recomposition; the
      // rows appear only when the app's debuggable flag is set.
      TextButton(onClick = { openDebugLogs(navigator) }) { Text("Debug Logs") }
      TextButton(onClick = { sendTestNotification(context) }) { Text("Send Test Notification") }
    }

    if (isLoggedIn) {
      Text(
        text = "",
        color = Color.DarkGray,
        modifier =
          Modifier
            .background(Color.LightGray)
            .padding(start = 10.dp, top = 20.dp, bottom = 5.dp)
            .fillMaxWidth(),
      )

      // Remembered without keys, this handler only sets profileAction to logout; the observer of
      // that state performs the actual logout.
      val onLogoutClick: () -> Unit = remember {
          fun () {
            profileAction.value = ProfileAction.logout
          }
      }
      TextButton(
        onClick = onLogoutClick,
        modifier = Modifier.background(Color.White),
        enabled = true,
        shape = ButtonDefaults.textShape,
        colors = ButtonDefaults.textButtonColors(),
        elevation = null,
        border = null,
        contentPadding = ButtonDefaults.TextButtonContentPadding,
        interactionSource = null,
        content = { Text("Logout") },
      )
    }

    // The family holds a single W100 light face, and FontWeight.Thin below is also W100, so the
    // text resolves to that face.
    val montserratFamily =
      FontFamily(
        Font(
          resId = R.font.montserrat_light,
          weight = FontWeight.W100,
          style = FontStyle.Normal,
        ),
      )

    // The version text is a fixed literal and is not read from the package info at runtime.
    val versionLabel = "Version: 3.5.42(283)"

    Text(
      text = versionLabel,
      color = Color.DarkGray,
      modifier =
        Modifier
          .background(Color.LightGray)
          .padding(start = 10.dp, top = 20.dp, bottom = 20.dp)
          .fillMaxWidth(),
      textAlign = TextAlign.Center,
      fontFamily = montserratFamily,
      fontWeight = FontWeight.Thin,
      fontSize = 14.sp,
    )
  }

  /**
   * Sends the model's fullMessage through the shareTextViaApps Context extension.
   */
  private fun shareModel(context: Context, shareModel: AppShareModel) {
    context.shareTextViaApps(shareModel.fullMessage)
  }

  /**
   * Pushes the debug log viewer onto the same navigator used by the other rows.
   */
  private fun openDebugLogs(navigator: Navigator) {
    navigator.push(DebugLogsScreen())
  }

  /**
   * Goes through the App's container to its notification manager, sending fixed title and body
   * text plus a small data map.
   */
  private fun sendTestNotification(context: Context) {
    App.of(context).appContainer.appNotificationManager.sendNotification(
      "Test Notification",
      "Test Notification",
      mapOf("test" to "test", "test2" to "test2")
    )
  }
}
