/*
 * A checked exception that carries only a message, with no cause.
 */
package de.zendero.office.exceptions;

public class MappingNotFoundException extends Exception {

    public MappingNotFoundException(String message) {
        super(message);
    }
}
