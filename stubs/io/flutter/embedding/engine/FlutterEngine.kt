// Stand-in for Flutter's Android embedding: the engine holds the messenger to the Dart side and the plugins.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine(context: Context) {
    val dartExecutor = BinaryMessenger()
    val plugins = Plugins()
    private val binding = FlutterPlugin.FlutterPluginBinding(context.applicationContext, dartExecutor)

    inner class Plugins {
        internal val attached = ArrayList<FlutterPlugin>()

        fun add(plugin: FlutterPlugin) {
            attached += plugin
            plugin.onAttachedToEngine(binding)
        }
    }

    fun destroy() {
        plugins.attached.forEach { it.onDetachedFromEngine(binding) }
        plugins.attached.clear()
    }
}
