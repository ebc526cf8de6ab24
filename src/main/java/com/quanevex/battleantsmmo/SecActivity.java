/*
 * Runs a browser-game client: a WebView shows the game's pages, and a row of native buttons loads
 * fixed pages and is highlighted to match whichever page is showing. A key, or a username and
 * password, read from shared preferences builds the main-page URL, which onStart, the Stats button
 * and the session check in onPageFinished all load. The WebViewClient callbacks drive most
 * behavior. They swap in a local error page when the connection is gone, reload the main page when
 * the page title signals an expired session, show a banner ad only on news pages, and run an
 * in-app purchase through the bound Play billing service on product pages. The purchase result
 * comes back in onActivityResult, which, like the restore step in onPageStarted, passes the
 * purchase fields to consumePurchase.
 */
package com.quanevex.battleantsmmo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import valvadex.ai_micheleagosteo.BattleAnts.R;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SecActivity extends Activity{

	/**
	 * Every button handler and page callback loads its pages into this one view.
	 */
	WebView web;
	SharedPreferences shared;
	TextView title;
	/**
	 * Read once in onCreate; a non-empty key takes priority over the username and password when
	 * building the main-page URL.
	 */
	String userName, password, key;
	Button stats,nest,battle,mess,report,battles,spy,notices;
	LinearLayout mainButton,reportButton;
	
	/**
	 * True while the banner is attached and its layout visible; it lets onPageStarted act only on
	 * a change between news and non-news pages.
	 */
	boolean adViewOn = false;
	boolean wasMissing = false;
	
	/**
	 * Offline page shown through loadData, which treats the data as URL-encoded, so each "%25"
	 * becomes "%". The box is centered at 50% with negative margins of half its size: 5px of 10px
	 * height and 80px of 160px width.
	 */
	String htmlError = "<!DOCTYPE html><html><head><title>Battle Ants</title>"
			+ "<meta content='width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=0' />"
			+ "<style>body {background-color:#F0EBDD; "
					+ "/*background-color:black;*/} "
					+ "div{height: 10px; "
					+ " width: 160px; "
					+ " text-align:center;  "
					+ " position:fixed;"
					+ "top: 50%25; "
					+ " left: 50%25; "
					+ " margin-top: -5px; "
					+ " margin-left: -80px;}"
			+ "</style>"
			+ "</head><body>"
			+ "<div>No network connection</div>"
			+ "</body></html>";
	
	
	/**
	 * The current section's button or buttons get altCol, and every other button is reset to
	 * baseCol.
	 */
	int altCol = Color.DKGRAY;
	int baseCol = Color.LTGRAY;
	/**
	 * Limits the no-network dialog to one per visible period: showError sets it, and onStart and
	 * onResume clear it.
	 */
	boolean alreadyShown = false;
	
	
	//Google Key
	private String AD_KEY = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
	/**
	 * Built in onCreate and moved in or out of the ad layout by onPageStarted, so one instance is
	 * reused for the whole activity.
	 */
	private AdView adView;
	
	
	//MonnetBis
	IInAppBillingService mService;
	/**
	 * mService stays null until this connection's onServiceConnected runs, and it returns to null
	 * on disconnect.
	 */
	ServiceConnection mConnection;
	/**
	 * Currency code of the last SKU-details entry parsed in onPageStarted; it stays empty until a
	 * product page has been opened.
	 */
	String currCode = "";
	
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: the views must be looked up before the ad, billing and click listeners
		// below use them.
		super.onCreate(savedInstanceState);
    	setContentView(R.layout.activity_sec);
    	
    	//passaggio vars
    	shared = getSharedPreferences("Prefs", Context.MODE_PRIVATE);
    	// Values default to null when absent; a null key is caught later as a NullPointerException
    	// and falls back to the username and password URL.
    	userName = shared.getString("user", null);
		password = shared.getString("password", null);
		key = shared.getString("key", null);
		
		web = (WebView) findViewById(R.id.webView1);
		title = (TextView) findViewById(R.id.textView1);
		stats = (Button) findViewById(R.id.button1);
		nest = (Button) findViewById(R.id.button2);
		battle = (Button) findViewById(R.id.button3);
		mess =  (Button) findViewById(R.id.button4);
		report =  (Button) findViewById(R.id.button5);
		battles =  (Button) findViewById(R.id.button7);
		spy =  (Button) findViewById(R.id.button8);
		notices =  (Button) findViewById(R.id.button6);
		
		mainButton = (LinearLayout) findViewById(R.id.mainButton);
		reportButton = (LinearLayout) findViewById(R.id.reportButton);
				
		web.getSettings().setLoadsImagesAutomatically(true);
		// JavaScript is enabled because the game pages are shown as live web pages in this view.
		web.getSettings().setJavaScriptEnabled(true);
		web.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		
		
		//AD CODE
		//1.Setup
		adView = new AdView(this);
		// Size and unit id must be set before loadAd is called below.
		adView.setAdSize(AdSize.BANNER);
		adView.setAdUnitId(AD_KEY);
		//Get Layout
		final LinearLayout adLayer = (LinearLayout) findViewById(R.id.adLayout);
		// The ad is attached and the layout hidden at once, so no ad shows until a news page is
		// reached.
		adLayer.addView(adView);
		//2.Hide adView
		adLayer.setVisibility(View.GONE);
		//3.Create request
		AdRequest adReq = new AdRequest.Builder().build();
		//4.Request a new Ad
		adView.loadAd(adReq);
		
		//BILLING CODE
		mConnection = new ServiceConnection() {
			   @Override
			   public void onServiceConnected(ComponentName name, 
			      IBinder service) {
			      // Converts the raw binder into the billing interface that the purchase code in
			      // onPageStarted calls.
			      mService = IInAppBillingService.Stub.asInterface(service);
			   }
			   @Override
			   public void onServiceDisconnected(ComponentName name) {
			      mService = null;
			   }
			};
		
			// Binding uses the Play billing action, and setPackage makes the intent target the
			// Play Store package, which newer Android versions require when binding to a service.
			Intent serviceIntent = new Intent("com.android.vending.billing" +
					".InAppBillingService.BIND");
			serviceIntent.setPackage("com.android.vending");
			// The bind completes asynchronously, so mService is still null right after this call.
			bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
			
		
					
		web.setWebViewClient(new WebViewClient() {
						   public void onPageFinished(WebView view, String url) {
							   
								// Data URLs are excluded because showError itself loads one with
								// loadData; without this check, the error page's own callbacks
								// would call showError again.
								if(!isInternetAvailable() && !url.startsWith("data:")){
									updateTitle(0, "Battle Ants");
									showError();				
								}else{
									
									try{ //check title
										Log.d("BAMMO-Titles", view.getTitle());
										// A page title containing "TITLE" is treated as an expired
										// session, so the main page is reloaded with the stored
										// credentials.
										if(view.getTitle().contains("TITLE")){ //check session
											String url_temp = null;
											//load main	
											try{	//if set, get it
												// The fallback order is the same as in onStart and
												// the Stats button: key if non-empty, otherwise
												// username and password, and the same on a null key.
												if(key.isEmpty() == false){
													url_temp = ("http://www.game-host.example/main.php?u=" + key);	
												}else{ //else username/pass
													url_temp = ("http://www.game-host.example/main.php?username=" + userName + "&password=" + password);
												}
											}catch(NullPointerException e){
												 url_temp = ("http://www.game-host.example/main.php?username=" + userName + "&password=" + password);
											}
											// Loading main.php here also fires onPageFinished for
											// that page, which then takes the normal-page branch
											// and calls manageButtons.
											web.loadUrl(url_temp); //reloads
											
											
											//keyFlusher
											reportButton.setVisibility(View.GONE);
											updateTitle(0, "Stats");
	
										}else{ //normal page
											
											Log.i("BAMMO", "View Title:"+view.getTitle());
											// Syncs the button highlight with pages reached by
											// in-page links, not only by the native buttons.
											manageButtons(url);
											Log.e("BAMMO", "Putting: " + view.getTitle());
											// Only the part before "?" is logged, so
											// ".../main.php?u=abc" logs as ".../main.php".
											Log.e("BAMMO", "URL:" + url.split("\\?")[0]);
											updateTitle(0, " " + view.getTitle());
										}	
									}catch(Exception ex){
										Log.d("BAMMO", "Exception: " + ex.toString());
									}
								}
								  
						  }
						   // Any load error shows the offline page and dialog, whatever the
						   // errorCode.
						   public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
						    
						    showError();
						  } 
						   
						   // Runs as navigation begins, so the ad toggle and the purchase flow
						   // start before the target page has loaded.
						   public void onPageStarted (WebView view, String url, Bitmap favicon){
							   Log.d("BAMMO-Titles", "URL: " + url.split("\\?")[0]); 
							   if(!isInternetAvailable() && !url.startsWith("data:")){
									updateTitle(0, "Battle Ants");
									showError();				
								}else{
									
									//Check ads
									if(url.contains("news")){
										Log.d("BAMMO-Titles", "Is contained: " + url.indexOf("news"));
										if(!adViewOn){
											adLayer.setVisibility(View.VISIBLE);
											// removeAllViews comes first because the ad is still a
											// child of this layout from onCreate the first time it
											// is shown, and a view cannot be added to the same
											// parent twice.
											adLayer.removeAllViews();
											adLayer.addView(adView);
											adViewOn = true;
										}
									}else{
										if(adViewOn){
											adLayer.setVisibility(View.GONE);
											// Detaching the ad, not just hiding the layout, keeps
											// the next removeAllViews and addView pair balanced.
											adLayer.removeView(adView);
											adViewOn = false;
										}
									}
									
									//Billing manager
									
									if(url.contains("googleplay_specialqueen") && url.contains("product")){
										//update products
										Log.d("BAMMO-Products", "Quering");
										// Query for a single SKU; its details only set currCode,
										// used when purchases are reported.
										Bundle skuDetails = null;
										ArrayList<String> skuList = new ArrayList<String>();
										skuList.add("specialqueens001");
										Bundle querySkus = new Bundle();
										querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
										
										try {
											// Billing API version 3, with "inapp" selecting
											// one-time products rather than subscriptions.
											skuDetails = mService.getSkuDetails(3, getPackageName(), "inapp", querySkus);
										} catch (RemoteException e1) {
											e1.printStackTrace();
											Log.d("BAMMO-Products", "Exception 1");
										}
										
										// Response code 0 is the billing API's success value; any
										// other code skips parsing.
										int resp = skuDetails.getInt("RESPONSE_CODE");
										if (resp == 0) {
									           ArrayList<String> response = skuDetails.getStringArrayList("DETAILS_LIST");
									           for (String thisStr : response) {
										            Log.i("BAMMO-Products", thisStr);
										            try {
														JSONObject obj = new JSONObject(thisStr);
														// Each entry overwrites currCode, so with several
														// entries the last one's currency wins.
														currCode = obj.getString("price_currency_code");
													} catch (JSONException e) {}
									           }
									    }
										
							            // Declared outside the try block so the JSONException
							            // handler can log the entry that failed to parse.
							            String purchaseData = "";
	
										//Restore old purchases
										Bundle ownedItems;
										try {
											// A null continuation token asks for the first page of
											// owned items.
											ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
									
										    int response = ownedItems.getInt("RESPONSE_CODE");
										    if (response == 0) {
										       ArrayList<String> ownedSkus =
										          ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
										       ArrayList<String>  purchaseDataList =
										          ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
										       ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE");
										       ownedItems.getString("INAPP_CONTINUATION_TOKEN");
										
										       // The purchase-data and SKU lists are parallel, so
										       // index i pairs each purchase with its SKU.
										       for (int i = 0; i < purchaseDataList.size(); ++i) {
										             purchaseData = purchaseDataList.get(i);
										             JSONObject obj = new JSONObject(purchaseData);
										             String sku = ownedSkus.get(i);
										             
										             Log.i("BAMMO-Products", "purchaseData: " + purchaseData);
										             		// Each owned item is passed on with its token, order
										             		// id, time, payload, state, the stored "id"
										             		// preference (default "2") and currCode; no progress
										             		// dialog is given here.
										             		new consumePurchase(obj.getString("purchaseToken"),
										             		mService, getPackageName(), sku,obj.getString("orderId"),
										             		String.valueOf(obj.getLong("purchaseTime")),obj.getString("developerPayload"),
										             		String.valueOf(obj.getInt("purchaseState")),
										             		shared.getString("id", "2"), null, currCode).execute();
										       }
										    }
										} catch (RemoteException e) {
											e.printStackTrace();
										} catch (JSONException e) {
											e.printStackTrace();
											Log.e("BAMMO-Products", "Data: " + purchaseData);
										}catch (NullPointerException e) {
											e.printStackTrace();
											Log.e("BAMMO-Products", "Null Pointer");
										}
										Log.d("BAMMO-Products", "Query Done");
										
										
										//get prod id
										String prodId = url.substring(url.indexOf("product") + 8,
												url.length());
										// prodId was cut from 8 characters past the start of
										// "product", skipping the word and one separator: for
										// "...product=specialqueens001" it is "specialqueens001".
										// Spaces are then removed.
										prodId = prodId.replace(" ", "");
										Log.d("BAMMO-Products", "PROD ID: /"+prodId+"/");
										
										//Create the purch. procedure
										Bundle buyBundle = null;
										PendingIntent pendIntent = null;
										try {
											// "fromAndroidApp" is sent as the developer payload,
											// which comes back in the purchase data.
											buyBundle = mService.getBuyIntent(3, getPackageName(), prodId, "inapp", "fromAndroidApp");
											
											pendIntent = (PendingIntent) buyBundle.getParcelable("BUY_INTENT");
											// Request code 1098 is the value onActivityResult
											// checks to recognize this purchase flow.
											startIntentSenderForResult(pendIntent.getIntentSender(), 1098, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
										} catch (RemoteException e) {
											e.printStackTrace();
											Log.d("BAMMO-Products", "Exception 2");
										} catch (IntentSender.SendIntentException e) {
											e.printStackTrace();
											Log.d("BAMMO-Products", "Exception 3");
										} catch (NullPointerException e) {
											e.printStackTrace();
											String text = null;
											
											// Reports the first of the two objects found null,
											// checking buyBundle before pendIntent.
											if(buyBundle == null) text = "buyBundle";
											if(pendIntent == null && text == null) text = "pendIntent";
											
											Log.d("BAMMO-Products", "Null Pointer @ " + text);
										}
										
										
									}
									
								}
						  }
						   
						  });

    	
    	
    	/*LISTENER ONLY FOR NON-INDEXING PAGES */
    	//Stats
    	stats.setOnClickListener(new View.OnClickListener() {
    		

			
   			// Loads the main page with the same key-or-credentials rule as onStart, then
   			// highlights Stats.
   			public void onClick(View v) {   
   				
   				
   				if(!isInternetAvailable()){
					showError();				
				}else{
					String url_temp = null;
					try{	//if set, get it
						if(key.isEmpty() == false){
							url_temp = ("http://www.game-host.example/main.php?u=" + key);
						}else{ //else username/pass
							url_temp = ("http://www.game-host.example/main.php?username=" + userName + "&password=" + password);
						}
					}catch(NullPointerException e){
						 url_temp = ("http://www.game-host.example/main.php?username=" + userName + "&password=" + password);
					}
					// A second connectivity check just before loading; it calls showError again
					// only if the network dropped in between.
					if(!isInternetAvailable()){
						showError();				
					}else{					
						web.loadUrl(url_temp);
						
					}
				}
   				
   				//set colors
   				stats.setBackgroundColor(altCol);
   				// Each handler paints its own button with altCol and resets the rest to baseCol,
   				// so only the current section stays highlighted.
   				nest.setBackgroundColor(baseCol);
   				battle.setBackgroundColor(baseCol);
   				mess.setBackgroundColor(baseCol);
   				report.setBackgroundColor(baseCol);
   				battles.setBackgroundColor(baseCol);
   				spy.setBackgroundColor(baseCol);
   				notices.setBackgroundColor(baseCol);
   				
   				//View
   				reportButton.setVisibility(View.GONE);
   				
   				//titleFlusher
				updateTitle(0, "Stats");
			}
   		});
		
		//Nest
    	nest.setOnClickListener(new View.OnClickListener() {			
   			// Highlights Nest and loads its page; the page request is skipped while offline, but
   			// the highlight and title still change.
   			public void onClick(View v) {
   				if(!isInternetAvailable()){
					showError();				
				}else{
					web.loadUrl("http://www.game-host.example/nido.php");
				}
				
   				//set colors
   				nest.setBackgroundColor(altCol);
   				stats.setBackgroundColor(baseCol);
   				battle.setBackgroundColor(baseCol);
   				mess.setBackgroundColor(baseCol);
   				report.setBackgroundColor(baseCol);
   				battles.setBackgroundColor(baseCol);
   				spy.setBackgroundColor(baseCol);
   				notices.setBackgroundColor(baseCol);
   				
   				//View
   				reportButton.setVisibility(View.GONE);
   				
   				//titleFlusher
				updateTitle(0, "Nest");
   			}
    	});
    	
    	//Battles
    	battle.setOnClickListener(new View.OnClickListener() {			
   			// The Battle button opens the rankings page, though its title is set to "Battle".
   			public void onClick(View v) {				
				if(!isInternetAvailable()){
					showError();				
				}else{
					web.loadUrl("http://www.game-host.example/rankings.php");
				}
				
   				//set colors
   				battle.setBackgroundColor(altCol);
   				stats.setBackgroundColor(baseCol);
   				nest.setBackgroundColor(baseCol);
   				mess.setBackgroundColor(baseCol);
   				report.setBackgroundColor(baseCol);
   				battles.setBackgroundColor(baseCol);
   				spy.setBackgroundColor(baseCol);
   				notices.setBackgroundColor(baseCol);
   				
   				//View
   				reportButton.setVisibility(View.GONE);
   				
   				//titleFlusher
				updateTitle(0, "Battle");
   			}
    	});
    	
    	//Messages
    	mess.setOnClickListener(new View.OnClickListener() {			
   			public void onClick(View v) {
				if(!isInternetAvailable()){
					showError();				
				}else{
					web.loadUrl("http://www.game-host.example/messages.php");
				}
				
   				//set colors
   				mess.setBackgroundColor(altCol);
   				stats.setBackgroundColor(baseCol);
   				nest.setBackgroundColor(baseCol);
   				battle.setBackgroundColor(baseCol);
   				report.setBackgroundColor(baseCol);
   				battles.setBackgroundColor(baseCol);
   				spy.setBackgroundColor(baseCol);
   				notices.setBackgroundColor(baseCol);
   				
   				//View
   				reportButton.setVisibility(View.GONE);
   				
   				//titleFlusher
				updateTitle(0, "Message");
			}
    	});
    	
    	//Report
    	report.setOnClickListener(new View.OnClickListener() {			
   			// Report and Battles both load the battle-report page, so both are highlighted, and
   			// the report row is made visible.
   			public void onClick(View v) {
				if(!isInternetAvailable()){
					showError();				
				}else{	
					web.loadUrl("http://www.game-host.example/report_battles.php");
				}
				
   				//set colors
   				report.setBackgroundColor(altCol);
   				battles.setBackgroundColor(altCol);
   				stats.setBackgroundColor(baseCol);
   				nest.setBackgroundColor(baseCol);
   				battle.setBackgroundColor(baseCol);
   				mess.setBackgroundColor(baseCol);
   				spy.setBackgroundColor(baseCol);
   				notices.setBackgroundColor(baseCol);
   				
   				//View
   				reportButton.setVisibility(View.VISIBLE);
   				
   				//titleFlusher
				updateTitle(0, "Report Battles");
			}
    	});
    	
    	//Report
    	battles.setOnClickListener(new View.OnClickListener() {			
   			// Unlike Report, this handler leaves the report row's visibility as it is.
   			public void onClick(View v) {
				if(!isInternetAvailable()){
					showError();				
				}else{	
					web.loadUrl("http://www.game-host.example/report_battles.php");
				}
				
   				//set colors
   				battles.setBackgroundColor(altCol);
   				report.setBackgroundColor(altCol);
   				stats.setBackgroundColor(baseCol);
   				nest.setBackgroundColor(baseCol);
   				battle.setBackgroundColor(baseCol);
   				mess.setBackgroundColor(baseCol);
   				spy.setBackgroundColor(baseCol);
   				notices.setBackgroundColor(baseCol);
   				
   				//titleFlusher
				updateTitle(0, "Report Battles");
			}
    	});
    	
    	
    	
    	//Notifications
    	notices.setOnClickListener(new View.OnClickListener() {
   			
   			// Notifications are grouped under Report, so Report is highlighted together with
   			// Notices.
   			public void onClick(View v) {
				if(!isInternetAvailable()){
					showError();				
				}else{					
					web.loadUrl("http://www.game-host.example/notification.php");
				}
				
   				//set colors
   				notices.setBackgroundColor(altCol);
   				report.setBackgroundColor(altCol);
   				stats.setBackgroundColor(baseCol);
   				nest.setBackgroundColor(baseCol);
   				battle.setBackgroundColor(baseCol);
   				mess.setBackgroundColor(baseCol);
   				battles.setBackgroundColor(baseCol);
   				spy.setBackgroundColor(baseCol);
   				
   				//titleFlusher
   				updateTitle(0, "Notifications");
   			}
    	});
    	
    	//Report Spy
    	spy.setOnClickListener(new View.OnClickListener() {
    		 			
   			// Spy reports are also grouped under Report, so Report is highlighted together with
   			// Spy.
   			public void onClick(View v) {
   				
   				//Loading
				if(!isInternetAvailable()){
					showError();				
				}else{					
					web.loadUrl("http://www.game-host.example/report_spy.php");
				}
				
   				//set colors
   				spy.setBackgroundColor(altCol);
   				report.setBackgroundColor(altCol);
   				stats.setBackgroundColor(baseCol);
   				nest.setBackgroundColor(baseCol);
   				battle.setBackgroundColor(baseCol);
   				mess.setBackgroundColor(baseCol);
   				battles.setBackgroundColor(baseCol);
   				notices.setBackgroundColor(baseCol);
   				
   				//titleFlusher
   				updateTitle(0, "ReportSpy");
   			}
   		});
   	    	
	}
		
	/**
	 * Runs every time the activity becomes visible, so coming back to it reloads the main page and
	 * resets the highlight to Stats.
	 */
	@Override
	protected void onStart(){
		
		//Loading page
		if(!isInternetAvailable()){
			showError();				
		}else{
			String url = null;
			try{	//if set, get it
				if(key.isEmpty() == false){
					url = ("http://www.game-host.example/main.php?u=" + key);	
				}else{ //else username/pass
					url = ("http://www.game-host.example/main.php?username=" + userName + "&password=" + password);

				}
			}catch(NullPointerException e){
				url = ("http://www.game-host.example/main.php?username=" + userName + "&password=" + password);
			}
					
			web.loadUrl(url);					
			
			//set colors
			stats.setBackgroundColor(altCol);
			nest.setBackgroundColor(baseCol);
			battle.setBackgroundColor(baseCol);
			mess.setBackgroundColor(baseCol);
			report.setBackgroundColor(baseCol);
			battles.setBackgroundColor(baseCol);
			spy.setBackgroundColor(baseCol);
			notices.setBackgroundColor(baseCol);
			
			//View
			reportButton.setVisibility(View.GONE);
			
			//titleFlusher
			updateTitle(0, "Stats");
		}
		
		// Hidden in both branches, so the report row never stays visible after a restart.
		reportButton.setVisibility(View.GONE);
		
		//showerTimekiller
		if(alreadyShown){
			// Clearing the flag lets a new offline condition show the dialog again.
			alreadyShown = false;
		}

		super.onStart();
	}
	
	
	@Override
	protected void onResume() {
		
		//showerTimekiller
		if(alreadyShown){
			alreadyShown = false;
		}
		super.onResume();
	}
	
	
	@Override
	protected void onPause(){
		
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
	   // Unbinds only once the service has connected, since mService stays null until then.
	   if(mService != null){
		   unbindService(mConnection);
	   }
	   super.onDestroy();
	}
	
	/**
	 * The dialog is created and shown before any check, whatever the request and result codes.
	 */
	@Override
	protected void onActivityResult(int requestCode, int respCode, Intent data) {
		
		//progressBar
		final ProgressDialog pDialog = new ProgressDialog(this);
		pDialog.setMessage("Completing purchase...");
		pDialog.show();
		
	   // Logs respCode under both labels.
	   Log.d("BAMMO", "respCode: " + respCode + " resCode: " + respCode);
		
	   if (requestCode == 1098) {
	      // The response code and signature extras are read, but only the purchase JSON is used
	      // below.
	      data.getIntExtra("RESPONSE_CODE", 0);
	      String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
	      data.getStringExtra("INAPP_DATA_SIGNATURE");
	      
	      // A result other than RESULT_OK is only logged.
	      if (respCode == Activity.RESULT_OK) {
             Log.d("BAMMO", "PURCHASE COMPLETED");
             Log.d("BAMMO", "DATA: " + purchaseData);
             try {
                // Throws JSONException if any required field is missing, so nothing is passed on
                // in that case.
                JSONObject resp = new JSONObject(purchaseData);
                String token = resp.getString("purchaseToken");
                String devPayload = resp.getString("developerPayload");
                String prodId = resp.getString("productId");
                
                // Same fields as the restore path in onPageStarted, but pDialog is passed in
                // instead of null.
                new consumePurchase(token, mService, getPackageName(),
                		prodId, resp.getString("orderId"),
         	     		String.valueOf(resp.getLong("purchaseTime")),
         	     		devPayload,
         	     		String.valueOf(resp.getInt("purchaseState")),
         	     		shared.getString("id", "2"), pDialog, currCode).execute();
                
             } catch (JSONException e) {
				Log.e("BAMMO", "JSON Exception");
			}
	      }else{
	    	  Log.e("BAMMO", "ERROR: " + respCode);
	      }
	   }
	}
	
	/**
	 * Action 1 appends to the current title, and any other value replaces it. For example, with
	 * the title "Stats", updateTitle(1, " X") gives "Stats X". Text containing "<title>" is
	 * replaced by "Battle Ants" in both modes.
	 */
	public void updateTitle(int action, String text){
		//action: 0-> write def. 1->append
		//text is advice;
		
		if(action == 1){
			if(text.contains("<title>")){
				setTitle("Battle Ants");
			}else{
				setTitle(this.getTitle() + text);
			}
		}else{
			if(text.contains("<title>")){
				setTitle("Battle Ants");
			}else{
				setTitle(text);
			}
		}
		
	}
	
	
	
	/**
	 * Back navigates the WebView history instead of leaving the activity, and every other key goes
	 * to the default handler.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		
		 switch(keyCode){
		    
		    case KeyEvent.KEYCODE_BACK:
		      if(web.canGoBack() == true){
		    	  web.goBack();
		    	  WebBackForwardList mList;
		    	  
		    	  mList = web.copyBackForwardList();
		    	  //get previous page history
		    	  if(mList.getCurrentIndex() > 0){
		    		  // Takes the history entry just before the current index, so the highlight or
		    		  // session check below follows that URL.
		    		  String prevUrl = mList.getItemAtIndex(mList.getCurrentIndex()-1).getUrl(); 
		    		  Log.d("BAMMO", "PREVIOUS: " + prevUrl.split("\\?")[0]);
		    		  
	    			  //TITLE == SESSION EXPIRY
	    			  if(prevUrl.contains("TITLE")){
	    				  if(!isInternetAvailable()){
	    					  	web.loadData(htmlError, "text/html", null);
	    						Toast.makeText(this, "Connessione non disponibile", Toast.LENGTH_LONG).show();
	    					}else{

	    						Intent lancia = new Intent("com.quanevex.MAIN");
	    						Toast.makeText(this, "Sessione Scaduta", Toast.LENGTH_LONG).show();
	    						startActivity(lancia);
	    					}
	    			  }else{ //like before
	    				  
	    				  // Otherwise the buttons are re-highlighted to match the earlier page.
	    				  manageButtons(prevUrl);
	    			  }	    		  
		    	  }
		      }else{
		    	// With no history, Back still falls through to return true, so the key is consumed
		    	// and the activity stays open.
		    	break;
		      }
		        break;
		    default:
		        return super.onKeyDown(keyCode, event);
		 }
            return true;
		}
	
	
	
	//Connection Tester
	public boolean isInternetAvailable() {
		// Checks only whether a network is active and connected, not whether the game host can be
		// reached.
		ConnectivityManager connectivityManager 
		     = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		
		// No active network gives a null NetworkInfo, which counts as offline.
		if(activeNetworkInfo != null && activeNetworkInfo.isConnected()){
			return true;
		
		}else{//no connection
		return false;
		}
	}


	
    /*Manages the button highlighting*/
    public void manageButtons(String url){
		//Adjust color matchings with page in new addressing
		//Check If button flagging correspond to the web page

		Log.e("BAMMO","manageButtons invocated");
		// The checks run in priority order, and the first match wins: nest, stats, battle report,
		// messages, notifications, spy report, then battle.
		String[] nestPages = {"magazzino","nido","prison","trap","unit","weapons","challenge"};
		if(isOneContained(url,nestPages)){
			
			//nest
			stats.setBackgroundColor(baseCol);
			nest.setBackgroundColor(altCol);
			battle.setBackgroundColor(baseCol);
			mess.setBackgroundColor(baseCol);
			report.setBackgroundColor(baseCol);
			battles.setBackgroundColor(baseCol);
			spy.setBackgroundColor(baseCol);
			notices.setBackgroundColor(baseCol);
			
			reportButton.setVisibility(View.GONE);
			
		}else{
			// Reached only if no nest keyword matched, so "nido.php" never counts as a stats page.
			String[] statsPages = {"main", "blocks_remove"};
			if(isOneContained(url,statsPages)){
				
				//stats
				stats.setBackgroundColor(altCol);
				nest.setBackgroundColor(baseCol);
				battle.setBackgroundColor(baseCol);
				mess.setBackgroundColor(baseCol);
				report.setBackgroundColor(baseCol);
				battles.setBackgroundColor(baseCol);
				spy.setBackgroundColor(baseCol);
				notices.setBackgroundColor(baseCol);
				
				reportButton.setVisibility(View.GONE);
				
			}else{
				// Checked before the battle list, which contains "battle", so
				// ".../report_battles.php" highlights Report and not Battle.
				if(url.contains("report_battle")){
					//Report
					stats.setBackgroundColor(baseCol);
					nest.setBackgroundColor(baseCol);
					battle.setBackgroundColor(baseCol);
					mess.setBackgroundColor(baseCol);
					report.setBackgroundColor(altCol);
					battles.setBackgroundColor(altCol);
					spy.setBackgroundColor(baseCol);
					notices.setBackgroundColor(baseCol);
					
					reportButton.setVisibility(View.VISIBLE);
					
				}else{
					if(url.contains("message")){
						//Message
						stats.setBackgroundColor(baseCol);
						nest.setBackgroundColor(baseCol);
						battle.setBackgroundColor(baseCol);
						mess.setBackgroundColor(altCol);
						report.setBackgroundColor(baseCol);
						battles.setBackgroundColor(baseCol);
						spy.setBackgroundColor(baseCol);
						notices.setBackgroundColor(baseCol);
						
						reportButton.setVisibility(View.GONE);
						
					}else{
						// This branch and the spy-report branch leave the report row's visibility
						// as it is.
						if(url.contains("notification")){
							//Notifications
							stats.setBackgroundColor(baseCol);
							nest.setBackgroundColor(baseCol);
							battle.setBackgroundColor(baseCol);
							mess.setBackgroundColor(baseCol);
							report.setBackgroundColor(altCol);
							battles.setBackgroundColor(baseCol);
							spy.setBackgroundColor(baseCol);
							notices.setBackgroundColor(altCol);
						}else{
							if(url.contains("report_spy")){
								//report spy
								stats.setBackgroundColor(baseCol);
								nest.setBackgroundColor(baseCol);
								battle.setBackgroundColor(baseCol);
								mess.setBackgroundColor(baseCol);
								report.setBackgroundColor(altCol);
								battles.setBackgroundColor(baseCol);
								spy.setBackgroundColor(altCol);
								notices.setBackgroundColor(baseCol);
							
							}else{
								// "spy" is in this list, so report_spy must be tested first.
								// ".../report_spy.php" fails every earlier test until "report_spy"
								// matches, and Spy is highlighted. A URL matching no list changes
								// nothing.
								String[] battlePages = {"battle", "blocks_create", "falseflag",
										"intelligence", "news", "propaganda", "queen", "rankings",
										"spy", "stats", "support", "transfer"};
								if(isOneContained(url,battlePages)){
										//battle fakeActivity
										stats.setBackgroundColor(baseCol);
										nest.setBackgroundColor(baseCol);
										battle.setBackgroundColor(altCol);
										mess.setBackgroundColor(baseCol);
										report.setBackgroundColor(baseCol);
										battles.setBackgroundColor(baseCol);
										spy.setBackgroundColor(baseCol);
										notices.setBackgroundColor(baseCol);
										
										reportButton.setVisibility(View.GONE);
										
								}
							}
						}
					}
				}
			}
		}

      }
    
    
    /* Loads Error page and show Alert Dialog */
	public void showError(){

		// Loading the local page replaces whatever the WebView showed, and its data URL is
		// excluded from the offline checks in the page callbacks.
		web.loadData(htmlError, "text/html", null);						
		
		//Indicate missing
		wasMissing = true;
		
		//upadateTitle
		updateTitle(0, "Battle Ants");
		
		//Dialog alert
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("Please Check Network Connection");
		alert.setMessage("No network connection");

		// Both buttons only dismiss the dialog; neither one retries loading.
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface v, int whichButton){

				v.dismiss();
			}

		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface v, int whichButton){

				v.dismiss();
			}
		});
		
		// Only the dialog is throttled: the error page and title are set on every call.
		if(alreadyShown == false){
			alert.show();
			alreadyShown = true;
		}
	}//showError()
	
    /**
     * Plain substring match, returning true at the first element found in url; an empty array
     * returns false.
     */
    public boolean isOneContained(String url, String[] arr) {

    	
        for(int i = 0; i < arr.length; i++){
        	if(url.contains(arr[i])) return true;
        }
        
        return false;
    }

	
	
}//close
