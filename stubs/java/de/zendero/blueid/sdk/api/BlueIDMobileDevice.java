// Stand-in (stubs/, see README) for the lock SDK's mobile device, which can't be had here: only what the app calls.
// It registers at the trust center and fetches its tickets over HTTPS; the locks themselves are devices, so
// executeCommand answers from the ticket data instead of talking to a lock.
package de.zendero.blueid.sdk.api;

import android.content.Context;
import android.content.SharedPreferences;

import de.zendero.blueid.sdk.api.exceptions.AuthorizationException;
import de.zendero.blueid.sdk.api.exceptions.ClientAlreadyInitializedException;
import de.zendero.blueid.sdk.api.exceptions.ConnectException;
import de.zendero.blueid.sdk.api.exceptions.ConnectionIOException;
import de.zendero.blueid.sdk.api.exceptions.ConnectionTimeoutException;
import de.zendero.blueid.sdk.api.exceptions.LicenseException;
import de.zendero.blueid.sdk.api.exceptions.MarshalException;
import de.zendero.blueid.sdk.api.exceptions.RemoteException;
import de.zendero.blueid.sdk.api.response.AuthorizationStatus;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlueIDMobileDevice {

    private static final String PREFS = "de.zendero.blueid.sdk";
    private static final String HOST = "host";
    private static final String DEVICE_ID = "deviceId";
    private static final String TICKETS = "tickets";
    private static final String LAST_SYNC = "lastSync";
    private static final int TIMEOUT = 30000;

    private final Context context;
    private final SharedPreferences prefs;

    BlueIDMobileDevice(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    Context getContext() {
        return context;
    }

    public boolean isInitialized() {
        return prefs.contains(DEVICE_ID);
    }

    /**
     * Forgets the registration, the tickets and the last synchronization.
     */
    public void destroy() {
        prefs.edit().clear().commit();
    }

    public Initialization initialize() {
        return new Initialization();
    }

    /**
     * Fetches this device's tickets from its trust center.
     */
    public void synchronize() throws LicenseException, RemoteException {
        JSONObject answer = call("GET", prefs.getString(HOST, null), "/devices/" + prefs.getString(DEVICE_ID, null) + "/tickets");
        try {
            JSONArray tickets = answer.getJSONArray("tickets");
            prefs.edit().putString(TICKETS, tickets.toString()).putLong(LAST_SYNC, System.currentTimeMillis()).commit();
        } catch (JSONException e) {
            throw new MarshalException(e);
        }
    }

    public Date getLastSynchronizationDate() {
        return prefs.contains(LAST_SYNC) ? new Date(prefs.getLong(LAST_SYNC, 0)) : null;
    }

    /**
     * @return the secured object of the ticket with that id, or null without such a ticket
     */
    public SecuredObject getSecuredObjectById(String id) {
        try {
            JSONArray tickets = new JSONArray(prefs.getString(TICKETS, "[]"));
            for (int i = 0; i < tickets.length(); i++) {
                if (tickets.getJSONObject(i).getString("id").equals(id)) {
                    return new SecuredObject(tickets.getJSONObject(i));
                }
            }
        } catch (JSONException e) {
            // unreadable tickets hold no secured object
        }
        return null;
    }

    /**
     * Answers with the response code that the ticket gives the command (0 when none), or refuses
     * with the status that it names.
     */
    public CommandExecutionResponse executeCommand(SecuredObject securedObject, Channel channel, Command command) throws AuthorizationException {
        String status = command.getData().optString("status", null);
        if (status != null) {
            throw new AuthorizationException(AuthorizationStatus.valueOf(status));
        }
        return new CommandExecutionResponse(command.getData().optInt("responseCode", 0));
    }

    private JSONObject call(String method, String host, String path) throws LicenseException, RemoteException {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL("https://" + host + path).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestMethod(method);
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_FORBIDDEN) {
                throw new LicenseException("the trust center refused the API key");
            } else if (code >= HttpURLConnection.HTTP_MULT_CHOICE) {
                throw new ConnectionIOException(new IOException("response code " + code));
            }
            try (InputStream in = conn.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (java.net.ConnectException | UnknownHostException e) {
            throw new ConnectException(e);
        } catch (SocketTimeoutException e) {
            throw new ConnectionTimeoutException(e);
        } catch (IOException e) {
            throw new ConnectionIOException(e);
        } catch (JSONException e) {
            throw new MarshalException(e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Registers this device at a trust center with an API key.
     */
    public class Initialization {

        private String apiKey;
        private String host;

        public Initialization withApiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public Initialization onTrustCenter(String host) {
            this.host = host;
            return this;
        }

        /**
         * @return the device id that the trust center gave
         */
        public String now() throws ClientAlreadyInitializedException, LicenseException, RemoteException {
            if (isInitialized()) {
                throw new ClientAlreadyInitializedException("the device is already registered");
            }
            try {
                JSONObject answer = call("POST", host, "/devices?apiKey=" + URLEncoder.encode(apiKey, "UTF-8"));
                String deviceId = answer.getString("deviceId");
                prefs.edit().putString(HOST, host).putString(DEVICE_ID, deviceId).commit();
                return deviceId;
            } catch (IOException e) {
                throw new ConnectionIOException(e);
            } catch (JSONException e) {
                throw new MarshalException(e);
            }
        }
    }
}
