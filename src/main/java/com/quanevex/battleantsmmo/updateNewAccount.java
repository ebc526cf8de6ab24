/*
 * Sends new account details (name, two password fields, email and id) to the server off the main
 * thread and, when the JSON reply has code 200, saves them as the current login. EditActivity
 * starts it with user input, and MainActivity starts it with the stored password in both password
 * fields. The constructor reads "Prefs" from whichever activity is given, preferring EditActivity.
 * On success onPostExecute writes four keys and calls lancia() on the caller. Otherwise it shows
 * the server's message or a generic network toast.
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

import org.json.JSONException;
import org.json.JSONObject;

public class updateNewAccount extends AsyncTask<Void, Void, Void> 
{
	EditActivity editActivity;
	MainActivity mainActivity;
	String username, password, password2, email, id;
	String resp;
	boolean wellDone = false;
	
	SharedPreferences shared;
	SharedPreferences.Editor edit;
	String error;
	
	public updateNewAccount(String name, String password,String password2,
							String email, String id, EditActivity ed, MainActivity m) 
	{
		this.username = name;
		this.password = password;
		this.password2 = password2;
		this.email = email;
		this.id = id;
		this.editActivity = ed;
		this.mainActivity = m;
		
		// When editActivity is null, mainActivity must not be null, or reading its preferences
		// throws.
		if(editActivity != null)
			shared = editActivity.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		else
			shared = mainActivity.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		
		edit = shared.edit();
	}

	// Query parameters are URL-encoded so that special characters cannot alter the request
	private static String encode(String value)
	{
		try
		{
			// String.valueOf turns a null argument into the text null, so a missing id or email is
			// sent as that text instead of failing.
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
		String post="";
		
		post+="username="+encode(username);
		post+="&password="+encode(password);
		post+="&email="+encode(email);
		post+="&password2="+encode(password2);
		post+="&id="+encode(id);
		
		String url ="http://battleants.example/registerJson.php?update=1&"+post;
		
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
			   Log.d("BAMMO", "RESP: "+out);
			   resp = out;
			   	
				JSONObject json = new JSONObject(out);
			   // Any code other than 200 keeps responseContent as the message. A reply that is not
			   // JSON, or lacks these fields, leaves wellDone false and error null.
			   if(json.getInt("code") == 200)
			    wellDone = true;
			   else
				   error = json.getString("responseContent");
			
		    } catch(JSONException e)
		    {
			  Log.e("ACCOUNT", "JSON EXCEPTION"+e.toString());
			  e.printStackTrace();
		    }catch (IOException e) { Log.e("BAMMO", "Exception");  e.printStackTrace(); }
		return null;
	}
	
	@Override
    protected void onPostExecute(Void result) 
	{
		if(wellDone)
		{
			   // Only these four keys change: "id" and the st-prefixed keys keep their values, and
			   // password2 is not stored.
			   edit.putString("confirmed", "true");
			   edit.putString("user", username);
			   edit.putString("password", password);
			   edit.putString("email", email);
			   edit.apply();
			   if (editActivity != null)
			     editActivity.lancia();
			   if (mainActivity != null)
				 mainActivity.lancia();
		}
		else
		{
			Log.i("BAMMO", "Error:"+error);
			if( error != null)
			{
				// The toast context is EditActivity when it was given, otherwise MainActivity,
				// matching the choice made in the constructor.
				Context ctx = (editActivity != null) ? editActivity: mainActivity;
		   		 Toast.makeText(ctx, error, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText((editActivity != null) ? editActivity: mainActivity, "Network error!", Toast.LENGTH_LONG).show();
		}
		
		
	}
}
