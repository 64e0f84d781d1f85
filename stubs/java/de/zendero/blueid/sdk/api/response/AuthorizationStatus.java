// Stand-in (stubs/, see README) for the lock's answer AuthorizationStatus of the lock SDK, which can't be had here: only what the app calls.
package de.zendero.blueid.sdk.api.response;

public enum AuthorizationStatus {
    TICKET_NOT_VALID_YET,
    TICKET_NOT_VALID_ANYMORE,
    TICKET_REVOKED,
    CHANNEL_NOT_ALLOWED,
    NO_TICKET_ON_LOCKSERVER,
    NO_TICKET_ON_DEVICE,
    COMMAND_NOT_ALLOWED,
    TICKET_INVALID,
    TICKET_FOR_OTHER_DEVICE,
    INTERNAL_ERROR,
    MOBILE_NOT_TRUSTED
}
