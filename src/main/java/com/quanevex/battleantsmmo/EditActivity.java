/*
 * Lets the user change the account name, password and email. On creation the name field is filled
 * from the stored "user" value in "Prefs". The save button hands the four fields, with the stored
 * "id", to updateNewAccount, which sends them to the server and, on success, writes the new values
 * back to "Prefs" and calls lancia() here.
 */
package com.quanevex.battleantsmmo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import valvadex.ai_micheleagosteo.BattleAnts.R;

public class EditActivity extends Activity {

	EditText user, psw1, psw2, email;
	SharedPreferences shared;
	SharedPreferences.Editor edit;
	
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 setContentView(R.layout.activity_edit);
		 
		 shared = getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		 edit = shared.edit();
		 
		 user = (EditText) findViewById(R.id.editText2);
		 psw1 = (EditText) findViewById(R.id.editText1);
		 psw2 = (EditText) findViewById(R.id.editText3);
		 email = (EditText) findViewById(R.id.editText4);
		  
		 user.setText(shared.getString("user", ""));
		 
		 Button save = (Button) findViewById(R.id.button1);
		 save.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.d("TAGGG","usr:"+user.getText().toString().equals(""));
				
					   // If any of the four fields is empty, a toast is shown and no request is
					   // sent, so updateNewAccount only ever gets non-empty input from this
					   // screen.
					   if ( (user.getText().toString().equals("")  || psw1.getText().toString().equals("") ||
							 psw2.getText().toString().equals("") || email.getText().toString().equals("") ))
						   { Toast.makeText(EditActivity.this, "Please Supply All Fields!", Toast.LENGTH_SHORT).show(); }
					   else
						   {
						     new updateNewAccount(user.getText().toString(),
								   psw1.getText().toString(), psw2.getText().toString(),
								   email.getText().toString(), shared.getString("id", ""),  EditActivity.this, null).execute();
						   }
			}
		});
	 }
	 
	 /**
	  * Called by updateNewAccount only after a reply with code 200. It starts the next activity by
	  * intent action and does not finish this one.
	  */
	 public void lancia() {
		 Intent intent = new Intent("com.quanevex.MAIN");
			
		 startActivity(intent);
	}
 	
}
