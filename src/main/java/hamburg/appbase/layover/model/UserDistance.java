/*
 * Pairs a user, read from the "user" object, with the distance and id from the "info" object of
 * the same list entry.
 */
package hamburg.appbase.layover.model;

import hamburg.appbase.lib.data.ApiResponses;

public class UserDistance implements ApiResponses.JsonModel {
  public User user;
  public double distance = -1;
  public int id = -1;

  @Override
  public void deserialize(ApiResponses responses) {
    distance = responses.read(distance, "info", "distance");
    id = responses.read(id, "info", "_id");
    user = responses.getObject(User.class, "user");
  }
}
