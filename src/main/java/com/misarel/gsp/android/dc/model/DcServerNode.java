/*
 * Maps each server region to the fixed log endpoint URL it reports to, returned by getDcUrl.
 */
package com.misarel.gsp.android.dc.model;

public enum  DcServerNode {
    CN("http://log-cn.example/restapi.php"),
    TW("http://log-tw.example/restapi.php"),
    OVERSEA("http://log-tw.example/restapi.php");


    private String dcUrl;
    DcServerNode(String url) {
        dcUrl = url;
    }

    public String getDcUrl() {
        return dcUrl;
    }
}
