/*
 * Keeps a picture's whole response JSON, which other models hand out through their picture
 * getters, plus its id read from the id key.
 */
package hamburg.appbase.layover.model;

import org.json.JSONObject;

import hamburg.appbase.lib.data.ApiResponses;

public class Picture implements ApiResponses.JsonModel {
    public JSONObject json;
    public int id = -1;

    /**
     * Needs json to be set by deserialize first. Returns the size object's entry for key, "" when
     * that entry is absent, or null when there is no size key.
     */
    public String getSizeValue(String key) {
        if (json.has("size")) {
            return json.optJSONObject("size").optString(key);
        }
        return null;
    }

    @Override
    public void deserialize(ApiResponses json) {
        this.json = json.json;
        id = json.read(-1, "id");
    }
}
