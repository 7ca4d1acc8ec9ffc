package com.calvelor.axc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * SetRingtoneService as the audio screens start it.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final List<String> broadcasts = new ArrayList<>();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Drops Robolectric's scoped-storage media store: the app targets SDK 27, which inserts file paths
        ShadowContentResolver.reset();
        IntentFilter filter = new IntentFilter("com.calvelor.axc.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.calvelor.axc.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    private String setSound(AudioItem.TrackType trackType, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra("com.calvelor.axc.SetRingtoneService.AUDIO_ITEM",
                        new AudioItem("track_1.wav", "One", "", trackType))
                .putExtra("com.calvelor.axc.SetRingtoneService.AUDIO_FOLDER", "Audio503201/playlist_0")
                .putExtra("com.calvelor.axc.SetRingtoneService.RINGTONE_TYPE", type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get()
                .onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void setsAnAssetAsTheChosenSound() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals("One set as alarm sound", setSound(AudioItem.TrackType.ASSET, RingtoneManager.TYPE_ALARM));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS),
                "track_1.wav").length() > 0);
        assertEquals("[com.calvelor.axc.SetRingtoneService.RINGTONE_SET]", broadcasts.toString());
    }

    @Test
    public void refusesALiveStreamAndMissingStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals("Unable to set a live stream as ringtone",
                setSound(AudioItem.TrackType.LIVE_STREAM, RingtoneManager.TYPE_RINGTONE));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals("Unable to set the notification sound: no external storage",
                setSound(AudioItem.TrackType.ASSET, RingtoneManager.TYPE_NOTIFICATION));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals("[com.calvelor.axc.SetRingtoneService.ERROR, com.calvelor.axc.SetRingtoneService.ERROR]",
                broadcasts.toString());
    }
}
