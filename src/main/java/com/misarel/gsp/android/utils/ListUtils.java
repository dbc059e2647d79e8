package com.misarel.gsp.android.utils;

import java.util.Map;

public class ListUtils {

    /**
     * A null map counts as empty.
     */
    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }
}
