package jp.pelleria.components

import android.content.SharedPreferences
import jp.pelleria.support.Str

class PreferenceTrigger(private val sp: SharedPreferences, private val prefKey: String, triggerBase: String) {
    private val triggerKey = "${triggerBase}check"

    /**
     * Stores the "on" or "off" that url gives the trigger key; any other value leaves the
     * preference untouched and returns false.
     */
    fun updatePrefBase(url: String): Boolean {
        val isOn = when (Str.getCustomSchemeArgument(triggerKey, url)) {
            "on" -> true
            "off" -> false
            else -> return false
        }
        return sp.edit().putBoolean(prefKey, isOn).commit()
    }

    fun isPrefValueOn(defaultValue: Boolean): Boolean = sp.getBoolean(prefKey, defaultValue)
}
