// Stand-in for the Flutter engine's EventChannel, written from its callers in this project
// (not copied from Flutter). The other end starts and stops the stream with "listen" and
// "cancel" method calls on the channel; each event goes back on the same channel name as a
// success or error envelope, and the end of the stream as an empty (null) message.
package io.flutter.plugin.common;

import java.util.concurrent.atomic.AtomicReference;

public final class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;
    private final MethodCodec codec = StandardMethodCodec.INSTANCE;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Serves listen/cancel calls with handler; null removes it. */
    public void setStreamHandler(StreamHandler handler) {
        if (handler == null) {
            messenger.setMessageHandler(name, null);
            return;
        }
        AtomicReference<Sink> active = new AtomicReference<>();
        messenger.setMessageHandler(name, (message, reply) -> {
            MethodCall call;
            try {
                call = codec.decodeMethodCall(message);
            } catch (RuntimeException e) {
                reply.reply(codec.encodeErrorEnvelope("error", "Undecodable stream call: " + e.getMessage(), null));
                return;
            }
            if (call.method.equals("listen")) {
                Sink previous = active.getAndSet(null);
                if (previous != null) {
                    // A new listen replaces the old stream: close the old one first.
                    try {
                        handler.onCancel(null);
                    } catch (RuntimeException e) {
                        System.err.println("EventChannel#" + name + ": onCancel failed: " + e);
                    }
                }
                Sink sink = new Sink(active);
                active.set(sink);
                try {
                    handler.onListen(call.arguments, sink);
                } catch (RuntimeException e) {
                    active.compareAndSet(sink, null);
                    reply.reply(codec.encodeErrorEnvelope("error", e.getMessage(), null));
                    return;
                }
                reply.reply(codec.encodeSuccessEnvelope(null));
            } else if (call.method.equals("cancel")) {
                Sink previous = active.getAndSet(null);
                if (previous == null) {
                    reply.reply(codec.encodeErrorEnvelope("error", "No active stream to cancel", null));
                    return;
                }
                try {
                    handler.onCancel(call.arguments);
                } catch (RuntimeException e) {
                    reply.reply(codec.encodeErrorEnvelope("error", e.getMessage(), null));
                    return;
                }
                reply.reply(codec.encodeSuccessEnvelope(null));
            } else {
                reply.reply(null);
            }
        });
    }

    /** Sends events while it is the channel's current stream and the stream has not ended. */
    private final class Sink implements EventSink {
        private final AtomicReference<Sink> active;
        private volatile boolean ended;

        Sink(AtomicReference<Sink> active) {
            this.active = active;
        }

        private boolean live() {
            return !ended && active.get() == this;
        }

        @Override
        public void success(Object event) {
            if (live()) {
                messenger.send(name, codec.encodeSuccessEnvelope(event));
            }
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            if (live()) {
                messenger.send(name, codec.encodeErrorEnvelope(errorCode, errorMessage, errorDetails));
            }
        }

        @Override
        public void endOfStream() {
            if (live()) {
                ended = true;
                messenger.send(name, null);
            }
        }
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void endOfStream();
    }
}
