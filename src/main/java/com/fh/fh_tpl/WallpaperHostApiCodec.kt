/*
 * Adds two custom type tags to Flutter's standard codec, one for each wallpaper data class. Each
 * object is written as its tag byte followed by its toList list, and read back through fromList.
 * All other values use the standard encoding.
 */
package com.fh.fh_tpl

import io.flutter.plugin.common.StandardMessageCodec
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

internal object WallpaperHostApiCodec : StandardMessageCodec() {
  override fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? {
    // Tags arrive as signed bytes, so the 128 and 129 written below read back as -128 and -127.
    return when (type) {
      (-128).toByte() -> {
        // as? turns a payload that is not a list into null instead of throwing.
        return (readValue(buffer) as? List<Any?>)?.let {
          WallpaperCapability.fromList(it)
        }
      }
      (-127).toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          WallpaperApplyResult.fromList(it)
        }
      }
      else -> super.readValueOfType(type, buffer)
    }
  }
  override fun writeValue(stream: ByteArrayOutputStream, value: Any?)   {
    when (value) {
      is WallpaperCapability -> {
        // Writing 128 as a byte is the tag that the -128 branch of readValueOfType reads.
        stream.write(128)
        writeValue(stream, value.toList())
      }
      is WallpaperApplyResult -> {
        stream.write(129)
        writeValue(stream, value.toList())
      }
      else -> super.writeValue(stream, value)
    }
  }
}
