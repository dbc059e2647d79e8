/*
 * Plain mutable holder with one String per miss_order column; HeDaoUtils reads its getters when it
 * writes a row and fills it through its setters when it reads rows back. No field is checked or
 * converted, so a null set here is stored as SQL NULL and comes back as null.
 */
package com.misarel.hei.db;

/**
 * A locally kept order whose payment result has not been settled yet.
 */
public class MissOrderInfo {
    private String orderId;
    private String productId;
    private String productName;
    private String productDesc;
    /**
     * The price stays text, so no number parsing happens on either the write or the read side.
     */
    private String productPrice;
    /**
     * Also text; HeDaoUtils orders rows by it as a string.
     */
    private String paytime;
    private String channelName;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductDesc() {
        return productDesc;
    }

    public void setProductDesc(String productDesc) {
        this.productDesc = productDesc;
    }

    public String getProductPrice() {
        return productPrice;
    }

    public void setProductPrice(String productPrice) {
        this.productPrice = productPrice;
    }

    public String getPaytime() {
        return paytime;
    }

    public void setPaytime(String paytime) {
        this.paytime = paytime;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    @Override
    public String toString() {
        // String concatenation prints an unset field as the word null inside the quotes.
        return "MissOrderInfo{orderId='" + orderId + "', productId='" + productId + "', productName='" + productName
                + "', productDesc='" + productDesc + "', productPrice='" + productPrice + "', paytime='" + paytime
                + "', channelName='" + channelName + "'}";
    }
}
