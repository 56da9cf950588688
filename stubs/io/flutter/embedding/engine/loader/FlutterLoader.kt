// Stand-in for Flutter's engine (not served by any registry): there is no native library to load.
package io.flutter.embedding.engine.loader

import android.content.Context
import android.os.Handler

class FlutterLoader {
    private var initialized = false

    fun initialized() = initialized

    /**
     * Only sets a flag, unlike Flutter, which loads its native library.
     */
    fun startInitialization(applicationContext: Context) {
        initialized = true
    }

    fun ensureInitializationCompleteAsync(applicationContext: Context, args: Array<String>?,
                                          callbackHandler: Handler, callback: Runnable) {
        callbackHandler.post(callback)
    }

    fun findAppBundlePath() = "flutter_assets"
}
