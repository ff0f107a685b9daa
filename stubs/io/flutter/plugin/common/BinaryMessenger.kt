// Stand-in for Flutter's Android embedding: joins the platform side and the Dart side in one process, without encoding.
package io.flutter.plugin.common

class BinaryMessenger {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
    private val listeners = HashMap<String, (MethodCall) -> Unit>()

    /** The Dart side calls a method on [channel]; with no handler there it is not implemented, as in Flutter. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }

    /** The Dart side listens to the calls that the platform makes on [channel]. */
    fun listen(channel: String, listener: (MethodCall) -> Unit) {
        listeners[channel] = listener
    }

    internal fun deliver(channel: String, call: MethodCall) {
        listeners[channel]?.invoke(call)
    }
}
