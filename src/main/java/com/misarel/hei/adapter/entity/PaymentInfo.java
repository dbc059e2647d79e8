/*
 * Plain mutable bean: each attribute is a private field whose accessors store and return values
 * without checks or conversion, so one class can carry config, order and store data alike. Unset
 * strings stay null, numbers 0 and flags false. paytime, purchaseState and payType have setters
 * but no getters, and toString is their only reader in this class.
 */
package com.misarel.hei.adapter.entity;

/**
 * A product of the payment config, an order of the game, or a purchase answered by the channel
 * store. price is a decimal string ("0.99"); paytime and expiresTime are milliseconds.
 */
public class PaymentInfo {

    private String goodsId;
    private String sku;
    private String skuType;
    private String price;
    private String currency;
    private String name;
    private String desc;
    private String developerPayload;
    private String orderId;
    private String channelOrderId;
    /**
     * Left out of toString, unlike signature and purchaseToken, so logging this object never
     * prints it.
     */
    private String originalJson;
    private String signature;
    private String purchaseToken;
    /**
     * A string, unlike paytime and expiresTime, which are longs.
     */
    private String purchaseTime;
    private long paytime;
    /**
     * 0 until set, so a product or order that never gets an expiry reads as 0.
     */
    private long expiresTime;
    /**
     * Both flags stay false when whoever fills the object doesn't set them.
     */
    private boolean autoRenewing;
    private boolean acknowledged;
    private int purchaseState;
    /**
     * A single string, not a map like the extra parameters of PayAdapterBase.
     */
    private String extras;
    private String payType;
    /**
     * Excluded from toString together with originalJson.
     */
    private String response;

    /**
     * Each getter returns the field as stored; no copy is needed since every field is an immutable
     * String or a primitive.
     */
    public String getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(String goodsId) {
        this.goodsId = goodsId;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getSkuType() {
        return skuType;
    }

    public void setSkuType(String skuType) {
        this.skuType = skuType;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public void setDeveloperPayload(String developerPayload) {
        this.developerPayload = developerPayload;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getChannelOrderId() {
        return channelOrderId;
    }

    public void setChannelOrderId(String channelOrderId) {
        this.channelOrderId = channelOrderId;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public void setOriginalJson(String originalJson) {
        this.originalJson = originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public String getPurchaseTime() {
        return purchaseTime;
    }

    public void setPurchaseTime(String purchaseTime) {
        this.purchaseTime = purchaseTime;
    }

    public void setPaytime(long paytime) {
        this.paytime = paytime;
    }

    public long getExpiresTime() {
        return expiresTime;
    }

    public void setExpiresTime(long expiresTime) {
        this.expiresTime = expiresTime;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    public void setAutoRenewing(boolean autoRenewing) {
        this.autoRenewing = autoRenewing;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public void setAcknowledged(boolean acknowledged) {
        this.acknowledged = acknowledged;
    }

    /**
     * Any int is accepted; this class gives the values no meaning.
     */
    public void setPurchaseState(int purchaseState) {
        this.purchaseState = purchaseState;
    }

    public String getExtras() {
        return extras;
    }

    public void setExtras(String extras) {
        this.extras = extras;
    }

    public void setPayType(String payType) {
        this.payType = payType;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    @Override
    public String toString() {
        // Lists every field except originalJson and response, in declaration order; null strings
        // print as "null" through concatenation, and signature and purchaseToken are printed as
        // stored, so the result carries them into any log it is written to.
        return "PaymentInfo{goodsId=" + goodsId
                + ", sku=" + sku
                + ", skuType=" + skuType
                + ", price=" + price
                + ", currency=" + currency
                + ", name=" + name
                + ", desc=" + desc
                + ", developerPayload=" + developerPayload
                + ", orderId=" + orderId
                + ", channelOrderId=" + channelOrderId
                + ", signature=" + signature
                + ", purchaseToken=" + purchaseToken
                + ", purchaseTime=" + purchaseTime
                + ", paytime=" + paytime
                + ", expiresTime=" + expiresTime
                + ", autoRenewing=" + autoRenewing
                + ", acknowledged=" + acknowledged
                + ", purchaseState=" + purchaseState
                + ", extras=" + extras
                + ", payType=" + payType
                + "}";
    }
}
