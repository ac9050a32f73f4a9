/*
 * Adds seven custom types to Flutter's StandardMessageCodec. Each value is written as one marker
 * byte from 128 to 134, followed by either its toList() list or, for the two enums, its raw Int.
 * Reading matches the same markers, seen as signed bytes -128 to -122, and calls fromList or
 * ofRaw. Any other value goes to the standard codec unchanged. The Dart codec must use the same
 * marker for each type, or values decode as the wrong type.
 */
package com.lanvilor.clock_plugin

import io.flutter.plugin.common.StandardMessageCodec
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

internal object ClockHostApiCodec : StandardMessageCodec() {
  override fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? {
    return when (type) {
      (-128).toByte() -> {
        // A payload that is not a list decodes to null instead of throwing.
        return (readValue(buffer) as? List<Any?>)?.let {
          AlarmInfo.fromList(it)
        }
      }
      (-127).toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          PermissionStatus.fromList(it)
        }
      }
      (-126).toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          OemSettingItem.fromList(it)
        }
      }
      (-125).toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          OemEnhancementStatus.fromList(it)
        }
      }
      (-124).toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          // writeValue writes 132 for this type, and 132 read as a signed byte is 132 - 256 =
          // -124.
          AlarmTriggerEvent.fromList(it)
        }
      }
      (-123).toByte() -> {
        // Enums travel as their raw Int.
        return (readValue(buffer) as Int?)?.let {
          OemSettingKind.ofRaw(it)
        }
      }
      (-122).toByte() -> {
        return (readValue(buffer) as Int?)?.let {
          TriggerSource.ofRaw(it)
        }
      }
      else -> super.readValueOfType(type, buffer)
    }
  }
  /**
   * A value that matches none of the branches goes to StandardMessageCodec, which throws
   * IllegalArgumentException for types it cannot write.
   */
  override fun writeValue(stream: ByteArrayOutputStream, value: Any?)   {
    when (value) {
      is AlarmInfo -> {
        // Only the low byte is written, so 128 reads back as -128.
        stream.write(128)
        writeValue(stream, value.toList())
      }
      is PermissionStatus -> {
        stream.write(129)
        writeValue(stream, value.toList())
      }
      is OemSettingItem -> {
        stream.write(130)
        writeValue(stream, value.toList())
      }
      is OemEnhancementStatus -> {
        stream.write(131)
        writeValue(stream, value.toList())
      }
      is AlarmTriggerEvent -> {
        stream.write(132)
        // writeValue calls itself on the list, so the event's TriggerSource element gets its own
        // marker 134 and raw Int inside the list.
        writeValue(stream, value.toList())
      }
      is OemSettingKind -> {
        stream.write(133)
        writeValue(stream, value.raw)
      }
      is TriggerSource -> {
        stream.write(134)
        writeValue(stream, value.raw)
      }
      else -> super.writeValue(stream, value)
    }
  }
}
