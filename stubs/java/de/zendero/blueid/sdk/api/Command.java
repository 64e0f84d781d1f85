// Stand-in (stubs/, see README) for the lock SDK's command, which can't be had here: only what the app calls.
package de.zendero.blueid.sdk.api;

import org.json.JSONObject;

public class Command {

    private final JSONObject data;

    Command(JSONObject data) {
        this.data = data != null ? data : new JSONObject();
    }

    JSONObject getData() {
        return data;
    }
}
