package com.nordezo.aiagendass

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: launches MainActivity under Robolectric with a WAV file (16 kHz, mono, 16-bit PCM) as the
 * microphone, sends the method calls read from standard input, one a line, and prints each reply and
 * each call that comes back.
 */
@RunWith(RobolectricTestRunner::class)
class VoiceConsole {
    @Test
    fun run() {
        val side = DartSide(readWav(File(System.getProperty("wav"))), { println("call: $it") })
        System.`in`.bufferedReader().lineSequence().filter { it.isNotBlank() }.forEach { line ->
            println("> $line")
            if (line.trim() == "stopListening") side.playToEnd()
            println("reply: ${side.call(line)}")
        }
        side.activity.destroy()
    }

    private fun readWav(file: File): ByteArray {
        val bytes = file.readBytes()
        val chunkSize = { at: Int -> ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt(at + 4) }
        var at = 12
        while (String(bytes, at, 4) != "data") at += 8 + chunkSize(at)
        return bytes.copyOfRange(at + 8, minOf(at + 8 + chunkSize(at), bytes.size))
    }
}

fun main(args: Array<String>) {
    System.setProperty("wav", args[0])
    val result = JUnitCore.runClasses(VoiceConsole::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
