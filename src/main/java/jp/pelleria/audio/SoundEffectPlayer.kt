package jp.pelleria.audio

import android.content.Context
import android.content.SharedPreferences
import android.media.MediaPlayer
import jp.pelleria.support.Str

/**
 * Plays the sound effect that a URL names with "secheck", e.g. "secheck=tap" plays raw "se_tap",
 * while the "playSE" preference is on.
 */
class SoundEffectPlayer(context: Context, sp: SharedPreferences) : AudioPlayerBase(context, sp, "se", "playSE") {

    override fun getResourceKey(url: String): String? = Str.getCustomSchemeArgument("secheck", url)

    override fun formatResourceKey(resourceKey: String): String? = "se_${resourceKey.lowercase()}"

    override fun makePlayer(resourceKey: String): MediaPlayer? =
        getResourceId(resourceKey).takeIf { it != 0 }?.let { MediaPlayer.create(context, it) }

    override fun getVolume(): Float = 1.0f

    override fun applyBeforePlaying(player: MediaPlayer) {
        // Only one effect plays at a time.
        release()
    }

    override fun release() {
        player?.release()
        player = null
    }
}
