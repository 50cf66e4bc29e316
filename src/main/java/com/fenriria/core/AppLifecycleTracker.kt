package com.fenriria.core

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Reports the app's launch, foreground and background moments from the count of started
 * activities: the first start is the launch, later first starts are a return to the foreground,
 * and the last stop (not a configuration change) is a trip to the background.
 */
class AppLifecycleTracker(
    application: Application,
    private val onAppLaunch: () -> Unit,
    private val onAppForeground: () -> Unit,
    private val onAppBackground: () -> Unit
) : Application.ActivityLifecycleCallbacks {

    private var startedActivities = 0
    private var launched = false
    private var changingConfigurations = false

    init {
        application.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityStarted(activity: Activity) {
        if (startedActivities++ == 0 && !changingConfigurations) {
            if (launched) {
                onAppForeground()
            } else {
                launched = true
                onAppLaunch()
            }
        }
        changingConfigurations = false
    }

    override fun onActivityStopped(activity: Activity) {
        changingConfigurations = activity.isChangingConfigurations
        if (--startedActivities == 0 && !changingConfigurations) {
            onAppBackground()
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
