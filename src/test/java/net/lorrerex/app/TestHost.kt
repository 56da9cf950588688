package net.lorrerex.app

import android.content.Context
import androidx.work.Configuration
import androidx.work.impl.TestWorkManagerImpl
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.Executor
import org.robolectric.shadows.ShadowSystem

/** WorkManager as its own test helper sets it up: direct executors and Robolectric's clock. */
fun testWorkManager(context: Context): WorkManagerImpl = Executor { it.run() }.let { direct ->
    val configuration = Configuration.Builder().setExecutor(direct).setTaskExecutor(direct)
            .setClock { ShadowSystem.currentTimeMillis() }.build()
    // setDelegate makes WorkManager.getInstance return this instance. The direct executors run
    // work on the calling thread, and the clock follows Robolectric's, so idleFor advances delays.
    TestWorkManagerImpl(context, configuration, WorkManagerTaskExecutor(direct)).also { WorkManagerImpl.setDelegate(it) }
}

/** What the Dart side got back from a call it made. */
class Reply : MethodChannel.Result {
    /**
     * Starts as "none", so a test can tell a missing reply from success(null).
     */
    var value: Any? = "none"
    override fun success(result: Any?) { value = result }
    /**
     * Only the error code is kept.
     */
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { value = errorCode }
    override fun notImplemented() { value = "notImplemented" }
}
