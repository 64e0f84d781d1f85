// Stand-in (stubs/, see README) for the exception ConnectionIOException of the lock SDK, which can't be had here: only what the app calls.
package de.zendero.blueid.sdk.api.exceptions;

public class ConnectionIOException extends RemoteException {

    public ConnectionIOException(Throwable cause) {
        super(cause);
    }
}
