/*
 * Passes either a cause or a numeric code unchanged to RestException's constructors.
 */
package de.zendero.office.exceptions;

public class LoadMappingsException extends RestException {

    public LoadMappingsException(Throwable throwable) {
        super(throwable);
    }

    public LoadMappingsException(int code) {
        super(code);
    }
}
