/*
 * Shows a preview with editable title and comment for one media file and uploads it, with the
 * stored user's credentials, as a multipart POST. setFileInfo must run before the send button is
 * pressed, since the task reads m_fileInfo. doUpload requires a non-blank title, then runs
 * UploadFileTask: a horizontal progress dialog on the UI thread, the POST on a background thread,
 * and the parsed JSON reply, or null on any exception, passed to processFileUploadResult.
 * Cancelling, by button or by dismissing the dialog, aborts the pending POST.
 */
package com.dallerix.zainet;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsano.GenericFileInfo;
import com.evsano.JSONObjectEx;
import com.evsano.MandraActivity;
import com.evsano.ProgressMultiPartEntity;
import com.evsano.ViewController;
import com.evsano.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class LinkeditUploadFileController extends ViewController implements View.OnClickListener 
{
	
	private TextView m_titoloEdt;
	private TextView m_commentoEdt;
	private Button m_inviaBtn;
	private Button m_cancelBtn;
	private GenericFileInfo m_fileInfo;
	private ImageView m_previewImg;
	/**
	 * The last task started, kept so the cancel button can abort its request; null until the first
	 * send.
	 */
	private UploadFileTask m_uploadTask;

	public LinkeditUploadFileController(MandraActivity activity) 
	{
		super(activity);
		setTitle(getString(R.string.youjeans_upload_title));
		View v = m_activity.getLayoutInflater().inflate(R.layout.linkedit_uploadfile, m_view);
        m_titoloEdt = (TextView) v.findViewById(R.id.titoloEdt);
        m_commentoEdt  = (TextView) v.findViewById(R.id.commentoEdt);
        m_inviaBtn  = (Button) v.findViewById(R.id.inviaBtn);
        m_cancelBtn  = (Button) v.findViewById(R.id.cancelBtn);
        m_previewImg  = (ImageView) v.findViewById(R.id.previewImg);
		
        
        
       
        
		m_inviaBtn.setOnClickListener(this);
		m_cancelBtn.setOnClickListener(this);
		
	}
	
	public GenericFileInfo getFileInfo( )
	{
	    return m_fileInfo;
	}
	
	public void setFileInfo(GenericFileInfo fi)
	{
		m_fileInfo = fi;
		// Images preview from their Uri, audio gets a fixed drawable and video a thumbnail; other
		// types keep the layout's image. fi must not be null.
		if( m_fileInfo.isImage() )
		{
			m_previewImg.setImageURI(fi.fileUri);
		}
		else if(fi.isAudio())
		{
			m_previewImg.setImageResource(R.drawable.default_songimage);
		}
		else
		if( fi.isVideo() )
		{
			Bitmap thumbnail = utils.getVideoThumbnail(m_activity, fi.fileUri, 1);
			m_previewImg.setImageBitmap(thumbnail);
		}
	
		if( fi.fileUri != null )
		{
			String filename = utils.getFilename(m_activity, fi.fileUri);
			m_titoloEdt.setText(filename);
		}
	}

	@Override
	public void onClick(View v) 
	{
		if( v == m_cancelBtn )
		{
			// Aborting makes the blocking execute call fail, so the task's background step returns
			// null.
			if(m_uploadTask!=null) m_uploadTask.cancel();
			navigationController.popViewController(true);
		}
		else if(v == m_inviaBtn )
		{
			doUpload();
		}
	}

	public void doUpload() 
	{
		// Trimming rejects a title of only spaces; the comment may be empty.
		if(m_titoloEdt.getText().toString().trim().length()==0)
		{
			App.showErrorMsg("Scrivi il titolo di questo contributo");
		}
		else
		{
			// A fresh task each time, since an AsyncTask instance can be executed only once.
			m_uploadTask = new UploadFileTask();
			m_uploadTask.execute();
		}
	}
	
	
	////////////// -- AsyncTask per upload del file
	
	private class UploadFileTask extends AsyncTask<Void, Integer, JSONObjectEx> 
	{

		ProgressDialog pd;
		/**
		 * Byte size of the whole multipart body, set before sending; the progress listener divides
		 * by it.
		 */
		long totalSize;
		private String  m_titolo;
		private String  m_testo;
		HttpPost httpPost;
		
		@Override
		protected void onPreExecute()
		{
			// The texts are read here on the UI thread, because doInBackground must not touch
			// views.
			m_titolo = m_titoloEdt.getText().toString();
			m_testo = m_commentoEdt.getText().toString();
			
			pd = new ProgressDialog(m_activity);
	        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	        pd.setMessage(getString(R.string.youjeans_uploading));
	        pd.setCancelable(true);
	        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
	        	    public void onCancel(DialogInterface dialog) {
	        	    	cancel();
	        	    }
	        	});
	        pd.show();
		}

		public void cancel()
		{
			// Does nothing before doInBackground has created the request.
			if(httpPost!=null) httpPost.abort();
		}

		@Override
		protected JSONObjectEx doInBackground(Void... params) 
		{
			HttpClient httpClient = new DefaultHttpClient();
			HttpContext localContext = new BasicHttpContext();
			String url = constants.APP_HELPERURL + "uploadarticle";
			httpPost = new HttpPost(url);
			InputStream fileStream = null;
			
			try {
			        ProgressMultiPartEntity mpEntity = new ProgressMultiPartEntity(new ProgressMultiPartEntity.ProgressListener() {

			            @Override
			            public void transferred(long num) 
			            {
			                // Float division keeps fractions: 250,000 of 1,000,000 bytes gives
			                // 0.25 times 100, so 25.
			                publishProgress((int) ((num / (float) totalSize) * 100));
			            }
			        });
			        
			        mpEntity.addPart("appid",  new StringBody(utils.getAppId(m_activity)));
			       

			        mpEntity.addPart("titolo", new StringBody(m_titolo));
			        mpEntity.addPart("testo", new StringBody(m_testo.toString()));
			        mpEntity.addPart("username", new StringBody(ZainetUser.getInstance().getUsername()));
			        mpEntity.addPart("password", new StringBody(ZainetUser.getInstance().getPassword()));

			        ContentBody cbFile;
			        // "file" Uris are sent from their real path; other schemes are streamed from
			        // the content resolver, with the length taken from utils.getFileSize so the
			        // entity has a known size.
			        if( m_fileInfo.fileUri.getScheme().equals("file") )
			        {
			        	cbFile = new FileBody(new File(utils.getRealPathFromURI(m_activity, m_fileInfo.fileUri)), m_fileInfo.mimeType);
			        }
			        else
			        {
			           fileStream = m_activity.getContentResolver().openInputStream(m_fileInfo.fileUri);
			           cbFile = new InputStreamBody(fileStream, 
			        		                        m_fileInfo.mimeType, 
			        		                        utils.getFilename(m_activity, m_fileInfo.fileUri)) {
					   
				       @Override
					   public long getContentLength() 
					   {
						  return utils.getFileSize(m_activity, m_fileInfo.fileUri);
					   }
					 };
			        }
			        
			        mpEntity.addPart("file",cbFile);
			        // Read after every part is added, so it covers the whole body including the
			        // file.
			        totalSize = mpEntity.getContentLength();
			       
			        // Send it
			        httpPost.setEntity(mpEntity);
			        HttpResponse response = httpClient.execute(httpPost, localContext);
			        String ret = EntityUtils.toString(response.getEntity());
			        // Any exception while building, sending or parsing is caught below and turned
			        // into a null result.
			        return new JSONObjectEx(ret);
			} catch (Exception e) {
			   System.out.println(e);
			    return null;
			} finally {
			    // The connections go, and a file stream that was never sent is closed.
			    httpClient.getConnectionManager().shutdown();
			    try { if (fileStream != null) fileStream.close(); } catch (IOException e) { }
			}
			
		}


		@Override
		protected void onProgressUpdate(Integer... progress) {
			// Values arrive on the UI thread in the 0 to 100 range computed above.
			pd.setProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(JSONObjectEx result) 
		{
			pd.dismiss();
			processFileUploadResult(result);
		}
	}
	
	
	public void processFileUploadResult(JSONObjectEx jResp) 
	{

		// A null reply covers every failure of the background step and is shown as a connection
		// error.
		if(jResp==null) { App.showErrorMsg(getString(R.string.server_connection_error)); return; }

		String status = jResp.emptyOrString("status");

		// On "OK" a toast confirms and the screen pops; otherwise the server's errormsg is shown
		// if present, and nothing is shown without one.
		if( status.equals("OK") )
		{
			App.showToastLong("File inviato con successo");
			navigationController.popViewController(true);
		}
		else
		{
			String errormsg = jResp.nullOrString("errormsg");

			if(errormsg!=null)
			{
				App.showErrorMsg(jResp.nullOrString("errormsg"));
				return;
			}


		}


	}
}
