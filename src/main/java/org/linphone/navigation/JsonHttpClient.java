package org.linphone.navigation;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Posts a request body and parses the reply as a JSON object; null when the request fails or the
 * reply is not JSON.
 */
public class JsonHttpClient {

    public static JSONObject post(String url, JSONObject body) {
        // This overload always sends application/json.
        return post(url, "application/json", body.toString());
    }

    /**
     * Package-private; ApiTask uses it to send a form-encoded body.
     */
    static JSONObject post(String url, String contentType, String body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", contentType);
            OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
            writer.write(body);
            // Closing the writer sends the body, and it has to come before getInputStream.
            writer.close();

            // getInputStream throws for an HTTP error status (400 or above), so those replies give
            // null too.
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // The line breaks put back here do not change what the JSON parses to.
                sb.append(line).append("\n");
            }
            reader.close();
            // A reply that is not a JSON object, even a JSON array, throws and gives null.
            return new JSONObject(sb.toString());
        } catch (Exception e) {
            Log.e("JsonHttpClient", "POST " + url + " failed: " + e);
            return null;
        } finally {
            // Runs on every path, including failures.
            if (conn != null) conn.disconnect();
        }
    }
}
