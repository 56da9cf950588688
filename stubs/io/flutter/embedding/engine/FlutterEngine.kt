// Stand-in for Flutter's engine (not served by any registry): holds the plugins and the messenger,
// with no Dart VM behind them.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.FlutterPlugin

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
    val plugins = Plugins(FlutterPlugin.FlutterPluginBinding(context.applicationContext, dartExecutor))

    fun destroy() = plugins.removeAll()

    class Plugins(private val binding: FlutterPlugin.FlutterPluginBinding) {
        private val attached = ArrayList<FlutterPlugin>()

        fun add(plugin: FlutterPlugin) {
            // Adds duplicates; Flutter skips an already registered plugin class.
            attached.add(plugin)
            plugin.onAttachedToEngine(binding)
        }

        fun get(pluginClass: Class<out FlutterPlugin>) = attached.firstOrNull { pluginClass.isInstance(it) }

        fun removeAll() {
            attached.forEach { it.onDetachedFromEngine(binding) }
            attached.clear()
        }
    }
}
