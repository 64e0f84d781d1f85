// Stand-in (stubs/, see README) for the lock SDK's secured object, which can't be had here: only what the app calls.
package de.zendero.blueid.sdk.api;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A lock as one ticket describes it: its id, the commands and the channels that the ticket allows.
 */
public class SecuredObject {

    private final JSONObject ticket;

    SecuredObject(JSONObject ticket) {
        this.ticket = ticket;
    }

    public String getId() {
        return ticket.optString("id");
    }

    /**
     * @return the command, or null when the ticket lacks it
     */
    public Command getCommandById(String id) {
        JSONObject commands = ticket.optJSONObject("commands");
        return commands != null && commands.has(id) ? new Command(commands.optJSONObject(id)) : null;
    }

    /**
     * @return the channel, or null when the ticket doesn't allow it
     */
    public Channel getChannelForCommand(String channelId, Command command) {
        JSONArray channels = ticket.optJSONArray("channels");
        for (int i = 0; channels != null && i < channels.length(); i++) {
            if (channels.optString(i).equals(channelId)) {
                return new Channel();
            }
        }
        return null;
    }
}
