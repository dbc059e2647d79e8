/*
 * Robolectric tests of the purchase history query and of the missed-order check. That check runs
 * after setGameUserIdForGSP or after a return from the background. Purchases go through
 * StandInStore as in PaymentTest. The tests then change a stored expiry, the local order table or
 * the build's channel name, and read the onQueryPurchaseHistory and onQueryMissOrder callbacks.
 * Host.settle moves time on so the delayed check can run.
 */
package com.misarel.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.StandInStore;
import com.misarel.hei.android.HeSDKBuilder;
import com.misarel.hei.android.utils.HeSharedPreferences;
import com.misarel.hei.common.SdkClient;
import com.misarel.hei.db.HeDaoUtils;
import com.misarel.hei.db.MissOrderInfo;
import com.misarel.host.Host;
import com.misarel.stubs.GameServer;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.lang.reflect.Field;

public class PurchaseHistoryTest extends PaymentCase {
    /**
     * One day in milliseconds, 86,400,000; 30 * DAY is the 2,592,000,000 ms subscription term the
     * checks add to purchaseTime.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Test
    public void historyListsInAppPurchasesThenSubscriptionsWithTheirExpiry() throws Exception {
        loginAndLoadConfig();
        // With nothing bought the answer has no array after the status, so entries() cannot parse
        // it.
        assertEquals("SdkCallback.onQueryPurchaseHistory(1, )", call(SdkClient::queryPurchaseHistory, "onQueryPurchaseHistory"));
        storePays();
        call(() -> SdkClient.callPay(GEM), "onPayResult");
        JSONArray history = entries(call(SdkClient::queryPurchaseHistory, "onQueryPurchaseHistory"));
        assertEquals(1, history.length());
        JSONObject gem = history.getJSONObject(0);
        // An in-app product has no expiry and reports it as 0.
        assertEquals("gem100 comsubables 0.99 USD 0", gem.get("goodsId") + " " + gem.get("skuType") + " " + gem.get("price")
                + " " + gem.get("currency") + " " + gem.get("expiresTime"));
        assertEquals(new JSONArray(store("history_inapp")).getJSONObject(0).get("purchaseTime").toString(), gem.get("purchaseTime"));

        call(() -> SdkClient.callPay(VIP), "onPayResult");
        JSONObject order = lastOrder();
        long expiry = order.getLong("purchaseTime") + 30 * DAY;
        String key = "he_expiryMillis_" + order.getString("channelOrderId");
        // The stored expiry is zeroed first, so finding it equal to purchaseTime + 30 * DAY
        // afterwards shows that the query wrote it.
        HeSharedPreferences.put(host.app, key, 0L);
        history = entries(call(SdkClient::queryPurchaseHistory, "onQueryPurchaseHistory"));
        assertEquals(2, history.length());
        // The subscription is listed first, ahead of gem100.
        JSONObject vip = history.getJSONObject(0);
        assertEquals("vip_month " + order.get("orderId") + " " + expiry + " true", vip.get("goodsId") + " " + vip.get("orderId")
                + " " + vip.get("expiresTime") + " " + vip.get("autoRenew"));
        assertEquals("gem100", history.getJSONObject(1).get("goodsId"));
        assertEquals(expiry, HeSharedPreferences.getLong(host.app, key));
    }

    @Test
    public void anOwnedUnconfirmedPurchaseIsConfirmedAsAMissedOrder() throws Exception {
        loginAndLoadConfig();
        StandInStore.cashier = product -> { // the payment server goes down while the user pays
            GameServer.start().stop();
            return true;
        };
        String paid = call(() -> SdkClient.callPay(GEM), "onPayResult");
        JSONObject order = lastOrder();
        assertTrue(paid, paid.startsWith("SdkCallback.onPayResult(0, " + order.get("orderId") + ", verifyOrder failed"));
        // The failed validation leaves the local record and the unconsumed purchase in place for
        // the missed-order check.
        assertEquals(1, localRecords().size());
        assertTrue(store("owned_inapp").contains("com.misarel.gem100"));

        UnityPlayerActivity.CALLS.clear();
        SdkClient.setGameUserIdForGSP("u1", "s1");
        // The check is delayed: nothing has arrived after 900 ms, and it follows once 1100 ms have
        // passed.
        Host.settle(900);
        assertNull("one second later", lastCall("onQueryMissOrder"));
        Host.settle(200);
        await(() -> lastCall("onQueryMissOrder") != null);
        JSONArray missed = entries(lastCall("onQueryMissOrder"));
        assertEquals(1, missed.length());
        assertEquals(order.get("orderId") + " gem100", missed.getJSONObject(0).get("orderId") + " " + missed.getJSONObject(0).get("goodsId"));
        assertTrue(lastCall("onQueryMissOrder").startsWith("SdkCallback.onQueryMissOrder(1, "));
        // The missed order ends paid on the server, consumed in the store and gone from the local
        // records.
        assertEquals(GameServer.PAID, order.getInt("state"));
        assertEquals("consumed", "[]", store("owned_inapp"));
        assertTrue(localRecords().isEmpty());
    }

    @Test
    public void acknowledgedSubscriptionsAreSkippedUntil24HoursBeforeExpiry() throws Exception {
        loginAndLoadConfig();
        storePays();
        call(() -> SdkClient.callPay(VIP), "onPayResult");
        JSONObject order = lastOrder();
        String key = "he_expiryMillis_" + order.getString("channelOrderId");
        await(() -> store("owned_subs").contains("\"acknowledged\":true"));
        UnityPlayerActivity.CALLS.clear();
        SdkClient.setGameUserIdForGSP("u1", "s1");
        // An acknowledged subscription with its expiry 30 days ahead is skipped, so no
        // missed-order callback comes.
        Host.settle(1500);
        assertNull("30 days ahead", lastCall("onQueryMissOrder"));

        // Ten hours left falls inside the 24-hour window, so the next check includes this
        // subscription.
        HeSharedPreferences.put(host.app, key, System.currentTimeMillis() + 10 * 60 * 60 * 1000L);
        host.game.pause().stop(); // the whole app goes to the background and comes back
        Host.settle(1000);
        JSONArray missed = entries(call(() -> host.game.restart().resume(), "onQueryMissOrder"));
        long expiry = order.getLong("purchaseTime") + 30 * DAY;
        assertEquals("vip_month " + expiry, missed.getJSONObject(0).get("goodsId") + " " + missed.getJSONObject(0).get("expiresTime"));
        // The check replaces the planted expiry with purchaseTime + 30 * DAY, taken from the
        // purchase.
        assertEquals(expiry, HeSharedPreferences.getLong(host.app, key));
    }

    @Test
    public void aChannelWithoutItsOwnQueryAsksAboutItsLocalRecords() throws Exception {
        loginAndLoadConfig();
        call(() -> SdkClient.callPay(GEM), "onPayResult");
        String cancelled = lastOrder().get("orderId").toString();
        storePays();
        call(() -> SdkClient.callPay(GEM), "onPayResult");
        String paid = lastOrder().get("orderId").toString();
        HeDaoUtils db = new HeDaoUtils(host.app); // both answers came after the app had ended
        // Both orders get a local record, as if the app had ended before either answer came.
        for (String id : new String[]{cancelled, paid}) {
            MissOrderInfo record = new MissOrderInfo();
            record.setOrderId(id);
            record.setProductId("gem100");
            db.add(record);
        }
        db.CloseDB();
        Field channel = HeSDKBuilder.class.getDeclaredField("channelName"); // a build for a channel without its own query
        channel.setAccessible(true);
        channel.set(HeSDKBuilder.getInstance(), "he");

        UnityPlayerActivity.CALLS.clear();
        SdkClient.setGameUserIdForGSP("u1", "s1");
        Host.settle(1100);
        await(() -> lastCall("onQueryMissOrder") != null);
        JSONArray missed = entries(lastCall("onQueryMissOrder"));
        // Only the paid order is reported, yet both local records are removed, the cancelled one
        // too.
        assertEquals(1, missed.length());
        assertEquals(paid + " gem100", missed.getJSONObject(0).get("orderId") + " " + missed.getJSONObject(0).get("goodsId"));
        assertTrue(localRecords().isEmpty());
    }

    private static JSONArray entries(String answer) throws Exception {
        // The answer's JSON array runs from its first '[' to its last ']'; an answer without one
        // makes substring throw.
        return new JSONArray(answer.substring(answer.indexOf('['), answer.lastIndexOf(']') + 1));
    }
}
