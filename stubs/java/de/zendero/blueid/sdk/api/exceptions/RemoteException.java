// Stand-in (stubs/, see README) for the exception RemoteException of the lock SDK, which can't be had here: only what the app calls.
package de.zendero.blueid.sdk.api.exceptions;

/**
 * A failure of the connection to the trust center.
 */
public class RemoteException extends Exception {

    public RemoteException(Throwable cause) {
        super(cause);
    }
}
