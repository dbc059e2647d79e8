/*
 * Short-lived activity that runs the Google Play purchase flow for one product and reports the
 * outcome through the Sdk singleton's callback. onCreate reads orderId and productId from the
 * starting intent and calls buy, which asks the billing service for a buy intent and launches it
 * with a random request code also stored in the Sdk. onActivityResult turns the returned result
 * into a payResult call carrying that request code, a billing response code and, on success, the
 * purchase data and signature, then finishes. The listener in PaymentChannelForGoogleplay.callPay
 * compares the request code with the stored one, so the value set in buy is the one that must come
 * back.
 */
package com.misarel.gsp.android.googleplay;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.misarel.gsp.android.payment.PaymentChannel;
import com.misarel.gsp.android.utils.HeLog;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONObject;

public class GoogleplayPayActivity extends Activity {
	/**
	 * Channel number shared with PaymentChannelForGoogleplay.getChannelId, used here to look up
	 * the product's configured type.
	 */
	public static final int CHANNEL_NO = 53;
	/**
	 * Billing API version passed to every getBuyIntent call.
	 */
	public static final int API_VERSION =3;

	String orderId;
	String productId;
	
	static final String TAG = GoogleplayPayActivity.class.getName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		orderId = intent.getStringExtra("orderId");
		productId = intent.getStringExtra("productId");
		buy();
	}

	/**
	 * A product whose configured type is "gameCoin" is bought as "inapp", any other type as
	 * "subs"; orderId is passed as the developer payload argument of getBuyIntent.
	 */
	protected void buy() {		
		Sdk.getInstance().getPurchases("inapp", GoogleplayPayActivity.this);
		// Stays -1 if the type lookup fails before a code is drawn, so the error callback then
		// reports -1.
		int requestCode = -1;
		try {
			String productType = PaymentChannel.getProductInfo(CHANNEL_NO,productId,"googleplay.type");
			Random generator = new Random();
			// Code in 0..9999, stored in the Sdk before the purchase starts so the result callback
			// can match it.
			requestCode = generator.nextInt(10000);
			Sdk.getInstance().setRequestCode(requestCode);
			Bundle buyIntentBundle;
			if(productType.equals("gameCoin")){
				buyIntentBundle = Sdk.getInstance().getMService().getBuyIntent(API_VERSION, this.getPackageName(), productId, "inapp", orderId);
				
			}else{
				buyIntentBundle = Sdk.getInstance().getMService().getBuyIntent(API_VERSION, this.getPackageName(), productId, "subs", orderId);
			}
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			Log.i(TAG,">>>>>>>> orderId = "+orderId+" >>>>>>> productId = "+productId+" >>>>>>>>>>>>>>>> responseCode = "+response);
			//如果应用尚未购买该商品，则响应代码为 RESULT_OK，并且 getBuyIntent() 返回的 Bundle 中包含 PendingIntent。
            if (response == 0) {
            	PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            	// The Play purchase screen answers through onActivityResult with this same request
            	// code.
            	startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), Integer.valueOf(0),Integer.valueOf(0), Integer.valueOf(0));
                
            } else {		
            	// map responseCode to GspError,payResult Callback
				if (Sdk.getInstance().getCallBack()!=null) {
					// Any nonzero code from getBuyIntent is passed on unchanged, with no purchase
					// data or signature.
					Sdk.getInstance().getCallBack().payResult(requestCode,response, null, null);
					finish();
				}else{
					HeLog.e(TAG+ "  Sdk.getInstance().getCallBack() payResult== null");
				}
            }
		} catch (Exception e) {
			// Any exception, e.g. a null productType hitting equals, is reported as billing code
			// 6.
			HeLog.e(TAG, e.getMessage(), e);
			if (Sdk.getInstance().getCallBack()!=null) {
				// 6: billing error
				Sdk.getInstance().getCallBack().payResult(requestCode,6, null, null);
				finish();
			}else{
				HeLog.e(TAG+ "  Sdk.getInstance().getCallBack() == null");
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "======================resultCode=" + resultCode);
		switch (resultCode) {
		// -1 is Activity.RESULT_OK; success is then decided by the billing code in the data, which
		// defaults to 0 when the extra is missing.
		case -1:
			// resultCode noted the whole response status.
			int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			
            Log.i(TAG, "============= responseCode = " + responseCode + " ==============="
                    + "\npurchaseData=" + purchaseData + "\ndataSignature="+ dataSignature + "\n======================");
			if (Sdk.getInstance().getCallBack()!=null) {
				Sdk.getInstance().getCallBack().payResult(requestCode,responseCode, purchaseData, dataSignature);
			}else{
				
				HeLog.e(TAG+ "  Sdk.getInstance().getCallBack() == null");
			}
			break;
		case Activity.RESULT_CANCELED:
			if (Sdk.getInstance().getCallBack()!=null) {
				// 1: user canceled
				Sdk.getInstance().getCallBack().payResult(requestCode,1, null, null);
			}else{
				HeLog.e(TAG+ "  Sdk.getInstance().getCallBack() Sdk.BILLING_RESPONSE_RESULT_USER_CANCELED== null");
			}
			break;
		default:
			if (Sdk.getInstance().getCallBack()!=null) {
				// 6: billing error
				Sdk.getInstance().getCallBack().payResult(requestCode,6, null, null);
			}else{
				
				HeLog.e(TAG+ "  Sdk.getInstance().getCallBack() Sdk.BILLING_RESPONSE_RESULT_ERROR== null");
			}
		}
		// Runs for every result code, after the callback, if present, has been told.
		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Scans the owned purchases in a getPurchases bundle for the first entry whose productId
	 * matches, returning its data with the signature at the same index. Returns null when the
	 * response code is nonzero or nothing matches; an entry that fails to parse is logged and
	 * skipped.
	 */
	private JSONObject getPurchasesJson(Bundle ownedItems, String productId) {
		int response = ownedItems.getInt("RESPONSE_CODE");
		Log.i(TAG, "response = " + response);
		JSONObject retJson = null;
		if (response == 0) {
			ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			for (int i = 0; i < ownedSkus.size(); ++i) {
				try {
					String purchaseData = ownedSkus.get(i);
					Log.i(TAG, "i=" + i + "  purchaseData =" + purchaseData);
					JSONObject jsobj = new JSONObject(purchaseData);
					String ownedProductId = jsobj.getString("productId");
					if (productId.equals(ownedProductId)) {
						retJson = new JSONObject();
						retJson.put("purchaseData", purchaseData);
						retJson.put("dataSignature", signatureList.get(i));
						break;
					}
				} catch (Exception e) {
					HeLog.e(TAG, e.getMessage(), e);
				}
			}
		}
		Log.i(TAG, "orderId = " + orderId + "\ndata = " + retJson);
		return retJson;
	}

}
