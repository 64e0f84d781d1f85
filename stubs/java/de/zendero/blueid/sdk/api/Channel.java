// Stand-in (stubs/, see README) for the lock SDK's channel, which can't be had here: only what the app calls.
package de.zendero.blueid.sdk.api;

public class Channel {
}
