/*
 * Lazily creates one shared GlobalEventManager under a lock and registers it with the app.
 * clearInstance drops it, so the next getInstance builds and registers a new one.
 */
package com.evsano;

public class GlobalEventManager extends EventManager implements Singleton
{
	static GlobalEventManager mInstance = null;
	static final Object mLock = new Object();
	
	public static GlobalEventManager getInstance()
	{
		synchronized (mLock)
		{
			if (mInstance == null)
			{
				mInstance = new GlobalEventManager();
				
				MandraApp.getInstance().registerSingleton(mInstance);
			}
			
			return mInstance;
		}
	}
	
	@Override
	public void clearInstance()
	{
		mInstance = null;
	}

	private MandraActivity m_activity;  
}
