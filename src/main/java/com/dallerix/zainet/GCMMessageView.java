/*
 * Shows the "message" string extra of the launching intent in the messageview layout's text view;
 * nothing else is read or kept.
 */
package com.dallerix.zainet;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class GCMMessageView extends Activity {
	
	TextView txtmsg;
	String message;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.messageview);

		message = getIntent().getStringExtra("message");
        
        txtmsg = (TextView)findViewById(R.id.message);
        txtmsg.setText(message);
        
    }

}
