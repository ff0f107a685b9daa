package com.nordezo.aiagendass

import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/**
 * Launches MainActivity and plays the Dart side of "xfyun_voice" over its engine's messenger, with [pcm]
 * (16 kHz mono 16-bit) as the microphone and silence after it. Each call that comes back goes to [onCall].
 */
class DartSide(private val pcm: ByteArray, onCall: (String) -> Unit) {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val messenger = activity.get().flutterEngine.dartExecutor

    @Volatile
    private var played = 0

    init {
        val microphone = object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                val from = minOf(played, pcm.size)
                val copied = minOf(sizeInBytes, pcm.size - from)
                pcm.copyInto(audioData, offsetInBytes, from, from + copied)
                audioData.fill(0, offsetInBytes + copied, offsetInBytes + sizeInBytes)
                played += sizeInBytes
                return sizeInBytes
            }
        }
        ShadowAudioRecord.setSourceProvider { microphone }
        messenger.listen("xfyun_voice") { onCall("${it.method} ${it.arguments}") }
    }

    /** Sends a line such as `initialize appId=a apiKey=b apiSecret=c` and answers the reply as text. */
    fun call(line: String): String {
        val words = line.trim().split(Regex("\\s+"))
        val arguments = words.drop(1).associate { it.substringBefore('=') to it.substringAfter('=') }
        var reply = "no reply"
        messenger.send("xfyun_voice", MethodCall(words[0], arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = "$result" }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = "error $errorCode: $errorMessage" }
            override fun notImplemented() { reply = "not implemented" }
        })
        idle()
        return reply
    }

    /** Lets the microphone play to the end and past it, running the main looper so that posted results arrive. */
    fun playToEnd() {
        val limit = System.currentTimeMillis() + 2000 + pcm.size / 32
        while (played < pcm.size + 2 * 1280 && System.currentTimeMillis() < limit) {
            Thread.sleep(20)
            idle()
        }
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
