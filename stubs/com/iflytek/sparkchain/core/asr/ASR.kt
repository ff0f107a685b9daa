// Stand-in for the speech SDK's cloud recogniser. It recognises no words: it finds the runs of speech
// in the audio and tells each one's length, as a token such as "[480 ms]".
package com.iflytek.sparkchain.core.asr

import com.iflytek.sparkchain.core.SparkChain
import kotlin.math.sqrt

/** Takes 16 kHz mono 16-bit little-endian PCM in 40 ms frames; a frame whose RMS passes [THRESHOLD] is speech. */
class ASR {
    class ASRResult(val status: Int, val bestMatchText: String?)

    class ASRError(val errMsg: String?)

    private var callbacks: AsrCallbacks? = null
    private var usrTag: Any? = null
    private var running = false
    private var speechFrames = 0
    private val tokens = ArrayList<String>()

    fun registerCallbacks(callbacks: AsrCallbacks) {
        this.callbacks = callbacks
    }

    // The stand-in hears any language the same way: these settings change nothing.
    fun language(language: String) {}

    fun domain(domain: String) {}

    fun accent(accent: String) {}

    fun vinfo(vinfo: Boolean) {}

    fun dwa(dwa: String) {}

    /** 0 when the SDK is initialised and no session runs, else non-zero. */
    @Synchronized
    fun start(usrTag: Any?): Int {
        if (!SparkChain.getInst().initialized || running) return 1
        running = true
        this.usrTag = usrTag
        speechFrames = 0
        tokens.clear()
        return 0
    }

    /** Called from the recording thread; a write that ends a run of speech sends an interim result. */
    @Synchronized
    fun write(data: ByteArray): Int {
        if (!running) return 1
        var ended = false
        for (at in data.indices step FRAME_BYTES) {
            var sum = 0.0
            var samples = 0
            for (i in at until minOf(at + FRAME_BYTES, data.size - 1) step 2) {
                val sample = (data[i].toInt() and 0xff) or (data[i + 1].toInt() shl 8)
                sum += sample.toDouble() * sample
                samples++
            }
            if (samples > 0 && sqrt(sum / samples) > THRESHOLD) {
                if (speechFrames++ == 0) callbacks?.onBeginOfSpeech()
            } else {
                ended = endSpeech() || ended
            }
        }
        if (ended) callbacks?.onResult(ASRResult(1, tokens.joinToString(" ")), usrTag)
        return 0
    }

    /** Ends the session; unless [immediate], with the final result, or an error when it heard no speech. */
    @Synchronized
    fun stop(immediate: Boolean): Int {
        if (!running) return 1
        running = false
        if (immediate) return 0
        endSpeech()
        if (tokens.isEmpty()) {
            callbacks?.onError(ASRError("No speech was heard"), usrTag)
        } else {
            callbacks?.onResult(ASRResult(2, tokens.joinToString(" ")), usrTag)
        }
        return 0
    }

    private fun endSpeech(): Boolean {
        if (speechFrames == 0) return false
        tokens += "[${speechFrames * FRAME_MS} ms]"
        speechFrames = 0
        callbacks?.onEndOfSpeech()
        return true
    }

    private companion object {
        const val FRAME_MS = 40
        const val FRAME_BYTES = 16000 * 2 * FRAME_MS / 1000
        const val THRESHOLD = 500.0
    }
}
