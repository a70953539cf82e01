/*
 * Turns a list of jg records into a JSON array string, with one object per non-null record. Each
 * object carries position, confidence, scenes and scode, plus up to four nested objects built from
 * the record's eg and cg parts. encodeList drives encodeItem, which calls the four private
 * helpers. A helper returns null for a missing part or a failed put, and a null value leaves that
 * key out of the item. The key layout matches SemanticsJsonEncoder, so both response paths produce
 * the same shape of semantics string.
 */
package app.location.request;

import com.amap.api.col._3sl.cg;
import com.amap.api.col._3sl.eg;
import com.amap.api.col._3sl.jg;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationJsonEncoder {
    /**
     * A null list gives "[]" and null entries are skipped, so three records with one null among
     * them give an array of two objects in their original order.
     */
    public static String encodeList(List<jg> semantics) {
        JSONArray array = new JSONArray();
        if (semantics != null) {
            for (jg semantic : semantics) {
                if (semantic != null) {
                    JSONObject json = encodeItem(semantic);
                    array.put(json);
                }
            }
        }

        return array.toString();
    }

    /**
     * Writes the same seven keys as encodePoi, floor included, from an eg value. If any put fails,
     * the whole object is dropped and null comes back.
     */
    private static JSONObject encodeBuilding(eg m) {
        if (m != null) {
            JSONObject json = new JSONObject();

            try {
                json.put("floor", m.t());
                json.put("id", m.u());
                json.put("name", m.x());
                json.put("lon", m.w());
                json.put("lat", m.v());
                json.put("categoryIds", m.q());
                json.put("extConfidence", m.s());
                return json;
            } catch (JSONException e) {
            }

            return null;
        } else {
            return null;
        }
    }

    /**
     * The argument is not null-checked, so any caller other than encodeList must pass a non-null
     * record. If a put fails, the keys written before it are kept and this partial object is
     * returned.
     */
    public static JSONObject encodeItem(jg semant) {
        JSONObject json = new JSONObject();

        try {
            json.put("lon", semant.v());
            json.put("lat", semant.u());
            json.put("confidence", semant.t());
            json.put("scenes", semant.x());
            json.put("poi", encodePoi(semant.w()));
            json.put("building", encodeBuilding(semant.s()));
            json.put("block", encodeBlock(semant.r()));
            json.put("area", encodeArea(semant.q()));
            json.put("scode", semant.y());
        } catch (JSONException e) {
        }

        return json;
    }

    /**
     * Writes the same six keys as encodeBlock and no floor key. Here id comes from t() and lat
     * from u(), unlike the eg helpers.
     */
    private static JSONObject encodeArea(cg m) {
        if (m != null) {
            JSONObject json = new JSONObject();

            try {
                json.put("id", m.t());
                json.put("name", m.w());
                json.put("lon", m.v());
                json.put("lat", m.u());
                json.put("categoryIds", m.q());
                json.put("extConfidence", m.s());
                return json;
            } catch (JSONException e) {
            }

            return null;
        } else {
            return null;
        }
    }

    private static JSONObject encodePoi(eg m) {
        if (m != null) {
            JSONObject json = new JSONObject();

            try {
                json.put("floor", m.t());
                json.put("id", m.u());
                json.put("name", m.x());
                json.put("lon", m.w());
                json.put("lat", m.v());
                json.put("categoryIds", m.q());
                json.put("extConfidence", m.s());
                return json;
            } catch (JSONException e) {
            }

            return null;
        } else {
            return null;
        }
    }

    private static JSONObject encodeBlock(cg m) {
        if (m != null) {
            JSONObject json = new JSONObject();

            try {
                json.put("id", m.t());
                json.put("name", m.w());
                json.put("lon", m.v());
                json.put("lat", m.u());
                json.put("categoryIds", m.q());
                json.put("extConfidence", m.s());
                return json;
            } catch (JSONException e) {
            }

            return null;
        } else {
            return null;
        }
    }
}
