// Stand-in (stubs/, see README) for the exception AuthorizationException of the lock SDK, which can't be had here: only what the app calls.
package de.zendero.blueid.sdk.api.exceptions;

import de.zendero.blueid.sdk.api.response.AuthorizationStatus;

/**
 * A lock refused a command; the status tells why.
 */
public class AuthorizationException extends Exception {

    private final AuthorizationStatus status;

    public AuthorizationException(AuthorizationStatus status) {
        super(status.name());
        this.status = status;
    }

    public AuthorizationStatus getStatus() {
        return status;
    }
}
