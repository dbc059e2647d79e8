package com.misarel.gsp.android.dc;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Checks dc events against a schema: a JSON object whose "version" names the schema and whose
 * every other key is an ac_type with the array of fields its events must carry, e.g.
 * {"version":"1.0","game_start":["_user_id","category"]}. Until a schema is loaded every event
 * passes.
 */
public class SchemaSdkJava {

    public static class PackageResponse {
        public boolean success;
        public String errorReason;

        PackageResponse(boolean success, String errorReason) {
            this.success = success;
            this.errorReason = errorReason;
        }
    }

    public static String SCHEMA_VERSION_FOR_LOG = "";

    private static volatile Map<String, Set<String>> schema;

    public static PackageResponse initContentString(String content) {
        return initContentArray(new String[]{content});
    }

    /**
     * Loads one schema from several parts, each a JSON object as above. Nothing changes when a
     * part cannot be read.
     */
    public static PackageResponse initContentArray(String[] contents) {
        Map<String, Set<String>> loaded = new HashMap<String, Set<String>>();
        String version = SCHEMA_VERSION_FOR_LOG;
        try {
            for (String content : contents) {
                JSONObject json = new JSONObject(content);
                JSONArray names = json.names();
                for (int i = 0; names != null && i < names.length(); i++) {
                    String name = names.getString(i);
                    if ("version".equals(name)) {
                        version = json.getString(name);
                        continue;
                    }
                    JSONArray fields = json.getJSONArray(name);
                    Set<String> set = new HashSet<String>();
                    for (int j = 0; j < fields.length(); j++) {
                        set.add(fields.getString(j));
                    }
                    loaded.put(name, set);
                }
            }
        } catch (Exception e) {
            return new PackageResponse(false, "schema can't be read: " + e.getMessage());
        }
        schema = loaded;
        SCHEMA_VERSION_FOR_LOG = version;
        return new PackageResponse(true, null);
    }

    /**
     * The event's _ac_type must be in the schema, and each of its fields must have a value in
     * params or in the extension map.
     */
    public static PackageResponse checkRequest(Map<String, String> params, Map<String, String> map) {
        Map<String, Set<String>> current = schema;
        if (current == null) {
            return new PackageResponse(true, null);
        }
        String acType = params.get("_ac_type");
        Set<String> fields = current.get(acType);
        if (fields == null) {
            return new PackageResponse(false, "ac_type " + acType + " is not in the schema");
        }
        for (String field : fields) {
            if (TextUtils.isEmpty(params.get(field)) && (map == null || TextUtils.isEmpty(map.get(field)))) {
                return new PackageResponse(false, "field " + field + " of " + acType + " is missing");
            }
        }
        return new PackageResponse(true, null);
    }

    public static boolean isExistInSchema(String acType, String field) {
        Map<String, Set<String>> current = schema;
        Set<String> fields = current == null ? null : current.get(acType);
        return fields != null && fields.contains(field);
    }
}
