package org.linphone.navigation;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the placed and received calls in the "callhistory" shared preferences file as a JSON
 * array, newest first, so they survive a restart.
 */
public class CallHistoryManager {
    SharedPreferences prefs;

    public CallHistoryManager(Context context) {
        prefs = context.getSharedPreferences("callhistory", Context.MODE_PRIVATE);
    }

    public ArrayList<CallLogEntry> getHistory() {
        ArrayList<CallLogEntry> history = new ArrayList<>();
        try {
            // A missing key reads as an empty list.
            JSONArray calls = new JSONArray(prefs.getString("calls", "[]"));
            for (int i = 0; i < calls.length(); i++) {
                JSONObject call = calls.getJSONObject(i);
                CallLogEntry entry = new CallLogEntry();
                entry.setName(call.getString("name"));
                entry.setNumber(call.getString("number"));
                entry.setTime(call.getString("time"));
                entry.setPhotoUri(call.getString("photoUri"));
                history.add(entry);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return history;
    }

    /**
     * Stores a call that starts now; photoUri is "nil" when the call has no picture.
     */
    public void addEntry(String number, String name, String photoUri) {
        try {
            // The new entry goes first and older ones follow, which keeps the list newest first.
            JSONArray calls = new JSONArray();
            calls.put(new JSONObject().put("name", name).put("number", number)
                    .put("time", String.valueOf(System.currentTimeMillis())).put("photoUri", photoUri));
            JSONArray old = new JSONArray(prefs.getString("calls", "[]"));
            for (int i = 0; i < old.length(); i++) {
                calls.put(old.get(i));
            }
            // commit writes synchronously. After a JSONException nothing is written.
            prefs.edit().putString("calls", calls.toString()).commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every entry with this time.
     */
    public void deleteEntry(String time) {
        try {
            JSONArray calls = new JSONArray(prefs.getString("calls", "[]"));
            JSONArray kept = new JSONArray();
            for (int i = 0; i < calls.length(); i++) {
                // An entry without "time" throws here, and the stored list is left as it was.
                if (!calls.getJSONObject(i).getString("time").equals(time)) {
                    kept.put(calls.get(i));
                }
            }
            prefs.edit().putString("calls", kept.toString()).commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
