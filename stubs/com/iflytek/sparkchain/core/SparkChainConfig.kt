// Stand-in for the speech SDK: the credentials that init is given. It recognises no words; see asr/ASR.kt.
package com.iflytek.sparkchain.core

class SparkChainConfig private constructor() {
    internal val credentials = arrayOf("", "", "")

    fun appID(appID: String) = apply { credentials[0] = appID }

    fun apiKey(apiKey: String) = apply { credentials[1] = apiKey }

    fun apiSecret(apiSecret: String) = apply { credentials[2] = apiSecret }

    /** The stand-in writes no log of its own, so the level is not kept. */
    fun logLevel(logLevel: Int) = this

    companion object {
        @JvmStatic
        fun builder() = SparkChainConfig()
    }
}
