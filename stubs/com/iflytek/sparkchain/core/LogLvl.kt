// Stand-in for the speech SDK: its log levels. It recognises no words; see asr/ASR.kt.
package com.iflytek.sparkchain.core

enum class LogLvl(val value: Int) {
    VERBOSE(0)
}
