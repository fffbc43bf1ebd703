/*
 * Stand-in for the Facebook SDK's AccessToken: the token of the signed-in profile. There is a
 * current token only between a sign-in delivered through CallbackManager.onActivityResult and
 * LoginManager.logOut.
 */
package com.facebook;

import org.json.JSONObject;

public class AccessToken {
    private static volatile AccessToken s_current;

    // The profile read from the file the setting names; GraphRequest answers with it.
    final JSONObject m_profile;

    AccessToken(JSONObject profile) {
        m_profile = profile;
    }

    public static AccessToken getCurrentAccessToken() {
        return s_current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        s_current = token;
    }
}
