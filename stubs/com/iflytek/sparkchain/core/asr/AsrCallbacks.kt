// Stand-in for the speech SDK: what the recogniser reports. It recognises no words; see ASR.kt.
package com.iflytek.sparkchain.core.asr

interface AsrCallbacks {
    fun onResult(asrResult: ASR.ASRResult?, o: Any?)

    fun onError(error: ASR.ASRError?, o: Any?)

    fun onBeginOfSpeech()

    fun onEndOfSpeech()
}
