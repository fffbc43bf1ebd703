/*
 * Application subclass that holds the current activity in a static field and builds every toast
 * and dialog on it. setActivity stores that activity and creates a fresh FacebookUser. getContext,
 * getActivity, showServerConnectionError, showErrorMsg and showMsg all read the stored activity,
 * so setActivity must run before any of them is used. onCreate creates the Facebook callback
 * manager once for the whole process, and getFacebookCallbackManager hands it out.
 */
package com.dallerix.zainet;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.evsano.MandraActivity;
import com.evsano.MandraApp;
import com.evsano.TimerRunnable;

public class App extends MandraApp {
    /**
     * Static and shared by all static helpers; stays null until setActivity is first called.
     */
    private static MandraActivity m_activity;
    private FacebookUser m_facebookUser;
    private CallbackManager m_facebookCallbackManager;
    private boolean m_useRealLocation;

    public static void updateBadgeWithCount(int appIconBadgeCounter) {
    }

    @Override
    public void onCreate(){
        super.onCreate();

        m_facebookCallbackManager = CallbackManager.Factory.create();
    }

    public static App getInstance() {
        // Casts the base-class singleton, which works only when that instance is really an App.
        return (App)MandraApp.getInstance();
    }

    public static Context getContext() {
        return m_activity;
    }

    public void showServerConnectionError() {
        Toast.makeText(m_activity, m_activity.getString(R.string.server_connection_error), Toast.LENGTH_SHORT).show();
    }

    public Bundle savedInstanceState;

    public static MandraActivity getActivity() {
        return m_activity;
    }

    public FacebookUser getFacebookUser() {
        return m_facebookUser;
    }

    public void setActivity(MandraActivity activity) {
        // Replacing the activity also discards the previous FacebookUser, so each newly set
        // activity starts with a new user object.
        m_activity = activity;
        m_facebookUser = new FacebookUser();
    }

    /**
     * A no-argument Handler binds to the Looper of the thread that creates the App.
     */
    private Handler m_handler = new Handler();

    // Reschedules itself every ten minutes
    private TimerRunnable updateNewsListRunnable = new TimerRunnable() {
        @Override
        public void run () {
            // The delay is in milliseconds: 10 × 60 × 1000 = 600000.
            m_handler.postDelayed(this, 10 * 60 * 1000);
        }
    };

    /**
     * Shows a cancelable dialog with a fixed title and one neutral button that only dismisses it.
     */
    public static void showErrorMsg(String msg) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(m_activity);

        alertDialogBuilder.setTitle("Errore");
        alertDialogBuilder.setMessage(msg);
        alertDialogBuilder.setCancelable(true);

        alertDialogBuilder.setNeutralButton("OK", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }

    /**
     * Same dialog as showErrorMsg but without a title.
     */
    public static void showMsg(String msg) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(m_activity);

        alertDialogBuilder.setMessage(msg);
        alertDialogBuilder.setCancelable(true);

        alertDialogBuilder.setNeutralButton("OK", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }

    public CallbackManager getFacebookCallbackManager () {
        return m_facebookCallbackManager;
    }
}
