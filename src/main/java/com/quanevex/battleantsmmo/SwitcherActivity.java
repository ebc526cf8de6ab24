/*
 * Sign-in screen for another account: the login button passes both fields' current text, this
 * activity and null to loginCheck. lancia starts whatever activity answers the action
 * com.quanevex.SEC, the screen AccountTest.switchAccount expects after a correct password.
 */
package com.quanevex.battleantsmmo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import valvadex.ai_micheleagosteo.BattleAnts.R;

public class SwitcherActivity extends Activity {

	EditText user, psw;
	
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 setContentView(R.layout.activity_switcher);
		 
		 user = (EditText) findViewById(R.id.editText1);
		 psw = (EditText) findViewById(R.id.editText2);
		 
		 Button login = (Button) findViewById(R.id.button1);
		 login.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The text is read at click time, not in onCreate, so edits made after the screen
				// opens are what gets sent.
				new loginCheck(user.getText().toString(), psw.getText().toString(), SwitcherActivity.this, null).execute();
			}
		});
	 }
	 
	 public void lancia() {
		 Intent intent = new Intent("com.quanevex.SEC");
			
		 startActivity(intent);
	}
 	
}
