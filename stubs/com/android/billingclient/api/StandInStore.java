// Stand-in for the Google Play store behind the Billing 3.x client (a billing service that is not rebuilt).
// Products come from the catalogue file <stubs.dir>/billing-catalogue.json (system property "stubs.dir",
// default "stubs" under the working directory). Purchases are held per device in the app's
// SharedPreferences "stand_in_billing". Whether a billing flow is paid is up to the cashier: the shipped
// one always declines, so the flow ends as the user not paying and nothing is owned. Only test code
// installs a paying cashier.
package com.android.billingclient.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInStore {
    private static final String TAG = "StandInStore";

    /** Decides whether the user pays for the product of a billing flow. */
    public interface Cashier {
        boolean pays(SkuDetails product);
    }

    /** The shipped cashier never takes payment. */
    public static Cashier cashier = product -> false;

    private StandInStore() {
    }

    /** The catalogue's products of the asked type and SKUs, each with its price text, e.g. "$0.99". */
    static BillingResult findProducts(SkuDetailsParams params, List<SkuDetails> found) {
        File file = new File(System.getProperty("stubs.dir", "stubs"), "billing-catalogue.json");
        try {
            JSONArray products = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < products.length(); i++) {
                JSONObject product = products.getJSONObject(i);
                if (!params.skus.contains(product.getString("productId")) || !product.getString("type").equals(params.type)) {
                    continue;
                }
                // The price text is formatted with the US locale whatever the device's locale,
                // whereas the Play store formats it for the user.
                NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
                format.setCurrency(Currency.getInstance(product.getString("price_currency_code")));
                product.put("price", format.format(product.getLong("price_amount_micros") / 1000000.0));
                found.add(new SkuDetails(product.toString()));
            }
            return new BillingResult(BillingClient.BillingResponseCode.OK, "");
        } catch (Exception e) {
            Log.e(TAG, "catalogue " + file.getAbsolutePath() + " unreadable", e);
            return new BillingResult(BillingClient.BillingResponseCode.ERROR, "catalogue unreadable: " + e);
        }
    }

    /** Runs the purchase of a launched flow; a paid purchase is added to {@code bought} and kept. */
    static BillingResult buy(Context context, BillingFlowParams params, List<Purchase> bought) {
        SkuDetails product = params.skuDetails;
        String type = product.getType().isEmpty() ? BillingClient.SkuType.INAPP : product.getType();
        for (Purchase purchase : owned(context, type)) {
            if (purchase.getSku().equals(product.getSku())) {
                return new BillingResult(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned");
            }
        }
        // No purchase screen is shown here: the cashier alone decides, where the Play store lets
        // the user confirm or back out.
        if (!cashier.pays(product)) {
            return new BillingResult(BillingClient.BillingResponseCode.USER_CANCELED, "The user did not pay");
        }
        try {
            Random random = new Random();
            JSONObject json = new JSONObject()
                    .put("orderId", String.format(Locale.US, "GPA.%04d-%04d-%04d-%05d", random.nextInt(10000),
                            random.nextInt(10000), random.nextInt(10000), random.nextInt(100000)))
                    .put("packageName", context.getPackageName())
                    .put("productId", product.getSku())
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("quantity", 1)
                    .put("autoRenewing", BillingClient.SkuType.SUBS.equals(type))
                    .put("obfuscatedAccountId", params.obfuscatedAccountId)
                    .put("obfuscatedProfileId", params.obfuscatedProfileId)
                    .put("acknowledged", false);
            write(context, "owned_" + type, read(context, "owned_" + type).put(json));
            // Every purchase is appended to the history, repeats included, while the Play store's
            // purchase history keeps only the latest purchase for each SKU.
            write(context, "history_" + type, read(context, "history_" + type).put(json));
            bought.add(new Purchase(json.toString(), sign(json.toString())));
            return new BillingResult(BillingClient.BillingResponseCode.OK, "");
        } catch (JSONException e) {
            return new BillingResult(BillingClient.BillingResponseCode.ERROR, e.toString());
        }
    }

    static List<Purchase> owned(Context context, String type) {
        List<Purchase> purchases = new ArrayList<>();
        JSONArray held = read(context, "owned_" + type);
        for (int i = 0; i < held.length(); i++) {
            String json = held.optJSONObject(i).toString();
            try {
                purchases.add(new Purchase(json, sign(json)));
            } catch (JSONException e) {
                Log.e(TAG, "bad purchase " + json, e);
            }
        }
        return purchases;
    }

    static List<PurchaseHistoryRecord> history(Context context, String type) {
        List<PurchaseHistoryRecord> records = new ArrayList<>();
        JSONArray held = read(context, "history_" + type);
        for (int i = 0; i < held.length(); i++) {
            String json = held.optJSONObject(i).toString();
            try {
                records.add(new PurchaseHistoryRecord(json, sign(json)));
            } catch (JSONException e) {
                Log.e(TAG, "bad history record " + json, e);
            }
        }
        return records;
    }

    /** Only in-app purchases are consumed: the purchase is no longer owned and may be bought again. */
    static BillingResult consume(Context context, String purchaseToken) {
        String key = "owned_" + BillingClient.SkuType.INAPP;
        JSONArray held = read(context, key);
        for (int i = 0; i < held.length(); i++) {
            if (held.optJSONObject(i).optString("purchaseToken").equals(purchaseToken)) {
                held.remove(i);
                write(context, key, held);
                return new BillingResult(BillingClient.BillingResponseCode.OK, "");
            }
        }
        return new BillingResult(BillingClient.BillingResponseCode.ITEM_NOT_OWNED, "No owned in-app purchase with this token");
    }

    static BillingResult acknowledge(Context context, String purchaseToken) {
        for (String type : new String[]{BillingClient.SkuType.INAPP, BillingClient.SkuType.SUBS}) {
            JSONArray held = read(context, "owned_" + type);
            for (int i = 0; i < held.length(); i++) {
                JSONObject purchase = held.optJSONObject(i);
                if (purchase.optString("purchaseToken").equals(purchaseToken)) {
                    try {
                        // Acknowledging only sets this flag. Unlike the Play store, a purchase
                        // left unacknowledged is never refunded and revoked after three days.
                        purchase.put("acknowledged", true);
                    } catch (JSONException e) {
                        return new BillingResult(BillingClient.BillingResponseCode.ERROR, e.toString());
                    }
                    write(context, "owned_" + type, held);
                    return new BillingResult(BillingClient.BillingResponseCode.OK, "");
                }
            }
        }
        return new BillingResult(BillingClient.BillingResponseCode.ITEM_NOT_OWNED, "No owned purchase with this token");
    }

    /** The store's signature of a purchase: Base64 of the SHA-256 of its JSON. */
    private static String sign(String json) {
        try {
            // A digest of the JSON rather than the Play store's RSA signature made with the
            // developer's private key, so it cannot pass a check against the app's public key.
            return Base64.getEncoder().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("stand_in_billing", Context.MODE_PRIVATE);
    }

    private static JSONArray read(Context context, String key) {
        try {
            return new JSONArray(prefs(context).getString(key, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    private static void write(Context context, String key, JSONArray value) {
        prefs(context).edit().putString(key, value.toString()).apply();
    }
}
