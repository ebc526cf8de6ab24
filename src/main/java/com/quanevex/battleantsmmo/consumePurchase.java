/*
 * Consumes an in-app purchase through the billing service off the main thread. Only when the
 * consume call returns 0 does it report the purchase details to the server with a GET request. The
 * constructor only stores the purchase fields, user id, currency code and an optional progress
 * dialog. doInBackground does the two network steps in order, and onPostExecute closes the dialog
 * on the main thread once the work returns. The server reply is only logged, never parsed.
 */
package com.quanevex.battleantsmmo;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class consumePurchase extends AsyncTask<Void, Void, Void> 
{
	String token, packName, purchaseTime, orderID;
	String sku, thisID, purchaseState, devPayload;
	IInAppBillingService mService;
	ProgressDialog pDialog;
	String currCode;
	
	public consumePurchase(String token, IInAppBillingService mService, String packName, String sku, String orderID,
							String purchaseTime, String devPayload, String purchaseState, String thisID, ProgressDialog p, String currCode) 
	{
		this.token = token;
		this.mService = mService;
		this.packName = packName;
		this.sku = sku;
		this.devPayload = devPayload;
		this.purchaseTime = purchaseTime;
		this.orderID = orderID;
		this.thisID = thisID;
		this.purchaseState = purchaseState;
		this.pDialog = p;
		this.currCode = currCode;
	}

	@Override
	protected Void doInBackground(Void... params) 
	{	
		try
		{
			// Consuming comes first, so the server hears only about purchases the billing service
			// has already consumed. Any other result is logged and nothing is sent.
			int check = mService.consumePurchase(3, packName, token);
			
			Log.d("BAMMO-Products", "Consume: "+check);
			
			if(check == 0)
			{
				String url = "http://battleants.example/googleplay_merchant_forwarded.php";
				// Query fields go in this order: productId, packageName, developerPayload,
				// purchaseTime, orderId, purchaseToken, purchaseState, iduser,
				// price_currency_code.
				url += "?productId="+sku+"&packageName="+packName+"&developerPayload="+devPayload+"&purchaseTime="+purchaseTime;
				url += "&orderId="+orderID+"&purchaseToken="+token+"&purchaseState="+purchaseState;
				url += "&iduser="+thisID+"&price_currency_code="+currCode;
				
				URL obj = null;
				HttpURLConnection con;
				BufferedReader in;
				String inputLine;
				StringBuffer response;
			    
				try 
				{
					obj = new URL(url);
					con = (HttpURLConnection) obj.openConnection();
					con.setRequestMethod("GET");
				
					   in = new BufferedReader(new InputStreamReader(con.getInputStream()));
					   response = new StringBuffer();
					   while ((inputLine = in.readLine()) != null) 
					   {
						response.append(inputLine);
					   }
					   in.close();
					   
					   String out = response.toString();
					   Log.d("BAMMO", "RESPONSE: "+out);	
						
				} catch (MalformedURLException e) 
				{
					e.printStackTrace();
				} catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
			else { Log.d("BAMMO-Products", "Acquisto non consumato"); }
		}catch (RemoteException e) { e.printStackTrace(); Log.e("BAMMO-Products", "Exception while consuming: "+e.toString() ); }
		return null;
	}
	
	@Override
    protected void onPostExecute(Void result) 
	{
       // The dialog is optional; when null is passed in, nothing is dismissed.
       if (pDialog != null)  { pDialog.dismiss(); }
    }
	
}
