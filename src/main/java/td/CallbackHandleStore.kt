package td

import android.content.Context
import util.PreferenceHelper

object CallbackHandleStore {
    /**
     * Stored in the Flutter preferences file under the prefixed name.
     */
    private const val CALLBACK_HANDLE = "flutter.alarm_callback_handle"

    /**
     * getCallbackHandle
     * The Dart callback handle for background runs, -1 when none is stored
     */
    fun getCallbackHandle(context: Context): Long =
            PreferenceHelper.getPreferences(context).getLong(CALLBACK_HANDLE, -1L)

    fun setCallbackHandle(context: Context, handle: Long) {
        // apply writes to disk later, but readers in this process see the new value at once.
        PreferenceHelper.getPreferences(context).edit().putLong(CALLBACK_HANDLE, handle).apply()
    }
}
