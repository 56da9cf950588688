/*
 * Answers calls from Dart on the net.lorrerex.app/alarm method channel, which it opens on the
 * engine's messenger at attach and unhooks at detach. Only initialize is handled: it stores the
 * background callback handle, schedules the update work for the given time, and replies true.
 * Every other method gets notImplemented.
 */
package td

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import net.lorrerex.app.alarm.update.AlarmUpdateScheduler

class AlarmPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private var channel: MethodChannel? = null
    private lateinit var context: Context

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "net.lorrerex.app/alarm")
        channel!!.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        channel = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "initialize") {
            // The Dart side hands over its background callback and the time of the first update.
            CallbackHandleStore.setCallbackHandle(context, call.argument<Number>("callbackHandle")!!.toLong())
            AlarmUpdateScheduler.schedule(context, call.argument<Number>("dateTime")!!.toLong(), true)
            result.success(true)
        } else {
            result.notImplemented()
        }
    }
}
