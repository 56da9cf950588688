package util

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import org.json.JSONObject

/**
 * Every alarm class reads and writes this one file, so keys must not clash.
 */
object PreferenceHelper {
    /**
     * getPreferences
     * The app's Flutter preferences, whose keys carry the "flutter." prefix
     */
    fun getPreferences(context: Context): SharedPreferences =
            context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

    /**
     * toBundle
     * Puts each value of the JSON object into a Bundle under the same key and type
     */
    fun toBundle(json: JSONObject): Bundle {
        // Nested objects, arrays and JSONObject.NULL fit no branch and are dropped.
        val bundle = Bundle()
        for (key in json.keys()) {
            // Parsed JSON gives Int when a number fits, Long beyond that and Double with a
            // fraction. So id 7 stays Int, while a millisecond dateTime becomes Long.
            when (val value = json.get(key)) {
                is String -> bundle.putString(key, value)
                is Int -> bundle.putInt(key, value)
                is Long -> bundle.putLong(key, value)
                is Double -> bundle.putDouble(key, value)
                is Boolean -> bundle.putBoolean(key, value)
            }
        }
        return bundle
    }
}
