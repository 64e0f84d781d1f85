// Stand-in (stubs/, see README) for the lock SDK's command response, which can't be had here: only what the app calls.
package de.zendero.blueid.sdk.api;

public class CommandExecutionResponse {

    private final int responseCode;

    CommandExecutionResponse(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
