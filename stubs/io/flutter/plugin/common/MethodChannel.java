// Stand-in for the Flutter engine's MethodChannel, written from its callers in this project
// (not copied from Flutter). Method calls on a named channel; calls and their result envelopes
// travel as bytes through a MethodCodec.
package io.flutter.plugin.common;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public final class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;
    private final MethodCodec codec;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this(messenger, name, StandardMethodCodec.INSTANCE);
    }

    public MethodChannel(BinaryMessenger messenger, String name, MethodCodec codec) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }

    public void invokeMethod(String method, Object arguments) {
        invokeMethod(method, arguments, null);
    }

    /**
     * Calls method on the other end. callback (may be null) gets success, error, or
     * notImplemented when no handler is set or the handler said so.
     */
    public void invokeMethod(String method, Object arguments, Result callback) {
        // Only FlutterException from decodeEnvelope is caught below, so a corrupt envelope, or an
        // exception thrown by callback, propagates out of the reply. Flutter's MethodChannel
        // catches any RuntimeException at this point and logs it.
        messenger.send(name, codec.encodeMethodCall(new MethodCall(method, arguments)),
                callback == null ? null : reply -> {
                    if (reply == null) {
                        callback.notImplemented();
                        return;
                    }
                    Object result;
                    try {
                        result = codec.decodeEnvelope(reply);
                    } catch (FlutterException e) {
                        callback.error(e.code, e.getMessage(), e.details);
                        return;
                    }
                    callback.success(result);
                });
    }

    /** Handles calls arriving on this channel; null removes the handler. */
    public void setMethodCallHandler(MethodCallHandler handler) {
        if (handler == null) {
            messenger.setMessageHandler(name, null);
            return;
        }
        messenger.setMessageHandler(name, (message, reply) -> {
            MethodCall call;
            try {
                call = codec.decodeMethodCall(message);
            } catch (RuntimeException e) {
                reply.reply(codec.encodeErrorEnvelope("error", "Undecodable method call: " + e.getMessage(), null));
                return;
            }
            ReplyingResult result = new ReplyingResult(reply);
            try {
                handler.onMethodCall(call, result);
            } catch (RuntimeException e) {
                if (result.answered.compareAndSet(false, true)) {
                    // The stack trace goes in the details slot of a three-part error envelope.
                    // Flutter instead sends details as null and the stack trace as a separate
                    // fourth value.
                    reply.reply(codec.encodeErrorEnvelope("error", e.getMessage(), stackTrace(e)));
                } else {
                    System.err.println("MethodChannel#" + name + ": handler threw after answering: " + e);
                }
            }
        });
    }

    private static String stackTrace(Throwable e) {
        StringWriter out = new StringWriter();
        e.printStackTrace(new PrintWriter(out));
        return out.toString();
    }

    /** Answers one incoming call through the messenger's reply; only the first answer counts. */
    private final class ReplyingResult implements Result {
        final AtomicBoolean answered = new AtomicBoolean();
        private final BinaryMessenger.BinaryReply reply;

        ReplyingResult(BinaryMessenger.BinaryReply reply) {
            this.reply = reply;
        }

        private void answer(ByteBuffer envelope) {
            if (!answered.compareAndSet(false, true)) {
                throw new IllegalStateException("Reply already submitted on " + name);
            }
            reply.reply(envelope);
        }

        @Override
        public void success(Object result) {
            answer(codec.encodeSuccessEnvelope(result));
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            answer(codec.encodeErrorEnvelope(errorCode, errorMessage, errorDetails));
        }

        @Override
        public void notImplemented() {
            answer(null);
        }
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
