package com.fh.library.tools.net.util;

import com.fh.library.tools.net.model.NetErrorType;
import com.google.gson.JsonParseException;
import com.google.gson.stream.MalformedJsonException;

import java.io.EOFException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Locale;

import retrofit2.HttpException;

/**
 * Maps a request's failure to its NetErrorType.
 */
public class NetErrorUtil {

    public static NetErrorType parse(Throwable e) {
        if (e instanceof SocketTimeoutException) {
            String msg = String.valueOf(e.getMessage()).toLowerCase(Locale.ROOT);
            if (msg.contains("connect")) {
                return NetErrorType.CONNECT_TIMEOUT;
            }
            return msg.contains("write") ? NetErrorType.WRITE_TIMEOUT : NetErrorType.READ_TIMEOUT;
        }
        if (e instanceof UnknownHostException) {
            return NetErrorType.NO_NETWORK;
        }
        if (e instanceof ConnectException) {
            return NetErrorType.CONNECT_FAILED;
        }
        if (e instanceof HttpException) {
            return NetErrorType.HTTP_ERROR;
        }
        // An unreadable or empty body; Gson's reader fails a body that is not JSON with an
        // IOException of its own.
        if (e instanceof JsonParseException || e instanceof MalformedJsonException || e instanceof EOFException) {
            return NetErrorType.BUSINESS_ERROR;
        }
        return NetErrorType.UNKNOWN;
    }

    /**
     * The failure's own message, or "" when it has none.
     */
    public static String getMessage(Throwable e) {
        return e == null || e.getMessage() == null ? "" : e.getMessage();
    }
}
