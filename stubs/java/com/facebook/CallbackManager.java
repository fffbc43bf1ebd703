/*
 * Stand-in for the Facebook SDK's CallbackManager: takes the activity result of
 * LoginManager.logInWithReadPermissions (its request code) and answers the callback registered
 * with LoginManager.registerCallback. With RESULT_OK and the system property
 * "zainet.facebook.profile" naming a readable JSON file (e.g. {"id": "1", "first_name": "Anna",
 * "last_name": "Rossi", "email": "anna@example.com", "gender": "female"}) it signs that profile
 * in and calls onSuccess; in every other case it calls onCancel.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class CallbackManager {
    public static final String PROFILE_PROPERTY = "zainet.facebook.profile";

    private FacebookCallback<LoginResult> m_loginCallback;

    private CallbackManager() {
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    /**
     * Called by LoginManager.registerCallback; a later registration replaces the earlier one.
     */
    public void setLoginCallback(FacebookCallback<LoginResult> callback) {
        m_loginCallback = callback;
    }

    /**
     * Returns true when the result belongs to the login, whether or not a callback was there to
     * hear it.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LoginManager.REQUEST_CODE) return false;

        JSONObject profile = resultCode == Activity.RESULT_OK ? readProfile() : null;
        if (profile != null) AccessToken.setCurrentAccessToken(new AccessToken(profile));

        if (m_loginCallback != null) {
            if (profile != null) m_loginCallback.onSuccess(new LoginResult());
            else m_loginCallback.onCancel();
        }
        return true;
    }

    private static JSONObject readProfile() {
        String path = System.getProperty(PROFILE_PROPERTY);
        if (path == null || path.isEmpty()) return null;

        try {
            return new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
