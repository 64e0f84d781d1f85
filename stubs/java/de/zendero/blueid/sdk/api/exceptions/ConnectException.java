// Stand-in (stubs/, see README) for the exception ConnectException of the lock SDK, which can't be had here: only what the app calls.
package de.zendero.blueid.sdk.api.exceptions;

public class ConnectException extends RemoteException {

    public ConnectException(Throwable cause) {
        super(cause);
    }
}
