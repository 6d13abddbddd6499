/*
 * Plays and stops a ringing alert: the device's default ringtone when one resolves, otherwise a
 * bundled looping sound, together with a repeating vibration. The ringtone and vibrator are
 * fetched once at construction. The fallback MediaPlayer is created on each startRinging and
 * released by stopRinging, so the two calls are paired.
 */
package com.getkeepsafe.unlisted.util

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import com.unlistedmobile.unlisted.R

class RingtoneUtil(private val context: Context) {

    private var mediaPlayer: MediaPlayer? = null
    /**
     * Resolved once; null when RingtoneManager can't get a ringtone for the default URI, which
     * sends both start and stop down the MediaPlayer path.
     */
    private val ringtone: Ringtone? = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
    private val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

    fun startRinging() {
        if (ringtone != null)
            ringtone.play()
        else
            playDefault()

        // Pattern is 1000 ms wait, 1000 on, 1000 off, 1000 on; repeat index 0 loops it from the
        // start until vibrator.cancel in stopRinging.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) vibrator.vibrate(VibrationEffect.createWaveform(longArrayOf(1000, 1000, 1000, 1000), 0))
        else vibrator.vibrate(longArrayOf(1000, 1000, 1000, 1000), 0)
    }

    fun stopRinging() {
        if (ringtone != null)
            ringtone.stop()
        else
            stopDefault()

        vibrator.cancel()
    }

    private fun playDefault() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val audioSessionId = audioManager.generateAudioSessionId()
            val audioAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
                    .build()
            // On API 21 and up the player gets ringtone usage attributes and a fresh audio session
            // id, so the sound plays as a ringtone stream.
            mediaPlayer = MediaPlayer.create(context, R.raw.incomingloop, audioAttributes, audioSessionId)
        } else {
            mediaPlayer = MediaPlayer.create(context, R.raw.incomingloop)
        }
        // MediaPlayer.create returns null when the resource can't be prepared, hence the safe
        // calls.
        mediaPlayer?.isLooping = true
        mediaPlayer?.start()
    }

    private fun stopDefault() {
        // A new player is created on each playDefault, so the old one is stopped and released here.
        mediaPlayer?.stop()
        mediaPlayer?.release()
        mediaPlayer = null
    }
}
