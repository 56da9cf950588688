/*
 * Rings an alarm as a foreground service. onStartCommand first tears down any earlier ringing and
 * handles the STOP and SNOOZE actions sent by the notification's buttons. Otherwise it posts an
 * ongoing notification, prepares a MediaPlayer and vibrator, and schedules AlarmRingTask every
 * 1300 ms plus a two-minute timeout. The fields ringTask, timeoutTask, mediaPlayer and vibrator
 * hold the current ring's state; AlarmRingTask reads the player and vibrator, and stopAlarm
 * cancels and releases them along with the receiver's wake lock. The companion
 * AlarmNotificationHelper builds the notifications, their PendingIntents and the sound Uri, and
 * AlarmManagerReceiver also calls it directly.
 */
package net.lorrerex.app.alarm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.PowerManager
import android.os.Vibrator
import android.os.VibratorManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.util.Timer
import java.util.TimerTask
import net.lorrerex.app.AlarmActivity
import net.lorrerex.app.MainActivity
import net.lorrerex.medicine.R
import util.PreferenceHelper

/**
 * AlarmService
 * アラームサービスクラス
 * アラーム開始
 */
class AlarmService : Service() {
    /**
     * Repeating ring task and one-shot timeout of the current ring; each ringing start replaces
     * both.
     */
    private var ringTask: TimerTask? = null
    private var timeoutTask: TimerTask? = null
    /**
     * Internal so AlarmRingTask can read them from its timer thread. mediaPlayer is null before a
     * ring starts and after stopAlarm.
     */
    internal var vibrator: Vibrator? = null
    internal var mediaPlayer: MediaPlayer? = null


    /**
     * Tasks are cancelled first so no later scheduled run reaches the player being released.
     * Nulling the player lets a second call, such as from onStartCommand and then onDestroy, skip
     * it.
     */
    private fun stopAlarm() {
        if (ringTask != null) {
            ringTask!!.cancel()
        }
        if (timeoutTask != null) {
            timeoutTask!!.cancel()
        }
        if (mediaPlayer != null) {
            mediaPlayer!!.stop()
            mediaPlayer!!.release()
            mediaPlayer = null
        }
        if (vibrator != null) {
            vibrator!!.cancel()
        }
        releaseWakeLock()
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * releaseWakeLock
     * サービス動作中にWakeLockを解除する
     */
    private fun releaseWakeLock() {
        // The lock is the one the receiver acquired before starting this service.
        val w: PowerManager.WakeLock = AlarmManagerReceiver.wakeLock ?: return
        // isHeld guards the release because the 120000 ms acquire timeout may already have freed
        // the lock, and releasing an unheld wake lock throws.
        if (w.isHeld) {
            w.release()
        }
    }

    /**
     * onDestroy
     * アラームサービス破棄
     */
    override fun onDestroy() {
        // Ringing, timers and the wake lock are torn down before the framework finishes destroying
        // the service.
        stopAlarm()
        super.onDestroy()
    }

    /**
     * onStartCommand
     * アラームサービスからインテント送信のタイミングで呼ばれる
     *
     * @return START_NOT_STICKY
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Stopping first means a new alarm, STOP or SNOOZE each silence whatever is already
        // ringing.
        stopAlarm()

        //Call when activity send intent to service
        if (intent != null && "STOP" == intent.action) {
            // STOP needs nothing more: stopAlarm has already run, and this removes the foreground
            // notification.
            stopForeground(STOP_FOREGROUND_REMOVE)
            return START_NOT_STICKY
        }
        if (intent != null && "SNOOZE" == intent.action) {
            stopForeground(STOP_FOREGROUND_REMOVE)

            // The intent carries the alarm extras copied in by createServiceIntent, together with
            // the SNOOZE action.
            SnoozeListHelper.addSnooze(applicationContext, intent)
            return START_NOT_STICKY
        }

        //get config from intent
        val config: Bundle = intent!!.extras!!

        // The receiver always puts this key; getBoolean would read a missing one as false.
        val notificationSilent = config.getBoolean("notificationSilnet")

        // Notification id 1 is used for every ringing alarm, so a new alarm replaces the previous
        // ongoing notification.
        startForeground(1, AlarmNotificationHelper.buildNotification(
                applicationContext, intent, 1, true, true).build())
        // A true notificationSilnet plays with the alarm usage, a false one with the notification
        // usage.
        val audioUsage = if (notificationSilent) AudioAttributes.USAGE_ALARM else AudioAttributes.USAGE_NOTIFICATION
        // Start media player
        val alarmSoundUri: Uri = AlarmNotificationHelper.getAlarmSoundUri(applicationContext, intent.extras!!.getString("sound"))
                ?: Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + packageName + "/" + R.raw.alarm_1)
        // An unknown sound name falls back to the alarm_1 sound of this package.
        mediaPlayer = MediaPlayer()
        mediaPlayer!!.setDataSource(applicationContext, alarmSoundUri)
        mediaPlayer!!.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(audioUsage)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build())
        // Both channels play at 0.6 of the stream's volume.
        mediaPlayer!!.setVolume(0.6F, 0.6F)
        // Synchronous prepare, needed before AlarmRingTask's first start() at delay 0.
        mediaPlayer!!.prepare()
        // Start vibration
        vibrator =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    (getSystemService(VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
                } else {
                    getSystemService(VIBRATOR_SERVICE) as Vibrator
                }
        // Without vibration hardware, AlarmRingTask only plays sound.
        val hasVibrator = vibrator!!.hasVibrator()

        // Start ringing
        val timer = Timer()
        ringTask = AlarmRingTask(this, hasVibrator)
        // The first ring plays at once, then one every 1300 ms on this timer's own thread.
        timer.schedule(ringTask, 0, 1300)

        val timeoutTimer = Timer()
        // Stop ringing after two minutes
        timeoutTask = object : TimerTask() {
            // After 120000 ms the ring stops and the ongoing notification is removed. A
            // notification without buttons, built with playSound false, is then posted under the
            // alarm's id.
            override fun run() {
                cancel()
                this@AlarmService.stopAlarm()
                this@AlarmService.stopForeground(STOP_FOREGROUND_REMOVE)
                AlarmNotificationHelper.showNotification(applicationContext, intent, false)
            }
        }
        timeoutTimer.schedule(timeoutTask, 2 * 60 * 1000.toLong())
        // With START_NOT_STICKY the system does not recreate the service after killing it unless
        // start intents are pending.
        return START_NOT_STICKY
    }

    override fun onUnbind(intent: Intent?): Boolean {
        stopAlarm()
        return super.onUnbind(intent)
    }



    companion object AlarmNotificationHelper {
        /**
         * getChannelId
         *
         * @return notification channel id
         */
        private val channelId: String
            get() = "default"

        /**
         * createChannel
         * Create notification channel
         */
        private fun createChannel(context: Context) {
            // Runs only on API 26 and later, and only when flutter.notification_channel_name is
            // non-empty. Any exception is swallowed, so building the notification continues.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    val preference = PreferenceHelper.getPreferences(context)
                    val channelName = preference.getString(("flutter." + "notification_channel_name"), "")
                    val channelDescription = preference.getString(("flutter." + "notification_channel_description"), "")
                    if (channelName == "") {
                        return
                    }
                    // The channel always uses the id default, IMPORTANCE_HIGH and the system's
                    // default notification sound.
                    val notificationChannel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH)
                    notificationChannel.description = channelDescription
                    notificationChannel.enableVibration(true)
                    notificationChannel.enableLights(true)
                    notificationChannel.setShowBadge(true)
                    notificationChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                            AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                    .build())
                    val androidNotificationManager = NotificationManagerCompat.from(context)
                    androidNotificationManager.createNotificationChannel(notificationChannel)
                } catch (e: Exception) {
                    // ignored
                }
            }
        }

        /**
         * createServiceIntent
         *
         * @return PendingIntent that starts this service with the given action
         */
        private fun createServiceIntent(context: Context?, flags: Int, intent: Intent?, action: String?): PendingIntent {
            // Copies every extra of the given intent, so the service receives the alarm's data
            // along with the STOP or SNOOZE action.
            val actionIntent = Intent(context, AlarmService::class.java)
            actionIntent.putExtras(intent!!)
            actionIntent.action = action
            // Both buttons use request code 0; their different actions keep the two PendingIntents
            // distinct. FLAG_UPDATE_CURRENT swaps in the latest alarm's extras.
            return PendingIntent.getService(context, 0, actionIntent, flags)
        }

        /**
         * A true withSnooze gives the ongoing ringing notification with stop and snooze buttons
         * and a full-screen intent; false gives a plain one.
         */
        fun buildNotification(context: Context, intent: Intent, id: Int, withSnooze: Boolean, playSound: Boolean): NotificationCompat.Builder {
            createChannel(context)
            val title: String? = intent.extras!!.getString("title")
            val description: String? = intent.extras!!.getString("description")
            val activityIntent = Intent(context, MainActivity::class.java)
            activityIntent.putExtras(intent.extras!!)
            // Request code id gives one content PendingIntent per alarm id. The full-screen one
            // shares the code but targets AlarmActivity, so the two do not collide.
            val activityPendingIntent: PendingIntent = PendingIntent.getActivity(context, id, activityIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

            val builder: NotificationCompat.Builder = NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.notification)
                .setContentTitle(title)
                .setContentText(description)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setContentIntent(activityPendingIntent)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
            // Only when playSound is false is a single-zero vibrate pattern set; otherwise only
            // the DEFAULT_ALL defaults apply.
            if (!playSound) {
                builder.setVibrate(longArrayOf(0))
            }
            if (withSnooze){
                builder.setOngoing(true)


                val stopText: String = context.getString(R.string.native_stop)
                val snoozeText: String = context.getString(R.string.native_snooze)

                builder.addAction(NotificationCompat.Action.Builder(R.drawable.fingerprint_dialog_fp_icon, snoozeText, createServiceIntent(context, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT, intent, "SNOOZE")).build())
                builder.addAction(NotificationCompat.Action.Builder(R.drawable.fingerprint_dialog_fp_icon, stopText, createServiceIntent(context, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT, intent, "STOP")).build())

                // On API 31 and later the foreground notification is shown at once rather than
                // after the system's usual deferral.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    builder.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                }

                var fullScreenAvailable = true
                // On API 34 and later, full-screen intents need a permission the user can deny;
                // older versions are treated as always able.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    fullScreenAvailable = NotificationManagerCompat.from(context).canUseFullScreenIntent()
                }

                if (fullScreenAvailable) {
                    val fullScreenIntent = Intent(context, AlarmActivity::class.java)
                    // NEW_TASK with CLEAR_TASK starts AlarmActivity in a fresh task, clearing any
                    // activities already in it.
                    fullScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    fullScreenIntent.putExtras(intent.extras!!)
                    val fullScreenPendingIntent: PendingIntent = PendingIntent.getActivity(context, id, fullScreenIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                    builder.setFullScreenIntent(fullScreenPendingIntent, true)
                }
            }
            return builder
        }

        /**
         * getAlarmSoundUri
         *
         * @return Uri of the bundled sound, or null for an unknown sound name
         */
        fun getAlarmSoundUri(context: Context, sound:String?): Uri? {
            // Only an exact match of the three bundled names gives a Uri; any other name,
            // including null, returns null.
            var soundResId: Int? = null
            if (sound == "alarm_1"){
                soundResId = R.raw.alarm_1
            }
            if (sound == "alarm_bell_notification") {
                soundResId = R.raw.alarm_bell_notification
            }
            if (sound == "alarm_happy_bells") {
                soundResId = R.raw.alarm_happy_bells
            }
            return if (soundResId == null) null else Uri.parse(
                ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.packageName + "/" + soundResId
            )
        }


        fun showNotification(context: Context, intent: Intent?, playSound: Boolean) {
            // The id extra serves as both the notification id and the content PendingIntent's
            // request code; extras without id give 0.
            val id = intent!!.extras!!.getInt("id")
            val builder: NotificationCompat.Builder = buildNotification(context, intent, id, false, playSound)
            // Posting again under the same id replaces that alarm's earlier notification.
            NotificationManagerCompat.from(context).notify(id, builder.build())
        }
    }
}
