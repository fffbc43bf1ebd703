/*
 * Shows a titled text in a label whose dip size starts from the value ZainetManager keeps, with
 * two toolbar buttons that step it by 1 dip. Each step reads the label's current pixel size back
 * through px2dips. A new size within 18 to 46 is then saved in ZainetManager and applied, so it
 * carries over to the next screen built this way.
 */
package com.dallerix.zainet;

import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.evsano.ImageButtonEx;
import com.evsano.MandraActivity;
import com.evsano.ViewController;

import java.util.ArrayList;
import java.util.List;

public class ZainetTestoViewController extends ViewController {

	private final TextView m_testoLbl;
	
	public ZainetTestoViewController(MandraActivity activity, String title, String testo) {
		
		super(activity);
		
		ImageButtonEx increaseFontBtn = new ImageButtonEx(m_activity);
		increaseFontBtn.setImageResource(R.drawable.toolbaricon_increase_font);
		ImageButtonEx decreaseFontBtn = new ImageButtonEx(m_activity);
		decreaseFontBtn.setImageResource(R.drawable.toolbaricon_decrease_font);
		
		List<View> rightButtons = new ArrayList<View>();
		
		rightButtons.add(decreaseFontBtn);
		rightButtons.add(increaseFontBtn);
		
		getNavigationItem().setRightButtons(rightButtons);

		increaseFontBtn.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			increaseFont();
		}
		});
		
		decreaseFontBtn.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			decreaseFont();
		}
		});
		
		inflate(R.layout.zainet_testovc, m_view);
		
		m_testoLbl = (TextView) m_view.findViewById(R.id.testoLbl);
		
		m_testoLbl.setText(testo);
		
		m_testoLbl.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ZainetManager.getInstance().getFullscreenInfotextFontSize());
		
		this.setTitle(title);
		
	}

	public void increaseFont(){
		// The pixel size is truncated to int before conversion. Example: 30 becomes 31, saved and
		// applied, while a result of 47 is rejected and nothing changes.
		float currentFontSize = px2dips((int) m_testoLbl.getTextSize());
		currentFontSize++;
		if (currentFontSize <= 46){
			ZainetManager.getInstance().setFullscreenInfotextFontSize(currentFontSize);
			m_testoLbl.setTextSize(TypedValue.COMPLEX_UNIT_DIP, currentFontSize);
		}
	}

	public void decreaseFont(){
		// Floor of 18: 19 becomes 18, while 18 would become 17 and is rejected.
		float currentFontSize = px2dips((int) m_testoLbl.getTextSize());
		currentFontSize--;
		if (currentFontSize >= 18){
			ZainetManager.getInstance().setFullscreenInfotextFontSize(currentFontSize);
			m_testoLbl.setTextSize(TypedValue.COMPLEX_UNIT_DIP, currentFontSize);
		}
	}
	
}
