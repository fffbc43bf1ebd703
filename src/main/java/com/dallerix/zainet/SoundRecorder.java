/*
 * Activity whose only view is one button. The first tap records from the microphone to an AMR-NB
 * file under the app's external music folder, named with the current time. The second tap stops,
 * hands back the file and finishes. If prepare or start fails, it returns RESULT_CANCELED and
 * finishes.
 */
package com.dallerix.zainet;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;

import java.io.File;

/**
 * Records audio (AMR) when started for a result; a second tap stops and returns RESULT_OK with
 * the recording's Uri as data.
 */
public class SoundRecorder extends Activity implements View.OnClickListener {

    private MediaRecorder m_recorder;
    private File m_file;
    private Button m_button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_button = new Button(this);
        m_button.setText("Registra");
        m_button.setOnClickListener(this);
        setContentView(m_button);
    }

    @Override
    public void onClick(View v) {
        // A null recorder means nothing is recording; stopRecording nulls it again.
        if (m_recorder == null) {
            startRecording();
        } else {
            stopRecording();
            // stopRecording runs first so the file is finished before its Uri is returned.
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(m_file)));
            finish();
        }
    }

    private void startRecording() {
        m_file = new File(getExternalFilesDir(Environment.DIRECTORY_MUSIC), "registrazione_" + System.currentTimeMillis() + ".amr");
        m_recorder = new MediaRecorder();
        // Source, format, encoder and output file are set in this order, as MediaRecorder
        // requires, before prepare.
        m_recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        m_recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        m_recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        m_recorder.setOutputFile(m_file.getAbsolutePath());
        try {
            m_recorder.prepare();
            m_recorder.start();
            m_button.setText("Stop");
        } catch (Exception ex) {
            m_recorder.release();
            m_recorder = null;
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void stopRecording() {
        try {
            // The release below still runs when stop throws.
            m_recorder.stop();
        } catch (RuntimeException ex) {
            // nothing was recorded
        }
        m_recorder.release();
        m_recorder = null;
    }

    @Override
    protected void onDestroy() {
        // Stops a recording still running when the activity is destroyed before the second tap; no
        // result is set here.
        if (m_recorder != null) stopRecording();
        super.onDestroy();
    }
}
