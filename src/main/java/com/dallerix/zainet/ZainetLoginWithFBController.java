/*
 * Logs into Zainet through a Facebook account. The constructor registers this controller with the
 * shared FacebookUser, and viewDidUnload removes it. The button only opens a Facebook session; the
 * work happens in onFacebookUserLoginStateChanged. With a logged-in user that has an email, it
 * runs ZainetUser.loginWithFacebook in the background. It then stores the resulting credentials
 * and Facebook id in the "Zainet" preferences and dismisses. A user without an email is logged out
 * of Facebook and shown an error instead.
 */
package com.dallerix.zainet;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.evsano.MandraActivity;
import com.evsano.ViewController;
import com.evsano.utils;

public class ZainetLoginWithFBController extends ViewController implements FacebookUser.OnFacebookUserLoginStateChangedListener
{
    private ProgressBar m_loader;

    public ZainetLoginWithFBController(MandraActivity activity)
    {
        super(activity);

        inflate(R.layout.zainet_loginfb, m_view);

        ImageButton loginWithFacebookBtn = (ImageButton)m_view.findViewById(R.id.fbloginBtn);

        m_loader = (ProgressBar)m_view.findViewById(R.id.loader);
        m_loader.setVisibility(View.GONE);


        loginWithFacebookBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                facebookloginBtnClick();
            }
        });

        // Paired with the removal in viewDidUnload, so state changes stop reaching this controller
        // once its view is unloaded.
        App.getInstance().getFacebookUser().addOnUserSessionChangedListener(this);
    }









    public void facebookloginBtnClick()
    {
        App.getInstance().getFacebookUser().openSession();
    }



    @Override
    public void viewDidUnload()
    {
        App.getInstance().getFacebookUser().removeOnUserSessionChangedListener(this);
        super.viewDidUnload();
    }

    @Override
    public void onFacebookUserLoginStateChanged(FacebookUser user)
    {
        // Only a logged-in state is handled, so any change that leaves the user logged out does
        // nothing here, including the logout done below.
        if (App.getInstance().getFacebookUser().isLoggedIn())
        {
            //check facebook user
            if (utils.isBlank(App.getInstance().getFacebookUser().getEmail()))
            {
                // Logging out here means a later tap starts a fresh session instead of keeping the
                // user without an email.
                App.getInstance().getFacebookUser().logout();
                showErrorMsg("Per attivare l'abbonamento gratuito devi consentire di condividere il tuo indirizzo e-mail con Zainet");
            }
            else
            {
                m_loader.setVisibility(View.VISIBLE);

                // login su zainet...
                new AsyncTask<Void, Void, Void>() {
                    // Captured on the background thread and read in onPostExecute on the main
                    // thread.
                    private boolean isLoggedIn;

                    @Override
                    protected Void doInBackground(Void... params) {
                        ZainetUser.getInstance().loginWithFacebook(App.getInstance().getFacebookUser());
                        isLoggedIn = ZainetUser.getInstance().isLoggedIn();
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result)
                    {
                        m_loader.setVisibility(View.GONE);

                        if (isLoggedIn)
                        {
                            // An optional server message is shown in its own alert on the activity
                            // before the screen is dismissed.
                            if (utils.isNotBlank(ZainetUser.getInstance().getLoginMsg()))
                            {
                                new AlertDialog.Builder(m_activity).setMessage(ZainetUser.getInstance().getLoginMsg()).setNeutralButton("OK", null).show();

                            }
                            // Saves the Zainet username and password returned for the Facebook
                            // login under the same keys the plain login screen reads to pre-fill
                            // its fields.
                            SharedPreferences.Editor editor = m_activity.getSharedPreferences("Zainet", Context.MODE_PRIVATE).edit();
                            editor.putString("username", ZainetUser.getInstance().getUsername());
                            editor.putString("password", ZainetUser.getInstance().getPassword());
                            editor.putString("facebook_id", ZainetUser.getInstance().getUserid());
                            editor.commit();
                            dismiss();
                        }
                        else
                        {
                            showErrorMsg("Errore durante l'accesso con facebook, ti invitiamo a riprovare più tardi");
                        }

                    }
                }.execute();
            }


        }
    }
}
