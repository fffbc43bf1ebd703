/*
 * Shows a Google map fragment and calls one registered listener, passing this fragment, once the
 * map view has gone through its first global layout, so callers can act when the view has real
 * sizes. onCreateView builds the map view and hooks a one-shot layout listener to its view tree
 * observer; that hook reads m_layoutReadylistener only when the layout happens, so a listener set
 * after onCreateView but before layout is still called.
 */
package com.evsano;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.google.android.gms.maps.SupportMapFragment;

public class GMapV2Fragment extends SupportMapFragment
{

    
    /**
     * May be null; the layout hook checks it and then skips the call.
     */
    public OnMapLayoutReadyListener m_layoutReadylistener;

    /**
     * Return the listener
     * @return
     */
    public OnMapLayoutReadyListener getListener()
    {
        return m_layoutReadylistener;
    }
    
    /**
     * Sets the listener
     * @param listener
     */
    public void setOnMapLayoutReadyListener(OnMapLayoutReadyListener listener)
    {
        m_layoutReadylistener = listener;
    }

    public interface OnMapLayoutReadyListener
    {
        void OnMapLayoutReady(GMapV2Fragment map);
    }
    
    /**
     * Creates a new fragment
     * @return the created fragment
     */
    public static GMapV2Fragment newInstance()
    {
        return new GMapV2Fragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View mapView = super.onCreateView(inflater, container, savedInstanceState);
        // A view tree observer that is no longer alive cannot take listeners, so the hook is added
        // only to a live one; otherwise the listener is never called for this view.
        if (mapView.getViewTreeObserver().isAlive())
        {
            final GMapV2Fragment self = this;
            mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @SuppressLint("NewApi")
				@SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout()
                {
                    if(m_layoutReadylistener != null)
                    	m_layoutReadylistener.OnMapLayoutReady(self);
                    // The hook removes itself after its first run, so the listener fires once per
                    // created view; removeGlobalOnLayoutListener is the name used below Jelly
                    // Bean.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                    {
                        mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                    else
                    {
                        mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }

                }
            });
        }
        return mapView;
    }

}
