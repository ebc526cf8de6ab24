/*
 * Checks a user name and password against the server off the main thread and, on success, makes
 * them the current login. The constructor takes the preferences from whichever activity is given
 * and computes the device's time-zone offset, which is sent with the credentials. A JSON reply
 * with code 200 keeps the email, id and key. onPostExecute writes them, with the given name and
 * password, into "Prefs", sets "confirmed" to "true" and calls that activity's lancia(). A failure
 * shows the server's message or a generic network toast.
 */
package com.quanevex.battleantsmmo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class loginCheck extends AsyncTask<Void, Void, Void> 
{
	String error;
	String resp;
	String user;
	String password;
	String email;
	String id;
	String key;
	boolean wellDone = false;
	
	SharedPreferences shared;
	SharedPreferences.Editor edit;
	SwitcherActivity switcherActivity;
	MainActivity mainActivity;
	String tmz;
	
	public loginCheck(String usr, String psw, SwitcherActivity context, MainActivity firstLog) 
	{
		user = usr;
		password = psw;
		
		switcherActivity = context;
		mainActivity = firstLog;
		
		// At least one activity must be given, since edit is taken from shared right after and
		// shared stays null otherwise. If both are given, MainActivity's preferences are read last
		// and used.
		if (switcherActivity != null)
			shared = switcherActivity.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		if (mainActivity != null)
			shared = mainActivity.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		
		edit = shared.edit();
		
		Calendar cld = Calendar.getInstance();
		long offset = TimeZone.getDefault().getOffset(cld.getTimeInMillis());
		// Gives the offset in hours as a decimal. For UTC+5:30, 19800000 ms becomes 19800 s, then
		// 5.5, sent as "5.5". A zone behind UTC gives a negative value such as "-3.0". getOffset
		// includes daylight saving at the current time.
		tmz = String.valueOf(offset / 1000.0 / 3600.0);
	}

	// Query parameters are URL-encoded so that special characters cannot alter the request
	private static String encode(String value)
	{
		try
		{
			// String.valueOf turns a null argument into the text null, so a missing value is sent
			// as that text instead of failing.
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			return String.valueOf(value);
		}
	}

	@Override
	protected Void doInBackground(Void... params) 
	{	
		String url ="http://battleants.example/registerJson.php?login=1" +
				 "&username="+encode(user)+"&password="+encode(password)+"&timezone="+tmz;
		
		HttpURLConnection con;
		BufferedReader in;
		String inputLine;
		StringBuffer response;
	    
		// Java forces the catch order below: UnknownHostException must precede IOException, and
		// ArrayIndexOutOfBoundsException must precede RuntimeException, because each is a subclass
		// of the later one.
		try 
		{
			URL obj = new URL(url);
			con = (HttpURLConnection) obj.openConnection();
			con.setRequestMethod("GET");
		
			   in = new BufferedReader(new InputStreamReader(con.getInputStream()));
			   response = new StringBuffer();
			   while ((inputLine = in.readLine()) != null) 
			   {
				response.append(inputLine);
			   }
			   in.close();
			   
			   // The response carries the account key, so it is not logged
			   String out = response.toString();
			   resp = out;
			   	
				JSONObject json = new JSONObject(out);
				if(json.getInt("code") == 200)
				{
					wellDone = true;
					email = json.getString("email");
					id = json.getString("id");
					key = json.getString("key");
				}
			   else {
				   wellDone = false;
				   error = json.getString("responseContent");
			   }
		   
			} catch(JSONException e)
			{
				Log.e("ACCOUNT", "JSON EXCEPTION"+e.toString());
				e.printStackTrace();
			}catch (UnknownHostException e) { Log.e("BAMMO", "Unknown Host");  e.printStackTrace(); } 
			catch (IOException e) { Log.e("BAMMO", "Exception"+e.toString());  e.printStackTrace(); }
		 catch(ArrayIndexOutOfBoundsException e) { wellDone = false; }
		 catch(RuntimeException e) { wellDone = false; }
		return null;
	}
	
	@Override
    protected void onPostExecute(Void result) 
	{
		if(wellDone)
		{
		
			// The st-prefixed keys are left alone, so only the current login changes.
			edit.putString("email", email);
			edit.putString("user", user);
			edit.putString("id", id);
			edit.putString("password", password);
			edit.putString("confirmed", "true");
			
			try
			{
				edit.putString("key", key);
			}
			catch(Exception e)
			{
				Log.e("ACCOUNT", "Exception key:"+e.toString());
			}
			
			edit.apply();
			   // Both checks run, so if both activities were given, both lancia() calls happen.
			   if (switcherActivity != null)
			    switcherActivity.lancia();
			   if (mainActivity != null)
				   mainActivity.lancia();
		}
		else
		{
			try 
			{
				// The toast uses whichever activity was given. A reply with no responseContent and
				// a network failure both leave error null and reach the catch below, which shows
				// "Network error!".
				Context ctx = (switcherActivity != null) ? switcherActivity: mainActivity;
				if(error != null)
				 Toast.makeText(ctx, error, Toast.LENGTH_LONG).show();
				else
					throw new NullPointerException();
			}
			catch(NullPointerException e)
			{
				Context ctx = (switcherActivity != null) ? switcherActivity: mainActivity;
				 Toast.makeText(ctx, "Network error!", Toast.LENGTH_LONG).show();
			}
		}
		
	}
	
}
