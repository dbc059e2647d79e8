package com.misarel.pay;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.android.billingclient.api.StandInStore;
import com.misarel.AppCase;
import com.misarel.hei.adapter.entity.PaymentInfo;
import com.misarel.hei.android.config.PaymentConfigManager;
import com.misarel.hei.common.SdkClient;
import com.misarel.hei.db.HeDaoUtils;
import com.misarel.hei.db.MissOrderInfo;
import com.misarel.host.Host;
import com.misarel.stubs.GameServer;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONObject;
import org.junit.After;

import java.util.List;

/** A started app whose Google Play user can pay; the store declines again after each test. */
public abstract class PaymentCase extends AppCase {
    protected static final String GEM = "{\"goodsId\":\"gem100\",\"channelName\":\"googleplay\",\"price\":\"0.99\",\"name\":\"Gems\",\"desc\":\"100 gems\",\"developerPayload\":\"p1\"}";
    protected static final String VIP = GEM.replace("gem100", "vip_month").replace("0.99", "4.99");

    /** Google Play login, and the payment config the app loads at start. */
    protected void loginAndLoadConfig() throws Exception {
        SdkClient.login("googleplay");
        Host.settle(100);
        host.signIn("1001", "tok-1001", "Ann");
        await(() -> lastCall("onLogin") != null);
        awaitProductDetails();
    }

    /** Until the store's details of the configured products are in the payment config. */
    protected static void awaitProductDetails() throws InterruptedException {
        await(() -> {
            PaymentInfo vip = PaymentConfigManager.getInstance().getPaymentInfo("googleplay", "vip_month");
            return vip != null && !TextUtils.isEmpty(vip.getPrice());
        });
    }

    /** The user pays in the store from now on. */
    protected static void storePays() {
        StandInStore.cashier = product -> true;
    }

    @After
    public void storeDeclinesAgain() {
        StandInStore.cashier = product -> false;
    }

    /** Clears the game's calls, runs the game's call and waits for the SDK's answer to it. */
    protected static String call(Runnable gameCall, String answer) throws InterruptedException {
        UnityPlayerActivity.CALLS.clear();
        gameCall.run();
        await(() -> lastCall(answer) != null);
        return lastCall(answer);
    }

    protected static JSONObject lastOrder() {
        List<JSONObject> orders = GameServer.start().getOrders();
        return orders.get(orders.size() - 1);
    }

    /** The SDK's local records of possibly missed orders. */
    protected List<MissOrderInfo> localRecords() {
        HeDaoUtils db = new HeDaoUtils(host.app);
        try {
            return db.queryAllAnalyticsInfo();
        } finally {
            db.CloseDB();
        }
    }

    /** What the store holds, e.g. "owned_inapp" or "history_subs". */
    protected String store(String key) {
        SharedPreferences prefs = host.app.getSharedPreferences("stand_in_billing", 0);
        return prefs.getString(key, "[]");
    }
}
