/*
 * Keeps at most one looping MediaPlayer for the ringtone, shared app-wide through the companion's
 * single instance. play first stops and releases any earlier player, so two rings never overlap.
 */
package com.hospital.common.util

import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import com.hospital.common.common.AppManager
import com.vise.log.ViseLog

/**
 * Call sounds: loops the default ringtone until stop().
 */
class AVChatSoundPlayer private constructor() {
    enum class RingerTypeEnum { RING }

    private var player: MediaPlayer? = null

    val isPlaying: Boolean get() = player?.isPlaying == true

    fun play(type: RingerTypeEnum) {
        // Releasing the previous player first keeps a second play call from leaking or doubling
        // the first.
        stop()
        val uri = when (type) {
            RingerTypeEnum.RING -> RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        }
        val mp = MediaPlayer()
        try {
            mp.setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build())
            mp.setDataSource(AppManager.context, uri)
            mp.isLooping = true
            mp.prepare()
            mp.start()
            // The field is set only after start succeeds, so isPlaying and stop never see a player
            // that failed to prepare.
            player = mp
        } catch (e: Exception) {
            // No ringtone to play: the call goes on silently
            ViseLog.d(e.message)
            mp.release()
        }
    }

    fun stop() {
        player?.run {
            stop()
            release()
        }
        // Nulling the field makes a repeated stop call do nothing.
        player = null
    }

    companion object {
        private val soundPlayer = AVChatSoundPlayer()

        fun instance() = soundPlayer
    }
}
