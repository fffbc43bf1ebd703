/*
 * Stand-in for the Facebook SDK's LoginManager: logInWithReadPermissions opens nothing real. It
 * starts, for a result, an intent with ACTION_LOGIN under REQUEST_CODE; whoever hosts the activity
 * (a test, or the Robolectric host) delivers that result, and the activity hands it to
 * CallbackManager.onActivityResult, which answers the registered callback.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {
    public static final String ACTION_LOGIN = "com.facebook.login.STAND_IN_LOGIN";
    // 16 bits at most, as FragmentActivity requires of request codes.
    public static final int REQUEST_CODE = 0xFB01;

    private static final LoginManager s_instance = new LoginManager();

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return s_instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.setLoginCallback(callback);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent(ACTION_LOGIN), REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
