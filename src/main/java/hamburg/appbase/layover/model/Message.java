/*
 * Models a chat message. createMessageJson builds the outgoing JSON stamped with the current time,
 * and deserialize reads an incoming message together with its sender and picture. Equality and
 * hashing use only the id.
 */
package hamburg.appbase.layover.model;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import hamburg.appbase.lib.data.ApiResponses;

import org.json.JSONException;
import org.json.JSONObject;

public class Message implements ApiResponses.JsonModel {
    public User sender;
    public String text = "";
    public String type = "";
    public String data = "";
    public double time;
    public int senderId = -1;
    public int id = -1;
    public boolean pending = false;

    public String status = "null";
    public Picture picture;
    public Calendar datetime;

    /**
     * Passes -1, so the result carries no conversationId key.
     */
    public static JSONObject createMessageJson(String text, String type, String data) throws JSONException {
        return createMessageJson(text, type, data, -1);
    }

    public static JSONObject createMessageJson(String text, String type, String data, int conversationId) throws JSONException {
        JSONObject jMessage = new JSONObject();
        // Stamped with the device clock, in milliseconds since the epoch, at the moment of the
        // call.
        jMessage.put("time", new Date().getTime());
        jMessage.put("type", type);
        if (data != null) {
            jMessage.put("data", data);
        }
        if (conversationId != -1) {
            jMessage.put("conversationId", conversationId);
        }
        // A null text becomes "", so the text key is always present; data, by contrast, is left
        // out when null.
        jMessage.put("text", text == null ? "" : text);
        return jMessage;
    }


    private void log(Object... o) {
        SessionManager.log(this.getClass().getSimpleName(), o);
    }

    public JSONObject getPictureJson() {
        if (picture == null) {
            return null;
        }
        return picture.json;
    }

    @Override
    public void deserialize(ApiResponses json) {
        // Logs the whole response under the class's simple name through SessionManager.log before
        // any field is read.
        log(json);
        text = json.read(text, "text");
        type = json.read(type, "type");
        data = json.read(data, "data");

        id = json.read(id, "_id");
        time = json.read(time, "time");
        if (time != -1) {
            datetime = new GregorianCalendar();
            datetime.setTimeInMillis((long) time);
        }
        // The sender object and the sender id come from separate keys, userFrom and userFromId,
        // and are read independently of each other.
        sender = json.getObject(User.class, "userFrom");
        senderId = json.read(senderId, "userFromId");

        picture = json.getObject(Picture.class, "picture");
    }

    /**
     * Two messages are equal when their ids match, whatever their text, so every message still at
     * id -1 equals every other one. hashCode returns the same id so that it stays consistent with
     * equals.
     */
    @Override
    public boolean equals(Object o) {

        if (this == o) return true;
        if (!(o instanceof Message)) return false;
        Message message = (Message) o;
        return this.id == message.id;
    }

    @Override
    public int hashCode() {
        return id;
    }

}
