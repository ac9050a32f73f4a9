// Stand-in for the Flutter engine's FlutterException, written from its callers in this project
// (not copied from Flutter). Thrown by MethodCodec.decodeEnvelope for an error envelope.
package io.flutter.plugin.common;

public class FlutterException extends RuntimeException {
    public final String code;
    public final Object details;

    public FlutterException(String code, String message, Object details) {
        super(message);
        this.code = code;
        this.details = details;
    }
}
