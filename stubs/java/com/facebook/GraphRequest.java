/*
 * Stand-in for the Facebook SDK's GraphRequest: the "me" request answers, on the main thread,
 * with the signed-in profile (only the fields named in the "fields" parameter, when given), or
 * with null when the token is null.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken m_accessToken;
    private final GraphJSONObjectCallback m_callback;
    private Bundle m_parameters;

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        m_accessToken = accessToken;
        m_callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        m_parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                m_callback.onCompleted(answer(), new GraphResponse());
            }
        });
    }

    private JSONObject answer() {
        if (m_accessToken == null) return null;

        String fields = m_parameters != null ? m_parameters.getString("fields") : null;
        if (fields == null) return m_accessToken.m_profile;

        // Fields the profile lacks are left out of the answer.
        try {
            return new JSONObject(m_accessToken.m_profile, fields.split(","));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
