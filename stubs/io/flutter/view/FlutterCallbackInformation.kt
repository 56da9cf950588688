// Stand-in for Flutter's engine (not served by any registry): the Dart callbacks known by handle.
package io.flutter.view

class FlutterCallbackInformation(val callbackName: String) {
    companion object {
        /** Filled by the driver, as the Dart side registers its callbacks. */
        val callbacks = HashMap<Long, FlutterCallbackInformation>()

        @JvmStatic
        fun lookupCallbackInformation(handle: Long): FlutterCallbackInformation? = callbacks[handle]
    }
}
