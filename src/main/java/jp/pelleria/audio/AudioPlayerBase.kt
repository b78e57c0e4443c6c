/*
 * Plays audio chosen by URL triggers. playMatched checks a URL for the trigger key and stores its
 * argument as triggerValue, asks the subclass for a resource key, then builds, starts and stores a
 * MediaPlayer. Results go to the shared static statusListener as Failure, Incapable or Finish,
 * tagged with the category and triggerValue. A PreferenceTrigger on the given key gates playback
 * through canPlay, and updatePref writes it only when a trigger base was given.
 */
package jp.pelleria.audio

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.media.MediaPlayer
import jp.pelleria.components.PreferenceTrigger
import jp.pelleria.listeners.AudioPlayerBaseListener
import jp.pelleria.listeners.AudioPlayerBaseStatus
import jp.pelleria.support.Str

abstract class AudioPlayerBase (
        protected val context: Context,
        sp: SharedPreferences,
        private val triggerBase: String?,
        prefKey: String) {

    companion object {
        @JvmStatic
        var statusListener: AudioPlayerBaseListener? = null
    }

    private val prefTrigger = PreferenceTrigger(sp, prefKey, triggerBase ?: "")
    var player: MediaPlayer? = null
    protected var justBeforePlayedKey: String? = null

    private var triggerValue = ""

    private val statusChangeCategory: String = triggerBase ?: ""

    // ------------------------------
    // member methods
    // ------------------------------
    fun playMatched(url: String): Boolean {
        // A URL without the trigger key returns false with no report, and a URL with no argument
        // leaves triggerValue from the previous call.
        if (!isMatchedTrigger(url)) return false

        // set triggerValue
        Str.getCustomSchemeArgument(getTriggerKey(), url)
            ?.let { triggerValue = it }

        // resourceKey の設定
        val key = getResourceKey(url)
            ?: run {
                // A null key is reported as Failure, while an empty key returns false with no
                // report.
                statusListener?.onStatusChanged(getStatusChangeCategory(), triggerValue, AudioPlayerBaseStatus.Failure)
                return false
            }
        if (key.isEmpty()) return false

        // 設定したresourceKeyをもとに再生と再生の設定
        return makeAndPlayInternal(key)
    }

    fun resetJustBeforePlayedKey() {
        justBeforePlayedKey = null
    }

    /**
     * Skips trigger matching and uses the key itself as triggerValue in status reports.
     */
    protected fun makeAndPlay(resourceKey: String): Boolean {
        // set triggerValue
        triggerValue = resourceKey

        return makeAndPlayInternal(resourceKey)
    }

    private fun makeAndPlayInternal(resourceKey: String): Boolean {
        // Incapable is reported both when no player is made and when the preference is off; a player
        // made while it is off is released.
        val player = makePlayer(resourceKey).let {
            if (canPlay()) it else { it?.release(); null }
        } ?: run {
            statusListener?.onStatusChanged(getStatusChangeCategory(), triggerValue, AudioPlayerBaseStatus.Incapable)
            return false
        }

        // The subclass hook runs before the player is stored and started.
        applyBeforePlaying(player)
        this.player = player
        // On completion onFinishPlaying reports Finish unless a subclass overrides it.
        player.setOnCompletionListener { mp ->
            onFinishPlaying(mp)
        }
        player.setVolume(getVolume(), getVolume())
        player.start()

        return true
    }

    fun updatePref(url: String): Boolean {
        // With no trigger base nothing is written and the result is false.
        return triggerBase?.let {
            prefTrigger.updatePrefBase(url)
        } ?: false
    }

    // ------------------------------
    // virtual methods
    // ------------------------------
    protected abstract fun getResourceKey(url: String): String?

    open protected fun isMatchedTrigger(url: String): Boolean =
        url.contains(getTriggerKey())

    /**
     * With the default category, a trigger base of "bgm" gives "bgmcheck", and a null base gives
     * just "check".
     */
    private fun getTriggerKey(): String =
        "${getStatusChangeCategory()}check"

    open protected fun getStatusChangeCategory(): String {
        return statusChangeCategory
    }

    protected abstract fun getVolume(): Float

    protected abstract fun makePlayer(resourceKey: String): MediaPlayer?

    open protected fun applyBeforePlaying(player: MediaPlayer) {}

    open fun onFinishPlaying(player: MediaPlayer) {
        statusListener?.onStatusChanged(getStatusChangeCategory(), triggerValue, AudioPlayerBaseStatus.Finish)
    }

    abstract fun release()


    abstract fun formatResourceKey(resourceKey: String): String?

    // ------------------------------
    // simple methods
    // ------------------------------
    fun isMatched(url: String): Boolean {
        return isMatchedTrigger(url)
    }

    fun canPlay(): Boolean {
        return prefTrigger.isPrefValueOn(defaultValue = true)
    }

    fun getResourceId(resourceKey: String): Int {
        // A null formatted key gives 0, the same value getIdentifier returns for an unknown name
        // in this package's raw resources.
        return formatResourceKey(resourceKey)
            .let {
                if (it != null) {
                    context.resources.getIdentifier(it, "raw", context.packageName)
                } else {
                    0
                }
            }
    }

    fun getResourceName(resourceId: Int): String? {
        // An unknown id, such as 0, gives null instead of an exception.
        return try {
            context.resources.getResourceName(resourceId)
        } catch (e: Resources.NotFoundException) {
            null
        }
    }
}
