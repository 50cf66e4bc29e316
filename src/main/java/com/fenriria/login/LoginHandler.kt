/*
 * Decides where the app goes once its config is loaded, signs users in by email or anonymously,
 * sends password reset emails and registers new users through a cloud function. Each public method
 * returns a cold Flow, so no Firebase or network call starts until a collector subscribes.
 * handleServerConfig uses Firebase's current user and the config's loginRequired flag to choose a
 * screen. sendPasswordResetEmail sends the reset through a custom endpoint via volleyPostRequest
 * when a URL is given, and through Firebase's own reset otherwise. Failures in these flows reach
 * the collector as emitted error values, not as exceptions.
 */
package com.fenriria.login

import android.content.Context
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.google.firebase.auth.FirebaseAuthException
import com.google.firebase.auth.ktx.auth
import com.google.firebase.functions.ktx.functions
import com.google.firebase.ktx.Firebase
import com.google.gson.Gson
import com.fenriria.database.models.AppConfig
import com.fenriria.database.utils.CrashlyticsHelper
import com.fenriria.services.SendPasswordResult
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.tasks.await
import org.json.JSONObject
import timber.log.Timber
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * Holds no fields; every call goes through the Firebase singletons, so any instance behaves the
 * same.
 */
class LoginHandler {
    sealed class Result {
        class Login(val appConfig: AppConfig): Result()
        class Home(val appConfig: AppConfig): Result()
        object AnonymousLoginFailure: Result()
        object OtherFailure: Result()
    }

    sealed class LoginEvent {
        object Success: LoginEvent()
        data class Error(val message: String): LoginEvent()
    }

    sealed class RegisterEvent {
        object Success: RegisterEvent()
        data class Error(val message: String): RegisterEvent()
    }

    /**
     * A signed-in user gets Home whatever the flag says. With no user, loginRequired true gives
     * Login, and false triggers an anonymous sign-in that ends in Home or AnonymousLoginFailure.
     * The !! runs on every call, so a null flag throws to the collector.
     */
    fun handleServerConfig(appConfig: AppConfig): Flow<Result> = flow<Result> {
        val user = Firebase.auth.currentUser
        if (appConfig.loginRequired!! && user == null) {
            // this means user has not logged in
            emit(Result.Login(appConfig))
        } else if (user == null) {
            // this means loginRequired is false
            // we will login the user anonymously
            try {
                val result = Firebase.auth.signInAnonymously().await()
                // Passes the new anonymous session to CrashlyticsHelper before Home is emitted.
                CrashlyticsHelper.attachUserId(result)
            } catch (e: Exception) {
                Timber.e(e, "error in anonymously =>")
                emit(Result.AnonymousLoginFailure)
                // Ends the flow here so that Home is not also emitted after the failure.
                return@flow
            }
            emit(Result.Home(appConfig))
        } else {
            // this means user is already logged in
            emit(Result.Home(appConfig))
        }
    }
    // region Reset password

    fun sendPasswordResetEmail(email: String, appContext: Context, forgotPasswordUrl:String?): Flow<kotlin.Result<SendPasswordResult>> = flow {
        try {
            // Both a null URL and an empty URL take the Firebase branch below.
            if (!forgotPasswordUrl.isNullOrEmpty()){
                Timber.tag("Forgot Password").e("forgot password url is %s", forgotPasswordUrl)

                try {
                    val result = volleyPostRequest(forgotPasswordUrl, email, appContext)
                    if (result.success){
                        emit(kotlin.Result.success(result))
                    } else {
                        Timber.tag("Forgot Password").e("Error in sending password reset email => %s", result.message)
                        // A reply that parses but has success false still becomes a failure, with
                        // the server's message as the exception text.
                        emit(kotlin.Result.failure(Exception(result.message)))
                    }
                }catch (e: Exception){
                    Timber.tag("Forgot Password").e("Error in sending password reset email => $e")
                    emit(kotlin.Result.failure(e))
                }
            } else {
                try {
                    Firebase.auth.sendPasswordResetEmail(email).await()
                    emit(kotlin.Result.success(SendPasswordResult(true, "Password reset email sent")))
                } catch (e: FirebaseAuthException) {
                    Timber.tag("Forgot Password").e("Error in sending password reset email => $e")
                    emit(kotlin.Result.failure(e))
                }
            }
        } catch (e: Exception) {
            // Catches whatever the inner handlers let through, so collectors get a failed Result
            // instead of an exception.
            Timber.tag("Forgot Password").e(e, "Error in sending password reset email => $e")
            emit(kotlin.Result.failure(e))
        }
    }

    /**
     * Turns Volley's callbacks into a suspend call. It posts a JSON body {"email": email} and
     * resumes with the parsed reply, or throws the Volley error to the caller.
     */
    suspend fun volleyPostRequest(
        url: String?,
        email: String?,
        appContext: Context?
    ) : SendPasswordResult {
        return suspendCoroutine{cont ->
            val params = HashMap<String, String?>()
            params["email"] = email
            val postRequest = JsonObjectRequest(
                Request.Method.POST, url, JSONObject(params ), { response ->
                    // Get Json response object
                    Timber.e("Response => $response")
                    // Gson maps the reply's JSON fields onto SendPasswordResult by name, so the
                    // server's field names must match that class's properties.
                    val result = Gson().fromJson(response.toString(), SendPasswordResult::class.java)
                    cont.resume(result)
                },
                { e ->
                    Timber.e("Error => $e")
                    // Handle error
                    cont.resumeWithException(e)
                })

            // Each call builds its own queue instead of sharing one.
            val queue = Volley.newRequestQueue(appContext)
            // Its dispatcher threads are stopped once the request has finished.
            queue.addRequestEventListener { _, event -> if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) queue.stop() }
            queue.add(postRequest)
        }
    }

    // endregion

    // region Sign in / Sign up
    // This function will be used to login the user
    fun handleLoginEvent(email: String, password: String): Flow<LoginEvent> = flow<LoginEvent> {
        try {
            // await() turns a rejected sign-in into an exception, which the catch below turns into
            // an Error event.
            val result = Firebase.auth.signInWithEmailAndPassword(email, password).await()
            CrashlyticsHelper.attachUserId(result)
            emit(LoginEvent.Success)
        } catch (e: Exception) {
            emit(LoginEvent.Error(e.message!!))
        }
    }

    // This function will be used to call a cloud function called "registerNewUser" and pass in the email, password, and name of the user
    fun handleSignUpEvent(email: String, password: String, name: String): Flow<RegisterEvent> = flow<RegisterEvent> {
        try {
            val params = hashMapOf(
                "email" to email,
                "password" to password,
                "name" to name
            )
            // Subtracting the key makes a copy of the map without the password, so the log never
            // holds it.
            Timber.e("handleSignUpEvent: ${params - "password"}")
            val result = Firebase.functions.getHttpsCallable("registerNewUser").call(params).await()
            Timber.e("handleSignUpEvent: $result")
            // The function's reply is read as a map with a Boolean "success" and, on failure, a
            // String "error". A reply of another shape makes a cast throw, and the catch below
            // emits that as an Error.
            val data = result.data as HashMap<String, Any>
            Timber.e("handleSignUpEvent: $data")
            val success = data["success"] as Boolean
            if (success) {
                emit(RegisterEvent.Success)
            } else {
                val error = data["error"] as String
                emit(RegisterEvent.Error(error))
            }
        } catch (e: Exception) {
            emit(RegisterEvent.Error(e.message!!))
        }
    }
    // endregion
}
