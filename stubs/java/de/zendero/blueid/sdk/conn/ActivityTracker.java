// Stand-in (stubs/, see README) for the connection library's activity tracker, which can't be had here: only what the app calls.
package de.zendero.blueid.sdk.conn;

public interface ActivityTracker {

    void setActive(boolean active);
}
