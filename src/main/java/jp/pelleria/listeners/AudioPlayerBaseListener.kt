/*
 * Told how each playback ended, with its category and value.
 */
package jp.pelleria.listeners

interface AudioPlayerBaseListener {
    fun onStatusChanged(category: String, value: String, status: AudioPlayerBaseStatus)
}
