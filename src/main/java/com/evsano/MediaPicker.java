/*
 * Starts camera capture or content picking for images, video and audio from a MandraActivity, and
 * reports the resulting Uri and MIME type to one MediaPickerListener. Each launch registers the
 * picker for activity results, and handleActivityResult unregisters it again. Captures first check
 * camera and storage permissions; if one is missing they request both, register for the permission
 * result, and retry the capture once both are granted. For a capture the target file Uri is
 * created beforehand in m_fileUri, which is used when the result carries no Uri, and the new file
 * is then handed to the media scanner.
 */
package com.evsano;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import pub.devrel.easypermissions.EasyPermissions;

public class MediaPicker implements MandraActivity.activityResultListener, MandraActivity.PermissionsResultListener {


    /**
     * These five request codes tell the launches apart in handleActivityResult; any other code is
     * left to other listeners.
     */
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
    private static final int CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 200;
    private static final int CHOOSEVIDEO_ACTIVITY_REQUEST_CODE = 301;
    private static final int CHOOSEPICTURE_ACTIVITY_REQUEST_CODE = 302;
    private static final int CHOOSEAUDIO_ACTIVITY_REQUEST_CODE = 303;
    /**
     * Selects the folder and file extension in getOutputMediaFileUri.
     */
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
    public static final int MEDIA_TYPE_AUDIO = 3;
    /**
     * Request codes for permissions, checked in onRequestPermissionsResult to decide which capture
     * to retry.
     */
    public static final int PERM_TAKEPICTURE = 8456;
    public static final int PERM_TAKEEVIDEO = 8457;


    /**
     * The file the last capture was told to write to; each capture overwrites it, so only one
     * capture can be pending at a time.
     */
    private Uri m_fileUri;
    private MandraActivity m_activity;
    private MediaPickerListener m_listener;

    public interface MediaPickerListener {
        void onMediaPicked(Uri uri, Boolean fromCamera, String mimeType);
    }

    public MediaPicker(MandraActivity activity) {
        m_activity = activity;
    }


    public MediaPickerListener getListener() {
        return m_listener;
    }

    public void setListener(MediaPickerListener listener) {
        m_listener = listener;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Unregisters before checking, so a request is followed by at most one retry.
        m_activity.removePermissionsResultListener(this);

        switch (requestCode) {
            case PERM_TAKEPICTURE:
                // grantResults follows the order of the requested array, so index 0 is CAMERA and
                // index 1 is WRITE_EXTERNAL_STORAGE, and both must be granted.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    takePicture();
                }
                break;

            case PERM_TAKEEVIDEO:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    recordVideo();
                }
                break;
        }
    }


    /**
     * When a permission is missing, the method returns after the request, and the user's answer
     * leads back here through onRequestPermissionsResult. Otherwise the camera is asked to write
     * the full image to the file prepared in m_fileUri.
     */
    public void takePicture() {
        String[] perms = {
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};

        if (EasyPermissions.hasPermissions(m_activity, perms) == false) {
            EasyPermissions.requestPermissions(m_activity, "Consentire all'app di scattare foto?",
                    PERM_TAKEPICTURE, perms);
            m_activity.addPermissionsResultListener(this);
            return;
        }

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // getOutputMediaFileUri returns null when the folder cannot be created.
        m_fileUri = getOutputMediaFileUri(MediaPicker.MEDIA_TYPE_IMAGE); // create a file to save the image
        intent.putExtra(MediaStore.EXTRA_OUTPUT, m_fileUri); // set the image file name
        m_activity.addActivityResultListener(this);

        m_activity.startActivityForResult(intent,
                CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);

    }

    /**
     * Needs no permission check, and the chosen Uri comes back in the result intent.
     */
    public void choosePicture() {
        Intent pickPhoto = new Intent(Intent.ACTION_GET_CONTENT);
        pickPhoto.setType("image/*");
        Intent chooser = Intent.createChooser(pickPhoto, "Seleziona la foto");
        m_activity.addActivityResultListener(this);
        m_activity.startActivityForResult(chooser, CHOOSEPICTURE_ACTIVITY_REQUEST_CODE);
    }


    /**
     * Works the same way as takePicture, but with the video permission code, an .mp4 target and
     * the video capture action.
     */
    public void recordVideo() {

        String[] perms = {
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};

        if (EasyPermissions.hasPermissions(m_activity, perms) == false) {
            EasyPermissions.requestPermissions(m_activity, "Consentire all'app di registrare video?",
                    PERM_TAKEEVIDEO, perms);
            m_activity.addPermissionsResultListener(this);
            return;
        }

        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

        m_fileUri = getOutputMediaFileUri(MediaPicker.MEDIA_TYPE_VIDEO); // create a file to save the video
        intent.putExtra(MediaStore.EXTRA_OUTPUT, m_fileUri); // set the video file name
        m_activity.addActivityResultListener(this);
        m_activity.startActivityForResult(intent,
                CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE);
    }

    public void chooseVideo() {
        Intent pickVideo = new Intent(Intent.ACTION_GET_CONTENT);
        pickVideo.setType("video/*");
        Intent chooser = Intent.createChooser(pickVideo, "Seleziona il video");
        m_activity.addActivityResultListener(this);
        m_activity.startActivityForResult(chooser, CHOOSEVIDEO_ACTIVITY_REQUEST_CODE);
    }

    public void chooseAudio() {
        Intent pickAudio = new Intent(Intent.ACTION_GET_CONTENT);
        pickAudio.setType("audio/*");
        Intent chooser = Intent.createChooser(pickAudio, "Seleziona il file audio");
        m_activity.addActivityResultListener(this);
        m_activity.startActivityForResult(chooser, CHOOSEAUDIO_ACTIVITY_REQUEST_CODE);
    }

    /**
     * Create a file Uri for saving an image, video or audio file
     */
    public Uri getOutputMediaFileUri(int type) {
        File mediaStorageDir = null;
        String fileName = "";
        File destination = null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
        Date date = new Date();

        String dirName = getMediaOutputFolderName();


        switch (type) {

            case MEDIA_TYPE_IMAGE:
                mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES), dirName);
                fileName = sdf.format(date) + ".jpg";
                break;

            case MEDIA_TYPE_VIDEO:
                mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_MOVIES), dirName);
                fileName = sdf.format(date) + ".mp4";
                break;

            case MEDIA_TYPE_AUDIO:
                mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_MUSIC), dirName);
                fileName = sdf.format(date) + ".amr";
                break;

            default:
        }

        // Creates the folder on first use, and returns null if it cannot be created.
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d(this.getClass().getCanonicalName(), "failed to create directory");
                return null;
            }
        }

        destination = new File(mediaStorageDir.getPath()
                + File.separator + fileName);

        return Uri.fromFile(destination);
    }

    /**
     * Asks the media scanner to index the file so that it appears in media apps.
     */
    private void forceMediaScan(Uri filePath) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(filePath.getPath());
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        m_activity.sendBroadcast(mediaScanIntent);
    }


    public String getMediaOutputFolderName() {
        return utils.getApplicationName(m_activity);
    }


    /**
     * Unregisters on every result, including codes it does not own, and returns false for those so
     * the activity can offer them to older listeners.
     */
    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {

        m_activity.removeActivityResultListener(this);

        boolean result = false;
        boolean newFile = false;

        // newFile is set only for the two camera captures, and result is set for all five of this
        // class's codes.
        switch(requestCode) {
            case CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE:
                newFile = true;
                result = true;
                break;
            case CHOOSEPICTURE_ACTIVITY_REQUEST_CODE:
                result = true;
                break;
            case CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE:
                newFile = true;
                result = true;
                break;
            case CHOOSEVIDEO_ACTIVITY_REQUEST_CODE:
                result = true;
                break;
            case CHOOSEAUDIO_ACTIVITY_REQUEST_CODE:
                result = true;
                break;
        }

        if (!result) return false;

        // Cancelled or failed results still return true, but the listener is not called.
        if (resultCode == Activity.RESULT_OK) {
            Uri uri = null;
            // The result's own Uri is preferred; when the intent or its data is absent, the
            // prepared capture file is used instead.
            if (data == null) uri = m_fileUri;
            else uri = data.getData();
            if (uri == null) uri = m_fileUri;
            String mime_type = m_activity.getContentResolver().getType(uri);
            // When the resolver gives no type, captures fall back to JPEG or MP4 to match the
            // extensions chosen earlier, while picks get an empty string.
            if (mime_type == null) {
                if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE)
                    mime_type = "image/jpeg";
                else if (requestCode == CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE)
                    mime_type = "video/mp4";
                else mime_type = "";
            }
            // Reports Ogg containers as audio.
            if (mime_type.equals("application/ogg")) mime_type = "audio/ogg";
            if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE || requestCode == CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE) forceMediaScan(uri);
            // The second argument is true only for a camera capture, which means a new file was
            // created.
            if (m_listener != null) m_listener.onMediaPicked(uri, newFile, mime_type);
        }
        return true;

	}

}
