// Stand-in (stubs/, see README) for the exception ConnectionTimeoutException of the lock SDK, which can't be had here: only what the app calls.
package de.zendero.blueid.sdk.api.exceptions;

public class ConnectionTimeoutException extends RemoteException {

    public ConnectionTimeoutException(Throwable cause) {
        super(cause);
    }
}
