/*
 * Lists alarm trigger sources, each with a fixed Int code.
 */
package com.lanvilor.clock_plugin

/**
 * 闹钟响起的触发来源。
 */
enum class TriggerSource (val raw: Int) {
  FOREGROUND(0),
  BACKGROUND_ISOLATE(1),
  USER_TAP(2);

  companion object {
    /**
     * Unknown codes, for example 3, yield null.
     */
    fun ofRaw(raw: Int): TriggerSource? {
      return values().firstOrNull { it.raw == raw }
    }
  }
}
