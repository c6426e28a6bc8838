/*
 * Checks the rules that reads from the server rest on: how TreePathSegment sets its kind and
 * compares segments, how ApiRequest lays a path out as segment arrays, and how ApiResponses walks
 * a parsed JSON reply along such a path. Each read takes a fallback, and the tests pin what comes
 * back when a step is missing or holds null, and how lists are built from arrays or index-keyed
 * objects.
 */
package hamburg.appbase.lib.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import hamburg.appbase.layover.model.NamedItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The path and reading rules that every screen's reads rest on. */
public class DataRulesTest {

    @Test
    public void segmentsKeepOneKindAndIntegersMatchAnyIds() {
        // The string "7" counts as an integer here, so the segment's kind is integers and it goes
        // on the wire as the number 7.
        TreePathSegment ids = new TreePathSegment(Arrays.asList("7", 12));
        assertEquals("integers", ids.kind);
        assertEquals("[7,12]", ids.toJsonArray().toString());
        // Any two integer segments count as the same step, whatever their values, so 99 matches a
        // segment of 7 and 12.
        assertTrue(TreePathSegment.isSamePath(ids, new TreePathSegment(99)));

        TreePathSegment keys = new TreePathSegment(Arrays.asList("name", "_id"));
        // Key segments match on their set of keys, in any order; a single shared key or an integer
        // segment does not match.
        assertTrue(TreePathSegment.isSamePath(keys, new TreePathSegment(Arrays.asList("_id", "name"))));
        assertFalse(TreePathSegment.isSamePath(keys, new TreePathSegment("name")));
        assertFalse(TreePathSegment.isSamePath(keys, ids));

        // merge appends to the first segment only the keys it lacks, so type joins and name stays
        // single.
        TreePathSegment.merge(keys, new TreePathSegment(Arrays.asList("name", "type")));
        assertEquals("[name,_id,type]", keys.toString());
    }

    @Test
    public void requestPathsGoOnTheWireAsSegmentArraysAndRangesAreInclusive() {
        // range(0, 3) includes both ends and gives four indices.
        ApiRequest request = new ApiRequest("usersById", 12, "cockpitEvents", ApiRequest.range(0, 3),
                ApiRequest.fields("time", "type"));
        JSONArray wire = new JSONArray();
        for (TreePathSegment segment : request.path) {
            wire.put(segment.toJsonArray());
        }
        assertEquals("[[\"usersById\"],[12],[\"cockpitEvents\"],[0,1,2,3],[\"time\",\"type\"]]", wire.toString());
    }

    @Test
    public void readersFollowTheRequestedPath() throws Exception {
        ApiResponses responses = new ApiResponses(new JSONObject(
                "{\"usersById\":{\"5\":{\"firstname\":\"Ann\",\"status\":null,\"isFriend\":{\"9\":true},"
                        + "\"conversationWith\":{\"9\":{\"_id\":31}}}}}"));
        // The first argument is the fallback; it comes back when a step is missing (user 6) or
        // holds JSON null (status).
        assertEquals("Ann", responses.read("", "usersById", 5, "firstname"));
        assertEquals("none", responses.read("none", "usersById", 5, "status"));
        assertEquals("none", responses.read("none", "usersById", 6, "firstname"));
        assertTrue(responses.getValue(false, "usersById", 5, "isFriend", 9));
        assertEquals(31, ApiResponses.getInt(responses.json, "usersById", 5, "conversationWith", 9, "_id"));
        // getInt falls back to -1 when the path breaks off, here at conversation 8.
        assertEquals(-1, ApiResponses.getInt(responses.json, "usersById", 5, "conversationWith", 8, "_id"));
        // getObject gives null for a missing key.
        assertNull(responses.getObject(NamedItem.class, "usersById", 5, "gender"));
    }

    @Test
    public void listsComeAsArraysOrIndexKeyedObjectsIntoANewList() throws Exception {
        ApiResponses responses = new ApiResponses(new JSONObject(
                "{\"allGenders\":[{\"_id\":0,\"name\":\"female\"},{\"_id\":1,\"name\":\"male\"}],"
                        + "\"conversationsById\":{\"12\":{\"messages\":{\"length\":40,"
                        + "\"1\":{\"_id\":87,\"name\":\"older\"},\"0\":{\"_id\":88,\"name\":\"newer\"}}}}}"));
        List<NamedItem> genders = responses.getList(new ArrayList<NamedItem>(), NamedItem.class, "allGenders");
        assertEquals("male", genders.get(1).name);

        List<NamedItem> previous = new ArrayList<>();
        // Here messages is an object keyed by index, so each item lands at its key's position and
        // the length entry is skipped: "0" puts newer first, and "1" puts id 87 second.
        List<NamedItem> messages = responses.getList(previous, NamedItem.class, "conversationsById", 12, "messages");
        assertEquals(2, messages.size());
        assertEquals("newer", messages.get(0).name);
        assertEquals(87, messages.get(1).id);
        // The passed list stays empty, because the items go into a new list.
        assertTrue(previous.isEmpty());
        // The length entry can still be read on its own path.
        assertEquals(40, responses.read(0, "conversationsById", 12, "messages", "length"));

        // When the path is missing, getList hands back the very list it was given.
        assertSame(previous, responses.getList(previous, NamedItem.class, "conversationsById", 13, "messages"));
        assertEquals(2, ApiResponses.getList(responses.json, "allGenders").size());
    }
}
