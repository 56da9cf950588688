/*
 * Checks under Robolectric what the alarm receiver does with a fired alarm and how the service it
 * starts behaves. Helpers store settings and alarms in the Flutter preferences, build the
 * broadcast from an alarm's JSON, and start the requested service as Android would. Each service
 * controller is kept so @After can destroy it. Type 0 settings expect a ringing foreground service
 * with Snooze and Stop actions, while other or missing types expect only a posted notification.
 * Ordinary firings are expected to reschedule the stored alarms and record in flutter.fired_alarm,
 * even when notifications are off or the settings fail to parse.
 */
package net.lorrerex.app.alarm

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import net.lorrerex.medicine.R
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import util.PreferenceHelper

@RunWith(RobolectricTestRunner::class)
class AlarmManagerReceiverTest {
    private val context = RuntimeEnvironment.getApplication()
    private val preference = PreferenceHelper.getPreferences(context)
    private val notificationManager = context.getSystemService(NotificationManager::class.java)!!
    private val alarmManager = context.getSystemService(AlarmManager::class.java)!!
    /**
     * One hour ahead, so stored alarms count as still due and are expected to be scheduled at
     * exactly this time.
     */
    private val dateTime = System.currentTimeMillis() + 3_600_000
    private val services = ArrayList<ServiceController<AlarmService>>()

    private fun settings(json: String) = preference.edit().putString("flutter.settings", json).commit()

    /**
     * The same JSON serves as the stored alarm and, through toBundle, as the broadcast extras. The
     * id becomes an Int extra and dateTime a Long.
     */
    private fun alarm(id: Int) = JSONObject().put("id", id).put("title", "Aspirin").put("description", "1 tablet")
            .put("dateTime", dateTime)

    /**
     * Replaces the whole stored map, keying each alarm by its id as a string. For example,
     * alarm(7) goes under "7", the form alarmFromJson turns back into an id with toInt.
     */
    private fun store(vararg alarms: JSONObject) = preference.edit().putString("flutter.alarm_notification",
            JSONObject().apply { alarms.forEach { put(it.getInt("id").toString(), it) } }.toString()).commit()

    private fun alarmIntent(id: Int) = Intent(context, AlarmManagerReceiver::class.java)
            .putExtras(PreferenceHelper.toBundle(alarm(id)))

    private fun receive(intent: Intent) = AlarmManagerReceiver().onReceive(context, intent)

    /**
     * Builds the android.resource URI of a raw sound id, which is the data source the test expects
     * the service's player to be given.
     */
    private fun soundUri(id: Int) = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.packageName + "/" + id)

    /** Starts the service that the receiver asked for, as Android would. */
    private fun startRequestedService(): AlarmService {
        val intent = shadowOf(context).nextStartedService
        // startCommand(0, 1) delivers the requested intent with flags 0 and start id 1, as a first
        // start would.
        val controller = Robolectric.buildService(AlarmService::class.java, intent).create().startCommand(0, 1)
        services.add(controller)
        return controller.get()
    }

    private fun firedAlarms() = JSONObject(preference.getString("flutter.fired_alarm", "{}")!!)

    private fun title(notification: Notification) = notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString()

    @After
    fun destroyServices() = services.forEach { it.destroy() }

    init {
        // Both sounds get a one-second fake clip so the shadow player accepts them. Any other data
        // source would be rejected when set.
        for (id in listOf(R.raw.alarm_1, R.raw.alarm_happy_bells)) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, soundUri(id)), ShadowMediaPlayer.MediaInfo(1000, 0))
        }
    }

    @Test
    fun typeZeroRingsInForegroundWithSnoozeAndStop() {
        settings("""{"notificationType":0}""")
        preference.edit().putString("flutter.notification_channel_name", "Alarms")
                .putString("flutter.notification_channel_description", "Medicine alarms").commit()
        store(alarm(7))

        receive(alarmIntent(7))
        val service = startRequestedService()

        val shadowService = shadowOf(service)
        assertEquals(1, shadowService.lastForegroundNotificationId)
        val notification = shadowService.lastForegroundNotification
        assertEquals("Aspirin", title(notification))
        assertEquals("1 tablet", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(listOf("Snooze", "Stop"), notification.actions.map { it.title.toString() })
        // The test expects the notification on channel default, whose name and description come
        // from the two preferences stored above.
        assertEquals("default", notification.channelId)
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        val channel = notificationManager.getNotificationChannel("default")
        assertEquals("Alarms", channel.name.toString())
        assertEquals("Medicine alarms", channel.description)
        // No sound setting: alarm_1 rings
        assertEquals(DataSource.toDataSource(context, soundUri(R.raw.alarm_1)), shadowOf(service.mediaPlayer).dataSource)
        // The stored alarm is scheduled again, and this firing recorded
        assertEquals(dateTime, shadowOf(alarmManager).scheduledAlarms.single().triggerAtTime)
        assertTrue(firedAlarms().has("7"))
    }

    @Test
    fun soundSettingChoosesTheSoundAndUnknownNamesFallBack() {
        // Each pair is a sound setting and the raw resource expected to ring. The name unknown is
        // expected to fall back to alarm_1, the same as having no sound setting.
        for ((sound, id) in listOf("alarm_happy_bells" to R.raw.alarm_happy_bells, "unknown" to R.raw.alarm_1)) {
            settings("""{"notificationType":0,"sound":"$sound"}""")
            receive(alarmIntent(7))
            val service = startRequestedService()
            assertEquals(DataSource.toDataSource(context, soundUri(id)), shadowOf(service.mediaPlayer).dataSource)
        }
    }

    @Test
    fun otherOrMissingTypePostsTheNotificationOnly() {
        // Type 1 and an empty settings object both take the notification-only path: no service
        // starts, and notification 7 carries no actions.
        for (json in listOf("""{"notificationType":1}""", "{}")) {
            settings(json)
            receive(alarmIntent(7))
            assertNull(shadowOf(context).nextStartedService)
            val notification = shadowOf(notificationManager).getNotification(7)
            assertEquals("Aspirin", title(notification))
            assertEquals(0, notification.actions?.size ?: 0)
            notificationManager.cancelAll()
        }
        // Without a stored channel name no channel is made
        assertNull(notificationManager.getNotificationChannel("default"))
    }

    @Test
    fun broadcastWithoutExtrasTakesTheStoredAlarmById() {
        store(alarm(5))
        // The test expects nothing posted for stored alarm 5 and a notification for stored alarm
        // 0, so a broadcast with no extras resolves to id 0. The stored alarms are still
        // rescheduled.
        receive(Intent(context, AlarmManagerReceiver::class.java))
        assertEquals(0, shadowOf(notificationManager).size())
        assertEquals(dateTime, shadowOf(alarmManager).scheduledAlarms.single().triggerAtTime)

        store(alarm(0))
        receive(Intent(context, AlarmManagerReceiver::class.java))
        assertEquals("Aspirin", title(shadowOf(notificationManager).getNotification(0)))
    }

    @Test
    fun disabledNotificationsShowNothingButStillScheduleAndRecord() {
        shadowOf(notificationManager).setNotificationsEnabled(false)
        store(alarm(7))
        receive(alarmIntent(7))
        assertEquals(0, shadowOf(notificationManager).size())
        assertEquals(1, shadowOf(alarmManager).scheduledAlarms.size)
        assertTrue(firedAlarms().has("7"))
    }

    @Test
    fun failureStillSchedulesAndRecordsThenRethrows() {
        // Settings that are not JSON make the receiver throw. The asserts that follow show the
        // alarm is still scheduled and the firing still recorded.
        settings("not json")
        store(alarm(7))
        assertThrows(Exception::class.java) { receive(alarmIntent(7)) }
        assertEquals(1, shadowOf(alarmManager).scheduledAlarms.size)
        assertTrue(firedAlarms().has("7"))
    }

    /** Rings alarm 7 and presses the notification's action [index]: ringing stops and the notification goes. */
    private fun ringAndPress(index: Int) {
        settings("""{"notificationType":0}""")
        receive(alarmIntent(7))
        val service = startRequestedService()
        val player = service.mediaPlayer
        // The action's PendingIntent keeps the intent it wraps. Feeding that intent to
        // onStartCommand with start id 2 stands in for the press reaching the running service.
        val action = shadowOf(service).lastForegroundNotification.actions[index].actionIntent
        service.onStartCommand(shadowOf(action).savedIntent, 0, 2)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
        assertTrue(shadowOf(service).isForegroundStopped)
    }

    @Test
    fun stopEndsRingingAndRemovesTheForegroundNotification() {
        ringAndPress(1)
        assertEquals("{}", AlarmSnooze.snoozeList(context))
    }

    @Test
    fun snoozeStoresTheEntryAndItsFiringRingsAgain() {
        ringAndPress(0)
        val entry = JSONObject(AlarmSnooze.snoozeList(context)!!).getJSONObject("7")
        assertEquals("Aspirin", entry.getString("title"))
        // No alarms are stored in this test, so the only scheduled alarm is the snooze, due at the
        // dateTime saved in its entry.
        val snoozeAlarm = shadowOf(alarmManager).scheduledAlarms.single()
        assertEquals(entry.getLong("dateTime"), snoozeAlarm.triggerAtTime)

        // Type 1 limits the snooze firing to a plain notification. Clearing fired_alarm lets the
        // last assert show that a snooze firing is not recorded.
        settings("""{"notificationType":1}""")
        preference.edit().remove("flutter.fired_alarm").commit()
        // The snooze PendingIntent's saved intent carries the snooze action and the snooze=true
        // extra that addSnooze set.
        receive(shadowOf(snoozeAlarm.operation).savedIntent)
        assertEquals("{}", AlarmSnooze.snoozeList(context))
        assertEquals("Aspirin", title(shadowOf(notificationManager).getNotification(7)))
        assertFalse(firedAlarms().has("7"))
    }
}
