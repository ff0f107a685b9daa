/*
 * Hosts the Flutter UI in a fragment-based activity and adds the voice plugin to each engine it
 * configures.
 */
package com.nordezo.aiagendass

import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity: FlutterFragmentActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // 注册讯飞语音插件
        flutterEngine.plugins.add(XfyunVoicePlugin())
    }
}
