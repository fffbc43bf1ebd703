/*
 * Collects a contributor request: name, contact and school details, free notes and three
 * collaboration checkboxes. The constructor inflates the form, caches its fields and wires the OK
 * button to okBtnClick. okBtnClick validates the fields, then posts them off the main thread and
 * shows the loader until the answer arrives. On an "OK" status the form is cleared through reset
 * and a confirmation is shown; otherwise an error message is shown.
 */
package com.dallerix.zainet;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evsano.JSONObjectEx;
import com.evsano.MandraActivity;
import com.evsano.ViewController;
import com.evsano.utils;

import java.util.HashMap;

public class ZainetCollaboraController extends ViewController {
			
	public ZainetCollaboraController(MandraActivity _activity) {
		super(_activity);
		
		// Inflating into m_view is what lets the findViewById lookups below find the form fields.
		inflate(R.layout.zainet_collabora,m_view);	
		
		m_loader = (ProgressBar)m_view.findViewById(R.id.loader);
		
	    m_nomeEdt = ((TextView)m_view.findViewById(R.id.nomeEdt));
	    m_cognomeEdt = ((TextView)m_view.findViewById(R.id.cognomeEdt));
	    m_emailEdt = ((TextView)m_view.findViewById(R.id.emailEdt));
	    m_istitutoEdt = ((TextView)m_view.findViewById(R.id.scuolaEdt));
	    m_localitaEdt = ((TextView)m_view.findViewById(R.id.comuneEdt));
	    m_classeEdt = ((TextView)m_view.findViewById(R.id.classeEdt));
	    m_noteEdt = ((TextView)m_view.findViewById(R.id.noteEdt));
	    
	    Button okBtn = ((Button)m_view.findViewById(R.id.okBtn));
	    okBtn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				okBtnClick();
			}
		});
	    
	    m_zainetChk = (CheckBox)m_view.findViewById(R.id.zainetChk);
	    m_looksmartChk = (CheckBox)m_view.findViewById(R.id.looksmartChk);
	    m_giornalinoChk = (CheckBox)m_view.findViewById(R.id.giornalinoChk);
	    	    	    
	    // The loader stays hidden until a request is in flight.
	    m_loader.setVisibility(View.INVISIBLE);
	}

	
	public void okBtnClick() {
		// Values are trimmed, so a field holding only spaces counts as blank.
		final String nome = m_nomeEdt.getText().toString().trim();
		final String cognome = m_cognomeEdt.getText().toString().trim();
		final String email = m_emailEdt.getText().toString().trim();
		final String comune = m_localitaEdt.getText().toString().trim();
		final String classe = m_classeEdt.getText().toString().trim();
		final String scuola = m_istitutoEdt.getText().toString().trim();
		final String note = m_noteEdt.getText().toString().trim();
				
		// Checks run in this order, and only the first failure is shown; notes and checkboxes are
		// optional.
		if (utils.isBlank(nome)) {
			showErrorMsg("Scrivi il tuo nome");
			return;
		} else if (utils.isBlank(cognome)) {
			showErrorMsg("Scrivi il tuo cognome");
			return;
		} else if (utils.isBlank(email)) {
			showErrorMsg("Scrivi il tuo indirizzo e-mail");
			return;			
		} else if (!utils.isValidEmail(email)) {
			showErrorMsg("Scrivi un indirizzo email valido");
			return;
		} else if (utils.isBlank(scuola)) {
			showErrorMsg("Scrivi il nome della tua scuola");
			return;
		} else if (utils.isBlank(comune)) {
			showErrorMsg("Scrivi il comune della tua scuola");
			return;
		} else if (utils.isBlank(classe)) {
			showErrorMsg("Per favore indica la classe che frequenti");
			return;
		}
		
		// Each checkbox is sent as "1" when ticked and "0" otherwise.
		final HashMap<String,String> params = new HashMap<String,String>();
		params.put("nome",nome);
		params.put("cognome",cognome);
		params.put("email",email);		
		params.put("istituto",scuola);
		params.put("istituto_localita",comune);
		params.put("classe",classe);
		params.put("note",note);			
		params.put("collaborazione_zainet",m_zainetChk.isChecked() ? "1" : "0");
		params.put("collaborazione_looksmart",m_looksmartChk.isChecked() ? "1" : "0");
		params.put("collaborazione_giornalini",m_giornalinoChk.isChecked() ? "1" : "0");		
		
		// onPostExecute hides the loader again whatever the outcome.
		m_loader.setVisibility(View.VISIBLE);
		
		new AsyncTask<Void, Void, JSONObjectEx>() {
			
			@Override
			protected JSONObjectEx doInBackground(Void... arg0) {						
				// Runs off the main thread; a null result is treated as no connection to the
				// server.
				return utils.getJSON(constants.APP_HELPERURL + "inviarichiestacollaborazione", params);
			}

			@Override
			protected void onPostExecute(JSONObjectEx result) {
				m_loader.setVisibility(View.INVISIBLE);
				
				if (result == null) {
					App.getInstance().showServerConnectionError();
				} else {				
					String status = result.optString("status","");
					
					// Any status other than exactly "OK", including a missing one, is a failure;
					// the server's errormsg is shown when present, otherwise a generic message.
					if (status == null || !status.equals("OK")) {
						String errormsg = result.optString("errormsg", null);
						if (utils.isNotBlank(errormsg))
							showErrorMsg(errormsg);
						else
							showErrorMsg("Errore di comunicazione con il server");
					} else {
						// The form is cleared only on success, so after an error the user can send
						// again without retyping.
						reset();
						
						new AlertDialog.Builder(m_activity)
						    .setTitle("Invio ok")
						    .setMessage("La tua richiesta è stata inviata alla redazione")
						    .setNeutralButton("OK", null)
						    .show();
					}										
				}				
			}
		}.execute();				
	}
	
	public void reset() {
		m_nomeEdt.setText("");
		m_cognomeEdt.setText("");
		m_emailEdt.setText("");
		m_istitutoEdt.setText("");
		m_localitaEdt.setText("");
		m_classeEdt.setText("");
		m_noteEdt.setText("");
		m_zainetChk.setChecked(false);
		m_looksmartChk.setChecked(false);
		m_giornalinoChk.setChecked(false);		
	}
	
	
	private TextView m_nomeEdt;
	private TextView m_cognomeEdt;
	private TextView m_emailEdt;
	private TextView m_istitutoEdt;
	private TextView m_localitaEdt;
	private TextView m_classeEdt;
	private TextView m_noteEdt;
	
	
	private ProgressBar m_loader;
	
	private CheckBox m_zainetChk;
	private CheckBox m_looksmartChk;	
	private CheckBox m_giornalinoChk;	
}
