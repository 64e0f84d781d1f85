/*
 * A checked exception that carries only a message, with no cause.
 */
package de.zendero.office.exceptions;

public class TicketNotFoundException extends Exception {

    public TicketNotFoundException(String message) {
        super(message);
    }
}
