/*
 * Touch listener that gives Zainet buttons a translucent light-grey highlight, with all other
 * behaviour from the generic base.
 */
package com.dallerix.zainet;

import android.graphics.Color;
import android.view.View;

import com.evsano.GenericButtonHighlighterOnTouchListener;

public class ZainetButtonHighlighterOnTouchListener extends GenericButtonHighlighterOnTouchListener {

	public ZainetButtonHighlighterOnTouchListener() { super(); }
	public ZainetButtonHighlighterOnTouchListener(View _view) { super(_view); }
	
	@Override protected void initialize() {
		super.initialize();
		// Alpha 155 of 255 makes the grey about 61% opaque.
		setHighlightColor(Color.argb(155, 185, 185, 185));			
	}
	
}
