package com.lanvilor.clock_plugin

import io.flutter.embedding.engine.FlutterEngine

/**
 * 主 Flutter 引擎持有器 —— 单例。
 *
 * `@Volatile` 保证跨线程读取时的可见性。
 */
object MainEngineHolder {
  /**
   * Null until an engine is stored here, so every reader must handle null.
   */
  @Volatile
  var engine: FlutterEngine? = null
}
