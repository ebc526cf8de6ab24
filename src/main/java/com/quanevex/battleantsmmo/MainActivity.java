/*
 * Runs the start screen. On creation it copies account details once from the older TinyDB1
 * preference file into "Prefs". It then wires buttons that clear the stored login, start other
 * activities by intent action, log in by name, or recheck the stored credentials. Two seconds
 * after each start a delayed task calls started(), which picks the logged-in or login panel from
 * the "recovered", "confirmed" and "stUser" keys and fetches a fresh account when none is stored.
 */
package com.quanevex.battleantsmmo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import valvadex.ai_micheleagosteo.BattleAnts.R;

public class MainActivity extends Activity 
{
	RelativeLayout alreadyLogged;
	RelativeLayout login;
	LinearLayout main;
	SharedPreferences shared;
	SharedPreferences.Editor edit;
	EditText userField;
	Handler handler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		login = (RelativeLayout) findViewById(R.id.notAlreadyLogged);
		alreadyLogged = (RelativeLayout) findViewById(R.id.alreadyLogged);
		
		userField = (EditText) findViewById(R.id.editText1);
		Button loginBtn = (Button) findViewById(R.id.button1);
		Button editBtn = (Button) findViewById(R.id.button3);
		
		Button switcher = (Button) findViewById(R.id.button4);
		Button unlog = (Button) findViewById(R.id.button5);
		Button unlog2 = (Button) findViewById(R.id.button2);
		Button switch2 = (Button) findViewById(R.id.button6);
		
		main = (LinearLayout) findViewById(R.id.mainLayout);
		shared = getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		edit = shared.edit();
		
		Log.d("BAMMO","ID: "+shared.getString("id", "CIAO"));
		Log.d("BAMMO","COF: "+shared.getString("confirmed", "CIAO"));
		
		// getOld becomes true only if every read below finishes without throwing. A missing key
		// reads as the text "null", which the test further down treats as no old account.
		boolean getOld = false;
		String oldName = null;
		String oldID = null;
		String oldMail = null;
		String oldPassword="";
		edit.apply();
		
		try
		{	
			SharedPreferences oldShared = getSharedPreferences("TinyDB1",Context.MODE_PRIVATE);
		
			oldName =oldShared.getString("username","null").replaceAll("\"", ""); 
			oldID = oldShared.getString("id","null").replaceAll("\"", "");
			oldMail = oldShared.getString("email","null").replaceAll("\"", "");
			oldPassword = oldShared.getString("password","null").replaceAll("\"", "");
			
			Log.d("BAMMO","User: "+oldName);
			Log.d("BAMMO","ID: "+oldID);
			Log.d("BAMMO","Mail: "+oldMail);
		
			getOld = true;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			Log.e("BAMMO", ex.toString());
		}
		
		 // The copy runs at most once, because it sets "recovered" to "true" and so fails this
		 // test on later launches. Both the plain keys and the st-prefixed keys get the old
		 // values, and the account counts as confirmed.
		 if(getOld && shared.getString("recovered", "false").equals("false") && !oldName.equals("null"))
		 {
			 Log.e("BAMMO", "Getting old");
			 edit.putString("user", oldName);
		     edit.putString("email", oldMail);
		     edit.putString("password", oldPassword);
		     edit.putString("id", oldID);
				
		     edit.putString("stUser", oldName);
		     edit.putString("stEmail", oldMail);
		     edit.putString("stId", oldID);
		     edit.putString("stPassword", oldPassword);
		     edit.putString("confirmed", "true");
		     edit.putString("recovered", "true");
		     edit.apply();
		 }
			
		// Clears the current login: "id" becomes the text "null", "confirmed" becomes "false",
		// "user" becomes "none", and email and password become empty. The st-prefixed keys and
		// "recovered" are not touched, so started() still shows the logged-in panel while
		// "recovered" is "true".
		unlog.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					SharedPreferences.Editor edit = shared.edit();
					edit.putString("id", "null");
					edit.putString("confirmed", "false");
					edit.putString("user", "none");
					edit.putString("email", "");
					edit.putString("password", "");
					edit.apply();
					Log.d("BAMMO","UnLogged: "+shared.getString("id", "ciao"));
				} 
			});
			
		// Performs the same reset as the first unlog button.
		unlog2.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					SharedPreferences.Editor edit = shared.edit();
					edit.putString("id", "null");
					edit.putString("confirmed", "false");
					edit.putString("user", "none");
					edit.putString("email", "");
					edit.putString("password", "");
					edit.apply();
					Log.d("BAMMO","UnLogged: "+shared.getString("id", "ciao"));
				} 
			});
			
		editBtn.setOnClickListener( new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
		 	{
				Intent lancia = new Intent("com.quanevex.EDIT");
				startActivity(lancia);
			}
		});
			
		switcher.setOnClickListener( new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					Intent lancia = new Intent("com.quanevex.SWITCH");
					startActivity(lancia);
				}
			});
						
		switch2.setOnClickListener( new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					Intent lancia = new Intent("com.quanevex.SWITCH");
					startActivity(lancia);
				}
			});
		
		// Example with stUser "A" and user "B". Typing "A" confirms and calls lancia(), then,
		// since "A" differs from "B", also sends an update that stores "A". Typing "B" confirms
		// through the last branch. Typing "C" only sends the update.
		loginBtn.setOnClickListener(new View.OnClickListener() 
			{		
				@Override
				public void onClick(View v) 
				{
					if ( userField.getText().toString().equals( shared.getString("stUser", "null") ) ) //LOGIN 1 account
					{
						edit.putString("confirmed", "true");
						edit.apply();
						lancia();
					}
					
					// The stored password fills both password fields of the update. If there is no
					// "user" key, getString returns null; equals(null) is false, so the update is
					// sent.
					if ( !userField.getText().toString().equals( shared.getString("user", null) ) ) //Update user (login 2 account)
					{
						new updateNewAccount(userField.getText().toString(),
								  shared.getString("password", ""), shared.getString("password", ""),
								  shared.getString("email", ""), shared.getString("id", ""),  null, MainActivity.this).execute();
					}
					else if ( !userField.getText().toString().equals( shared.getString("stUser", "null") ) ) //not launched above
					{
						edit.putString("confirmed", "true");
						edit.apply();
						lancia();
					}
				}
			});
			
			// Tapping the main layout reruns the server login with the stored "user" and
			// "password". On success loginCheck saves the reply and calls lancia().
			main.setOnClickListener( new View.OnClickListener() 
			{				
				@Override
				public void onClick(View v) 
				{
					new loginCheck(shared.getString("user", ""), shared.getString("password", ""), null, MainActivity.this).execute();	
				}
			});	
	}
	
	
	public void lancia()
	{
		Intent lancia = new Intent("com.quanevex.SEC");
		startActivity(lancia);
	}
	
	@Override
	protected void onStart() {
		// onStart runs on the main thread, so this Handler posts started() there, where it may
		// change views safely.
		handler = new Handler();
		handler.postDelayed(  new Runnable() {
		    @Override
		    public void run() {
		        started();
		    }
		}, 2000);
		
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		// Removing every pending callback keeps started() from firing after the activity has
		// stopped, for example when the user leaves within the two seconds.
		handler.removeCallbacksAndMessages(null);
		super.onStop();
	}

	
	
	/**
	 * The order of the checks matters: "recovered" is tested before "confirmed", and a new account
	 * is requested only when neither is "true" and "stUser" is absent. getNewAccount only fills
	 * userField with the new name, so the panels stay as set here until the next start.
	 */
	public void started()
	{
		Log.d("BAMMO","Started called");
		if( shared.getString("recovered", "false").equals("true"))
		 {
			 login.setVisibility(View.GONE);
			 alreadyLogged.setVisibility(View.VISIBLE);	 
		 }
		 else if( shared.getString("confirmed", "false").equals("true"))
		 {
			 login.setVisibility(View.GONE);
			 alreadyLogged.setVisibility(View.VISIBLE);
		 }
		   else if( shared.getString("stUser", "null").equals("null"))
		   {
		    //Get NEW ACCOUNT
			   	new getNewAccount(userField, MainActivity.this).execute();
			   
				alreadyLogged.setVisibility(View.GONE);
				login.setVisibility(View.VISIBLE);
		   }
		   else 
		   {
			   userField.setText(shared.getString("stUser", "null"));
			   alreadyLogged.setVisibility(View.VISIBLE);
			   login.setVisibility(View.GONE);
		   }
		
		Log.d("BAMMO","ID: "+shared.getString("id", "CIAO"));
		Log.d("BAMMO","COF: "+shared.getString("confirmed", "CIAO"));
	}
}
