/*
 * Builds the JSON semantics string from the Semantics model used on the non-WANXIANG response
 * path, writing the same keys as LocationJsonEncoder. encodeList turns each non-null entry into an
 * object via encodeItem, which nests poi, building, block and area objects built by the four
 * private helpers. Poi and building carry a floor key, while block and area do not. A helper
 * returns null for an absent part or a failed put, and a null value leaves its key out of the
 * item.
 */
package app.location.request;

import com.autonavi.aps.protocol.aps.response.model.vo.fields.Semantics;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SemanticsJsonEncoder {
    /**
     * A null list yields "[]". A list of three entries with one null yields an array of two
     * objects, in their original order.
     */
    public static String encodeList(List<Semantics> semantics) {
        JSONArray array = new JSONArray();
        if (semantics != null) {
            for (Semantics semantic : semantics) {
                if (semantic != null) {
                    JSONObject item = encodeItem(semantic);
                    array.put(item);
                }
            }
        }

        return array.toString();
    }

    /**
     * Expects a non-null argument: encodeList filters out nulls, but a direct caller must do so
     * too. A failing put stops the filling, and the object comes back with only the keys written
     * so far, so later keys such as scode may be missing.
     */
    public static JSONObject encodeItem(Semantics semantics) {
        JSONObject json = new JSONObject();

        try {
            json.put("lon", semantics.getLon());
            json.put("lat", semantics.getLat());
            json.put("confidence", semantics.getConfidence());
            json.put("scenes", semantics.getScenes());
            json.put("poi", encodePoi(semantics.getPoi()));
            json.put("building", encodeBuilding(semantics.getBuilding()));
            json.put("block", encodeBlock(semantics.getBlock()));
            json.put("area", encodeArea(semantics.getArea()));
            json.put("scode", semantics.getScode());
        } catch (JSONException e) {
        }

        return json;
    }

    /**
     * Returns either the whole object or null, never a partial one, because a failed put discards
     * all seven keys.
     */
    private static JSONObject encodePoi(Semantics.Poi poi) {
        if (poi != null) {
            JSONObject json = new JSONObject();

            try {
                json.put("floor", poi.getFloor());
                json.put("id", poi.getId());
                json.put("name", poi.getName());
                json.put("lon", poi.getLon());
                json.put("lat", poi.getLat());
                json.put("categoryIds", poi.getCategoryIds());
                json.put("extConfidence", poi.getExtConfidence());
                return json;
            } catch (JSONException e) {
            }

            return null;
        } else {
            return null;
        }
    }

    /**
     * Writes the same seven keys as encodePoi, in the same order, floor included.
     */
    private static JSONObject encodeBuilding(Semantics.Building building) {
        if (building != null) {
            JSONObject json = new JSONObject();

            try {
                json.put("floor", building.getFloor());
                json.put("id", building.getId());
                json.put("name", building.getName());
                json.put("lon", building.getLon());
                json.put("lat", building.getLat());
                json.put("categoryIds", building.getCategoryIds());
                json.put("extConfidence", building.getExtConfidence());
                return json;
            } catch (JSONException e) {
            }

            return null;
        } else {
            return null;
        }
    }

    /**
     * Writes six keys and no floor. As in the other helpers, any failure drops the object, which
     * in turn drops the block key from the item.
     */
    private static JSONObject encodeBlock(Semantics.Block block) {
        if (block != null) {
            JSONObject json = new JSONObject();

            try {
                json.put("id", block.getId());
                json.put("name", block.getName());
                json.put("lon", block.getLon());
                json.put("lat", block.getLat());
                json.put("categoryIds", block.getCategoryIds());
                json.put("extConfidence", block.getExtConfidence());
                return json;
            } catch (JSONException e) {
            }

            return null;
        } else {
            return null;
        }
    }

    private static JSONObject encodeArea(Semantics.Area area) {
        if (area != null) {
            JSONObject json = new JSONObject();

            try {
                json.put("id", area.getId());
                json.put("name", area.getName());
                json.put("lon", area.getLon());
                json.put("lat", area.getLat());
                json.put("categoryIds", area.getCategoryIds());
                json.put("extConfidence", area.getExtConfidence());
                return json;
            } catch (JSONException e) {
            }

            return null;
        } else {
            return null;
        }
    }
}
