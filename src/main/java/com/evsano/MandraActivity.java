/*
 * Shows screens as a stack of view controllers inside one ViewFlipper that stands in for the
 * normal content view: showModalViewController pushes a controller's view, while
 * dismissModalViewController or the back key pops it. m_rootViewController is reassigned on every
 * push, pop and root change, so lifecycle calls such as pause, resume and destroy reach the
 * controller last shown. Activity results and permission results are passed on to registered
 * listeners. onCreate must run before any navigation call, because it creates the flipper that
 * every other method uses.
 */
package com.evsano;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.http.HttpResponseCache;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import pub.devrel.easypermissions.EasyPermissions;

public class MandraActivity extends AppCompatActivity {
	
	/**
	 * Despite its name, this holds the controller currently on screen, not the bottom of the
	 * stack; each push and pop reassigns it.
	 */
	private ViewController m_rootViewController;

	/**
	 * Exceptions thrown by an implementation are caught and ignored one listener at a time, so one
	 * failing listener does not stop the others.
	 */
	public interface ActivityStateListener {
		void onActivityPause();

		void onActivityResume();

		void onActivityDestroy();
	}

	/**
	 * Holds a Configuration.ORIENTATION_* value, read in onCreate and replaced in setOrientation.
	 */
	private int m_orientation;
	/**
	 * An ordered list, so onActivityResult can offer results to the newest listener first;
	 * addActivityResultListener prevents duplicates.
	 */
	private ArrayList<activityResultListener> m_activityResultListeners = new ArrayList<>();
	/**
	 * Stored in a set, so a listener is held only once and the order of notification is not
	 * defined.
	 */
	private Set<ActivityStateListener> m_activityStateListeners = new HashSet<>();
	private Set<PermissionsResultListener> m_permissionsResultListeners = new HashSet<>();
	/**
	 * Has one child view per stacked controller, in stack order; the displayed child is the top
	 * one.
	 */
	private ViewFlipper m_contentView;
	/**
	 * The root sits at the bottom and the visible controller at the top; Stack iterates from
	 * bottom to top.
	 */
	private Stack<ViewController> m_viewControllersStack = new Stack<>();

	/**
	 * Replaces the whole stack with a single controller. Once the flipper has only this one child,
	 * showNext wraps from index 0 back to 0, so the new view ends up displayed.
	 */
	public void setRootViewController(ViewController rootViewController) {
		m_rootViewController = rootViewController;
		m_contentView.removeAllViews();
		m_contentView.addView(m_rootViewController.getView());
		
		// Each old controller gets viewDidUnload before the stack is emptied, so none is dropped
		// without being told.
		for (ViewController v: m_viewControllersStack) {
			v.viewDidUnload();
		}
		m_viewControllersStack.clear();
		m_viewControllersStack.add(m_rootViewController);
		
		m_contentView.showNext();
		rootViewController.viewDidAppear();


	}
	
	/**
	 * Returns the controller on screen, which after a push is the top one rather than the first.
	 */
	public ViewController getRootViewController() {
		return m_rootViewController;
	}
	
	/**
	 * Returns a copy in bottom-to-top order, so callers cannot change the real stack.
	 */
	public List<ViewController> getViewControllersList() {
		return new ArrayList<>(m_viewControllersStack);
	}


	/**
	 * Raw views go into the flipper and do not replace the window content. The stack is emptied
	 * after each controller is unloaded, but m_rootViewController keeps its old value, so
	 * onBackPressed still offers back presses to it.
	 */
	@Override
	public void setContentView(View view) {

		for (ViewController v: m_viewControllersStack) {
			v.viewDidUnload();
		}
		m_viewControllersStack.clear();
		
		m_contentView.removeAllViews();
		m_contentView.addView(view);

		m_contentView.showNext();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("Activity","DeviceID: " + utils.getDeviceID(this));
		m_orientation = this.getResources().getConfiguration().orientation;
		m_contentView = new ViewFlipper(this);
		// Calls super here because this class's own setContentView override needs m_contentView to
		// exist already.
		super.setContentView(m_contentView);
	}
	
	public View getContentView() {
		return m_contentView;
	}


	/**
	 * The current controller is asked first and can consume the key by returning true. If it does
	 * not, the top controller is popped while more than one remains, and otherwise a close prompt
	 * is shown. With stack [A, B], a first back press pops B, and a second one on A asks to close.
	 */
	@Override
	public void onBackPressed() {

		if (m_rootViewController != null && m_rootViewController.handleBackPressed()) {
			return;
		}

		if (m_viewControllersStack.size() > 1) {
			dismissModalViewController();
		}
		else {
			askToClose();
		}

	}

	/**
	 * Only the positive button finishes the activity; the negative button does nothing beyond
	 * closing the dialog.
	 */
	public void askToClose() {

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
					case DialogInterface.BUTTON_POSITIVE:
						finish();
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						break;
				}
			}
		};

		new AlertDialog.Builder(this)
				.setMessage("Vuoi veramente uscire dall'applicazione?")
				.setPositiveButton("S\u00ec", dialogClickListener)
				.setNegativeButton("No", dialogClickListener).show();

	}


	public void showModalViewController(ViewController viewController) {

		// Guards peek, which throws EmptyStackException on an empty stack, for example after
		// setContentView.
		if (m_viewControllersStack.size() > 0) {
			ViewController vc = m_viewControllersStack.peek();
			// The previous controller is only hidden, not unloaded; its view stays in the flipper
			// so it can return on dismiss.
			if (vc != null) vc.viewDidHide();
		}
		m_viewControllersStack.add(viewController);
		m_rootViewController = viewController;

		m_contentView.addView(m_rootViewController.getView());
		// The new view was appended as the last child, so showNext moves from the old top to it.
		m_contentView.showNext();

		m_rootViewController.viewDidAppear();
	}

	/**
	 * Throws EmptyStackException when the stack is empty, for example after setContentView.
	 */
	public ViewController getCurrentViewController() {
		return m_viewControllersStack.peek();
	}


	public void dismissModalViewController() {
		// Does nothing when only one controller remains, so the bottom controller is never popped
		// by this method.
		if (m_viewControllersStack.size() > 1) {
			
			// show the previous view and remove the top one
			m_contentView.showPrevious();

			// The flipper has already moved to the previous view before the popped one is
			// unloaded, so the view being removed is no longer the displayed one.
			ViewController dismissed = m_viewControllersStack.pop();
			dismissed.viewDidUnload();

			
			m_rootViewController = m_viewControllersStack.peek();
			m_rootViewController.viewDidAppear();
			
			// The popped view is detached last, after the new top has appeared.
			m_contentView.removeView(dismissed.getView());

		}
		
	}

	/**
	 * Only the current controller is unloaded here, not every controller on the stack. Its
	 * exception is logged so that the state listeners still get onActivityDestroy.
	 */
	@Override
	public void onDestroy() {
		
		try {
			if (m_rootViewController != null)
				m_rootViewController.viewDidUnload();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}


		for (ActivityStateListener l : m_activityStateListeners) {
			try {
				l.onActivityDestroy();
			} catch (Exception ex) {

			}
		}
		super.onDestroy();


	}

	/**
	 * Returning true claims the result and stops it from reaching any older listener.
	 */
	public interface activityResultListener {
		boolean handleActivityResult(int requestCode, int resultCode, Intent data);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		boolean res = false;

		// most recently added listeners get the result first
		for (int i = m_activityResultListeners.size() - 1; i >= 0 ; i--) {
			activityResultListener l = m_activityResultListeners.get(i);
			try {
				res = l.handleActivityResult(requestCode, resultCode, data);
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			if (res) break;
		}

		// Results that no listener claimed go to the superclass, for example to fragments.
		if (!res) super.onActivityResult(requestCode, resultCode, data);

	}

	public void addActivityResultListener(activityResultListener l) {
		if (!m_activityResultListeners.contains(l)) {
			m_activityResultListeners.add(l);
		}
	}

	public void removeActivityResultListener(activityResultListener l) {
		m_activityResultListeners.remove(l);
	}

	public interface PermissionsResultListener {
		public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
	}

	public void addPermissionsResultListener(PermissionsResultListener l) {
		m_permissionsResultListeners.add(l);
	}

	public void removePermissionsResultListener(PermissionsResultListener l) {
		m_permissionsResultListeners.remove(l);
	}

	/**
	 * The controller is hidden before the listeners are told, whereas onResume tells the listeners
	 * first and shows the controller last.
	 */
	@Override
	public void onPause() {
		super.onPause();

		if (m_rootViewController != null) {
			m_rootViewController.viewDidHide();
		}

		for (ActivityStateListener l : m_activityStateListeners) {
			try {
				l.onActivityPause();
			} catch (Exception ex) {

			}
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		for (ActivityStateListener l : m_activityStateListeners) {
			try {
				l.onActivityResume();
			} catch (Exception ex) {

			}
		}

		if (m_rootViewController != null) {
			m_rootViewController.viewDidAppear();
		}

	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setOrientation(newConfig.orientation);
	}
	
	/**
	 * Every controller on the stack is told, not only the visible one, and then a global
	 * "orientation_changed" notification is posted.
	 */
	private void setOrientation(int newOrientation) {


		m_orientation = newOrientation;

		for (ViewController viewController: m_viewControllersStack) {
			viewController.onOrientationChanged(m_orientation);
		}


		GlobalEventManager.getInstance().postNotification("orientation_changed");
		
	}
	
	public int getScreenOrientation() {
		return m_orientation;
	}
	
	/**
	 * Both this and isLandscape return false for other values such as ORIENTATION_UNDEFINED.
	 */
	public boolean isPortrait() {
		return m_orientation == Configuration.ORIENTATION_PORTRAIT;
	}
	
	public boolean isLandscape() {
		return m_orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * Installs the platform HttpResponseCache used by HttpURLConnection, in an "http" folder under
	 * the app cache directory. It is not called by this class, and if installation fails it is
	 * only logged.
	 */
	public void enable_HTTPCache() {
		// Enable the HTTP response cache for API 14 and above
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			try {
				File httpCacheDir = new File(getCacheDir(), "http");
				long httpCacheSize = 10 * 1024 * 1024; // 10 MiB
				HttpResponseCache.install(httpCacheDir, httpCacheSize);
				Log.i(getLocalClassName(), "HTTP response cache installed:");
			} catch (IOException e) {
				Log.i(getLocalClassName(), "HTTP response cache installation failed:" + e);
			}
		}
	}

	/**
	 * Each category is its own private SharedPreferences file. Every setter below uses commit,
	 * which writes synchronously before returning.
	 */
	public String getStringPreference(String category, String key, String defaultValue) {
		SharedPreferences sharedPref = getSharedPreferences(category, Context.MODE_PRIVATE);
		return sharedPref.getString(key, defaultValue);
	}

	public float getFloatPreference(String category, String key, float defaultValue) {
		SharedPreferences sharedPref = getSharedPreferences(category, Context.MODE_PRIVATE);
		return sharedPref.getFloat(key, defaultValue);
	}

	public void setFloatPreference(String category, String key, float value) {
		SharedPreferences sharedPref = getSharedPreferences(category, Context.MODE_PRIVATE);
		sharedPref.edit().putFloat(key, value).commit();
	}

	public void setStringPreference(String category, String key, String value) {
		SharedPreferences sharedPref = getSharedPreferences(category, Context.MODE_PRIVATE);
		sharedPref.edit().putString(key, value).commit();
	}

	public boolean getBooleanPreference(String category, String key, boolean defaultValue) {
		SharedPreferences sharedPref = getSharedPreferences(category, Context.MODE_PRIVATE);
		return sharedPref.getBoolean(key, defaultValue);
	}

	public void setBooleanPreference(String category, String key, boolean value) {
		SharedPreferences sharedPref = getSharedPreferences(category, Context.MODE_PRIVATE);
		sharedPref.edit().putBoolean(key, value).commit();
	}

	public int getIntPreference(String category, String key, int defaultValue) {
		SharedPreferences sharedPref = getSharedPreferences(category, Context.MODE_PRIVATE);
		return sharedPref.getInt(key, defaultValue);
	}

	public void setIntPreference(String category, String key, int value) {
		SharedPreferences sharedPref = getSharedPreferences(category, Context.MODE_PRIVATE);
		sharedPref.edit().putInt(key, value).commit();
	}

	public void addActivityStateListener(ActivityStateListener l) {
		m_activityStateListeners.add(l);
	}

	public void removeActivityStateListener(ActivityStateListener l) {
		m_activityStateListeners.remove(l);
	}



	/**
	 * The result goes first to EasyPermissions with this activity as receiver and then to each
	 * registered listener; exceptions from listeners are ignored.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		EasyPermissions.onRequestPermissionsResult(
				requestCode, permissions, grantResults, this);

		for (PermissionsResultListener l: m_permissionsResultListeners) {
			try {
				l.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
			catch (Exception ex) {

			}
		}

	}
}
