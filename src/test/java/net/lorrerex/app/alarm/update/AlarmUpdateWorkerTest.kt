/*
 * Runs AlarmUpdateWorker through a test WorkManager against a fake Dart side. registerDart stores
 * callback handle 42 and maps it to an entry point. When the worker's engine runs that entry
 * point, it installs a handler on the activity channel and announces onInitialized. The worker is
 * then expected to call onHandleIntent, and the handler's reply decides the work's outcome.
 * callNative lets the handler call native methods over the same executor, and runWork schedules
 * with replace and idles the main looper so due work runs at once.
 */
package net.lorrerex.app.alarm.update

import android.app.AlarmManager
import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.work.WorkInfo
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.sharedpreferences.getSharedPreferencesDataStore
import io.flutter.view.FlutterCallbackInformation
import java.time.Duration
import kotlinx.coroutines.runBlocking
import net.lorrerex.app.Reply
import net.lorrerex.app.testWorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import td.CallbackHandleStore
import util.PreferenceHelper

@RunWith(RobolectricTestRunner::class)
class AlarmUpdateWorkerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val now = System.currentTimeMillis()
    private val calls = ArrayList<String>()
    private var dart: DartExecutor? = null

    private val workManager = testWorkManager(context)

    /** Registers the Dart callback: it signals onInitialized, and [onHandleIntent] answers the work. */
    private fun registerDart(onHandleIntent: (DartExecutor, MethodChannel.Result) -> Unit) {
        CallbackHandleStore.setCallbackHandle(context, 42)
        FlutterCallbackInformation.callbacks[42] = FlutterCallbackInformation("alarmCallback")
        DartExecutor.entryPoints["alarmCallback"] = { executor ->
            dart = executor
            executor.dartHandlers["net.lorrerex.app/activity"] = MethodChannel.MethodCallHandler { call, result ->
                calls.add(call.method)
                onHandleIntent(executor, result)
            }
            executor.invokeFromDart("net.lorrerex.app/activity", MethodCall("onInitialized", null), Reply())
        }
    }

    /**
     * Returns what the native side replied, or "none" if it never answered.
     */
    private fun callNative(method: String, arguments: Any? = null) =
            Reply().also { dart!!.invokeFromDart("net.lorrerex.app/activity", MethodCall(method, arguments), it) }.value

    private fun runWork(dateTime: Long = now): List<WorkInfo> {
        AlarmUpdateScheduler.schedule(context, dateTime, true)
        shadowOf(Looper.getMainLooper()).idle()
        return workManager.getWorkInfosForUniqueWork("alarm_update").get()
    }

    /**
     * The test takes a missing alarm channel handler to mean the worker's engine has been
     * destroyed.
     */
    private fun engineDestroyed() = !dart!!.handlers.containsKey("net.lorrerex.app/alarm")

    @Test
    fun dartCallbackUpdatesAlarmsAndTheWorkSucceeds() {
        val alarm = """{"7":{"id":7,"title":"Aspirin","dateTime":${now + 60_000}}}"""
        // The alarm exists only in the DataStore, so alarmCopy must copy it into the legacy
        // preferences before alarmFromJson can set it.
        runBlocking { context.getSharedPreferencesDataStore().edit { it[stringPreferencesKey("alarm_notification")] = alarm } }
        PreferenceHelper.getPreferences(context).edit().putString("flutter.snooze_list", """{"3":{}}""").commit()
        var snoozeList: Any? = null
        registerDart { _, result ->
            callNative("alarmCopy")
            callNative("alarmFromJson")
            callNative("alarmUpdateSchedule", mapOf("dateTime" to now + 3_600_000))
            snoozeList = callNative("alarmSnoozeList")
            result.success(true)
        }

        // The finished run and the run queued by alarmUpdateSchedule share the unique name
        // alarm_update, and partition splits them by state.
        val (done, next) = runWork().partition { it.state == WorkInfo.State.SUCCEEDED }
        assertEquals(listOf("onHandleIntent"), calls)
        assertEquals(1, done.size)
        assertEquals(WorkInfo.State.ENQUEUED, next.single().state)
        // Scheduling for now + 3,600,000 ms gives a delay of at most one hour. The 10-second
        // margin allows for time that passes before scheduling.
        assertTrue(next.single().initialDelayMillis in 3_590_000..3_600_000)
        assertEquals("""{"3":{}}""", snoozeList)
        val alarmManager = context.getSystemService(AlarmManager::class.java)!!
        assertEquals(now + 60_000, shadowOf(alarmManager).scheduledAlarms.single().triggerAtTime)
        assertEquals(true, engineDestroyed())
    }

    @Test
    fun withoutCallbackHandleTheWorkSucceedsAtOnce() {
        // With no stored handle the lookup gives -1, and the work is expected to finish without
        // starting Dart, so dart stays null.
        assertEquals(WorkInfo.State.SUCCEEDED, runWork().single().state)
        assertNull(dart)
    }

    @Test
    fun laterWorkRunsWhenTheClockReachesItsTime() {
        registerDart { _, result -> result.success(true) }
        // A run one hour out stays ENQUEUED and starts no engine until idleFor advances
        // Robolectric's clock, which testWorkManager uses, by an hour.
        assertEquals(WorkInfo.State.ENQUEUED, runWork(now + 3_600_000).single().state)
        assertNull(dart)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1))
        assertEquals(listOf("onHandleIntent"), calls)
    }

    @Test
    fun replyDecidesFailureOrRetry() {
        // A reply of false or null fails the work after one attempt. An error or notImplemented
        // leaves it ENQUEUED for a retry.
        val replies = listOf<(MethodChannel.Result) -> Unit>({ it.success(false) }, { it.success(null) },
                { it.error("E", null, null) }, { it.notImplemented() })
        val states = replies.map { reply ->
            registerDart { _, result -> reply(result) }
            runWork().single().let { it.state to it.runAttemptCount }
        }
        assertEquals(listOf(WorkInfo.State.FAILED to 1, WorkInfo.State.FAILED to 1,
                WorkInfo.State.ENQUEUED to 1, WorkInfo.State.ENQUEUED to 1), states)
    }

    @Test
    fun stoppingTheWorkTearsTheEngineDown() {
        // A handler that never replies keeps the work RUNNING, and cancelling the work must still
        // destroy the engine.
        registerDart { _, _ -> }
        assertEquals(WorkInfo.State.RUNNING, runWork().single().state)
        assertFalse(engineDestroyed())
        workManager.cancelUniqueWork("alarm_update")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(true, engineDestroyed())
    }
}
