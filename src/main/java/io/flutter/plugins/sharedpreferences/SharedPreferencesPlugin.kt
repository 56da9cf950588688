/*
 * Keeps the application context when an engine attaches the plugin, and hands out one preferences
 * DataStore per file path from a map that is locked on every lookup, so repeated calls reuse the
 * instance PreferenceDataStoreFactory first made for FlutterSharedPreferences.preferences_pb.
 */
package io.flutter.plugins.sharedpreferences

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import io.flutter.embedding.engine.plugins.FlutterPlugin
import java.io.File

class SharedPreferencesPlugin : FlutterPlugin {
    internal lateinit var context: Context

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {}
}

private val dataStores = HashMap<String, DataStore<Preferences>>()

/** The app's one preferences DataStore: DataStore allows a single instance per file. */
fun Context.getSharedPreferencesDataStore(): DataStore<Preferences> = synchronized(dataStores) {
    // Resolved through applicationContext, so any Context yields the same path and therefore the
    // same map entry.
    val file = File(applicationContext.filesDir, "datastore/FlutterSharedPreferences.preferences_pb")
    dataStores.getOrPut(file.path) { PreferenceDataStoreFactory.create { file } }
}
