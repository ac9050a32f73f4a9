// Stand-in for the Flutter engine's MessageCodec, written from its callers in this project
// (not copied from Flutter). Turns values into bytes and back.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public interface MessageCodec<T> {

    /** Returns the bytes between the buffer's position and limit, or null for a null message. */
    ByteBuffer encodeMessage(T message);

    /** Reads a value from position to limit; a null buffer decodes to null. */
    T decodeMessage(ByteBuffer message);
}
