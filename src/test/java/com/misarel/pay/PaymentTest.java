/*
 * Robolectric tests that drive the payment SDK through SdkClient and check four things: the Unity
 * callback text, the order record on GameServer, the purchases StandInStore holds, and the local
 * order records. Tests set StandInStore.cashier, a shared static lambda that plays the user at the
 * store screen. It returns whether the purchase is paid, and it may act on the server meanwhile.
 * Cases cover the product list from the start-up config, a cached config while the server is down,
 * and declined, paid, refused and unconfirmed payments. They also cover requests that fail before
 * any order exists. newProcess() resets the config manager by reflection to imitate a fresh start,
 * and later() moves the main looper clock to step through timed retries.
 */
package com.misarel.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.StandInStore;
import com.misarel.hei.android.config.PaymentConfigManager;
import com.misarel.hei.android.utils.HeSharedPreferences;
import com.misarel.hei.common.SdkClient;
import com.misarel.stubs.GameServer;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Collections;
import java.util.function.IntSupplier;

public class PaymentTest extends PaymentCase {

    @Test
    public void configLoadsAtStartAndFillsTheProductDetails() throws Exception {
        // The query is sent only once the details from the start-up config are in; its answer
        // carries status 1 and a JSON array that product() searches by goodsId.
        awaitProductDetails();
        String answer = call(SdkClient::requestAllProductInfo, "onQueryAllProducts");
        assertTrue(answer, answer.startsWith("SdkCallback.onQueryAllProducts(1, "));
        JSONObject gem = product(answer, "gem100");
        assertEquals("com.misarel.gem100 comsubables 0.99 USD", gem.getString("sku") + " " + gem.getString("skuType")
                + " " + gem.getString("price") + " " + gem.getString("currency"));
        assertEquals("4.99", product(answer, "vip_month").getString("price"));
    }

    @Test
    public void theLatestCachedConfigServesWhileTheServerIsDown() throws Exception {
        File cache = new File(host.app.getCacheDir(), "payment_dynamic_config");
        awaitProductDetails();
        // This older config lists only gem100, with no price and no vip_month, so the 4.99
        // vip_month price found at the end must come from a config fetched from the server after
        // it.
        Files.write(cache.toPath(), "{\"googleplay\":{\"gem100\":{\"goodsId\":\"gem100\",\"sku\":\"com.misarel.gem100\",\"skuType\":\"comsubables\"}}}"
                .getBytes(StandardCharsets.UTF_8)); // an older config, saved before
        HeSharedPreferences.put(host.app, "he_payconfig_version", "0");
        newProcess();
        awaitProductDetails();
        // The server is stopped before the last restart, so the final load runs with no server to
        // ask.
        GameServer.start().stop();
        newProcess();
        awaitProductDetails();
        String answer = call(SdkClient::requestAllProductInfo, "onQueryAllProducts");
        assertEquals("4.99", product(answer, "vip_month").getString("price"));
    }

    /** The config as a new process of the app finds it: nothing loaded yet, then the device online. */
    private void newProcess() throws ReflectiveOperationException {
        // Both fields are private. The flag is reset on the singleton, and channelConfigMap is
        // static, so it is read with a null receiver and then emptied.
        Field loaded = PaymentConfigManager.class.getDeclaredField("loadPaymentConfig");
        loaded.setAccessible(true);
        loaded.set(PaymentConfigManager.getInstance(), false);
        Field tables = PaymentConfigManager.class.getDeclaredField("channelConfigMap");
        tables.setAccessible(true);
        ((Map<?, ?>) tables.get(null)).clear();
        host.network(true);
    }

    @Test
    public void anUnpaidPurchaseIsAbortedAndItsOrderCancelled() throws Exception {
        loginAndLoadConfig();
        SdkClient.setGameUserIdForGSP("u1", "s1");
        List<String> paying = new ArrayList<>();
        // Returning false means the user leaves without paying; the lambda also notes the sku and
        // how many local records exist while the store screen is open.
        StandInStore.cashier = product -> {
            paying.add(product.getSku() + ", local records " + localRecords().size());
            return false;
        };
        String answer = call(() -> SdkClient.callPay(GEM), "onPayResult");
        JSONObject order = lastOrder();
        assertEquals("SdkCallback.onPayResult(2, " + order.get("orderId") + ", abort, null)", answer);
        // One local record exists during payment, so the order is saved locally before the store
        // is asked; the later check shows it is removed once the order is cancelled.
        assertEquals("[com.misarel.gem100, local records 1]", paying.toString());
        assertEquals("gem100 0.99 USD u1 p1", order.get("goodsId") + " " + order.get("price") + " " + order.get("currency")
                + " " + order.get("userId") + " " + order.get("gameExtend"));
        // Cancellation reaches the server after the callback; the same JSONObject is polled, so
        // the wait relies on lastOrder giving the server's live record.
        await(() -> order.optInt("state") == GameServer.CANCELLED);
        assertEquals(GameServer.CANCELLED, order.getInt("state"));
        assertTrue(localRecords().isEmpty());
        assertFalse("the loading dialog showed, then hid", ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aPaidPurchaseIsValidatedThenConsumedOrAcknowledged() throws Exception {
        loginAndLoadConfig();
        SdkClient.setGameUserIdForGSP("u1", "s1");
        storePays();
        String answer = call(() -> SdkClient.callPay(GEM), "onPayResult");
        JSONObject order = lastOrder();
        String id = order.get("orderId").toString();
        assertEquals("SdkCallback.onPayResult(1, " + id + ", success, {\"purchaseToken\":\"" + order.get("purchaseToken") + "\"})", answer);
        assertEquals(GameServer.PAID, order.getInt("state"));
        JSONObject bought = new JSONArray(store("history_inapp")).getJSONObject(0);
        assertEquals("u1 " + id, bought.get("obfuscatedAccountId") + " " + bought.get("obfuscatedProfileId"));
        // Consuming finishes after the callback, so the test waits until no in-app purchase is
        // owned.
        await(() -> store("owned_inapp").equals("[]"));
        assertEquals("consumed", "[]", store("owned_inapp"));
        assertTrue(localRecords().isEmpty());

        answer = call(() -> SdkClient.callPay(VIP), "onPayResult");
        assertTrue(answer, answer.startsWith("SdkCallback.onPayResult(1, " + lastOrder().get("orderId") + ", success, "));
        assertTrue(answer, answer.contains("\"autoRenew\":true"));
        await(() -> store("owned_subs").contains("\"acknowledged\":true"));
        assertTrue(store("owned_subs"), store("owned_subs").contains("\"acknowledged\":true"));
    }

    @Test
    public void aRefusedOrderIsRecordedAndRetryEndsAtTheFifthAnswer() throws Exception {
        loginAndLoadConfig();
        // The order is cancelled on the server while the store still reports a payment, so
        // validation refuses it.
        StandInStore.cashier = product -> cancelOnServer(lastOrder().optString("orderId"));
        String answer = call(() -> SdkClient.callPay(GEM), "onPayResult");
        String id = lastOrder().get("orderId").toString();
        assertTrue(answer, answer.startsWith("SdkCallback.onPayResult(0, " + id + ", verifyOrder failed"));
        // The result record reaches GameServer's DC events after the callback, so it is awaited
        // before its code is read.
        await(() -> dcRecord("hei_pay_result", id) != null);
        assertEquals("30008", dcRecord("hei_pay_result", id).get("code")); // PAYMENT_HEI_CANCELLED

        IntSupplier asked = () -> Collections.frequency(probed, "/api/pay/validate");
        StandInStore.cashier = product -> { // the payment server cannot confirm the payment yet
            try {
                probeAnswers("{\"code\":2,\"message\":\"not confirmed yet\"}");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return true;
        };
        UnityPlayerActivity.CALLS.clear();
        SdkClient.callPay(VIP);
        await(() -> asked.getAsInt() == 1);
        // later(0) runs what is due without moving the clock; the first answer alone sends no
        // callback.
        later(0);
        assertNull(lastCall("onPayResult"));
        // The second ask falls between 4900 and 5000 ms of looper time, which sets the retry
        // interval at about 5 seconds.
        later(4900);
        assertEquals(1, asked.getAsInt());
        later(100);
        assertEquals(2, asked.getAsInt());
        // Three more 5000 ms steps bring asks three, four and five. After the fifth "not
        // confirmed" answer, the SDK reports failure with the server's message.
        for (int i = 0; i < 3; i++) {
            later(5000);
        }
        assertEquals(5, asked.getAsInt());
        standInBack();
        assertEquals("SdkCallback.onPayResult(0, " + lastOrder().get("orderId") + ", verifyOrder failed , not confirmed yet, null)",
                lastCall("onPayResult"));
    }

    @Test
    public void mistakesEndInFailureWithoutAnOrder() throws Exception {
        assertEquals("SdkCallback.onPayResult(0, , login failed, null)", call(() -> SdkClient.callPay(GEM), "onPayResult"));
        loginAndLoadConfig();
        // The order count taken here shows at the end that neither bad request, one without a
        // price and one naming an unknown channel, created an order.
        int orders = GameServer.start().getOrders().size();
        String answer = call(() -> SdkClient.callPay(GEM.replace("0.99", "")), "onPayResult");
        assertTrue(answer, answer.startsWith("SdkCallback.onPayResult(0, , "));
        answer = call(() -> SdkClient.callPay(GEM.replace("\"googleplay\"", "\"nosuch\"")), "onPayResult");
        assertTrue(answer, answer.startsWith("SdkCallback.onPayResult(0, , "));
        assertEquals(orders, GameServer.start().getOrders().size());
    }

    /**
     * Takes the text from the first '[' to the last ']' as one JSON array and returns the first
     * entry with that goodsId, or null, so a missing product fails later with a
     * NullPointerException.
     */
    private static JSONObject product(String answer, String goodsId) throws Exception {
        JSONArray products = new JSONArray(answer.substring(answer.indexOf('['), answer.lastIndexOf(']') + 1));
        for (int i = 0; i < products.length(); i++) {
            if (products.getJSONObject(i).getString("goodsId").equals(goodsId)) {
                return products.getJSONObject(i);
            }
        }
        return null;
    }

    /** The order is cancelled on the payment server (e.g. it expired) while the user pays. */
    private static boolean cancelOnServer(String orderId) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1/api/pay/cancel").openConnection();
            c.setDoOutput(true);
            c.getOutputStream().write(("orderId=" + orderId).getBytes(StandardCharsets.UTF_8));
            // HttpURLConnection sends the request when the response is read, so the cancel is done
            // on the server before the store answers; returning true then reports a payment.
            c.getInputStream().readAllBytes();
            return true;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static JSONObject dcRecord(String step, String orderId) {
        for (JSONObject event : GameServer.start().getDcEvents()) {
            if (step.equals(event.optString("step")) && orderId.equals(event.optString("order_id"))) {
                return event;
            }
        }
        return null;
    }

    /** The main looper's clock moves on by ms; then real threads get a moment to answer. */
    private static void later(long ms) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        // Ten 50 ms sleeps give about half a second of real time, and the idle after each runs
        // what background threads posted meanwhile.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
