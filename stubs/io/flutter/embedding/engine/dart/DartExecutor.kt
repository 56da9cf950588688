// Stand-in for Flutter's engine (not served by any registry): runs "Dart" entry points that the
// driver registered by callback name, and carries the messages between both sides.
package io.flutter.embedding.engine.dart

import android.content.res.AssetManager
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.view.FlutterCallbackInformation

class DartExecutor : BinaryMessenger() {
    class DartCallback(val androidAssetManager: AssetManager, val pathToBundle: String,
                       val callbackHandle: FlutterCallbackInformation?)

    /**
     * Unlike Flutter, runs again when already executing.
     */
    fun executeDartCallback(dartCallback: DartCallback) {
        dartCallback.callbackHandle?.let { entryPoints[it.callbackName]?.invoke(this) }
    }

    companion object {
        /** The Dart side's entry points by name. */
        val entryPoints = HashMap<String, (DartExecutor) -> Unit>()
    }
}
