/*
 * Exposes the voice manager to Dart over the "xfyun_voice" method channel and routes each call to
 * it. The plugin owns at most one manager. initialize builds it, startListening and stopListening
 * delegate to it, and dispose or detaching from the engine releases it. The same channel is handed
 * to the manager so it can push results back. Calls made before a successful initialize answer
 * false rather than an error, because the manager is either absent or refuses to start.
 */
package com.nordezo.aiagendass

import android.content.Context
import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/**
 * Flutter插件，提供讯飞语音识别服务 - 基于SparkChain SDK
 */
class XfyunVoicePlugin : FlutterPlugin, MethodCallHandler {
    private lateinit var channel: MethodChannel
    private lateinit var context: Context
    /**
     * Null until the first initialize call; replaced on each later call, and kept after dispose.
     */
    private var xfyunVoiceManager: XfyunVoiceManager? = null

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // The channel name must match the one used on the Dart side.
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "xfyun_voice")
        channel.setMethodCallHandler(this)
        context = flutterPluginBinding.applicationContext
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "initialize" -> {
                val appId = call.argument<String>("appId")
                val apiKey = call.argument<String>("apiKey")
                val apiSecret = call.argument<String>("apiSecret")

                // All three keys must be present as strings; otherwise the call fails with
                // INVALID_PARAMS and the current manager is left unchanged.
                if (appId != null && apiKey != null && apiSecret != null) {
                    initializeXfyun(appId, apiKey, apiSecret, result)
                } else {
                    result.error("INVALID_PARAMS", "Missing required parameters", null)
                }
            }
            "startListening" -> {
                val localeId = call.argument<String>("localeId")
                startListening(localeId ?: "zh_cn", result)
            }
            "stopListening" -> {
                stopListening(result)
            }
            "dispose" -> {
                dispose(result)
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    private fun initializeXfyun(appId: String, apiKey: String, apiSecret: String, result: Result) {
        try {
            // Each initialize call disposes the current manager and replaces it with a new one.
            xfyunVoiceManager?.dispose()
            xfyunVoiceManager = XfyunVoiceManager(context, channel)

            // Answers the boolean from initialize. A failed init still leaves the new manager in
            // place, and its startListening then returns false.
            val success = xfyunVoiceManager?.initialize(appId, apiKey, apiSecret) ?: false
            result.success(success)

        } catch (e: Exception) {
            Log.e("XfyunVoicePlugin", "Initialize failed", e)
            result.error("INIT_FAILED", e.message, null)
        }
    }

    private fun startListening(localeId: String, result: Result) {
        try {
            // A null manager answers false instead of an error.
            val success = xfyunVoiceManager?.startListening(localeId) ?: false
            result.success(success)
        } catch (e: Exception) {
            Log.e("XfyunVoicePlugin", "Start listening failed", e)
            result.error("START_FAILED", e.message, null)
        }
    }

    private fun stopListening(result: Result) {
        try {
            val success = xfyunVoiceManager?.stopListening() ?: false
            result.success(success)
        } catch (e: Exception) {
            Log.e("XfyunVoicePlugin", "Stop listening failed", e)
            result.error("STOP_FAILED", e.message, null)
        }
    }

    private fun dispose(result: Result) {
        try {
            xfyunVoiceManager?.dispose()
            // Answers true even when no manager exists or it was already disposed.
            result.success(true)
        } catch (e: Exception) {
            Log.e("XfyunVoicePlugin", "Dispose failed", e)
            result.error("DISPOSE_FAILED", e.message, null)
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The handler is removed before disposal, so further Dart calls no longer reach this
        // plugin.
        channel.setMethodCallHandler(null)
        xfyunVoiceManager?.dispose()
    }
}
