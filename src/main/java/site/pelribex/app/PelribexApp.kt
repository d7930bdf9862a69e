/*
 * Tracks whether the app is in the foreground by counting activity start and stop callbacks, and
 * exposes the result as a shared flag; onCreate registers those callbacks and sets up notification
 * channels, logging any failure instead of crashing.
 */
package site.pelribex.app

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log

class PelribexApp : Application(), Application.ActivityLifecycleCallbacks {

    override fun onCreate() {
        super.onCreate()
        try {
            registerActivityLifecycleCallbacks(this)
            NotificationHelper.ensureChannels(this)
        } catch (e: Exception) {
            Log.e(TAG, "onCreate error: ${e.message}", e)
        }
    }

    override fun onActivityStarted(activity: Activity) {
        startedActivities++
        if (startedActivities > 0) {
            isAppInForeground = true
        }
    }

    override fun onActivityStopped(activity: Activity) {
        // The guard keeps the count from going below zero if a stop arrives without a matching
        // start.
        if (startedActivities > 0) {
            startedActivities--
        }
        if (startedActivities == 0) {
            isAppInForeground = false
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}

    companion object {
        private const val TAG = "PelribexApp"
        /**
         * Counts activities started but not yet stopped; two starts then one stop leaves 1, so the
         * flag stays true.
         */
        private var startedActivities = 0
        /**
         * Volatile, so other threads reading the flag see the latest write.
         */
        @Volatile
        var isAppInForeground: Boolean = false
    }
}
