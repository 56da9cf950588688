/*
 * Starts MainActivity under Robolectric and drives its engine. An initialize call made as if from
 * Dart must reply true, store the callback handle and leave one alarm_update work enqueued. The
 * preferences plugin must keep a double, and a long outside the Int range, under their own
 * DataStore key types. AlarmActivity must ask to show over the lock screen and to turn the screen
 * on.
 */
package net.lorrerex.app

import android.content.Intent
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.work.WorkInfo
import io.flutter.plugin.common.MethodCall
import io.flutter.plugins.sharedpreferences.SharedPreferencesPlugin
import io.flutter.plugins.sharedpreferences.getSharedPreferencesDataStore
import io.flutter.plugins.sharedpreferences.setDoubleValue
import io.flutter.plugins.sharedpreferences.setIntValue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import td.CallbackHandleStore

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance for each test, so each test gets a freshly configured engine with
     * both plugins registered.
     */
    private val engine = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine!!

    @Test
    fun dartInitializeStoresTheCallbackHandleAndSchedulesTheUpdate() {
        // Installed before the call, so the schedule made in initialize goes into this test
        // WorkManager and its state can be read back.
        val workManager = testWorkManager(context)
        val reply = Reply()
        val arguments = mapOf("callbackHandle" to 42L, "dateTime" to System.currentTimeMillis() + 60_000)
        engine.dartExecutor.invokeFromDart("net.lorrerex.app/alarm", MethodCall("initialize", arguments), reply)

        assertEquals(true, reply.value)
        assertEquals(42L, CallbackHandleStore.getCallbackHandle(context))
        assertEquals(WorkInfo.State.ENQUEUED, workManager.getWorkInfosForUniqueWork("alarm_update").get().single().state)
    }

    @Test
    fun sharedPreferencesPluginStoresDoubleAndLongValues() = runBlocking {
        val plugin = engine.plugins.get(SharedPreferencesPlugin::class.java) as SharedPreferencesPlugin
        plugin.setDoubleValue("k", 2.5)
        // 2^40 + 1 = 1099511627777 does not fit in an Int, so this checks that the value is kept
        // whole and read back under a long key.
        plugin.setIntValue("n", (1L shl 40) + 1)

        val stored = context.getSharedPreferencesDataStore().data.first()
        assertEquals(2.5, stored[doublePreferencesKey("k")])
        assertEquals((1L shl 40) + 1, stored[longPreferencesKey("n")])
    }

    @Test
    fun alarmActivityShowsOverTheLockScreen() {
        val intent = Intent(context, AlarmActivity::class.java).putExtra("id", 7).putExtra("title", "Aspirin")
        val activity = Robolectric.buildActivity(AlarmActivity::class.java, intent).setup().get()
        assertTrue(shadowOf(activity).showWhenLocked && shadowOf(activity).turnScreenOn)
    }
}
