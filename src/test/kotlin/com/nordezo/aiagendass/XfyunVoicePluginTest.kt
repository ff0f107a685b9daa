package com.nordezo.aiagendass

import android.media.AudioRecord
import android.os.Looper
import android.os.Parcel
import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@RunWith(RobolectricTestRunner::class)
class XfyunVoicePluginTest {
    private val calls = ArrayList<String>()
    private val initialize = "initialize appId=a apiKey=b apiSecret=c"
    /**
     * 200 ms of tone, 200 ms of zeros, then 120 ms of tone. With ASR's 40 ms frames the runs are 5
     * and 3 speech frames, which give the tokens "[200 ms]" and "[120 ms]".
     */
    private val speech = tone(200) + ByteArray(200 * 32) + tone(120)

    /**
     * At 16 kHz mono 16-bit, 1 ms is 32 bytes. Each sample is stored low byte first. An amplitude
     * of 8000 gives an RMS near 5657, well over ASR's threshold of 500.
     */
    private fun tone(ms: Int) = ByteArray(ms * 32).also {
        for (i in 0 until it.size / 2) {
            val sample = (8000 * sin(2 * PI * 440 * i / 16000)).toInt()
            it[2 * i] = sample.toByte()
            it[2 * i + 1] = (sample shr 8).toByte()
        }
    }

    /**
     * A call that arrives off the main looper's thread is marked as such, so every equality check
     * on `calls` also checks the thread.
     */
    private fun launch(pcm: ByteArray = ByteArray(0)) = DartSide(pcm) {
        calls += if (Looper.getMainLooper().isCurrentThread) it else "$it off the main thread"
    }

    private fun listenTo(pcm: ByteArray) = launch(pcm).also {
        it.call(initialize)
        assertEquals("true", it.call("startListening localeId=zh_cn"))
        it.playToEnd()
    }

    @Test
    fun launchAddsThePluginOnTheChannel() = assertEquals("true", launch().call("dispose"))

    @Test
    fun initializeRepliesTrue() = assertEquals("true", launch().call(initialize))

    @Test
    fun startListeningSendsInterimResults() {
        listenTo(speech).call("dispose")
        // Each interim result follows the silence that ends a run. The second one comes from the
        // zeros DartSide plays after the pcm.
        val interim = listOf("[200 ms]", "[200 ms] [120 ms]").map { "onRecognitionResult {text=$it, isFinal=false}" }
        assertEquals(interim, calls)
    }

    @Test
    fun stopListeningSendsTheFinalResult() {
        assertEquals("true", listenTo(speech).call("stopListening"))
        assertEquals("onRecognitionResult {text=[200 ms] [120 ms], isFinal=true}", calls.last())
    }

    @Test
    fun silenceSendsRecognitionError() {
        // 400 ms of zeros never passes the threshold, so stop has no tokens and reports an error
        // instead of a result.
        listenTo(ByteArray(400 * 32)).call("stopListening")
        assertEquals(listOf("onRecognitionError {error=No speech was heard}"), calls)
    }

    @Test
    fun disposeStopsListeningUntilInitializeRunsAgain() {
        val side = listenTo(ByteArray(0))
        assertEquals("true", side.call("dispose"))
        assertEquals("false", side.call("startListening"))
        assertEquals("true", side.call(initialize))
        assertEquals("true", side.call("startListening"))
        side.call("dispose")
    }

    @Test
    fun otherMethodsAreNotImplemented() = assertEquals("not implemented", launch().call("listen"))

    @Test
    fun teardownDetachesThePlugin() {
        val side = launch(speech)
        side.call(initialize)
        side.call("startListening")
        side.activity.destroy()
        // After destroy the engine detaches the plugin, so the channel has no handler left.
        assertEquals("not implemented", side.call("dispose"))
        side.playToEnd()
        assertEquals(emptyList<String>(), calls)
    }

    @Test
    fun initializeNeedsEveryArgumentAndTheSdkToAccept() {
        val side = launch()
        for (missing in listOf("apiKey=b apiSecret=c", "appId=a apiSecret=c", "appId=a apiKey=b")) {
            assertEquals("error INVALID_PARAMS: Missing required parameters", side.call("initialize $missing"))
        }
        // A blank apiKey is still present as an argument, so the plugin goes on to
        // SparkChain.init, which returns 1 and makes the reply false.
        assertEquals("false", side.call("initialize appId=a apiKey= apiSecret=c"))
    }

    @Test
    fun initializeAgainEndsTheEarlierRecording() {
        val side = launch(speech)
        side.call(initialize)
        side.call("startListening")
        assertEquals("true", side.call(initialize))
        side.playToEnd()
        assertEquals(emptyList<String>(), calls)
    }

    /** A microphone that the platform refuses, as when RECORD_AUDIO is denied: the recorder stays uninitialized. */
    @Implements(AudioRecord::class)
    class RefusedMicrophone {
        /**
         * Returning -1 from native setup leaves the AudioRecord uninitialized.
         */
        @Implementation
        fun native_setup(recorder: Any?, attributes: Any?, sampleRate: IntArray?, channelMask: Int, channelIndexMask: Int, format: Int,
            bufferSize: Int, session: IntArray?, source: Parcel?, nativeRecord: Long, sharedHistoryMs: Int, halFlags: Int) = -1
    }

    @Test
    @Config(shadows = [RefusedMicrophone::class])
    fun startListeningRepliesFalseWhenTheMicrophoneIsRefused() {
        val side = launch()
        side.call(initialize)
        assertEquals("false", side.call("startListening"))
        assertEquals("false", side.call("stopListening"))
        assertEquals(emptyList<String>(), calls)
    }

    @Test
    fun callsOutOfTurnReplyFalse() {
        val side = launch()
        assertEquals("false", side.call("startListening"))
        side.call(initialize)
        assertEquals("false", side.call("stopListening"))
        assertEquals("true", side.call("startListening"))
        assertEquals("false", side.call("startListening"))
        side.call("dispose")
    }
}
