/*
 * Replacement server, JSON helpers shared by the service parts.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class Json {

    /** The first object of the array whose field has this value, or null. */
    static JsonObject find(JsonArray array, String field, String value) {
        for (JsonElement e : array) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(field) && o.get(field).getAsString().equals(value)) {
                return o;
            }
        }
        return null;
    }

    /** The objects of the array, largest number in the field first, at most limit of them. */
    static JsonArray newestFirst(JsonArray array, final String field, String limit, int defaultLimit) {
        List<JsonObject> objects = new ArrayList<JsonObject>();
        for (JsonElement e : array) {
            objects.add(e.getAsJsonObject());
        }
        Collections.sort(objects, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Double.compare(b.get(field).getAsDouble(), a.get(field).getAsDouble());
            }
        });
        return first(objects, limit == null ? defaultLimit : Integer.parseInt(limit));
    }

    static JsonArray first(List<JsonObject> objects, int limit) {
        JsonArray result = new JsonArray();
        for (int i = 0; i < objects.size() && i < limit; i++) {
            result.add(objects.get(i));
        }
        return result;
    }

    /** Adds delta to an integer field. */
    static void add(JsonObject o, String field, int delta) {
        o.addProperty(field, o.get(field).getAsInt() + delta);
    }

    /** The largest number in the field over the array. */
    static long max(JsonArray array, String field) {
        long max = 0;
        for (JsonElement e : array) {
            max = Math.max(max, e.getAsJsonObject().get(field).getAsLong());
        }
        return max;
    }
}
