package com.misarel.hei.android.okhttp.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Form parameters of a request, in the order added; adding a name again replaces its value.
 */
public class Parameter {
    private final Map<String, String> params = new LinkedHashMap<>();

    public void add(String key, String value) {
        params.put(key, value);
    }

    public Map<String, String> getParams() {
        return params;
    }

    @Override
    public String toString() {
        return params.toString();
    }
}
