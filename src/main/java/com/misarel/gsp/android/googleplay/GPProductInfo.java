/*
 * Holds one Google Play product's details, read from a product JSON string by parse and readable
 * as strings through get. parseList turns a list of these back into a JSON object with "inapp" and
 * "subs" arrays that use the same seven keys parse expects, so each entry can be fed back through
 * parse. The fields are private and set only in parse, so an instance made with the plain
 * constructor keeps nulls and zero.
 */
package com.misarel.gsp.android.googleplay;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GPProductInfo {

    // product id
    private String productId;
    // type: in apps or subscribe
    private String type;
    // price in String
    private String price;
    // price in micro-units
    private long price_amount_micros;
    // Currency for paying.
    private String price_currency_code;
    // product name
    private String title;
    // product description.
    private String description;

    public String getProductId() {
        return productId;
    }

    public String getType() {
        return type;
    }

    public String getPrice() {
        return price;
    }

    public long getPrice_amount_micros() {
        return price_amount_micros;
    }

    public String getPrice_currency_code() {
        return price_currency_code;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Every field is read with getString or getLong, so a missing key or a non-numeric
     * price_amount_micros throws JSONException instead of leaving the field empty.
     */
    public static GPProductInfo parse(String jsonString) throws JSONException {
        JSONObject json = new JSONObject(jsonString);
        GPProductInfo info = new GPProductInfo();
        info.productId = json.getString("productId");
        info.type = json.getString("type");
        //the price is used for display.
        info.price = json.getString("price");
        info.price_amount_micros = json.getLong("price_amount_micros");
        info.price_currency_code = json.getString("price_currency_code");
        info.title = json.getString("title");
        info.description = json.getString("description");
        return info;
    }


    /**
     * Splits products by type: only an exact "inapp" goes to the inapp array, and anything else,
     * including a null type, lands in subs. An empty list still yields both keys with empty
     * arrays.
     */
    public static JSONObject parseList(List<GPProductInfo> list) throws JSONException {
        JSONObject jsonResult = new JSONObject();
        JSONArray inappJsonArray = new JSONArray();
        JSONArray subsJsonArray = new JSONArray();

        for (GPProductInfo productInfo : list) {
            if ("inapp".equals(productInfo.getType())) {
                JSONObject json = new JSONObject();
                json.put("productId", productInfo.getProductId());
                json.put("type", productInfo.getType());
                json.put("price", productInfo.getPrice());
                json.put("price_amount_micros", productInfo.getPrice_amount_micros());
                json.put("price_currency_code", productInfo.getPrice_currency_code());
                json.put("title", productInfo.getTitle());
                json.put("description", productInfo.getDescription());
                inappJsonArray.put(json);
            } else {
                JSONObject json = new JSONObject();
                json.put("productId", productInfo.getProductId());
                json.put("type", productInfo.getType());
                json.put("price", productInfo.getPrice());
                json.put("price_amount_micros", productInfo.getPrice_amount_micros());
                json.put("price_currency_code", productInfo.getPrice_currency_code());
                json.put("title", productInfo.getTitle());
                json.put("description", productInfo.getDescription());
                subsJsonArray.put(json);
            }
        }
        jsonResult.put("inapp", inappJsonArray);
        jsonResult.put("subs", subsJsonArray);
        return jsonResult;
    }


    /**
     * Maps several alias keys onto the fields, e.g. "name" and "productId" give the same value.
     * Key must not be null since equals is called on it, and an unknown key returns null.
     */
    public String get(String key) {
        if (key.equals("name") || key.equals("productId")) {
            return this.productId;
        } else if (key.equals("googleplay.type") || key.equals("type")) {
            return this.type;
        } else if (key.equals("price")) {
            // Converts micros to a decimal amount, e.g. 1990000 / 1e6 gives "1.99", whereas
            // display_price returns the store's own formatted string.
            return Double.toString(price_amount_micros / 1e6);
        } else if (key.equals("display_price")) {
            return this.price;
        } else if (key.equals("price_amount_micros")) {
            return Long.toString(price_amount_micros);
        } else if (key.equals("currency") || key.equals("price_currency_code")) {
            return this.price_currency_code;
        } else if (key.equals("title")) {
            return this.title;
        } else if (key.equals("description")) {
            return this.description;
        } else {
            return null;
        }
    }
}
