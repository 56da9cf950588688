/*
 * Timer task that AlarmService schedules every 1300 ms to restart its prepared MediaPlayer and, if
 * the device can vibrate, to give a 300 ms buzz.
 */
package net.lorrerex.app.alarm

import android.os.Build
import android.os.VibrationEffect
import java.util.TimerTask

class AlarmRingTask(private val service: AlarmService, private val hasVibrator: Boolean) : TimerTask() {
    private var ringCount = 0

    override fun run() {
        // On the 96th run the task cancels its future runs but still plays this one. With a 1300
        // ms period that last run comes 95 * 1.3 = 123.5 s after the first, later than
        // AlarmService's 120 s timeout.
        ringCount++
        if (ringCount > 95) {
            this.cancel()
        }
        val mediaPlayer = service.mediaPlayer!!
        // start() leaves a sound that is still playing running and replays one that has completed,
        // so the non-looping sound repeats each tick.
        mediaPlayer.start()
        if (hasVibrator) {
            val vibrator = service.vibrator!!
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(300, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                vibrator.vibrate(300)
            }
        }
    }
}
