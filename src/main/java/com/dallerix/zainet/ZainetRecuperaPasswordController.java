/*
 * Builds a password-recovery screen from a layout, and on OK checks the e-mail locally, then sends
 * it with the app id to the helper endpoint on a background thread. The loader shows while the
 * request runs. The reply decides between a success message with dismiss, the server's error text,
 * or a generic connection error.
 */
package com.dallerix.zainet;

import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evsano.MandraActivity;
import com.evsano.ViewController;
import com.evsano.utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ZainetRecuperaPasswordController extends ViewController {

	private TextView m_emailEdt;
	private ProgressBar m_loader;
	private Button m_okButton;
	
	public ZainetRecuperaPasswordController(MandraActivity activity) {
		super(activity);
		
		setTitle("Login");
		getNavigationItem().setHidesBackButton(true);
		
		LayoutInflater inflater = m_activity.getLayoutInflater();
		View mainView = inflater.inflate(R.layout.zainet_recuperapassword, null);
		
		m_emailEdt = (TextView) mainView.findViewById(R.id.emailEdt);
		
		m_loader = (ProgressBar) mainView.findViewById(R.id.loader);
		m_loader.setVisibility(View.GONE);
		
		m_okButton = (Button) mainView.findViewById(R.id.okBtn);
		m_okButton.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {okBtnClick();} });
		
		m_view.addView(mainView);
		
	}
	
	private void okBtnClick(){
		
		hideVirtualKeyboard();
		
		final String email = m_emailEdt.getText().toString();

		
		
		// An invalid address stops here, before the loader is shown or any request is made.
		if (!utils.isValidEmail(email)){
			App.showErrorMsg("L'indirizzo e-mail inserito non è valido");
			return;
		}
		
		m_loader.setVisibility(View.VISIBLE);
		
		AsyncTask<Void, Void, Void> ast = new AsyncTask<Void, Void, Void>(){

			// Written on the background thread and read in onPostExecute, which AsyncTask runs
			// after doInBackground returns; it stays null when getJSON returns null.
			private JSONObject json;
			
			@Override
			protected Void doInBackground(Void... params) {
				
				Map<String, String> args = new HashMap<String, String>();
				args.put("app_id", utils.getAppId(m_activity));
				args.put("email", email);
				
				json = utils.getJSON(constants.APP_HELPERURL + "recuperapassword", args);
				
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				
				m_loader.setVisibility(View.GONE);
				
				// Success needs status exactly OK, and a server msg replaces the default text. A
				// reply with errormsg shows that text, and anything else, including a null reply,
				// shows the connection error while the screen stays open.
				if (json != null && json.optString("status","").equals("OK")){
					String msg = "Ti è stata inviata una mail con le istruzioni per il ripristino della password";
					if (json.has("msg")) msg = json.optString("msg");
					
					App.showMsg(msg);
					
					dismiss();
				}
				else if (json != null && json.has("errormsg")){
					App.showErrorMsg(json.optString("errormsg"));
				}
				else{
					App.showMsg(getString(R.string.server_connection_error));
				}
			}
			
		};
		ast.execute();
		
	}

}
