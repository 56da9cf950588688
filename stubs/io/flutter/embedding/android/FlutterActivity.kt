// Stand-in for Flutter's engine (not served by any registry): an activity that owns a FlutterEngine.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Always makes a new engine; no cached or provided one.
        flutterEngine = FlutterEngine(this).also { configureFlutterEngine(it) }
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

    override fun onDestroy() {
        // Skips cleanUpFlutterEngine, which Flutter calls first.
        flutterEngine?.destroy()
        flutterEngine = null
        super.onDestroy()
    }
}
