/*
 * Runs streaming speech recognition through the SparkChain ASR engine and reports its output back
 * to Dart over a MethodChannel. initialize must succeed first, because it sets up the SDK and
 * creates the ASR instance that startListening configures and starts. startListening then opens
 * the microphone, and a single background thread reads PCM chunks and writes them to the ASR.
 * Results and errors arrive on SDK callbacks and are posted to the main thread before they are
 * sent to Dart. stopListening and dispose clear the volatile flags that the read loop polls, so
 * the loop ends at its next check; dispose also uninitializes the SDK and shuts down the executor.
 */
package com.nordezo.aiagendass

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.iflytek.sparkchain.core.LogLvl
import com.iflytek.sparkchain.core.SparkChain
import com.iflytek.sparkchain.core.SparkChainConfig
import com.iflytek.sparkchain.core.asr.ASR
import com.iflytek.sparkchain.core.asr.AsrCallbacks
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 讯飞语音识别管理器 - 基于SparkChain SDK
 */
class XfyunVoiceManager(
    private val context: Context,
    private val channel: MethodChannel
) {
    /**
     * A single thread, so read loops run one at a time; a loop queued while an older one is still
     * finishing waits behind it.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Posts callback output to the main thread, where Flutter requires MethodChannel.invokeMethod
     * to be called.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private var mAsr: ASR? = null
    private var isInitialized = false
    /**
     * Volatile because the read loop on the executor thread polls it while other threads clear it.
     */
    @Volatile
    private var isListening = false

    // 音频参数 - 每40ms发送1280字节音频数据
    private val sampleRate = 16000
    private val channelConfig = AudioFormat.CHANNEL_IN_MONO
    private val audioFormat = AudioFormat.ENCODING_PCM_16BIT
    /**
     * At 16000 Hz, 16-bit mono, one second of audio is 32000 bytes, so 1280 bytes is 640 samples,
     * or 40 ms.
     */
    private val audioBufferSize = 1280  // 每次发送1280字节音频
    @Volatile
    private var audioRecord: AudioRecord? = null
    /**
     * Set only after startRecording succeeds; startListening reads it to decide whether recording
     * actually began.
     */
    @Volatile
    private var isRecording = false

    // SparkChain配置参数
    private var appId = ""
    private var apiKey = ""
    private var apiSecret = ""

    private val asrCallbacks = object : AsrCallbacks {
        // A null result is dropped without notifying Dart, and a missing bestMatchText is sent as
        // an empty string.
        override fun onResult(asrResult: ASR.ASRResult?, usrTag: Any?) {
            asrResult?.let { result ->
                val status = result.status
                val text = result.bestMatchText ?: ""
                Log.d("XfyunVoiceManager", "识别结果: $text, 状态: $status")

                mainHandler.post {
                    // Only status 2 is reported as final; any other value, such as 0 or 1, goes to
                    // Dart with isFinal false.
                    val isFinal = status == 2
                    try {
                        val resultMap = mapOf(
                            "text" to text,
                            "isFinal" to isFinal
                        )
                        Log.d("XfyunVoiceManager", "=== 发送识别结果到Flutter ===")
                        Log.d("XfyunVoiceManager", "结果: $resultMap")
                        channel.invokeMethod("onRecognitionResult", resultMap)
                    } catch (e: Exception) {
                        Log.e("XfyunVoiceManager", "Failed to send result", e)
                    }
                }
            }
        }

        // Errors are forwarded but do not reset isListening or stop recording, so Dart must still
        // call stopListening to end the session.
        override fun onError(error: ASR.ASRError?, usrTag: Any?) {
            val errMsg = error?.errMsg ?: "Unknown ASR error"
            Log.e("XfyunVoiceManager", "ASR错误: $errMsg")

            mainHandler.post {
                try {
                    channel.invokeMethod("onRecognitionError", mapOf("error" to errMsg))
                } catch (e: Exception) {
                    Log.e("XfyunVoiceManager", "Failed to send error", e)
                }
            }
        }

        override fun onBeginOfSpeech() {
            Log.d("XfyunVoiceManager", "开始说话")
        }

        override fun onEndOfSpeech() {
            Log.d("XfyunVoiceManager", "结束说话")
        }
    }

    /**
     * 初始化讯飞SDK
     */
    fun initialize(appId: String, apiKey: String, apiSecret: String): Boolean {
        // The credentials are stored before the SDK call, so they are kept even when init fails.
        // The method returns true only when SparkChain init returns 0; any other code, or an
        // exception, leaves mAsr and isInitialized as they were.
        return try {
            this.appId = appId
            this.apiKey = apiKey
            this.apiSecret = apiSecret

            Log.d("XfyunVoiceManager", "Initializing SparkChain SDK with AppID: $appId")

            // 初始化SparkChain配置
            val builder = SparkChainConfig.builder()
            builder.appID(appId)
                .apiKey(apiKey)
                .apiSecret(apiSecret)
                .logLevel(LogLvl.VERBOSE.value)

            // 初始化SparkChain SDK
            val ret = SparkChain.getInst().init(context, builder)
            Log.d("XfyunVoiceManager", "SparkChain init result: $ret")

            if (ret == 0) {
                // 创建ASR实例
                mAsr = ASR()
                // Callbacks are registered once per ASR instance, before any start, so
                // startListening can rely on them being in place.
                mAsr?.registerCallbacks(asrCallbacks)

                isInitialized = true
                Log.d("XfyunVoiceManager", "SparkChain SDK initialized successfully")
                true
            } else {
                Log.e("XfyunVoiceManager", "SparkChain init failed with code: $ret")
                false
            }

        } catch (e: Exception) {
            Log.e("XfyunVoiceManager", "Failed to initialize SparkChain SDK", e)
            false
        }
    }

    /**
     * 开始监听
     */
    fun startListening(locale: String): Boolean {
        // Returns false with no side effects if initialize has not succeeded or a session is
        // already running.
        if (!isInitialized) {
            Log.e("XfyunVoiceManager", "SparkChain SDK not initialized")
            return false
        }

        if (isListening) {
            Log.w("XfyunVoiceManager", "Already listening")
            return false
        }

        // Set before starting so that a second call during startup is rejected, and the read loop
        // needs it true; every failure path below resets it.
        isListening = true
        Log.d("XfyunVoiceManager", "Starting voice recognition with locale: $locale")

        return try {
            // 设置ASR参数
            mAsr?.language("zh_cn")  // 中文
            mAsr?.domain("iat")      // 语音识别
            mAsr?.accent("mandarin") // 普通话
            mAsr?.vinfo(true)
            mAsr?.dwa("wpgs")        // 动态修正

            // 开始识别
            val ret = mAsr?.start("user_123") ?: -1

            // A null mAsr yields -1 above and takes this failure branch.
            if (ret == 0) {
                Log.d("XfyunVoiceManager", "ASR started successfully")

                // 启动音频录制
                startAudioRecording()
                // A recorder that failed to start leaves isRecording false: the ASR session is ended
                // and the call answers false.
                if (!isRecording) {
                    mAsr?.stop(true)
                    isListening = false
                }
                // Returns isRecording, so true means both the ASR session and the microphone are
                // running.
                isRecording
            } else {
                Log.e("XfyunVoiceManager", "Failed to start ASR, ret: $ret")
                isListening = false
                false
            }

        } catch (e: Exception) {
            Log.e("XfyunVoiceManager", "Failed to start ASR", e)
            isListening = false
            false
        }
    }

    /**
     * 停止监听
     */
    fun stopListening(): Boolean {
        // Returns false when no session is active, so a repeated stop has no further effect.
        if (!isListening) {
            Log.w("XfyunVoiceManager", "Not currently listening")
            return false
        }

        // Cleared first so the read loop stops feeding the ASR before the recorder is released and
        // the session is stopped.
        isListening = false
        Log.d("XfyunVoiceManager", "Stopping voice recognition")

        return try {
            // 停止音频录制
            stopAudioRecording()

            // 停止ASR
            mAsr?.stop(false)

            true
        } catch (e: Exception) {
            Log.e("XfyunVoiceManager", "Failed to stop ASR", e)
            false
        }
    }

    /**
     * 开始音频录制
     */
    private fun startAudioRecording() {
        try {
            // The recorder's internal buffer uses the platform minimum for this format; the loop
            // below reads from it in 1280-byte chunks regardless of that size.
            val minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat)

            audioRecord = AudioRecord(
                MediaRecorder.AudioSource.MIC,
                sampleRate,
                channelConfig,
                audioFormat,
                minBufferSize
            )

            // The failed recorder is released, and returning here leaves isRecording false, so no
            // read loop is started.
            if (audioRecord?.state != AudioRecord.STATE_INITIALIZED) {
                Log.e("XfyunVoiceManager", "AudioRecord initialization failed")
                audioRecord?.release()
                audioRecord = null
                return
            }

            audioRecord?.startRecording()
            // Set before the loop is queued, because the loop condition reads it.
            isRecording = true

            // 在后台线程读取音频数据
            executor.execute {
                val audioBuffer = ByteArray(audioBufferSize)

                // Runs until either flag is cleared. A recorder already set to null counts as a
                // zero-byte read, and a read of zero or fewer bytes writes nothing.
                while (isRecording && isListening) {
                    val readSize = audioRecord?.read(audioBuffer, 0, audioBufferSize) ?: 0

                    // copyOf gives write a new array each time, so later reads into audioBuffer
                    // never change data that was already passed on.
                    if (readSize > 0) {
                        // 将音频数据发送给ASR
                        mAsr?.write(audioBuffer.copyOf())

                        // 每40ms发送一次
                        Thread.sleep(40)
                    }
                }
            }

            Log.d("XfyunVoiceManager", "Audio recording started")

        } catch (e: Exception) {
            Log.e("XfyunVoiceManager", "Failed to start audio recording", e)
        }
    }

    /**
     * 停止音频录制
     */
    private fun stopAudioRecording() {
        try {
            // Cleared before stop and release so the read loop ends at its next check.
            isRecording = false
            audioRecord?.stop()
            audioRecord?.release()
            audioRecord = null

            Log.d("XfyunVoiceManager", "Audio recording stopped")

        } catch (e: Exception) {
            Log.e("XfyunVoiceManager", "Failed to stop audio recording", e)
        }
    }

    /**
     * 释放资源
     */
    fun dispose() {
        // Clearing these flags first ends the read loop and makes startListening refuse to run on
        // this instance.
        isListening = false
        isInitialized = false

        try {
            stopAudioRecording()
            mAsr = null

            // 反初始化SparkChain SDK
            SparkChain.getInst().unInit()
        } catch (e: Exception) {
            Log.e("XfyunVoiceManager", "Failed to destroy ASR", e)
        }

        // This sits outside the try, so the executor shuts down even if stopping or uninit throws;
        // a task already running is allowed to finish.
        executor.shutdown()
        Log.d("XfyunVoiceManager", "XfyunVoiceManager disposed")
    }
}
