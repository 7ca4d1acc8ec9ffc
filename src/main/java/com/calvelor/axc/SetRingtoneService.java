package com.calvelor.axc;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm sound.
 * The track is copied to external storage and added to the media store.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Creates the service.
     */
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * Sets the AUDIO_ITEM extra as the RINGTONE_TYPE sound.
     * @param intent the request.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.calvelor.axc.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.calvelor.axc.SetRingtoneService.AUDIO_FOLDER");
        // A missing extra gives 0, which matches none of the RingtoneManager types and throws
        // below.
        int type = intent.getIntExtra("com.calvelor.axc.SetRingtoneService.RINGTONE_TYPE", 0);
        String typeName;
        String directory;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                // Thrown before the try, so no toast or broadcast is sent for a bad type.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        try {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            // Named after the URL's last path segment, so two tracks with the same file name write
            // to the same file.
            File file = new File(dir, Uri.parse(item.url).getLastPathSegment());
            String cachedFile = AudioCacheService.findCachedFile(item.url);
            InputStream in;
            // Asset tracks are read from the APK first, then a cached copy, and only then the
            // network.
            if (item.isAsset()) {
                in = getAssets().open(folder + "/" + item.url);
            } else if (cachedFile != null) {
                in = new FileInputStream(cachedFile);
            } else {
                in = new URL(item.url).openStream();
            }
            // The nested finally blocks close the output before the input, and still close the
            // input if the output file cannot be opened.
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Only the flag for the requested type is true, so the entry shows up only in that
            // sound list.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(
                    MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            finish("com.calvelor.axc.SetRingtoneService.RINGTONE_SET",
                    getString(R.string.sound_set, item.title, typeName));
        } catch (IOException e) {
            finish("com.calvelor.axc.SetRingtoneService.ERROR",
                    getString(R.string.unable_to_set_sound, typeName));
        }
    }

    /**
     * Shows the result to the user and broadcasts it to the audio screens.
     * @param action RINGTONE_SET or ERROR.
     * @param message the text shown to the user.
     */
    private void finish(final String action, final String message) {
        // onHandleIntent runs on a worker thread, so the toast is posted to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
        // The intent carries CATEGORY_DEFAULT, so a receiver's filter must list that category to
        // match it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(action).addCategory(Intent.CATEGORY_DEFAULT));
    }
}
