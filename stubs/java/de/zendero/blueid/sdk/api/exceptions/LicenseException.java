// Stand-in (stubs/, see README) for the exception LicenseException of the lock SDK, which can't be had here: only what the app calls.
package de.zendero.blueid.sdk.api.exceptions;

public class LicenseException extends Exception {

    public LicenseException(String message) {
        super(message);
    }
}
