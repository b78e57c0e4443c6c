package jp.pelleria.support

import android.content.Context
import android.preference.PreferenceManager

object EventTracker {
    private const val INSTALLATION_REFERRER_KEY = "installationReferrer"

    /**
     * Adjust is set up for the "production" environment, so it tracks only the Prod build.
     */
    @JvmStatic
    fun canUseAdjust() = Environment.isProduction()

    @JvmStatic
    fun canUseFirebase() = Environment.isProduction()

    /**
     * The install referrer stored in the default preferences, "" when there is none.
     */
    @JvmStatic
    fun loadInstallationReferrer(context: Context): String =
        PreferenceManager.getDefaultSharedPreferences(context).getString(INSTALLATION_REFERRER_KEY, null) ?: ""
}
