/*
 * Keeps the signed-in user's profile state and subscription list in step with the Firebase
 * Realtime Database node users/<uid>. On creation it seeds profile state from a cached
 * profile/<uid>.json file in the cache directory and from a JSON copy in shared preferences, then,
 * if someone is signed in, starts a one-time fetch on the IO dispatcher that hands the node to
 * save. Through trigger, a persistent value listener is re-attached each time currentUser changes,
 * and each snapshot feeds userProfileManager, shared preferences and the App's purchase list. The
 * forever observer added in init and the listener are both detached in onCleared.
 * restoreUserSubscriptions asks the billing client for purchases and passes any it gets to App for
 * upload.
 */
package com.fenriria.database

import android.app.Application
import android.content.Context
import android.webkit.WebView
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.liveData
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope
import com.android.billingclient.api.QueryPurchasesParams
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.google.gson.Gson
import com.fenriria.App
import com.fenriria.app_database.entities.FormEntity
import com.fenriria.app_database.entities.SubscriptionPurchaseEntity
import com.fenriria.di.BaseViewModel
import com.fenriria.services.CurrentUserManager
import com.fenriria.services.DialogHandler
import com.fenriria.ui.library.save
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber
import kotlin.text.Charsets

private const val KEY_USER_PROFILE = "userProfile"

class AppConfigViewModel(val app: Application) : BaseViewModel(app) {
    /**
     * True from the start of restoreUserSubscriptions until billing returns nothing or App reports
     * the Firebase save done; postValue is used because those callbacks may run off the main
     * thread.
     */
    val restoreSubscriptionLoading = MutableLiveData(false)
    private val userProfileManager = appContainer.userProfileManager

    private val appConfig = appConfigManager.appConfigLiveData
    val forms = appContainer.appDatabase.formsDao().getAllLiveData()

    /**
     * Null both when the list is empty and when no form passes isUserProfileForm.
     */
    val userProfileForm = forms.map { it.firstOrNull { it.isUserProfileForm() } }


    val library = appConfigManager.libraryLiveData
    /**
     * Created on first access with the application context, then kept for the life of the view
     * model.
     */
    val webView by lazy { WebView(app.applicationContext) }
    /**
     * Loading while the config value is still null; Success wrapping the config once it exists.
     */
    val state: LiveData<AppConfigState> = appConfig.map {
        if (it != null) AppConfigState.Success(it)
        else AppConfigState.Loading
    }
    val currentUser: LiveData<FirebaseUser?> by lazy { CurrentUserManager.currentUserLiveData }

    private val userProfileListener = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            if (dataSnapshot.exists()) {
                dataSnapshot.value?.let {
                    if (it is Map<*, *>) {
                        // Firebase gives back an untyped map, so its keys are turned into strings
                        // before being passed to userProfileManager and shared preferences.
                        val profileDataMap = (it).entries.associate { entry ->
                            entry.key.toString() to entry.value!!
                        }
                        userProfileManager.updateUserProfileState(profileDataMap)
                        saveDataToSharedPref(profileDataMap)
                        // Each live change also starts a one-time fetch, so the JSON given to save
                        // follows the node.
                        viewModelScope.launch(Dispatchers.IO) {
                            getAndSaveUserProfile()
                        }
                    }
                }
                if (dataSnapshot.hasChild("subscriptions")) {
                    // Children that fail to decode or have an empty productIdentifier are dropped,
                    // and duplicates keep the first; for ids "a", "" and "a" only one entry "a"
                    // remains.
                    val purchases = dataSnapshot.child("subscriptions").children.mapNotNull {
                        it.getValue(SubscriptionPurchaseEntity::class.java)
                    }.filter { it.productIdentifier.isNotEmpty() }
                        .distinctBy { it.productIdentifier }
                    appConfigManager.setPurchasedProductsList(purchases)
                    (app as App).updatePurchases(purchases)
                } else {
                    // A node without a subscriptions child clears the purchase list in both
                    // places.
                    appConfigManager.setPurchasedProductsList(listOf())
                    (app as App).updatePurchases(listOf())
                }
            } else {
                // A missing node empties the profile but leaves the purchase lists as they were.
                userProfileManager.updateUserProfileState(mapOf())
            }
        }

        override fun onCancelled(databaseError: DatabaseError) {
        }
    }
    /**
     * Holds the reference the listener is attached to, so it can be detached later.
     */
    var query: Query? = null

    // Re-attaches the profile listener whenever the signed-in user changes
    val trigger: LiveData<Unit> = currentUser.switchMap { user ->
        liveData {
            // Detaching first keeps a single registration; when the user switches from A to B, A's
            // node stops pushing updates.
            query?.removeEventListener(userProfileListener)
            query = null
            if (user != null) {
                query =
                    Firebase.database.getReference("users/${user.uid}")
                query?.addValueEventListener(userProfileListener)
            } else {
                query = null
            }
            // The emitted value carries nothing; it only gives the switchMap output a value.
            emit(Unit)
        }
    }

    val userProfileMap = userProfileManager.userProfileState

    /**
     * Does nothing; it only keeps trigger active.
     */
    private val triggerObserver = Observer<Unit> { }

    init {
        getAppConfig()
        getProfileFields()
        // switchMap is lazy, so without an active observer the profile listener would never be
        // attached. This observer and the listener are removed in onCleared.
        trigger.observeForever(triggerObserver)
    }

    override fun onCleared() {
        trigger.removeObserver(triggerObserver)
        query?.removeEventListener(userProfileListener)
        super.onCleared()
    }

    val purchasesListLiveData = appConfigManager.purchasesListLiveData
    /**
     * Null while the user schema model is null.
     */
    val forgotPasswordUrl = appConfigManager.userSchemaModelLiveData.map { it?.forgotPasswordUrl }

    /**
     * Gson reads the stored JSON as an untyped map, so numbers come back as Double, not Long.
     */
    private fun getProfileFields() {
        val sharedPref = app.getSharedPreferences("userProfile", Context.MODE_PRIVATE)
        val userProfileString = sharedPref.getString("userProfile", null)
        if (userProfileString != null && userProfileString.isNotEmpty()) {
            val profileDataMap = Gson().fromJson(userProfileString, Map::class.java)
                .entries.associate { it.key.toString() to it.value!! }
            userProfileManager.updateUserProfileState(profileDataMap)
        }
    }

    /**
     * Stored as JSON so getProfileFields can restore it the next time the view model is created;
     * apply writes in the background.
     */
    private fun saveDataToSharedPref(profileDataMap: Map<String, Any>) {
        val sharedPref = app.getSharedPreferences("userProfile", Context.MODE_PRIVATE)
        val userProfileString = Gson().toJson(profileDataMap)
        with(sharedPref.edit()) {
            putString("userProfile", userProfileString)
            apply()
        }
    }

    /**
     * The cache is read before anything else so state can appear without network; a signed-out
     * user stops here.
     */
    private fun getAppConfig() {
        setCachedFile()
        if (FirebaseAuth.getInstance().currentUser == null) return
        // The second setCachedFile reads whatever file exists when it runs, right after the
        // one-time listener is registered.
        viewModelScope.launch(Dispatchers.IO) {
            getAndSaveUserProfile()
            setCachedFile()
        }
    }

    private fun getAndSaveUserProfile() {
        val user = FirebaseAuth.getInstance().currentUser
        user?.let {
            val databaseReference = FirebaseDatabase.getInstance().reference
            val path = "users"
            // Reads the node once, unlike userProfileListener; a node that does not exist leaves
            // the saved data untouched.
            databaseReference.child(path).child(it.uid).addListenerForSingleValueEvent(
                object : ValueEventListener {
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        if (dataSnapshot.exists()) {
                            val userProfileFirebase = dataSnapshot.value as Map<*, *>
                            val userProfileRequest = Gson().toJson(userProfileFirebase)
                            saveProfileData(userProfileRequest)
                        }
                    }

                    override fun onCancelled(databaseError: DatabaseError) {
                        Timber.e("Error: ${databaseError.message}", databaseError.toException())
                    }
                }
            )
        }

    }

    /**
     * Uses the current uid as the file name; with nobody signed in, toString on the null uid gives
     * the text "null".
     */
    private fun saveProfileData(userProfileRequest: String) {
        save(
            app.applicationContext,
            userProfileRequest,
            fileName = FirebaseAuth.getInstance().currentUser?.uid.toString(),
            "profile"
        )

    }

    /**
     * The path is built from the current uid, so a signed-out user gives profile/null.json.
     */
    private fun setCachedFile() {
        val cacheDir = app.applicationContext.cacheDir

        if (fileExists(
                cacheDir,
                "profile/${FirebaseAuth.getInstance().currentUser?.uid}.json"
            )
        ) {
            try {
                val file = File(
                    app.applicationContext.cacheDir,
                    "profile/${FirebaseAuth.getInstance().currentUser?.uid}.json"
                )
                val data = file.readText(Charsets.UTF_8)
                val userProfile = Gson().fromJson(
                    data,
                    HashMap<String, Any>().javaClass
                )
                userProfileManager.updateUserProfileState(userProfile!!)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
    /**
     * The billing client is asked only for products of type "subs".
     */
    fun restoreUserSubscriptions() {
        restoreSubscriptionLoading.postValue(true)
        (app as App).billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("subs").build()) { _, purchases ->
            if (purchases.isEmpty()) {
                restoreSubscriptionLoading.postValue(false)
                DialogHandler.showGeneralDialog("No subscriptions found.")
                return@queryPurchasesAsync
            }
            (app as App).updatePurchasesOnFirebase(purchases, onSaveCompleteListener = {
                restoreSubscriptionLoading.postValue(false)
                DialogHandler.showGeneralDialog("Your subscriptions have been refreshed.")
            })
        }
    }
}
