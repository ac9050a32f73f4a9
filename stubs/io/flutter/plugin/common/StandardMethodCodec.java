// Stand-in for the Flutter engine's StandardMethodCodec, written from its callers in this
// project (not copied from Flutter). Values go through a StandardMessageCodec:
// a call is [method, arguments]; an envelope is a byte 0 then the result, or a byte 1 then
// code, message, details.
package io.flutter.plugin.common;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Writes calls and envelopes as StandardMessageCodec values into fresh byte arrays, and decodes
 * from little-endian copies of the given buffer, rejecting leftover bytes.
 */
public final class StandardMethodCodec implements MethodCodec {
    public static final StandardMethodCodec INSTANCE = new StandardMethodCodec(StandardMessageCodec.INSTANCE);

    private static final int SUCCESS = 0;
    private static final int ERROR = 1;

    private final StandardMessageCodec messageCodec;

    public StandardMethodCodec(StandardMessageCodec messageCodec) {
        this.messageCodec = messageCodec;
    }

    @Override
    public ByteBuffer encodeMethodCall(MethodCall methodCall) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        messageCodec.writeValue(stream, methodCall.method);
        messageCodec.writeValue(stream, methodCall.arguments);
        return ByteBuffer.wrap(stream.toByteArray());
    }

    @Override
    public MethodCall decodeMethodCall(ByteBuffer methodCall) {
        // Reading from a duplicate leaves the caller's buffer position unchanged, unlike Flutter,
        // whose codec reads and advances the buffer it is given.
        ByteBuffer buffer = methodCall.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        Object method = messageCodec.readValue(buffer);
        Object arguments = messageCodec.readValue(buffer);
        if (!(method instanceof String) || buffer.hasRemaining()) {
            throw new IllegalArgumentException("Method call corrupted");
        }
        return new MethodCall((String) method, arguments);
    }

    @Override
    public ByteBuffer encodeSuccessEnvelope(Object result) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(SUCCESS);
        messageCodec.writeValue(stream, result);
        return ByteBuffer.wrap(stream.toByteArray());
    }

    @Override
    public ByteBuffer encodeErrorEnvelope(String errorCode, String errorMessage, Object errorDetails) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(ERROR);
        messageCodec.writeValue(stream, errorCode);
        messageCodec.writeValue(stream, errorMessage);
        messageCodec.writeValue(stream, errorDetails);
        return ByteBuffer.wrap(stream.toByteArray());
    }

    @Override
    public Object decodeEnvelope(ByteBuffer envelope) {
        ByteBuffer buffer = envelope.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        if (!buffer.hasRemaining()) {
            throw new IllegalArgumentException("Envelope corrupted: empty");
        }
        byte kind = buffer.get();
        if (kind == SUCCESS) {
            Object result = messageCodec.readValue(buffer);
            if (!buffer.hasRemaining()) {
                return result;
            }
        } else if (kind == ERROR) {
            Object code = messageCodec.readValue(buffer);
            Object message = messageCodec.readValue(buffer);
            Object details = messageCodec.readValue(buffer);
            if (code instanceof String && (message == null || message instanceof String) && !buffer.hasRemaining()) {
                throw new FlutterException((String) code, (String) message, details);
            }
        }
        throw new IllegalArgumentException("Envelope corrupted");
    }
}
