/*
 * Offers a screen from which the user records audio, takes a photo, records a video or picks
 * existing media, then hands the chosen file to LinkeditUploadFileController. The capture buttons
 * clear m_sendPickedMedia before starting; the send button opens a popup whose choices set it and
 * open a picker. Every result ends in onMediaPicked, from MediaPicker's listener or, for audio
 * recorded in SoundRecorder, via handleActivityResult. The flag decides whether the user is asked
 * before the upload screen is pushed. MyMediaPicker names captured files by the time of capture
 * inside the picker's output folder on external storage.
 */
package com.dallerix.zainet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import com.evsano.GenericFileInfo;
import com.evsano.MandraActivity;
import com.evsano.MediaPicker;
import com.evsano.ViewController;
import com.evsano.utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LinkeditActionsController extends ViewController implements View.OnClickListener, MediaPicker.MediaPickerListener
{
	
	private PopupWindow m_inviaPopup;
	
	/**
	 * Matched in handleActivityResult to recognise the SoundRecorder result among activity
	 * results.
	 */
	public static final int RECORD_AUDIO_ACTIVITY_REQUEST_CODE = 101;

	
    private ImageButton m_inviaBtn;
	private ImageButton m_fotografaBtn;
	private ImageButton m_riprendiBtn;
	private ImageButton m_registraBtn;

	private final MyMediaPicker m_mediaPicker;
	/**
	 * True after a popup pick, so the file goes straight to upload; false after a fresh capture,
	 * so a dialog asks first. It is set before every launch because one listener handles both
	 * paths.
	 */
	private boolean m_sendPickedMedia = false;


	public LinkeditActionsController(MandraActivity activity) 
	{
		super(activity);
		setTitle("Invia un contributo");
		// Inflating with a root attaches the layout and returns that root, so the lookups below
		// search m_view.
		View v = m_activity.getLayoutInflater().inflate(R.layout.linkeditactions, m_view);

		m_inviaBtn      = (ImageButton) v.findViewById(R.id.inviaBtn);
		m_fotografaBtn  = (ImageButton) v.findViewById(R.id.fotografaBtn);
		m_riprendiBtn   = (ImageButton) v.findViewById(R.id.riprendiBtn);
		m_registraBtn   = (ImageButton) v.findViewById(R.id.registraBtn);

		m_inviaBtn.setOnTouchListener(new ZainetButtonHighlighterOnTouchListener());
		m_fotografaBtn.setOnTouchListener(new ZainetButtonHighlighterOnTouchListener());
		m_riprendiBtn.setOnTouchListener(new ZainetButtonHighlighterOnTouchListener());
		m_registraBtn.setOnTouchListener(new ZainetButtonHighlighterOnTouchListener());

		m_inviaBtn.setOnClickListener(this);
		m_riprendiBtn.setOnClickListener(this);
		m_fotografaBtn.setOnClickListener(this);
		m_registraBtn.setOnClickListener(this);

		m_mediaPicker = new MyMediaPicker(m_activity);
		m_mediaPicker.setListener(this);
				
	}

	@Override
	public void viewDidUnload() 
	{
		// The picker listener and click listeners are detached first so neither can call back into
		// an unloaded controller.
		m_mediaPicker.setListener(null);
		
		m_inviaBtn.setOnClickListener(null);
		m_riprendiBtn.setOnClickListener(null);
		m_fotografaBtn.setOnClickListener(null);
		m_registraBtn.setOnClickListener(null);
		
		m_inviaPopup = null;
		m_riprendiBtn = null;
		m_fotografaBtn = null;
		m_registraBtn = null;
		
		super.viewDidUnload();
	}


	public class MyMediaPicker extends MediaPicker
	{
		public MyMediaPicker(MandraActivity activity) 
		{
			super(activity);
		}
		/**
		 * Create a file Uri for saving an image, video or audio recording
		 */
		@Override
		public Uri getOutputMediaFileUri(int type)
		{
			String filename = "";
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
			Date now = new Date();

			String folderName = getMediaOutputFolderName();


			Environment.getExternalStorageDirectory();

			// A type other than these three leaves filename empty, so the Uri would point at the
			// folder path plus a trailing separator.
			switch( type )
			{
			case MEDIA_TYPE_IMAGE:
				filename = sdf.format(now)+".jpg";
				break;

			case MEDIA_TYPE_VIDEO:
				filename = sdf.format(now)+".mp4";
				break;

			case MEDIA_TYPE_AUDIO:
				filename = sdf.format(now)+".amr";
				break;	

			}

			// The folder lives under the external storage root; if it is missing and mkdirs fails,
			// null is returned instead of a Uri.
			File mediaStorageDir = new File(Environment.getExternalStorageDirectory(), folderName);

			if (! mediaStorageDir.exists())
			{
				if (! mediaStorageDir.mkdirs())
				{
					Log.d(getClass().getCanonicalName(), "failed to create directory");
					return null;
				}
			}

			File mediaFile;

			mediaFile = new File(mediaStorageDir.getPath() + File.separator + filename);

			return Uri.fromFile(mediaFile);
		}
	}
	
	@Override
	public void onClick(View v) 
	{
		// Views are matched by identity with the stored buttons; any other view is ignored.
		if( v == m_registraBtn )
		{
			// The result comes back to handleActivityResult under this request code.
			m_sendPickedMedia = false;
			Intent soundRecorderIntent = new Intent(m_activity, SoundRecorder.class);
			soundRecorderIntent.setType("audio/amr");
			// Registered just before launch and removed in handleActivityResult, so the controller
			// listens only while a recording is pending.
			m_activity.addActivityResultListener(this);
			m_activity.startActivityForResult(soundRecorderIntent, RECORD_AUDIO_ACTIVITY_REQUEST_CODE);  
		}
		else		if( v == m_fotografaBtn )
		{
			m_sendPickedMedia = false;
			m_mediaPicker.takePicture();
		}
		else		if( v == m_riprendiBtn )
		{
			m_sendPickedMedia = false;
			m_mediaPicker.recordVideo();
		}
		else		if( v == m_inviaBtn )
		{
			inviaBtnClick();
		}
	}

	private void inviaBtnClick() 
	{
		// Inflated without a parent; each choice dismisses the popup before starting its picker,
		// and cancel only dismisses.
		View popUpView = m_activity.getLayoutInflater().inflate(R.layout.inviapopup, null); 
		
		Button btn = (Button) popUpView.findViewById(R.id.audioBtn);			
		btn.setOnClickListener(new View.OnClickListener()
		{ 
			@Override
			public void onClick(View v) 
			{
				m_inviaPopup.dismiss();
				inviaAudio();
			}

		});
		
		btn = (Button) popUpView.findViewById(R.id.fotoBtn);			
		btn.setOnClickListener(new View.OnClickListener()
		{ 
			@Override
			public void onClick(View v) 
			{
				m_inviaPopup.dismiss();
				inviaFoto();
			}

		});
		
		btn = (Button) popUpView.findViewById(R.id.videoBtn);			
		btn.setOnClickListener(new View.OnClickListener()
		{ 
			@Override
			public void onClick(View v) 
			{
				m_inviaPopup.dismiss();
				inviaVideo();
			}

		});
		
		btn = (Button) popUpView.findViewById(R.id.cancelBtn);			
		btn.setOnClickListener(new View.OnClickListener()
		{ 
			@Override
			public void onClick(View v) 
			{
				m_inviaPopup.dismiss();
			}

		});
		
		// Both specs carry zero mode bits, which is MeasureSpec.UNSPECIFIED, so the view reports
		// its natural size; only the measured height is used, the width comes from dips2px(212).
		popUpView.measure(212,0);
		
		m_inviaPopup = new PopupWindow(popUpView);
		m_inviaPopup.setWidth(dips2px(212));
		m_inviaPopup.setHeight(popUpView.getMeasuredHeight());
		m_inviaPopup.setOutsideTouchable(true);

		// this makes outside touchable to work
		m_inviaPopup.setBackgroundDrawable(new BitmapDrawable(m_activity.getResources()));

		// dismiss the popup on touches outside of it
		m_inviaPopup.setTouchInterceptor(new View.OnTouchListener() 
		{
			public boolean onTouch(View v, MotionEvent event) {

				// Touches outside dismiss the popup and are consumed; every other touch goes to
				// the popup as usual.
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) 
				{				    	  
					m_inviaPopup.dismiss();
					return true;
				}

				return false;
			}

		});



		
		// On phones the popup spans the controller view's width at the bottom of the screen,
		// replacing the 212 dip width; on tablets it drops below the send button with that width
		// and a wrapped height.
		if( !utils.isTablet(m_activity) )
		{
			m_inviaPopup.setWidth(m_view.getWidth());
			m_inviaPopup.showAtLocation(m_view,Gravity.BOTTOM,0,0);
		}
		else
		{
			m_inviaPopup.setWindowLayoutMode(0, WindowManager.LayoutParams.WRAP_CONTENT);
		 	m_inviaPopup.showAsDropDown(m_inviaBtn);
		}
		
		

	}
	
	private void inviaAudio()
	{
		// The flag is set before the picker opens so onMediaPicked uploads without asking.
		m_sendPickedMedia = true;
		m_mediaPicker.chooseAudio();
	}
	
	private void inviaFoto()
	{
		m_sendPickedMedia = true;
		m_mediaPicker.choosePicture();
	}
	
	private void inviaVideo()
	{
		m_sendPickedMedia = true;
		m_mediaPicker.chooseVideo();
	}
	
	private void inviaFile(GenericFileInfo fi)
	{
		// A new upload screen per file; setFileInfo fills its preview and title before it is
		// pushed.
		LinkeditUploadFileController uploadfileviewcontroller = new LinkeditUploadFileController(m_activity);
		uploadfileviewcontroller.setFileInfo(fi);
		navigationController.pushViewController(uploadfileviewcontroller, true);
	}

	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Other codes return false for other listeners to handle. This code is consumed even when
		// the recording is cancelled, but only RESULT_OK reaches onMediaPicked, typed "audio/amr".
		if( requestCode != RECORD_AUDIO_ACTIVITY_REQUEST_CODE ) return false;
		m_activity.removeActivityResultListener(this);
		if( resultCode == Activity.RESULT_OK ) onMediaPicked(data.getData(), true, "audio/amr");
		return true;
	}

	@Override
	public void onMediaPicked(Uri u, Boolean isAddedToMediaStore, final String mimetype) 
	{
		final GenericFileInfo fi = new GenericFileInfo(u, mimetype);

		// A captured or recorded file needs confirmation: Yes pushes the upload screen, No just
		// closes the dialog.
		if(!m_sendPickedMedia)
		{
			new AlertDialog.Builder(App.getContext())
			.setTitle("Invia file")
			.setMessage("Vuoi inviare subito questo file alla redazione?")
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton("Sì", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					inviaFile(fi);
				}})
				.setNegativeButton("No", null).show();
		}
		else
		{
			inviaFile(fi);
		}
	}

}
