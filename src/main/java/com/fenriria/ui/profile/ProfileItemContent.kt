package com.fenriria.ui.profile

import android.app.Activity
import android.content.Context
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
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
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
 * stored content and logout rows, followed by the version label. It is a Function3 of
 * (LazyItemScope, Composer, changed flags) so it can be passed directly as item content.
 */
class ProfileItemContent(
  private val isLoggedIn: Boolean,
  private val appConfig: AppConfig?,
  private val ctx: Context,
  private val navController: Navigator,
  private val appShareModel: State<AppShareModel?>,
  private val profileAction: MutableState<ProfileAction>,
) : Function3<@kotlin.jvm.JvmSuppressWildcards LazyItemScope, Composer, Int, Unit> {
  override operator fun invoke(
    itemScope: LazyItemScope,
    composer: Composer,
    changed: Int,
  ) {
    // When the caller reports the item scope as unchanged (0x10 set, bit 0x01 clear) and the
    // composer allows skipping, the previous output is kept and nothing below runs, including the
    // trace start, so the trace end at the bottom must stay unreachable on this path as well.
    if ((changed and 0x11) == 0x10 && composer.skipping) {
      composer.skipToGroupEnd()
      return
    }
    if (isTraceInProgress()) {
      traceEventStart(
        -1266272107,
        changed,
        -1,
        "com.fenriria.ui.profile.Profile.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ProfilePage.kt:300)",
      )
    }

    // Every startReplaceGroup here has an endReplaceGroup that runs whether or not its condition
    // holds. The distinct keys keep the slots of the optional rows from shifting into each other
    // when a row appears or disappears.
    composer.startReplaceGroup(2024240105)

    if (!isLoggedIn) {
      val config = appConfig
      val context = ctx
      composer.startReplaceGroup(2024241408)
      val invalid =
        composer.changedInstance(config) or composer.changedInstance(context)
      var rememberedLogin = composer.rememberedValue()
      // The click handler lives in the slot table and is rebuilt only on first composition or when
      // the config or context instance changes; otherwise a click would run against the config it
      // captured earlier.
      if (invalid || rememberedLogin === Composer.Empty) {
        val value =
          fun () {
            // Without a loaded config the login click does nothing.
            if (config == null) return
            // Configs without OpenID send the user to the in-app login through LoginRedirector
            // instead of a provider flow.
            if (!config.isOpenId) {
              LoginRedirector.action = LoginRedirectAction.toLogin
              return
            }
            val providerId = config.openIDProviderId
            if (!providerId.isNullOrEmpty()) {
              val provider = OAuthProvider.newBuilder(providerId).build()

              val pendingResultTask: Task<AuthResult>

              // The loading overlay goes up before the provider flow starts; every completion
              // branch below dismisses it.
              AppLoadingHandler.setAppLoading()

              pendingResultTask =
                Firebase.auth
                  .startActivityForSignInWithProvider(context as Activity, provider)

              pendingResultTask.addOnCompleteListener { task ->
                Timber.d("signInWithCredential:onComplete:" + task.isSuccessful)

                if (task.isSuccessful) {
                  val authResult = task.result
                  // The credential returned by the provider flow is signed in again through
                  // signInWithCredential to obtain the user's profile claims.
                  val credential: AuthCredential? = authResult?.credential

                  if (credential != null) {
                    Firebase.auth.signInWithCredential(credential).addOnCompleteListener { signInTask ->
                      if (signInTask.isSuccessful) {
                        val user = signInTask.result?.additionalUserInfo

                        // A missing or non-string "name" claim falls back to "Unknown", so name is
                        // never null; email and "sub" stay null in that case.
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

                        // Both email and "sub" are required before the webhook runs; if either is
                        // missing, a generic error dialog is shown instead.
                        if (email != null && federatedId != null) {
                          val webhook = config.openIDWebhook
                          // The webhook value is used as the name of a Firebase callable function.
                          if (!webhook.isNullOrEmpty()) {
                            val functions = Firebase.functions
                            val data =
                              hashMapOf(
                                "email" to email,
                                "federatedId" to federatedId,
                                "name" to name,
                                "firebaseId" to signInTask.result?.user?.uid,
                              )

                            functions
                              .getHttpsCallable(webhook)
                              .call(data)
                              .addOnCompleteListener { webhookTask ->
                                AppLoadingHandler.dismissAppLoading()
                                if (!webhookTask.isSuccessful) {
                                  Timber.e("Webhook failed ${webhookTask.exception?.message}")
                                } else {
                                  Timber.d("Webhook success ${webhookTask.result?.data}")
                                }
                              }
                          }
                        } else {
                          AppLoadingHandler.dismissAppLoading()
                          DialogHandler.showErrorDialog(listOf("Something went wrong"))
                        }
                      } else {
                        AppLoadingHandler.dismissAppLoading()
                        DialogHandler.showErrorDialog(listOf(signInTask.exception?.message ?: "Something went wrong"))
                      }
                    }
                  } else {
                    AppLoadingHandler.dismissAppLoading()
                    DialogHandler.showErrorDialog(listOf("Something went wrong"))
                  }
                } else {
                  AppLoadingHandler.dismissAppLoading()
                  DialogHandler.showErrorDialog(listOf(task.exception?.message ?: "Something went wrong"))
                }
              }
            } else {
              // An OpenID config with no provider id shows the error without ever raising the
              // overlay.
              DialogHandler.showErrorDialog(listOf("Something went wrong"))
            }
          }
        composer.updateRememberedValue(value)
        rememberedLogin = value
      }
      // The slot holds Any?, so the cached handler is cast back to a click callback.
      val onLoginClick: () -> Unit = rememberedLogin as Function0<Unit>
      composer.endReplaceGroup()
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
        content = ComposableSingletonsProfilePage.INSTANCE.`lambda$4`,
      )
    }

    composer.endReplaceGroup()

    Text(
      text = "",
      color = Color.DarkGray,
      modifier =
        Modifier
          .background(Color.LightGray)
          .padding(start = 10.dp, top = 20.dp, bottom = 5.dp)
          .fillMaxWidth(),
    )

    composer.startReplaceGroup(2024500476)

    // The support row shows only when supportEmail is non-empty, which also means config is
    // non-null inside the click handler, so the !! below holds.
    if (!appConfig?.supportEmail.isNullOrEmpty()) {
      val config = appConfig
      val navigator = navController
      val context = ctx
      composer.startReplaceGroup(2024502679)
      val invalidSupport =
        composer.changedInstance(config) or composer.changedInstance(navigator) or composer.changedInstance(context)
      var rememberedSupport = composer.rememberedValue()
      if (invalidSupport || rememberedSupport === Composer.Empty) {
        val supportValue =
          fun () {
            val supportFormId = config?.supportFormId
            // A configured support form takes precedence over email.
            if (!supportFormId.isNullOrEmpty()) {
              navigator.push(FormScreen(supportFormId))
            } else {
              val uri: Uri =
                Uri.fromParts(
                  "mailto",
                  config!!.supportEmail,
                  null,
                )
              val intent: Intent =
                Intent(Intent.ACTION_SENDTO, uri)
              intent.putExtra(Intent.EXTRA_SUBJECT, "Support Request")
              intent.putExtra(Intent.EXTRA_TEXT, "Please describe your issue here.")
              ContextCompat.startActivity(context, intent, null)
            }
          }
        composer.updateRememberedValue(supportValue)
        rememberedSupport = supportValue
      }
      val onSupportClick: () -> Unit = rememberedSupport as Function0<Unit>
      composer.endReplaceGroup()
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
        content = ComposableSingletonsProfilePage.INSTANCE.`lambda$5`,
      )
    }

    composer.endReplaceGroup()

    Divider(modifier = Modifier.height(0.2.dp), color = Color.Gray)

    composer.startReplaceGroup(2024562532)

    // The terms value only controls whether the row is shown; the screen is not given its text.
    if (!appConfig?.termsOfService.isNullOrEmpty()) {
      val navigator = navController
      composer.startReplaceGroup(2024564796)
      val invalidTerms = composer.changedInstance(navigator)
      var rememberedTerms = composer.rememberedValue()
      if (invalidTerms || rememberedTerms === Composer.Empty) {
        val termsValue =
          fun () {
            navigator.push(TermsOfServiceScreen())
          }
        composer.updateRememberedValue(termsValue)
        rememberedTerms = termsValue
      }
      val onTermsClick: () -> Unit = rememberedTerms as Function0<Unit>
      composer.endReplaceGroup()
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
        content = ComposableSingletonsProfilePage.INSTANCE.`lambda$6`,
      )
    }

    composer.endReplaceGroup()

    Divider(modifier = Modifier.height(0.2.dp), color = Color.Gray)

    composer.startReplaceGroup(2024597056)

    // As with terms, the privacy text only controls whether the row is shown.
    if (!appConfig?.privacyPolicy.isNullOrEmpty()) {
      val navigator = navController
      composer.startReplaceGroup(2024599291)
      val invalidPrivacy = composer.changedInstance(navigator)
      var rememberedPrivacy = composer.rememberedValue()
      if (invalidPrivacy || rememberedPrivacy === Composer.Empty) {
        val privacyValue =
          fun () {
            navigator.push(PrivacyPolicyScreen())
          }
        composer.updateRememberedValue(privacyValue)
        rememberedPrivacy = privacyValue
      }
      val onPrivacyClick: () -> Unit = rememberedPrivacy as Function0<Unit>
      composer.endReplaceGroup()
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
        content = ComposableSingletonsProfilePage.INSTANCE.`lambda$7`,
      )
    }

    composer.endReplaceGroup()

    Divider(modifier = Modifier.height(0.2.dp), color = Color.Gray)

    composer.startReplaceGroup(2024631919)

    // Reading the state's value here makes the list recompose when the share model arrives, and
    // the share row stays hidden while it is null.
    appShareModel
      .value
      ?.let { shareModelVal ->
        val context = ctx
        val model: AppShareModel = shareModelVal
        composer.startReplaceGroup(-1845823884)
        val invalidShare =
          composer.changedInstance(context) or composer.changed(model)
        var rememberedShare = composer.rememberedValue()
        if (invalidShare || rememberedShare === Composer.Empty) {
          val shareValue =
            fun () {
              shareModel(context, model)
            }
          composer.updateRememberedValue(shareValue)
          rememberedShare = shareValue
        }
        val onShareClick: () -> Unit = rememberedShare as Function0<Unit>
        composer.endReplaceGroup()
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
          content = ComposableSingletonsProfilePage.INSTANCE.`lambda$8`,
        )
      }

    composer.endReplaceGroup()

    Text(
      text = "",
      color = Color.DarkGray,
      modifier =
        Modifier
          .background(Color.LightGray)
          .padding(start = 10.dp, top = 20.dp, bottom = 5.dp)
          .fillMaxWidth(),
    )

    // Bookmarks and stored content are always shown and share one navigator capture.
    val navigator = navController
    composer.startReplaceGroup(2024670231)
    val invalidBookmarks = composer.changedInstance(navigator)
    var rememberedBookmarks = composer.rememberedValue()
    if (invalidBookmarks || rememberedBookmarks === Composer.Empty) {
      val bookmarksValue =
        fun () {
          navigator.push(BookmarkedContentScreen())
        }
      composer.updateRememberedValue(bookmarksValue)
      rememberedBookmarks = bookmarksValue
    }
    val onBookmarksClick: () -> Unit = rememberedBookmarks as Function0<Unit>
    composer.endReplaceGroup()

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
      content = ComposableSingletonsProfilePage.INSTANCE.`lambda$9`,
    )

    Divider(modifier = Modifier.height(0.2.dp), color = Color.Gray)

    composer.startReplaceGroup(2024693939)
    val invalidStored = composer.changedInstance(navigator)
    var rememberedStored = composer.rememberedValue()
    if (invalidStored || rememberedStored === Composer.Empty) {
      val storedValue =
        fun () {
          navigator.push(StoredContentScreen())
        }
      composer.updateRememberedValue(storedValue)
      rememberedStored = storedValue
    }
    val onStoredClick: () -> Unit = rememberedStored as Function0<Unit>
    composer.endReplaceGroup()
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
      content = ComposableSingletonsProfilePage.INSTANCE.`lambda$10`,
    )

    composer.startReplaceGroup(2024716935)

    composer.endReplaceGroup()

    composer.startReplaceGroup(2024899680)

    // The logout section is shown only to signed-in users, the counterpart of the login row at the
    // top.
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

      val actionState = profileAction
      composer.startReplaceGroup(2024913205)
      var rememberedLogout = composer.rememberedValue()
      // This handler has no invalidation key, so it is built once and keeps the first
      // profileAction state it saw; it only records the logout request for whoever observes that
      // state.
      if (rememberedLogout === Composer.Empty) {
        val logoutValue =
          fun () {
            actionState.value = ProfileAction.logout
          }
        composer.updateRememberedValue(logoutValue)
        rememberedLogout = logoutValue
      }
      val onLogoutClick: () -> Unit = rememberedLogout as Function0<Unit>
      composer.endReplaceGroup()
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
        content = ComposableSingletonsProfilePage.INSTANCE.`lambda$14`,
      )
    }

    composer.endReplaceGroup()

    // The single font entry is declared at W100, and the text below asks for FontWeight.Thin,
    // which is also W100, so the light font file is the one that matches.
    val montserratFamily =
      FontFamily(
        Font(
          resId = R.font.montserrat_light,
          weight = FontWeight.W100,
          style = FontStyle.Normal,
        ),
      )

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

    // Pairs with the traceEventStart above under the same check.
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }

  /**
   * Hands the model's fullMessage to the extension that offers it to other apps.
   */
  private fun shareModel(context: Context, shareModel: AppShareModel) {
    context.shareTextViaApps(shareModel.fullMessage)
  }

  private fun openDebugLogs(navController: Navigator) {
    navController.push(DebugLogsScreen())
  }

  private fun sendTestNotification(context: Context) {
    App.of(context).appContainer.appNotificationManager.sendNotification(
      "Test Notification",
      "Test Notification",
      mapOf("test" to "test", "test2" to "test2")
    )
  }
}

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun clearFlag(state: MutableState<Boolean>) {
  writeFlag(state, false)
}

private fun setFlag(state: MutableState<Boolean>) {
  writeFlag(state, true)
}
