/*
 * Outcomes of a playback; MainActivityTest sees Incapable while the effect's preference is off.
 */
package jp.pelleria.listeners

enum class AudioPlayerBaseStatus { Finish, Failure, Incapable }
