/*
 * Checked exception holding a numeric error code, either given directly or derived lazily from its
 * cause on the first getCode call.
 */
package de.zendero.office.exceptions;

import android.util.Log;

import java.net.SocketTimeoutException;

public class RestException extends Exception {

    private static final int CONNECT_ERROR = 4;

    private static final int SOCKET_TIMEOUT = 5;

    /**
     * -1 marks a code not yet known; the Throwable constructor leaves it at -1.
     */
    private int code = -1;

    public RestException(int code) {
        this.code = code;
    }

    public RestException(Throwable throwable) {
        super(throwable);
    }

    public int getCode() {
        // A SocketTimeoutException cause becomes 5, and any other cause (or none) becomes 4; the
        // code is stored, so the log line runs only once.
        if(code == -1) {
            Log.d(getClass().getSimpleName(), "exception " + getCause());
            if(getCause() instanceof SocketTimeoutException) {
                code = SOCKET_TIMEOUT;
            } else {
                code = CONNECT_ERROR;
            }
        }
        return code;
    }
}
