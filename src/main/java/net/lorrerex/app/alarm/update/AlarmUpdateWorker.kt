/*
 * Runs a background job by starting a headless Flutter engine, launching a stored Dart callback
 * and letting Dart drive native alarm work over a method channel. startWork checks for a stored
 * callback handle, creates the engine, finishes loader initialization on the main thread, then
 * opens the channel and runs the callback. When Dart reports "onInitialized", the worker calls
 * "onHandleIntent" and turns the reply into the future's Result. completeWork settles that future
 * and posts engine teardown to the main looper.
 */
package net.lorrerex.app.alarm.update

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.loader.FlutterLoader
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.FlutterCallbackInformation
import sd.AlarmCopier
import td.AlarmPlugin
import td.CallbackHandleStore
import net.lorrerex.app.alarm.AlarmJson
import net.lorrerex.app.alarm.AlarmSnooze

class AlarmUpdateWorker(
        appContext: Context,
        params: WorkerParameters
) : ListenableWorker(appContext, params), MethodChannel.MethodCallHandler {
    private lateinit var backgroundChannel: MethodChannel
    private var engine: FlutterEngine? = null
    private var completer: CallbackToFutureAdapter.Completer<Result>? = null

    /**
     * Building the future in the initializer captures completer during construction, so startWork
     * and completeWork can always resolve the returned future.
     */
    private val future: ListenableFuture<Result> = CallbackToFutureAdapter.getFuture { completer: CallbackToFutureAdapter.Completer<Result> ->
        this@AlarmUpdateWorker.completer = completer
        null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "onInitialized" -> {
                backgroundChannel.invokeMethod("onHandleIntent", emptyMap<String, Any>(), object : MethodChannel.Result {
                    override fun success(result: Any?) {
                        // Only a Boolean true counts as success; false or null gives failure,
                        // while an error or missing handler asks WorkManager to retry.
                        completeWork(if ((result as Boolean?) == true) Result.success() else Result.failure())
                    }

                    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                        completeWork(Result.retry())
                    }

                    override fun notImplemented() {
                        completeWork(Result.retry())
                    }
                })
            }
            "alarmFromJson" -> {
                AlarmJson.alarmFromJson(applicationContext)
                result.success(null)
            }
            "alarmCopy" -> {
                AlarmCopier.copy(applicationContext)
                result.success(null)
            }
            "alarmUpdateSchedule" -> {
                // Dart may send the time as Int or Long, so it is read as Number; a missing
                // "dateTime" throws NullPointerException out of this handler.
                AlarmUpdateScheduler.schedule(applicationContext,
                        call.argument<Number>("dateTime")!!.toLong(), false)
                result.success(null)
            }
            "alarmSnoozeList" -> result.success(AlarmSnooze.snoozeList(applicationContext))
        }
    }

    /**
     * A null result leaves the future untouched and only tears the engine down; posting to the
     * main looper keeps engine destruction on the main thread even when called from onStopped.
     */
    private fun completeWork(workerResult: Result?) {
        if (workerResult != null) {
            completer?.set(workerResult)
        }
        Handler(Looper.getMainLooper()).post { destroyEngine() }
    }

    override fun onStopped() {
        completeWork(null)
    }

    override fun startWork(): ListenableFuture<Result> {
        try {
            // No Dart callback has been registered, so there is nothing to run.
            if (CallbackHandleStore.getCallbackHandle(applicationContext) == -1L) {
                // The future already has its completer, so it resolves at once and no engine is
                // created.
                completer?.set(Result.success())
                return future
            }
            engine = FlutterEngine(applicationContext)
            engine!!.plugins.add(AlarmPlugin())
            if (!flutterLoader.initialized()) {
                flutterLoader.startInitialization(applicationContext)
            }
            // The callback runs on the main thread after asset loading, so it needs its own try;
            // the outer catch only covers synchronous setup.
            flutterLoader.ensureInitializationCompleteAsync(applicationContext, null, Handler(Looper.getMainLooper())) {
                try {
                    val callbackInfo = FlutterCallbackInformation.lookupCallbackInformation(
                            CallbackHandleStore.getCallbackHandle(applicationContext))
                    val dartBundlePath: String = flutterLoader.findAppBundlePath()
                    // engine is null here if completeWork already destroyed it before loading
                    // finished, and then no Dart code runs.
                    engine?.let { eng ->
                        backgroundChannel = MethodChannel(eng.dartExecutor, "net.lorrerex.app/activity").apply {
                            setMethodCallHandler(this@AlarmUpdateWorker)
                        }
                        eng.dartExecutor.executeDartCallback(DartExecutor.DartCallback(applicationContext.assets, dartBundlePath, callbackInfo))
                    }
                } catch (e: Exception) {
                    completeWork(Result.failure())
                }
            }
        } catch (e: Exception) {
            completeWork(Result.failure())
        }
        return future
    }

    private fun destroyEngine() {
        engine?.destroy()
        engine = null
    }

    companion object {
        /**
         * One loader is shared by every worker in the process, so initialization starts at most
         * once and later workers skip startInitialization.
         */
        private val flutterLoader: FlutterLoader = FlutterLoader()
    }
}
