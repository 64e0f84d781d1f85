/*
 * Adds nothing to RestException; it only passes a cause or numeric code through.
 */
package de.zendero.office.exceptions;

public class BindUserException extends RestException {

    public BindUserException(Throwable throwable) {
        super(throwable);
    }

    public BindUserException(int code) {
        super(code);
    }
}
