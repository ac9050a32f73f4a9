/*
 * Pairs each setting kind with a fixed Int code.
 */
package com.lanvilor.clock_plugin

/**
 * OEM 增强保活包：单项设置类型。
 */
enum class OemSettingKind (val raw: Int) {
  AUTO_START(0),
  BATTERY(1),
  BACKGROUND(2),
  LOCK_SCREEN(3);

  companion object {
    /**
     * ofRaw(2) gives BACKGROUND; unknown codes such as 9 give null.
     */
    fun ofRaw(raw: Int): OemSettingKind? {
      return values().firstOrNull { it.raw == raw }
    }
  }
}
