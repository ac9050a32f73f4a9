/*
 * Extends the standard Flutter message codec with two custom types, each written as a marker byte
 * followed by its field list and read back by the same marker.
 */
package com.fh.fh_tpl

import io.flutter.plugin.common.StandardMessageCodec
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

internal object WidgetHostApiCodec : StandardMessageCodec() {
  override fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? {
    return when (type) {
      (-128).toByte() -> {
        // Writing 128 emits byte 0x80, which reads back as signed -128, so the write and read
        // markers pair up; 129 pairs with -127 the same way.
        return (readValue(buffer) as? List<Any?>)?.let {
          WidgetCapability.fromList(it)
        }
      }
      (-127).toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          WidgetPinResult.fromList(it)
        }
      }
      else -> super.readValueOfType(type, buffer)
    }
  }
  override fun writeValue(stream: ByteArrayOutputStream, value: Any?)   {
    when (value) {
      is WidgetCapability -> {
        stream.write(128)
        writeValue(stream, value.toList())
      }
      is WidgetPinResult -> {
        stream.write(129)
        writeValue(stream, value.toList())
      }
      else -> super.writeValue(stream, value)
    }
  }
}
