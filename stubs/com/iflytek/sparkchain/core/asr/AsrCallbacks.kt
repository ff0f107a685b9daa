// Stand-in for the speech SDK: what the recogniser reports. It recognises no words; see ASR.kt.
package com.iflytek.sparkchain.core.asr

interface AsrCallbacks {
    fun onResult(asrResult: ASR.ASRResult?, usrTag: Any?)

    fun onError(error: ASR.ASRError?, usrTag: Any?)

    fun onBeginOfSpeech()

    fun onEndOfSpeech()
}
