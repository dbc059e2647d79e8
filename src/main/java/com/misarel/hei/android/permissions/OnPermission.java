package com.misarel.hei.android.permissions;

import java.util.List;

public interface OnPermission {

    /**
     * @param granted the granted permissions
     * @param isAll   true when every requested permission is granted
     */
    void hasPermission(List<String> granted, boolean isAll);

    /**
     * @param denied the denied permissions
     * @param quick  true when one of them is denied for good
     */
    void noPermission(List<String> denied, boolean quick);
}
