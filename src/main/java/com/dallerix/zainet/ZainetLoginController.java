/*
 * Shows the username and password login screen. The constructor inflates the layout, wires the
 * buttons and pre-fills both fields from the "Zainet" shared preferences. loginBtnClick checks the
 * trimmed input and runs ZainetUser.login on a background thread. On the main thread it then
 * either saves or clears the remembered credentials and dismisses, or clears the password and
 * shows an error. The recover-password button dismisses the screen and then notifies the delegate.
 */
package com.dallerix.zainet;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evsano.MandraActivity;
import com.evsano.ViewController;

public class ZainetLoginController extends ViewController
{
    private TextView m_usernameEdt;
    private TextView m_passwordEdt;
    private CheckBox m_rememberChk;
    private Button m_cancelButton;
    private ProgressBar m_loader;

    private ZainetLoginControllerDelegate delegate;

    public ZainetLoginController(MandraActivity activity)
    {
        super(activity);
        setTitle("Login");
        // Hides the back button, so this screen offers no back navigation from its navigation
        // item.
        getNavigationItem().setHidesBackButton(true);


        // Inflated without a parent, then attached to m_view further down.
        View v = m_activity.getLayoutInflater().inflate(R.layout.zainet_login, null);
        m_usernameEdt = (TextView)v.findViewById(R.id.usernameEdt);
        m_passwordEdt = (TextView)v.findViewById(R.id.passwordEdt);
        m_rememberChk = (CheckBox)v.findViewById(R.id.rememberChk);
        m_loader = (ProgressBar)v.findViewById(R.id.loader);
        m_loader.setVisibility(View.GONE);


        Button loginBtn = (Button)v.findViewById(R.id.loginBtn);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginBtnClick();
            }
        });

        Button btn = (Button)v.findViewById(R.id.recuperaPasswordBtn);
        // The recover-password button may be absent from the layout, so it is wired only when it
        // is found.
        if (btn != null)
        {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    recuperaPasswordBtnClick();
                }
            });
        }

        m_view.addView(v);

        // credentials are saved to the "Zainet" preferences after a successful login
        SharedPreferences prefs = m_activity.getSharedPreferences("Zainet", Context.MODE_PRIVATE);
        // Missing keys produce empty fields.
        m_usernameEdt.setText(prefs.getString("username", ""));
        m_passwordEdt.setText(prefs.getString("password", ""));

    }





    private void loginBtnClick()
    {
        hideVirtualKeyboard();
        // Trimming means input made only of spaces counts as empty and is rejected below.
        final String username = m_usernameEdt.getText().toString().trim();
        final String password = m_passwordEdt.getText().toString().trim();

        // The username is checked before the password, so only one toast appears per tap.
        if (username.length() == 0)
        {
            Toast.makeText(m_activity, getString(R.string.zainet_inserisci_username), Toast.LENGTH_SHORT).show();
        }
        else if (password.length() == 0)
        {
            Toast.makeText(m_activity, getString(R.string.zainet_inserisci_password), Toast.LENGTH_SHORT).show();
        }
        else
        {

            // The loader is hidden again in onPostExecute on both outcomes.
            m_loader.setVisibility(View.VISIBLE);

            new AsyncTask<Void, Void, Void>()
            {
                @Override
                protected Void doInBackground(Void... params)
                {
                    // This is a blocking call, so it runs off the UI thread. Its result is read
                    // afterwards through isLoggedIn on the main thread.
                    ZainetUser.getInstance().login(username, password);
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid)
                {
                    m_loader.setVisibility(View.GONE);
                    if (ZainetUser.getInstance().isLoggedIn())
                    {
                        SharedPreferences.Editor editor = m_activity.getSharedPreferences("Zainet", Context.MODE_PRIVATE).edit();
                        // When the box is unchecked, previously saved credentials are removed, so
                        // the next visit starts with empty fields.
                        if (m_rememberChk.isChecked())
                        {
                            editor.putString("username", username);
                            editor.putString("password", password);
                        }
                        else
                        {
                            editor.remove("username");
                            editor.remove("password");
                        }
                        // commit writes synchronously before the screen is dismissed.
                        editor.commit();
                        dismiss();
                    }
                    else
                    {
                        m_passwordEdt.setText("");
                        // A message supplied by ZainetUser is preferred; when it returns null, the
                        // generic login-failed string is used.
                        String errorMsgStr =
                                (ZainetUser.getInstance().getLoginErrorMessage() != null
                                    ? ZainetUser.getInstance().getLoginErrorMessage()
                                    : getString(R.string.zainet_login_fallito));
                        showErrorMsg(errorMsgStr);
                    }
                }
            }.execute();
        }
    }


    public void hideCancelBtn()
    {
        if (m_cancelButton != null)
        {
            m_cancelButton.setVisibility(View.GONE);
        }
    }



    public void recuperaPasswordBtnClick()
    {
        // The screen is dismissed before the delegate is told; with no delegate, the screen just
        // closes.
        dismiss();
        if (delegate != null)
        {
            delegate.onRecuperaPasswordRequested();
        }
    }


    public ZainetLoginControllerDelegate getDelegate()
    {
        return delegate;
    }


    public void setDelegate(ZainetLoginControllerDelegate delegate)
    {
        this.delegate = delegate;
    }

    /**
     * Implemented by whoever must react when the user asks to recover the password.
     */
    interface ZainetLoginControllerDelegate
    {
        public void onRecuperaPasswordRequested();
    }
}
