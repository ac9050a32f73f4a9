// Stand-in for the Flutter engine's DartExecutor, written from its callers in this project
// (not copied from Flutter). There is no Dart VM here: the executor is an in-process messenger
// with two ends. The executor itself is the app's end (what app code sends and listens on);
// getDartSide() is the Dart end, used by the start program and tests to act as Dart.
// A send on one end is delivered, synchronously on the calling thread, to the handler the other
// end registered for that channel name; its reply goes back to the sender's BinaryReply, and
// with no handler the reply is null.
package io.flutter.embedding.engine.dart;

import android.content.res.AssetManager;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.view.FlutterCallbackInformation;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class DartExecutor implements BinaryMessenger {
    private final End appSide = new End("app");
    private final End dartSide = new End("dart");

    public DartExecutor() {
        appSide.peer = dartSide;
        dartSide.peer = appSide;
    }

    /** The app's end (this executor). */
    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    /** The Dart end: what Dart would send on and listen to. */
    public BinaryMessenger getDartSide() {
        return dartSide;
    }

    /** Runs the callback's Dart function, if one was registered, on the Dart end. */
    public void executeDartCallback(DartCallback dartCallback) {
        if (dartCallback.callbackInformation.dartFunction != null) {
            dartCallback.callbackInformation.dartFunction.accept(dartSide);
        }
    }

    @Override
    public void send(String channel, ByteBuffer message) {
        appSide.send(channel, message);
    }

    @Override
    public void send(String channel, ByteBuffer message, BinaryReply callback) {
        appSide.send(channel, message, callback);
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        appSide.setMessageHandler(channel, handler);
    }

    /** A Dart entrypoint given by a callback handle. */
    public static class DartCallback {
        public final AssetManager assetManager;
        public final String pathToBundle;
        public final FlutterCallbackInformation callbackInformation;

        public DartCallback(AssetManager assetManager, String pathToBundle,
                FlutterCallbackInformation callbackInformation) {
            this.assetManager = assetManager;
            this.pathToBundle = pathToBundle;
            this.callbackInformation = callbackInformation;
        }
    }

    /** One end of the pipe: handlers registered here receive what the peer sends. */
    private static final class End implements BinaryMessenger {
        private final String label;
        private final Map<String, BinaryMessageHandler> handlers = new ConcurrentHashMap<>();
        End peer;

        End(String label) {
            this.label = label;
        }

        @Override
        public void send(String channel, ByteBuffer message) {
            send(channel, message, null);
        }

        @Override
        public void send(String channel, ByteBuffer message, BinaryReply callback) {
            peer.deliver(channel, copy(message), callback);
        }

        @Override
        public void setMessageHandler(String channel, BinaryMessageHandler handler) {
            if (handler == null) {
                handlers.remove(channel);
            } else {
                handlers.put(channel, handler);
            }
        }

        private void deliver(String channel, ByteBuffer message, BinaryReply callback) {
            BinaryMessageHandler handler = handlers.get(channel);
            if (handler == null) {
                if (callback != null) {
                    callback.reply(null);
                }
                return;
            }
            AtomicBoolean replied = new AtomicBoolean();
            BinaryReply reply = answer -> {
                if (!replied.compareAndSet(false, true)) {
                    throw new IllegalStateException("Reply already submitted on " + channel);
                }
                if (callback != null) {
                    callback.reply(copy(answer));
                }
            };
            try {
                handler.onMessage(message, reply);
            } catch (RuntimeException e) {
                System.err.println("DartExecutor(" + label + " end): handler for " + channel + " threw: " + e);
                e.printStackTrace();
                if (!replied.get()) {
                    reply.reply(null);
                }
            }
        }

        /** A private copy of the bytes between position and limit, so neither side shares a buffer. */
        private static ByteBuffer copy(ByteBuffer message) {
            if (message == null) {
                return null;
            }
            ByteBuffer source = message.duplicate();
            ByteBuffer out = ByteBuffer.allocate(source.remaining());
            out.put(source);
            out.flip();
            return out;
        }
    }
}
