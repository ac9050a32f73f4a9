// Stand-in for the Flutter engine's BinaryMessenger, written from its callers in this project
// (not copied from Flutter). Sends raw bytes on a named channel and receives them through
// handlers registered per channel name.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public interface BinaryMessenger {

    /** Sends a message and ignores any reply. */
    void send(String channel, ByteBuffer message);

    /** Sends a message; callback (may be null) gets the reply, or null if nobody handled it. */
    void send(String channel, ByteBuffer message, BinaryReply callback);

    /** Registers the handler for a channel name; null removes it. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);

    /** Handles incoming bytes; must answer through reply exactly once. */
    interface BinaryMessageHandler {
        void onMessage(ByteBuffer message, BinaryReply reply);
    }

    /** Receives the answer to a message (null when there is none). */
    interface BinaryReply {
        void reply(ByteBuffer reply);
    }
}
