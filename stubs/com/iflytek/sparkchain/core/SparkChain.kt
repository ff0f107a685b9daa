// Stand-in for the speech SDK: its entry point. It checks no key, account or server; it recognises no words; see asr/ASR.kt.
package com.iflytek.sparkchain.core

import android.content.Context

class SparkChain private constructor() {
    @Volatile
    internal var initialized = false
        private set

    /** 0 when the appID, apiKey and apiSecret are all given, else a non-zero code. */
    fun init(context: Context, config: SparkChainConfig): Int {
        initialized = config.credentials.none { it.isBlank() }
        return if (initialized) 0 else 1
    }

    fun unInit() {
        initialized = false
    }

    companion object {
        private val inst = SparkChain()

        @JvmStatic
        fun getInst() = inst
    }
}
