/*
 * Caches the profile of a user signed in through the Facebook SDK and tells registered listeners
 * whenever a login attempt ends. openSession clears the cached fields, registers a callback with
 * the app's shared callback manager, then starts a login asking for the email read permission.
 * Success, error and cancel all end in sessionStateChanged. When an access token exists, that
 * method fetches id, names, email and gender with a Graph "me" request and notifies listeners once
 * it completes; otherwise it notifies at once. logout and clear empty the cached fields, so
 * getters return null afterwards, except getSesso.
 */
package com.dallerix.zainet;

import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.evsano.JSONObjectEx;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookUser
{


	/**
	 * Together with the contains check below, the set keeps each listener registered once; HashSet
	 * iteration gives no fixed notification order.
	 */
	private Set<OnFacebookUserLoginStateChangedListener> m_sessionChangeListeners = 
			                          new HashSet<OnFacebookUserLoginStateChangedListener>();

	protected String m_userid;
	protected String m_nome;
	protected String m_cognome;
	protected String m_sesso;
	protected String m_email;
	protected String m_imgUrl;

	public String getEmail() 
	{
		return m_email;
	}

	public void setEmail(String email) 
	{
		this.m_email = email;
	}

	
	public String getSesso()
	{
		// An unknown sex reads as "M", the same default sessionStateChanged picks when Graph
		// reports no female gender.
		if(m_sesso==null) return "M";
		return m_sesso;
	}
	
	public void setSesso(String s)
	{
		this.m_sesso = s;
	}
	

	public String getUserid() 
	{
		return m_userid;
	}
	public String getNome() 
	{
		return m_nome;
	}
	public String getCognome() 
	{
		return m_cognome;
	}

	public String getImgUrl() 
	{
		return m_imgUrl;
	}

	public interface OnFacebookUserLoginStateChangedListener
	{
		void onFacebookUserLoginStateChanged(FacebookUser fbu);
	}

	public void logout()   
	{
		LoginManager.getInstance().logOut();
		// The SDK logout drops the current access token, so isLoggedIn turns false; no listener is
		// notified on this path.
		clear();
	}

	protected void clear()
	{
		m_userid = null;
		m_nome = null;
		m_cognome = null;
		m_imgUrl = null;
		m_email = null;
		m_sesso = null;
	}

	public boolean login(String username, String password)
	{
		clear();
		return false;
	}

	public boolean isLoggedIn() 
	{
		// Login state comes from the SDK token, not the cached fields, so this can be true while
		// the profile is still null until the Graph request completes.
		return AccessToken.getCurrentAccessToken()!=null;
	}
	
	public void openSession()
	{
		clear();

		// Results reach this callback only through the app's callback manager, so the hosting
		// activity must forward its activity results to it.
		LoginManager.getInstance().registerCallback(App.getInstance().getFacebookCallbackManager(), 
				new FacebookCallback<LoginResult>() { 

			@Override
			public void onSuccess(LoginResult loginResult) {

				// If email was declined, login is started again asking only for email; no listener
				// hears anything until a later attempt reaches another branch of this callback.
				if(loginResult.getRecentlyDeniedPermissions().contains("email"))
				{
					LoginManager.getInstance().logInWithReadPermissions( App.getActivity(), Arrays.asList("email" ));
				}
				else
				{
					sessionStateChanged();
				}

			}

			@Override
			public void onError(FacebookException exception) {
				// As for a cancel, listeners are told; isLoggedIn then reads the outcome.
				sessionStateChanged();
			}

			@Override
			public void onCancel() {
				sessionStateChanged();
			}
		} );

		LoginManager.getInstance().logInWithReadPermissions( App.getActivity(), Arrays.asList("email" ));


	}

	public void addOnUserSessionChangedListener(OnFacebookUserLoginStateChangedListener l)
	{
		if(!this.m_sessionChangeListeners.contains(l))
		{
			this.m_sessionChangeListeners.add(l);
		}
	}

	public void removeOnUserSessionChangedListener(OnFacebookUserLoginStateChangedListener l)
	{
		this.m_sessionChangeListeners.remove(l);
	}

	private void notifyOnUserSessionChangedListeners()
	{
		for(OnFacebookUserLoginStateChangedListener l : this.m_sessionChangeListeners)
		{
			try
			{
				l.onFacebookUserLoginStateChanged(this);
			}
			catch(Exception e){e.printStackTrace();}
		}
	}


	private void sessionStateChanged() 
	{
		if( isLoggedIn() )
		{

			// The completion callback notifies listeners even when user is null or parsing throws,
			// so each call on this branch yields exactly one notification.
			GraphRequest req = GraphRequest.newMeRequest(
				AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() 
			{
						
				@Override
			    public void onCompleted(JSONObject user, GraphResponse response) 
			    {
			        if (user != null) 
			        {
			            try
			            {
							JSONObjectEx juser = new JSONObjectEx(user);
							

							m_nome = juser.emptyOrString("first_name");
							m_cognome = juser.emptyOrString("last_name");
							m_userid = juser.emptyOrString("id");
							
							m_email = juser.emptyOrString("email");
							
							
							String gender = juser.emptyOrString("gender");
							// Only "female", in any case, maps to "F"; any other value, or a
							// missing gender, gives "M".
							if(gender!=null && gender.equalsIgnoreCase("female"))
								m_sesso = "F";
							else	
								m_sesso = "M";
							
			            }
			            catch(JSONException e){e.printStackTrace();}
			        }
			        
			        notifyOnUserSessionChangedListeners();
			  }});
		  
	      Bundle params = new Bundle();
	      // The fields are named explicitly because the Graph "me" request returns only a few
	      // fields unless asked.
	      params.putString("fields", "id,first_name,last_name,email,gender");
	      req.setParameters(params);
	      req.executeAsync();

		}
		else
		{
			notifyOnUserSessionChangedListeners();
		}
	}

	public String getUserType()
	{
		return "facebook";
	}

}
