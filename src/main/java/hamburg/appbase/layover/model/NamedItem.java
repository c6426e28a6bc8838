/*
 * Pairs a name with an id, both read in deserialize from the name and _id keys of a response.
 */
package hamburg.appbase.layover.model;

import hamburg.appbase.lib.data.ApiResponses;

public class NamedItem implements ApiResponses.JsonModel {
    public String name = "";
    public int id = -1;

    @Override
    public void deserialize(ApiResponses json) {
        name = json.read(name, "name");
        id = json.read(id, "_id");
    }
}
