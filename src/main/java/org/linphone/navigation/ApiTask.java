package org.linphone.navigation;

import android.os.AsyncTask;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Posts a switch request as a URL-encoded form. Run as execute(url, int requestType, String
 * actionId, String mobileNumber[, String otp]); the parsed JSON reply, or null when the request
 * or the parsing fails, reaches the callback on the main thread.
 */
public class ApiTask extends AsyncTask<Object, Void, JSONObject> {
    JsonCallback callback;

    public ApiTask(JsonCallback callback) {
        this.callback = callback;
    }

    @Override
    protected JSONObject doInBackground(Object... params) {
        try {
            // requestType is appended as given, unencoded; the strings are URL-encoded. E.g.
            // actionId "a b" and mobileNumber "+91" give
            // "actionId=a+b&mobileNumber=%2B91&requestType=2".
            String data = "actionId=" + URLEncoder.encode((String) params[2], "UTF-8")
                    + "&mobileNumber=" + URLEncoder.encode((String) params[3], "UTF-8")
                    + "&requestType=" + params[1];
            // The otp is sent only when a fifth parameter is passed.
            if (params.length > 4) {
                data = data + "&otp=" + URLEncoder.encode((String) params[4], "UTF-8");
            }
            return JsonHttpClient.post((String) params[0], "application/x-www-form-urlencoded", data);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        // The callback must accept null.
        callback.onResult(result);
    }
}
