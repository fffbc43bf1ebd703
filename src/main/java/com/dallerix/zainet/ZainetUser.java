/*
 * Holds the signed-in account state as a lazily created singleton and fills it from the helper
 * service. login and loginWithFacebook each send a form to an endpoint under
 * constants.APP_HELPERURL. They copy the returned userid and the fields of its "userinfo" object
 * into the m_ fields, then queue a listener notification on the Handler's thread. isLoggedIn, and
 * so canSendContributi, depends only on m_userid being non-blank. logout clears the fields, logs
 * out the Facebook user, removes the stored "password" preference and notifies listeners directly.
 */
package com.dallerix.zainet;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.evsano.JSONObjectEx;
import com.evsano.utils;

import java.util.ArrayList;
import java.util.HashMap;

public class ZainetUser {

    public String getLoginMsg() {
        return m_loginMsg;
    }

    public void setLoginMsg(String loginMsg) {
        this.m_loginMsg = loginMsg;
    }

    // Interfaccia per ricevere l'evento di "utente loggato o de-loggato"
    public interface OnUserSessionChangedListener
    {
        public void onUserSessionChanged(ZainetUser user);
    }

    public String getEmail() {
        return m_email;
    }

    public void setEmail(String email) {
        this.m_email = email;
    }

    protected String m_username;
    protected String m_password;
    protected String m_userid;
    protected String m_nome;
    protected String m_cognome;
    protected String m_email;
    protected String m_loginErrorMessage;
    protected boolean m_enableContributi;
    protected boolean m_mustResetPassword;
    protected String m_loginMsg;

    // Listeners
    private ArrayList<OnUserSessionChangedListener> m_sessionChangeListeners;

    /**
     * Created in the constructor, so it is bound to the Looper of the thread that builds this
     * object; notifications posted by login and loginWithFacebook run on that thread.
     */
    private Handler m_handler;

    // Solo per consentire all'oggetto di modificare shared preferences
    private Context m_context;

    private static ZainetUser mInstance;
    /**
     * Guards lazy creation in getInstance so that concurrent first calls still build a single
     * instance.
     */
    static final Object mLock = new Object();

    /**
     * Builds the shared instance from App.getContext() on the first call; every later call returns
     * that same object.
     */
    static ZainetUser getInstance() {
        synchronized (mLock) {
            if (mInstance == null) {
                mInstance = new ZainetUser(App.getContext());
            }
            return mInstance;
        }
    }

    public ZainetUser(Context appContext) {
        super();
        m_handler = new Handler();
        m_sessionChangeListeners = new ArrayList<OnUserSessionChangedListener>();
        m_context = appContext;
    }

    public String getUsername() {
        return m_username;
    }

    public String getPassword() {
        return m_password;
    }

    public String getUserid() {
        return m_userid;
    }

    public String getNome() {
        return m_nome;
    }

    public String getCognome() {
        return m_cognome;
    }

    public String getLoginErrorMessage() {
        return m_loginErrorMessage;
    }

    public void logout() {
        // Fields are reset before the Facebook logout and the preference edit, so listeners
        // notified at the end already see a logged-out user.
        clear();

        // Logout da facebook
        App.getInstance().getFacebookUser().logout();

        // Cancella i dati di autentificazione utente dalle preferenze dell'app
        SharedPreferences.Editor editor = m_context.getSharedPreferences(constants.TAG, Context.MODE_PRIVATE).edit();
        // Only the "password" key is removed; any other values stored under constants.TAG stay.
        // commit writes the change synchronously before notification.
        editor.remove("password");
        editor.commit();

        // Called directly rather than posted, so listeners run on the caller's thread before
        // logout returns.
        notifyOnUserSessionChangedListeners();
    }

    /**
     * Resets every field except m_email, which keeps its last value until a login with user info
     * or setEmail replaces it.
     */
    protected void clear() {
        m_loginErrorMessage = null;
        m_username = null;
        m_password = null;
        m_userid = null;
        m_nome = null;
        m_cognome = null;
        m_loginMsg = null;
        m_enableContributi = false;
        m_mustResetPassword = false;

    }

    /**
     * The request is made on the calling thread through utils.getJSON, and the result is known
     * only after it returns. Returns true only when the response carries a non-blank userid.
     */
    public boolean login(String username, String password) {
        clear();

        HashMap<String, String> pairs = new HashMap<String, String>();
        pairs.put("username", username);
        pairs.put("password", password);
        // Device details are added to the same form fields, so the login request carries them
        // along with the credentials.
        ZainetManager.addDeviceInfo(pairs);

        JSONObjectEx json = utils.getJSON(constants.APP_HELPERURL + "login", pairs);
        if (json != null) {
           m_userid = json.nullOrString("userid");
           // If a userid comes back without a "userinfo" object, m_userid stays set, so isLoggedIn
           // reports true while the other fields remain null and no notification is queued.
           if (m_userid != null) {
               JSONObjectEx userinfo = json.optJSONObjectEx("userinfo");
               if (userinfo != null) {
                   // Credentials are stored only once the server has returned user info, so a
                   // failed login leaves them null from clear.
                   m_username = username;
                   m_password = password;
                   m_nome = userinfo.emptyOrString("nome");
                   m_cognome = userinfo.emptyOrString("cognome");
                   m_email = userinfo.emptyOrString("email");
                   m_enableContributi = userinfo.optBoolean("enable_contributi", false);
                   m_mustResetPassword = userinfo.optBoolean("must_reset_password", false);

                   // Queued on the Handler's thread instead of run here, so listeners are invoked
                   // on that thread even when login runs on a background thread.
                   m_handler.post(new Runnable() {
                       @Override
                       public void run() {
                           notifyOnUserSessionChangedListeners();
                       }
                   });
               }
           }
           // Read for every non-null response, successful or not; a null response leaves it null
           // from the clear at the start.
           m_loginErrorMessage = json.nullOrString("errormsg");
        }

        return isLoggedIn();
    }

    /**
     * A null or empty userid counts as logged out.
     */
    public boolean isLoggedIn() {
        return utils.isNotBlank(m_userid);
    }

    public void addOnUserSessionChangedListener(OnUserSessionChangedListener l) {
        m_sessionChangeListeners.add(l);
    }

    public void removeOnUserSessionChangedListener(OnUserSessionChangedListener l) {
        m_sessionChangeListeners.remove(l);
    }

    /**
     * Each listener is called inside its own try, so an exception from one is printed and the
     * remaining listeners are still notified.
     */
    private void notifyOnUserSessionChangedListeners() {
        for (OnUserSessionChangedListener l : m_sessionChangeListeners) {
            try {
                l.onUserSessionChanged(this);
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Unlike login, there is no clear first: earlier values remain until the response overwrites
     * them, and m_mustResetPassword is never set here. Username and password come from the
     * server's userinfo, not from the Facebook data.
     */
    public boolean loginWithFacebook(final FacebookUser facebookUser) {

        HashMap<String, String> pairs = new HashMap<String, String>();
        pairs.put("facebook_id", facebookUser.getUserid());
        pairs.put("nome", facebookUser.getNome());
        pairs.put("cognome", facebookUser.getCognome());
        pairs.put("email", facebookUser.getEmail());
        pairs.put("sesso", facebookUser.getSesso());

        JSONObjectEx json = utils.getJSON(constants.APP_HELPERURL + "loginWithFacebook", pairs);
        if (json != null) {
            m_userid = json.nullOrString("userid");
            if (m_userid != null) {
                JSONObjectEx userinfo = json.optJSONObjectEx("userinfo");
                if (userinfo != null) {
                    m_username = userinfo.emptyOrString("username");
                    m_password = userinfo.emptyOrString("password");
                    m_nome = userinfo.emptyOrString("nome");
                    m_cognome = userinfo.emptyOrString("cognome");
                    m_email = userinfo.emptyOrString("email");
                    m_loginMsg = userinfo.emptyOrString("loginmsg");
                    m_enableContributi = userinfo.optBoolean("enable_contributi", false);

                    m_handler.post(new Runnable() {
                        @Override
                        public void run() {
                            notifyOnUserSessionChangedListeners();
                        }
                    });
                }
            }
        }
        else {
            // Only a missing response resets the fields, which makes the following isLoggedIn
            // return false.
            clear();
        }

        return isLoggedIn();

    }

    /**
     * Requires both a current session and the enable_contributi flag from the last login or
     * setCanSendContributi.
     */
    public boolean canSendContributi() {
        return isLoggedIn() && m_enableContributi;
    }

    public void setCanSendContributi(boolean value) {
        m_enableContributi = value;
    }

    /**
     * Returns the same constant whatever the login state.
     */
    public String getUserType() {
        return "linkedit";
    }
}
