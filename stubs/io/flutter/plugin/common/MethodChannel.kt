// Stand-in for Flutter's engine (not served by any registry): a named channel on a BinaryMessenger.
package io.flutter.plugin.common

/**
 * No codec: objects pass as is, unlike Flutter.
 */
class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) messenger.handlers.remove(name) else messenger.handlers[name] = handler
    }

    /** A call from the native side: it reaches the handler that the Dart side set on this channel. */
    fun invokeMethod(method: String, arguments: Any?, callback: Result) =
            messenger.deliver(messenger.dartHandlers, name, MethodCall(method, arguments), callback)
}
