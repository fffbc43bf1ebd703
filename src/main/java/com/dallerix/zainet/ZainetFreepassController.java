/*
 * Lets the user enter and activate a freepass code. The constructor prefills any stored code and
 * shows either the entry form or the activated label. The button checks for a blank entry and
 * sends the code to the helper endpoint in the background. Back on the main thread, an OK result
 * saves the code, dismisses the screen and notifies the delegate; any other result shows an error.
 */
package com.dallerix.zainet;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evsano.JSONObjectEx;
import com.evsano.MandraActivity;
import com.evsano.SimpleAsyncTask;
import com.evsano.ViewController;
import com.evsano.utils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class ZainetFreepassController extends ViewController
{


    private EditText m_freepassEdt;
    private View m_activateView;
    private TextView m_freepassactivatedLbl;
    private final TextView m_errorLbl;
    private Button m_attivaBtn;
    private final ProgressBar m_loader;
    /**
     * Held weakly, so the controller does not keep its delegate alive. A collected or unset
     * delegate simply gets no callback.
     */
    private WeakReference<ZainetFreepassControllerDelegate> m_delegate;

    public void setDelegate(ZainetFreepassControllerDelegate delegate) {
        this.m_delegate = new WeakReference<ZainetFreepassControllerDelegate>(delegate);
    }

    public ZainetFreepassController(final MandraActivity activity)
    {
        super(activity);

        inflate(R.layout.zainet_freepass,m_view);

        m_freepassEdt = (EditText)m_view.findViewById(R.id.freepassEdt);
        m_activateView = m_view.findViewById(R.id.activateView);
        m_freepassactivatedLbl = (TextView)m_view.findViewById(R.id.freepassactivatedLbl);
        m_errorLbl = (TextView)m_view.findViewById(R.id.errorLbl);
        m_attivaBtn = (Button)m_view.findViewById(R.id.attivaBtn);
        m_loader = (ProgressBar)m_view.findViewById(R.id.loader);
        m_loader.setVisibility(View.GONE);

        m_freepassEdt.setText(ZainetManager.getInstance().getFreepass());

        m_errorLbl.setVisibility(View.INVISIBLE);

        // A stored code hides the form, so an activated freepass cannot be entered again from this
        // screen.
        if (utils.isNotBlank(ZainetManager.getInstance().getFreepass()))
        {
            m_activateView.setVisibility(View.GONE);
            m_freepassactivatedLbl.setVisibility(View.VISIBLE);
        }
        else
        {
            m_activateView.setVisibility(View.VISIBLE);
            m_freepassactivatedLbl.setVisibility(View.GONE);
        }

        m_attivaBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attivaFreepassBtnClick();
            }
        });

    }

    public void attivaFreepassBtnClick()
    {
        final String freepass = m_freepassEdt.getText().toString();
        // A blank entry shows a message without starting a request or showing the loader.
        if (utils.isBlank(freepass))
        {
            m_errorLbl.setText("Inserisci il codice freepass");
            m_errorLbl.setVisibility(View.VISIBLE);
            return;
        }

        // Shown here and hidden again when the result arrives on the main thread.
        m_loader.setVisibility(View.VISIBLE);

        (new SimpleAsyncTask() {

            private JSONObjectEx json;

            @Override
            public void doInBackground() {
                Map<String,String> params = new HashMap<String,String>();

                params.put("freepass",freepass);

                // Sends the code as the freepass parameter to the attivafreepass helper URL.
                json = utils.getJSON(constants.APP_HELPERURL + "attivafreepass",params);
            }

            @Override
            public void doInMainThread() {
                m_loader.setVisibility(View.GONE);

                String status = json.emptyOrString("status");
                if (status.equals("OK"))
                {
                    // The code is saved before dismiss and before the delegate call, so the
                    // delegate finds it already stored.
                    ZainetManager.getInstance().setFreepass(freepass);
                    dismiss();
                    if (m_delegate!=null && m_delegate.get()!=null) {
                        m_delegate.get().freepassActivated(freepass);
                    }
                }
                else if (status.equals("INVALID_FREEPASS"))
                {
                    m_errorLbl.setText("Il codice freepass inserito non è valido");
                    m_errorLbl.setVisibility(View.VISIBLE);
                }
                else
                {
                    // Any status other than OK or INVALID_FREEPASS gets the generic retry message.
                    m_errorLbl.setText("Sono avvenuti errori durante l'attivazione del codice freepass, ti preghiamo di riprovare più tardi");
                    m_errorLbl.setVisibility(View.VISIBLE);
                }
            }
        }).execute();
    }

    public interface ZainetFreepassControllerDelegate
    {
        public void freepassActivated(String aFreepass);
    }
}
