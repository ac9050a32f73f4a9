package com.lanvilor.clock_plugin.bg

import android.content.Context
import android.os.Handler
import android.os.Looper

import io.flutter.FlutterInjector
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.view.FlutterCallbackInformation

/**
 * Runs the Dart callback found by a dispatcher handle in its own FlutterEngine.
 */
class FlutterBackgroundExecutor(private val context: Context) {
  private var engine: FlutterEngine? = null
  @Volatile private var ready: Boolean = false

  fun start(dispatcherHandle: Long, onReady: () -> Unit) {
    synchronized(this) {
      // Once started, onReady runs at once on the caller's thread, without the delay; a call made
      // during the delay has its onReady posted with the same delay, on the same engine.
      if (engine != null) {
        if (ready) onReady() else Handler(Looper.getMainLooper()).postDelayed({ onReady() }, 500)
        return
      }

      val callbackInfo = FlutterCallbackInformation.lookupCallbackInformation(dispatcherHandle)
      if (callbackInfo == null) {
        // dispatcherHandle 无效时直接返回。
        return
      }

      val appBundlePath = FlutterInjector.instance().flutterLoader().findAppBundlePath()
      FlutterInjector.instance().flutterLoader().startInitialization(context)
      // Blocks until the Flutter loader has finished, which engine creation relies on.
      FlutterInjector.instance().flutterLoader().ensureInitializationComplete(context, null)

      engine = FlutterEngine(context).also { eng ->
        binaryMessenger = eng.dartExecutor.binaryMessenger
        eng.dartExecutor.executeDartCallback(
          DartExecutor.DartCallback(context.assets, appBundlePath, callbackInfo)
        )
      }

      // 延迟 500ms 后标记就绪并回调。
      Handler(Looper.getMainLooper()).postDelayed({
        // ready only changes here, so calls made during the delay post their own onReady.
        ready = true
        onReady()
      }, 500)
    }
  }

  fun getBinaryMessenger(): BinaryMessenger? = binaryMessenger

  private var binaryMessenger: BinaryMessenger? = null
}
