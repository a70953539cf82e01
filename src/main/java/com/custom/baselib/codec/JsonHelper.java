/*
 * Builds JSON text with org.json from MessageInfo key/value pairs, from a Map, or from a query
 * string such as "a=1&b=2". Every method catches its exceptions: toJsonObject and queryToJson
 * return whatever pairs were put before the failure, while mapToJson returns "".
 */
package com.custom.baselib.codec;

import com.custom.baselib.model.MessageInfo;

import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * 对Json的支持
 */
public class JsonHelper {

    /**
     * 按照传递的参数顺序，生成json字符串
     * @param params MessageInfo参数
     * @return 返回字符串
     */
    public static String toJsonString(MessageInfo... params){
        return toJsonObject(params).toString();
    }

    /**
     * 按照传递的参数顺序，生成JsonObject
     * @param params MessageInfo参数
     * @return 返回JsonObject
     */
    public static JSONObject toJsonObject( MessageInfo... params){
        JSONObject obj = new JSONObject();
        try {
            if(params!=null){
                for(MessageInfo item:params){
                    // put replaces an existing key, so with duplicate keys the last pair wins; if
                    // put throws, the loop stops and earlier pairs stay.
                    obj.put(item.getKey(),item.getValue());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * map转换成json字符串
     * @param params map参数
     * @return 返回json 字符串
     */
    public static String mapToJson(Map params){
        String result="";
        try {
            if(params!=null){
                // The loop writes every entry again under its key's string form (key + ""), so
                // values end up under String keys.
                JSONObject obj= new JSONObject(params);
                Set<?> keySet = params.keySet();
                for (Object key : keySet) {
                    obj.put(key+"", params.get(key));
                }
                // result stays "" when params is null or any step above throws.
                result= obj.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 将普通参数转化为Json参数
     * @param queryString 普通参数
     * @return String类型，json的字符串
     */
    public static String queryToJson(String queryString) {
        if (queryString == null || "".equals(queryString)) {
            return "";
        }
        JSONObject obj = new JSONObject();
        String[] result = queryString.split("&");
        try {
            for (String keyPair : result) {
                // The limit of 2 keeps later '=' signs in the value, and a pair without '=' gets
                // "": "a=1&b=x=y&c" gives {"a":"1","b":"x=y","c":""}. No URL decoding is done.
                final String[] item = keyPair.split("=", 2);
                obj.put(item[0], item.length > 1 ? item[1] : "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj.toString();
    }


}
