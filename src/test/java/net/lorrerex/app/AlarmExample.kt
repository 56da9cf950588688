/*
 * Walks one alarm end to end. It stores notification type 0 and an alarm one minute ahead, starts
 * MainActivity, and registers a fake clip for the alarm_1 sound. It then hands the alarm broadcast
 * straight to the receiver and builds the service the receiver requested. Finally it prints the
 * foreground notification's title, text and action labels.
 */
package net.lorrerex.app

import android.app.Notification
import android.content.Intent
import net.lorrerex.app.alarm.AlarmManagerReceiver
import net.lorrerex.app.alarm.AlarmService
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import util.PreferenceHelper

/** The start: Robolectric plays Android, which starts the app through its manifest, fires the alarm and shows it. */
@RunWith(RobolectricTestRunner::class)
class AlarmExample {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val alarm = JSONObject().put("id", 1).put("title", "Aspirin").put("description", "Take 1 tablet")
                .put("dateTime", System.currentTimeMillis() + 60_000)
        // commit rather than apply, so both values are written before the activity and the
        // receiver read them.
        PreferenceHelper.getPreferences(context).edit().putString("flutter.settings", """{"notificationType":0}""")
                .putString("flutter.alarm_notification", JSONObject().put("1", alarm).toString()).commit()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // MediaInfo(1000, 0) describes a one-second clip that prepares after 0 ms. Robolectric's
        // player rejects any data source that has no registered info.
        val sound = DataSource.toDataSource(context, AlarmService.getAlarmSoundUri(context, "alarm_1"))
        ShadowMediaPlayer.addMediaInfo(sound, ShadowMediaPlayer.MediaInfo(1000, 0))

        // The alarm goes off, and Android starts the service that the receiver asked for.
        AlarmManagerReceiver().onReceive(context, Intent(context, AlarmManagerReceiver::class.java)
                .putExtras(PreferenceHelper.toBundle(alarm)))
        // nextStartedService is the intent the receiver used to start the service. startCommand(0,
        // 1) delivers it with flags 0 and start id 1.
        val service = Robolectric.buildService(AlarmService::class.java, shadowOf(context).nextStartedService)
                .create().startCommand(0, 1)
        val notification = shadowOf(service.get()).lastForegroundNotification
        println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " - " +
                notification.extras.getCharSequence(Notification.EXTRA_TEXT))
        println("Actions: " + notification.actions.joinToString { it.title })
        service.destroy()
    }
}
