/*
 * Stand-in for the Play Store's billing service, the Binder that Android hands in when the app
 * binds com.android.vending.billing.InAppBillingService.BIND. It answers unpaid: nothing is
 * owned and its buy intent never pays, until a test's own call to pay() records a purchase.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class BillingService extends IInAppBillingService.Stub {

	private final Context context;
	/** Owned purchases by token: sku and purchase data. */
	private final Map<String, String[]> owned = new LinkedHashMap<>();

	public BillingService(Context context) {
		this.context = context;
	}

	/** Records a paid purchase of sku and gives its purchase data, as a finished buy flow would. */
	public synchronized String pay(String packageName, String sku) {
		String token = UUID.randomUUID().toString();
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("orderId", "GPA." + UUID.randomUUID());
		data.put("packageName", packageName);
		data.put("productId", sku);
		data.put("purchaseTime", System.currentTimeMillis());
		data.put("purchaseState", 0);
		data.put("developerPayload", "fromAndroidApp");
		data.put("purchaseToken", token);
		String json = new JSONObject(data).toString();
		owned.put(token, new String[] { sku, json });
		return json;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		String currency = Currency.getInstance(context.getResources().getConfiguration().getLocales().get(0)).getCurrencyCode();
		ArrayList<String> details = new ArrayList<>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			Map<String, Object> detail = new LinkedHashMap<>();
			detail.put("productId", sku);
			detail.put("type", type);
			detail.put("price_currency_code", currency);
			details.add(new JSONObject(detail).toString());
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", 0);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<>();
		ArrayList<String> data = new ArrayList<>();
		for (String[] purchase : owned.values()) {
			skus.add(purchase[0]);
			data.add(purchase[1]);
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", 0);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		return answer;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Intent buy = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", 0);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buy, PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return owned.remove(purchaseToken) != null ? 0 : 8;
	}
}
