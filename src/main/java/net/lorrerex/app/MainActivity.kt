/*
 * Registers the alarm channel plugin and the preferences plugin on the engine whenever the
 * activity configures it.
 */
package net.lorrerex.app

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugins.sharedpreferences.SharedPreferencesPlugin
import td.AlarmPlugin

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        flutterEngine.plugins.add(AlarmPlugin())
        flutterEngine.plugins.add(SharedPreferencesPlugin())
    }
}
