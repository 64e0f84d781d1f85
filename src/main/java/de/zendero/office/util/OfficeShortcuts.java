/*
 * Keeps launcher app shortcuts in step with how often the user opens each region. Usage counts,
 * names and IDs are stored as JSON under the "launcher.shortcuts" preference, keyed by region. The
 * private update keeps only entries whose region mapping resolves to a secured object known to the
 * SDK. It keeps the most used entries up to the launcher's limit, orders them by name and
 * publishes them as dynamic shortcuts. The public overloads either just republish the stored data
 * or first count one more use of a region.
 */
package de.zendero.office.util;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.util.Log;

import de.zendero.blueid.sdk.api.SecuredObject;
import de.zendero.office.OfficeActivity;
import de.zendero.office.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OfficeShortcuts {

    private static final String TAG = "OfficeShortcuts";

    public static void update(OfficeActivity activity, final JSONObject mappings) {
        update(activity, mappings, getAllShortcutsJson(activity));
    }

    /**
     * Records one use of region, then republishes; the stored entry takes the latest name and id
     * each time.
     */
    public static void update(OfficeActivity activity, final JSONObject mappings, String id, String name, String region) {
        Log.d(TAG, "updating shortcuts for SO with name " + name + " and ID " + id);
        JSONObject scJson = getAllShortcutsJson(activity);
        try {
            JSONObject shortcut = scJson.optJSONObject(region);
            // A region's first use starts at 0, so after the increment below its count is 1.
            if(shortcut == null) {
                shortcut = new JSONObject();
                shortcut.put("count", 0);
            }
            shortcut.put("count", shortcut.getInt("count") + 1);
            shortcut.put("name", name);
            shortcut.put("id", id);
            shortcut.put("region", region);
            scJson.put(region, shortcut);
            activity.setStringPreference("launcher.shortcuts", scJson.toString());
            update(activity, mappings, scJson);
        } catch (JSONException e) {
            Log.e(TAG, "failed to handle shortcuts", e);
        }
    }

    /**
     * A missing or unparsable preference yields an empty object, so callers never get null.
     */
    private static JSONObject getAllShortcutsJson(OfficeActivity activity) {
        String scString = activity.getStringPreference("launcher.shortcuts");
        JSONObject scJson = null;
        if(scString != null) {
            try {
                scJson = new JSONObject(scString);
            } catch (JSONException e) {
                Log.e(TAG, "failed to load shortcuts", e);
            }
        }
        if(scJson == null) {
            scJson = new JSONObject();
        }
        return scJson;
    }

    private static void update(OfficeActivity activity, final JSONObject mappings, JSONObject scJson) {
        try {
            List<JSONObject> jsonList = new ArrayList<>();
            Iterator<String> keysIt = scJson.keys();
            while(keysIt.hasNext()) {
                String key = keysIt.next();
                // getJSONObject throws when a stored region has no mapping, which sends the whole
                // update to the catch below and publishes nothing.
                String id = mappings.getJSONObject(key).optString("id");
                SecuredObject securedObject = activity.getSdk().getSecuredObjectById(id);
                if(securedObject != null) {
                    jsonList.add(scJson.getJSONObject(key));
                }
            }
            // Descending by count: counts 3, 7, 1 sort to 7, 3, 1.
            Collections.sort(jsonList, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject s1, JSONObject s2) {
                    int count1 = s1.optInt("count", 0);
                    int count2 = s2.optInt("count", 0);
                    return count2 - count1;
                }
            });

            // ShortcutManager exists only from API 25 (N_MR1).
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                ShortcutManager shortcutManager = activity.getSystemService(ShortcutManager.class);
                // Keeps the highest counts up to the limit, then re-sorts those by name for
                // display.
                jsonList = jsonList.subList(0, Math.min(jsonList.size(), shortcutManager.getMaxShortcutCountPerActivity()));
                Collections.sort(jsonList, new Comparator<JSONObject>() {
                    @Override
                    public int compare(JSONObject o1, JSONObject o2) {
                        return o1.optString("name", "").compareTo(o2.optString("name", ""));
                    }
                });
                List<ShortcutInfo> shortcutInfoList = new ArrayList<>();
                for(int i = 0; i < jsonList.size(); i++) {
                    JSONObject json = jsonList.get(i);
                    final String name = json.optString("name", "object" + i);
                    final String id = json.optString("id", "id" + i);
                    Intent intent = new Intent(activity.getApplicationContext(), activity.getClass());
                    // Appending the current time gives each shortcut intent a distinct action.
                    intent.setAction(OfficeActivity.ACTION_OPEN + ";" + System.currentTimeMillis());
                    intent.putExtra("region", json.optString("region", "region" + i));
                    // setRank(i) follows the name order; a missing name or id falls back to
                    // "object"/"id" plus the index.
                    ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(activity, id)
                            .setShortLabel(name)
                            .setLongLabel(name)
                            .setIcon(Icon.createWithResource(activity, R.drawable.icon_open))
                            .setIntent(intent)
                            .setRank(i)
                            .build();
                    shortcutInfoList.add(shortcutInfo);
                }
                Log.d(TAG, "shortcutInfoList = " + shortcutInfoList);
                // Replaces the app's whole set of dynamic shortcuts with this list.
                shortcutManager.setDynamicShortcuts(shortcutInfoList);
            } else {
                Log.i(TAG, "Android version too old, cannot set shortcuts");
            }
        } catch(JSONException e) {
            Log.e(TAG, "failed to handle shortcuts", e);
        }
    }

}
