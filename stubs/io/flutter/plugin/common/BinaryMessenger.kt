// Stand-in for Flutter's engine (not served by any registry): the messenger between the native side
// and the Dart side, which whoever drives the engine (the start example, a test) plays.
package io.flutter.plugin.common

open class BinaryMessenger {
    /** Handlers set by the native side, by channel name. */
    val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** Handlers set by the Dart side, by channel name. */
    val dartHandlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** A call made from the Dart side: it reaches the native handler on that channel. */
    fun invokeFromDart(channel: String, call: MethodCall, result: MethodChannel.Result) =
            deliver(handlers, channel, call, result)

    internal fun deliver(to: Map<String, MethodChannel.MethodCallHandler>, channel: String, call: MethodCall,
                         result: MethodChannel.Result) {
        // Runs synchronously; Flutter delivers call and reply asynchronously.
        to[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}
