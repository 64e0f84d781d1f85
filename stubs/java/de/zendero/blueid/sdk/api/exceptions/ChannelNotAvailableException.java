// Stand-in (stubs/, see README) for the exception ChannelNotAvailableException of the lock SDK, which can't be had here: only what the app calls.
package de.zendero.blueid.sdk.api.exceptions;

public class ChannelNotAvailableException extends Exception {
}
