package net.lorrerex.app

import android.os.Bundle
import io.flutter.embedding.android.FlutterActivity

/**
 * AlarmActivity
 * アラーム画面: shown over the lock screen, turning the screen on
 */
class AlarmActivity : FlutterActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Together these let the alarm screen appear above the keyguard and wake the display.
        setShowWhenLocked(true)
        setTurnScreenOn(true)
    }
}
