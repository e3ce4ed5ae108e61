/*
 * Callback interface; implementers receive one JSONObject through onResult.
 */
package org.linphone.navigation;

import org.json.JSONObject;

public interface JsonCallback {
    void onResult(JSONObject result);
}
