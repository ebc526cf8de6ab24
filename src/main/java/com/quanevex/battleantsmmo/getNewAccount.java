/*
 * Asks the server to create a new account, off the main thread, and stores it. On a JSON reply
 * with code 200, the name, email, id and password go into "Prefs" under both the plain keys and
 * the st-prefixed keys, along with "key" and with "confirmed" set to "true". Any other code keeps
 * the server's responseContent as the error. onPostExecute then puts the new name into the given
 * EditText and shows a toast if the request failed.
 */
package com.quanevex.battleantsmmo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

public class getNewAccount extends AsyncTask<Void, Void, Void> 
{
	EditText user;
	String username;
	/**
	 * Stays false unless the reply had code 200. Together with error, it decides which toast
	 * onPostExecute shows.
	 */
	boolean wellDone = false;
	String error;
	Context ctx;
	
	SharedPreferences shared;
	SharedPreferences.Editor edit;
	
	public getNewAccount(EditText user, Context context) 
	{
		this.user = user;
		shared = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		edit = shared.edit();
		this.ctx = context;
	}

	@Override
	protected Void doInBackground(Void... params) 
	{	
		String url = "http://battleants.example/registerJson.php?new=1";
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
			   
			   // The response carries the new password and key, so it is not logged
			   String out = response.toString();
			   
			   JSONObject json;
				try 
				{
					json = new JSONObject(out);
					if(json.getInt("code") == 200)
					{
						wellDone = true;
						username = json.getString("username");
						
						edit.putString("email", json.getString("email"));
						edit.putString("user", json.getString("username"));
						edit.putString("id", json.getString("id"));
						edit.putString("password", json.getString("password"));
						
						edit.putString("stEmail", json.getString("email"));
						// Writing "stUser" here means that on later starts MainActivity.started()
						// finds it and no longer asks for a new account.
						edit.putString("stUser", json.getString("username"));
						edit.putString("stPassword", json.getString("password"));
						edit.putString("stId", json.getString("id"));
						edit.putString("key", json.getString("key"));
						
						edit.putString("confirmed", "true");
						edit.apply();
					}
					else { error = json.getString("responseContent"); }
				} catch (JSONException e) 
				{
					Log.e("ACCOUNT", "JSON EXCEPTION:"+e.toString());
					e.printStackTrace();
				}
			   
			   Log.d("BAMMO","ID: "+shared.getString("id", "CIAO"));
			   
			} catch (UnknownHostException e) { Log.e("BAMMO", "Unknown Host");  e.printStackTrace(); } 
			catch (IOException e) { Log.e("BAMMO", "Exception"+e.toString());  e.printStackTrace(); }
		return null;
	}
	
	@Override
    protected void onPostExecute(Void result) 
	{
		user.setHint("");
		// On failure username is still null, which the EditText shows as empty text.
		user.setText(username);
		try 
		{
			Log.i("BAMMO", "getError:"+error+" wellDone:"+wellDone);
			if (error != null && !wellDone)
		   		 Toast.makeText(ctx, error, Toast.LENGTH_LONG).show();
			
			// Having neither success nor a server message means no usable reply arrived, from a
			// network or JSON failure. Throwing into the catch below reuses the generic "Network
			// error!" toast.
			if(!wellDone && error == null)
				throw new NullPointerException();
		}
		catch(NullPointerException e)
		{
			Toast.makeText(ctx, "Network error!", Toast.LENGTH_LONG).show();	
		}
		
	}
}
