/*
 * Drives an audio playlist screen: it builds or loads a Playlist, lists it in a RecyclerView
 * through PlaylistAdapter, and sends playback commands to a bound AudioService, mostly as service
 * intents. onStart binds the player and the cache service and registers four local broadcast
 * receivers. onStop saves an expandable playlist, cancels the cache sync task, unbinds and
 * unregisters, so audioService and audioCacheService may be null at other times. Broadcasts from
 * the player, the playlist manager and the cache service update the seek bar, title, mode
 * indicators and rows. Context-menu entries set a track as a sound after permission steps, share
 * it, show its info in a dialog, or download, delete or reset it in the cache.
 */
package com.calvelor.axc;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the player buttons and its own row click and row menu
 * listener for the adapter, so refreshList passes this three times when it builds the
 * PlaylistAdapter.
 */
public class Audio503213 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackMenuListener {

    // Preferences
    private static final String PREFS_NAME = "com.calvelor.axc.AudioActivity";
    /**
     * The shuffle mode's enum name is stored under this key in the PREFS_NAME file, and
     * loadShuffleMode parses it back with valueOf, so the stored text must match a ShuffleMode
     * constant exactly.
     */
    private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
    /**
     * The repeat mode's enum name is stored under this key, written by setRepeatMode and parsed by
     * loadRepeatMode with valueOf.
     */
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
    /**
     * One file name is passed to the playlist manager for load, save and expand, so all three act
     * on the same saved playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio503213_playlist.json";
    /**
     * After the shared cache file is opened in cacheConnection, this per-activity file name is
     * passed to mergeAndDelete.
     */
    private static final String CACHE_FILENAME = "Audio503213_cache.dat";

    // Instance state keys
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    /**
     * The item whose info is being fetched is saved under this key only when non-null. On restore,
     * a non-null item counts as pending track info, and that changes the max age used by the
     * startup playlist load.
     */
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String LAST_BAD7_HTML_KEY = "LastBad7Html";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";

    // Dialog ids
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * These ids are used with the activity's managed dialogs:
     * showDialog(DIALOG_GETTING_TRACK_INFO) leads to onPrepareDialog, which starts the loader, and
     * the loader's callback then opens DIALOG_TRACK_INFO.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Request codes
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    /**
     * Codes 1 to 3 serve as runtime permission request codes and also tell
     * requestStorageForSetting and onRequestPermissionsResult whether a ringtone, notification or
     * alarm sound is wanted. Code 50 is kept apart because onActivityResult uses it to recognise
     * the return from the write-settings screen.
     */
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM = 3;
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Set from the toolbar swatch in onToolbarSwatchReady and applied as the music controls'
     * background.
     */
    private int toolbarColor;

    private static boolean firstRun = true;
    /**
     * A single static helper is shared by all instances and consulted by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Stays -1 until onCreate resolves it. It is used to build the fallback share text from the
     * app name.
     */
    int appNameId = -1;

    /**
     * The audio playlist this activity is set up to play, if any.
     */
    private Playlist playlist;

    /**
     * The last text passed to setTrackTitle. It is saved across recreation, and its comparison
     * with the no_track string decides whether incoming now-playing text may replace it.
     */
    private String statusText;

    /**
     * True when the track resource arrays need expansion by the playlist manager. It gates the
     * manager load in onCreate, the reload in onRestart and the save in onStop, and it is kept in
     * the instance state.
     */
    private boolean playlistExpandable;

    /**
     * The UI which presents the list of audio tracks to be played.
     */
    protected RecyclerView recyclerView;

    /*
     * The layout manager for the list.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Null whenever the refresh action was removed from the menu. showProgressRefresh and
     * hideProgressRefresh expand or collapse its action view to show progress.
     */
    private MenuItem refreshMenuItem;

    /**
     * Decides in onCreateOptionsMenu whether the refresh item is kept. It is set for expandable
     * playlists and restored from the saved state.
     */
    private boolean needRefreshAction;

    // user options

    private boolean ringtoneMenuEnabled = true;
    /**
     * These flags gate both adding the entries in onCreateTrackContextMenu and acting on them in
     * onContextItemSelected. shareActionEnabled instead controls the toolbar share action in
     * onCreateOptionsMenu.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    private AudioCacheHolder audioCacheHolder;

    // ui
    private SeekBar seekBar;
    /**
     * These views are looked up lazily with findViewById when null. onStop clears trackTitleView
     * and seekBar so that their next use looks them up again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Blinks the current time while playback is paused.
    private BlinkScheduler blinkTimer = new BlinkScheduler(new Runnable() {
        @Override
        public void run() {
            // Each tick flips visibility. blinkVisible starts false, so the first tick hides the
            // time and sets the flag to true, and the second tick shows it again. stopBlinking
            // forces the time back to VISIBLE.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Read and flipped only inside the blink runnable, so its value carries the phase from one
     * tick to the next.
     */
    private boolean blinkVisible = false;

    /**
     * Created when the activity is constructed, so its posts run on that thread. Loader callbacks
     * use it to move dialog work back onto the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * One toast is created lazily and reused by showToast, so a new mode message replaces the text
     * of the previous one.
     */
    private Toast toast = null;

    private int lastRotation = -1;

    // Persistent instance state
    int trackInfoScrollY;

    /**
     * These fields are filled before DIALOG_TRACK_INFO is shown and saved in onSaveInstanceState,
     * so onPrepareDialog can refill a recreated dialog after rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Non-null while track info for this item is being loaded. onSaveInstanceState saves it, and
     * it is cleared when the loader finishes, fails or is cancelled.
     */
    AudioItem gettingTrackInfoItem;

    // Non-persistent instance state.
    TrackInfoTask trackInfoLoader;
    /**
     * Compared with a stream url in isNewHtml: a match skips the metadata fetch. Being volatile, a
     * write from any thread is visible to the main thread that reads it.
     */
    volatile String lastBadHtml;

    private boolean retainingInstance;
    /**
     * True while the track info dialog should be visible. OK and cancel clear it, showTrackInfo
     * sets it, and it is saved so the dialog can come back after recreation.
     */
    boolean showingTrackInfo;

    /**
     * Records a progress request made before the refresh menu item existed. onCreateOptionsMenu
     * starts the progress when it finds this flag set.
     */
    private boolean startProgressWhenReady;

    // Updates the seek bar and the current time once a second while playing.
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {

            // The runnable reschedules itself every 1000 ms only while the service reports
            // playing, so the chain ends on its own once playback stops or pauses.
            if (audioService != null) {

                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // The code treats -1 from getCurrentPosition as "no position", and the time
                    // then shows as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Update progress only if music is playing
                    if (audioService.isPlaying()) {
                        // The next tick is posted through the seek bar, and the chain is also
                        // restarted from refreshPlaybackUi when playback is running.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }
                isProgressLoggingEnabled();
            }
        }
    };

    /**
     * Each receiver reference is non-null exactly while that receiver is registered, between
     * onStart and onStop. onStart checks for null so that no receiver is registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * The player, playlist manager, cache service and ringtone service all reach this activity
     * through this in-process broadcast manager.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * At most one sync task is kept. startCacheSync cancels the previous one before it starts a
     * new one.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated in onCreateDialog. onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;

    /**
     * When true, refreshList or onServiceConnected starts track 0 once both the playlist and the
     * service are present. onCreate resets it to false.
     */
    private boolean autoPlayPending;

    /**
     * Both colors are replaced by applyThemeColors before the controls are tinted. secondaryColor
     * is derived from primaryColor.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    private boolean serviceBound = false; // true while service is bound

    private boolean bindRequested = false; // true if bind request was issued and not yet completed

    /**
     * Set in onServiceConnected and cleared in onDestroy. Every use is guarded by a null check or
     * by isPlayingCurrentPlaylist.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Set right after bindService is called, not when the connection arrives, so onStop unbinds
     * the cache service even if it never connected.
     */
    private boolean cacheBound;

    // for storage permission
    private int pendingRequestCode = -1;
    /**
     * A value of -1 means nothing is pending. The pair carries the requested sound type and track
     * index across the write-settings screen, the rationale dialog and the permission callback.
     */
    private int pendingItemIndex = -1;

    // for external override
    private int pendingAutoPlayTrack = -1;

    private static boolean isPlaybackUiRefreshEnabled() {
        return true;
    }

    private static boolean isProgressLoggingEnabled() {
        return false;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    private static boolean isCacheSyncEnabled() {
        return false;
    }

    /**
     * Builds the share text for an audio item.
     */
    private String describeItem(AudioItem item) {

        // The method returns an empty string when there is nothing to describe, and callers then
        // substitute the app-name text.
        String text = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The details in parentheses follow artist, album, year. For example, title "Song"
                // with artist "A" and year "1999" gives "Song (A, 1999)". Album "B" alone gives
                // "Song (B)", and year alone gives "Song (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    }
                    else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // When the item has a shareable url, it is appended after a space. Title and url
                // are both non-empty here, so the space is always added.
                text = item.hasShareableUrl() ? (title.length() > 0 ? title + " " : title) + item.url : title;
            }
            else {
                // A track without a title is described by its url alone. If the url is also empty,
                // the result stays empty.
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    text = item.url;
                }
            }
        }

        // A non-empty description is wrapped in the listening_to string resource. An empty one is
        // returned unchanged so that callers can detect it.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * Makes sure the write external storage permission is granted before setting
     * a track as a sound, asking the user for it if needed.
     *
     * @param requestCode
     * The request code to be associated with the write external storage permission.
     */
    private void requestStorageForSetting(int requestCode, final int itemIndex) {

        // The code and index are stored before the permission check, so the rationale dialog and
        // onRequestPermissionsResult can recover which sound to set and for which track.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        // On Android 6.0 and later this is a runtime permission. On earlier versions it is granted
        // at install, so the code goes straight to setting the sound.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Doesn't have the permission, so ask. If a dialog is to be shown
            // explaining why the permission is needed, display it, otherwise
            // request the permission directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When the system advises showing a rationale, the confirm dialog asks first. Only
                // the positive button goes on to the system permission request, and any other
                // button or a cancel clears the pending state.
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            switch (which) {

                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is read back from pendingRequestCode when
                                    // the button is tapped. The result arrives in
                                    // onRequestPermissionsResult.
                                    ActivityCompat.requestPermissions(Audio503213.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:

                                    // fall through

                                default:
                                    // Declining leaves nothing pending, so a later permission
                                    // result cannot set a sound for a stale index.
                                    pendingRequestCode = -1;
                                    pendingItemIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {

                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    }
                );
            }
            else {
                // The grant or denial arrives in onRequestPermissionsResult, which uses
                // pendingItemIndex, because the callback carries no track index.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
        else {
            // Already have the permission, so do what was being requested.
            switch (requestCode) {
                // With the permission already held, the sound is set immediately. Codes other than
                // 1 to 3 do nothing here but still clear the pending state below.
                case PERMISSION_REQUEST_SET_RINGTONE:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_REQUEST_SET_ALARM:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Clearing the state here keeps a later unrelated permission or settings result from
            // acting on this request again.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file and passes maxAge in
     * milliseconds: DAY_IN_MILLIS from onCreate and onRestart, or 0 when track info is pending.
     * The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * PlaylistManagerReceiver answers PLAYLIST_NOT_LOADED with expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {

        Intent loadIntent = new Intent("com.calvelor.axc.Audio503213.PlaylistManager.action.LOAD", null, this,
                Audio503213_PlaylistManager.class);

        loadIntent.putExtra("com.calvelor.axc.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.calvelor.axc.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(loadIntent);
    }

    /**
     * Called when the context menu is being built for a track.
     *
     * @param menu
     * The context menu to populate.
     *
     * @param audioItemIndex
     * The index of the selected track in the playlist.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int audioItemIndex) {

        // In each menu item, the group id encodes the action and the item id is the track index.
        // onContextItemSelected reads both back, so Share for track 3 becomes group 4 with id 3.
        if (playlist != null && playlist.isValidIndex(audioItemIndex)) {

            AudioItem item = playlist.getItem(audioItemIndex);

            // Track info is offered only when the index resolves to an item. Without an item, only
            // the generic header title is set.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, audioItemIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtones are offered only on devices with telephony capability.
            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(1, audioItemIndex, 0, R.string.audio_context_menu_ringtone);

            if (notificationMenuEnabled)
                menu.add(2, audioItemIndex, 0, R.string.audio_context_menu_notification_sound);

            if (alarmMenuEnabled)
                menu.add(3, audioItemIndex, 0, R.string.audio_context_menu_alarm_sound);

            if (shareMenuEnabled)
                menu.add(4, audioItemIndex, 0, R.string.audio_context_menu_share);

            // Player entries for the track being played, offline cache entries where their handlers act.
            boolean current = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(audioItemIndex);
            // current is true only when the service holds this playlist and this index is its
            // current one. Because isPlayingCurrentPlaylist has already checked audioService for
            // null, the isPlaying call behind && runs only with a bound service.
            PlaylistAdapter.addTrackActions(menu, audioItemIndex, item, current, current && audioService.isPlaying(), audioCacheService);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {

        return getString(R.string.Audio503213_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {

        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {

        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {

        // The names of this screen's parent activity classes come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {

        return false;
    }

    @Override
    protected boolean isParentReachable() {

        // Reachability of the parent screen is delegated to the shared static helper with the
        // theme name "material".
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {

        return true;
    }

    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);
    }

    /**
     * This callback is invoked when an Activity that was started for a result
     * returns.
     *
     * @param requestCode
     * The request code with which the activity was started.
     *
     * @param resultCode
     * A result code indicating how the called activity completed.
     *
     * @param data
     * An Intent containing "result" data.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only the write-settings screen result is handled here. Every request code, including
        // that one, is still passed to the superclass afterwards.
        switch (requestCode) {

            case PERMISSION_REQUEST_WRITE_SETTINGS:
                // The result code isn't checked: whether the settings can be
                // written is asked directly.
                if (canWriteSettings()) {

                    // Now have the write settings permission, so continue with
                    // what was requested.
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        // The flow continues into the storage permission step, which may show a
                        // rationale or request a permission before setAsSound finally runs.
                        requestStorageForSetting(pendingRequestCode, pendingItemIndex);
                    }
                }
                else {

                    // Without write-settings access the sound cannot be set, so the pending
                    // request is dropped.
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;

        }

        // The superclass sees every result, including PERMISSION_REQUEST_WRITE_SETTINGS.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Called when a view has been clicked; for example, just after the user
     * taps a button.
     *
     * @param v
     * The view that was clicked.
     */
    @Override
    public void onClick(View v) {

        // Every branch below that sends a command needs a bound service. If audioService is null,
        // play, pause and stop do nothing.
        if (v == null) {
            return;
        }

        int id = v.getId();

        if (id == R.id.play) {

            if (audioService != null) {

                // The service receives this activity's playlist before the play intent, so
                // TRACK_INDEX refers to an index in that playlist. startSource 0 and PLAYER_TYPE 0
                // match the values used by the other play paths in this class.
                audioService.setPlaylist(playlist);
                audioService.startSource = 0;

                Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                // Index 0 is used when there is no playlist. Otherwise the playlist's current
                // index is played, which prev and next may have moved while nothing was playing.
                int trackIndex = 0;

                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }

                play.putExtra("com.calvelor.axc.extra.TRACK_INDEX", trackIndex);
                play.putExtra("com.calvelor.axc.extra.PLAYER_TYPE", 0);

                startService(play);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {

            if (audioService != null) {

                Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pause);
            }
        }
        else if (id == R.id.stop) {

            if (audioService != null) {

                Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stop);
            }
        }
        else if (id == R.id.prev) {

            // When the service is playing this playlist, the command goes to the service.
            // Otherwise only the list's current index moves back and the rows are redrawn, without
            // starting playback.
            if (isPlayingCurrentPlaylist()) {

                Intent prev = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prev);
            }
            else {
                // recyclerView is assigned in onCreate, so it is available to every click after
                // creation.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {

            // Like prev: the service handles the step while it plays this playlist. Otherwise the
            // playlist advances with reason MANUAL and only the list is redrawn.
            if (isPlayingCurrentPlaylist()) {

                Intent next = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(next);
            }
            else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {

            // Cycle through the shuffle modes.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                // This toggles between two states. Any mode other than SEQUENTIAL is switched to
                // SEQUENTIAL. The new mode is stored, shown and announced with a toast.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {

            // Cycle through the repeat modes.
            switch (getRepeatMode()) {

                // The cycle runs OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and each step
                // stores the mode and shows a toast.
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id carries the playlist index assigned in onCreateTrackContextMenu.
        int itemIndex = item.getItemId();

        // An id of -1 is passed to the superclass without looking at the group.
        if (itemIndex == -1) {

            return super.onContextItemSelected(item);
        }

        AudioItem audioItem;
        Intent intent = null;
        Intent startIntent = null;
        boolean trackEvent = false;

        // Group ids 1 to 6 come from onCreateTrackContextMenu. Groups 11 to 19 are the player and
        // cache entries, and any other group goes to the superclass.
        switch (item.getGroupId()) {

            // The ringtone, notification and alarm groups follow the same two-step chain: first
            // write-settings access, then the storage permission, then setAsSound.
            case 1: // ringtone

                if (ringtoneMenuEnabled) {

                    // On Android 6.0 and later without write-settings access, requestWriteSettings
                    // sends the user to the system screen, and onActivityResult resumes the chain.
                    // Otherwise the storage permission step runs directly.
                    if (canWriteSettings()) {
                        requestStorageForSetting(PERMISSION_REQUEST_SET_RINGTONE, itemIndex);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_SET_RINGTONE, itemIndex);
                    }
                }
                break;

            case 2: // notification sound

                if (notificationMenuEnabled) {

                    if (canWriteSettings()) {
                        requestStorageForSetting(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, itemIndex);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, itemIndex);
                    }
                }
                break;

            case 3: // alarm sound

                if (alarmMenuEnabled) {

                    if (canWriteSettings()) {
                        requestStorageForSetting(PERMISSION_REQUEST_SET_ALARM, itemIndex);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_SET_ALARM, itemIndex);
                    }
                }
                break;

            case 4: // share
                // If the item yields no description, the app-name listening text is shared
                // instead. A missing playlist or item only shows an error toast, and no share
                // sheet opens.
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            String text = describeItem(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppSettings.getAppName(this, appNameId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Showing the progress dialog triggers onPrepareDialog, which starts the appropriate
            // loader for gettingTrackInfoItem.
            case 6: // track info
                if (playlist != null) {
                    audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        gettingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case 11: // download, then play
                if (playlist != null) {
                    audioItem = playlist.getItem(itemIndex);
                    // Download-then-play is offered only for cacheable items that aren't live
                    // streams. Any other item falls through and the entry does nothing.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                        // With flags 0, PendingIntents that differ only in extras would match. A
                        // fresh request code from IdGenerator keeps this play intent and the load
                        // intent below from being matched or replaced by another one.
                        int playRequestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.calvelor.axc.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.calvelor.axc.extra.TRACK_INDEX", itemIndex);
                        playIntent.putExtra("com.calvelor.axc.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.calvelor.axc.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.calvelor.axc.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio503213_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.calvelor.axc.extra.TITLE", title);
                        }
                        // The play intent carries the playlist id, the manager action prefix and a
                        // PendingIntent that loads the saved playlist file. Everything needed to
                        // find the playlist therefore travels inside the intent handed to the
                        // cache download.
                        Intent loadIntent = Audio503213_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.calvelor.axc.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingPlay = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                        if (pendingPlay != null) {
                            // With the cache service bound, the download starts directly.
                            // Otherwise a DOWNLOAD intent with AUTOPLAY set true and the same
                            // PendingIntent starts the cache service.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, true, pendingPlay);
                            }
                            else {
                                Intent dl = new Intent("com.calvelor.axc.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                dl.putExtra("com.calvelor.axc.extra.FROM_URI", audioItem.url);
                                dl.putExtra("com.calvelor.axc.extra.AUTOPLAY", true);
                                dl.putExtra("com.calvelor.axc.extra.AUTOPLAY_INTENT", pendingPlay);
                                startService(dl);
                            }
                            // An analytics event is marked only when the play intent could be
                            // created.
                            trackEvent = true;
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12: // download
                if (playlist != null) {
                    audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                        // This follows the same bound and unbound split as group 11, but without
                        // autoplay or a play intent.
                        if (audioCacheService == null) {
                            Intent dl = new Intent("com.calvelor.axc.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            dl.putExtra("com.calvelor.axc.extra.FROM_URI", audioItem.url);
                            dl.putExtra("com.calvelor.axc.extra.AUTOPLAY", false);
                            startService(dl);
                        }
                        else {
                            audioCacheService.downloadFile(audioItem.url);
                        }
                    }
                }
                break;

            case 13: // cancel download
                // Cancelling needs the bound cache service. There is no intent fallback, so the
                // entry does nothing before the cache connects.
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;

            // Groups 14 and 15 both start the track at this index through playTrack.
            case 14:
            case 15: // play
                playTrack(itemIndex);
                trackEvent = true;
                break;

            case 16: // pause
                // Pause and stop act only when the entry's track is the service's current track in
                // this same playlist. Autoplay is switched off before the command intent is sent
                // after the switch.
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemIndex)) {
                    audioService.startSource = 0;
                    audioService.setAutoPlay(false);
                    startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                }
                break;

            case 17: // stop
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemIndex)) {
                    audioService.startSource = 0;
                    audioService.setAutoPlay(false);
                    startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                }
                break;

            case 18: // reset position
                // The rows are redrawn only when some progress was actually reset.
                if (audioService != null && playlist != null) {

                    boolean changed = false;

                    // For the track loaded in the player, playback seeks to 0 and the cache's
                    // stored progress is cleared. For any other track only the stored progress is
                    // cleared, and that requires the cache service to be bound.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemIndex)) {

                        audioService.startSource = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUrl(itemIndex), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUrl(itemIndex), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19: // delete
                if (playlist != null) {
                    audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        // Deletion goes straight to the bound cache service, or otherwise through
                        // a DELETE intent that starts the cache service.
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.calvelor.axc.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);

                            deleteIntent.putExtra("com.calvelor.axc.extra.FROM_URI", audioItem.url);

                            startService(deleteIntent);
                        }
                        else {
                            audioCacheService.deleteCached(audioItem.url);
                        }
                    }
                }
                break;

            // An unknown group is passed to the superclass, and the post-switch steps below are
            // skipped.
            default:
                return super.onContextItemSelected(item);
        }

        // Only pause and stop set startIntent, so the command is sent once after the switch.
        if (startIntent != null) {
            startService(startIntent);
        }

        if (trackEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }

        // Every known group counts as handled, even when its guards left it with nothing to do.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Receivers are registered with this manager in onStart and unregistered in onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio503213_activity_title);

        // Initialize the audio view stub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The controls stub is inflated here, and if inflation yields nothing the stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // Setting NO_ID lets the inflated root keep the id from its own layout instead of
            // taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The button fields may already be set, so each one is looked up only if it is still null
        // before the click listener is attached.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain this RecyclerView, because several methods call
        // recyclerView.getAdapter() without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Fixed size is declared, so row content changes do not trigger a relayout of the list
        // itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // The app name id is resolved once per instance and kept for the fallback share text.
        if (appNameId == -1) {
            appNameId = AppSettings.getAppNameId(this);
        }

        boolean trackInfoPending;

        // The restore happens before the playlist decision below, because the restored track-info
        // flags decide the load's max age.
        if (savedInstanceState != null) {

            // Retrieve state
            trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML_KEY);

            gettingTrackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            // A saved in-progress lookup is treated like an open info dialog, so the startup load
            // below uses a max age of 0.
            if (gettingTrackInfoItem != null) {

                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            // The restored status text is put back into the title view immediately, before the
            // service connects.
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }
        else {
            trackInfoPending = false;
        }

        // AutoPlayTrack is -1 when the extra is missing. It is consumed once by refreshList or
        // onServiceConnected.
        Intent startIntent = getIntent();
        if (startIntent != null) {

            pendingAutoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay of the first track is always off at creation. Only an explicit AutoPlayTrack
        // extra starts playback.
        autoPlayPending = false;

        // If the manager isn't already busy, an expandable playlist is loaded from its saved file,
        // and any other playlist is built synchronously from the resource arrays. If the manager
        // is busy, the running load or expansion is left alone.
        if (!Audio503213_PlaylistManager.isLoadingOrExpanding(this)) {

            // Expandability is derived from the track type and track file resource arrays.
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio503213_track_types, R.array.Audio503213_track_files);

            if (playlistExpandable) {

                needRefreshAction = true;

                // On a normal start the max age is DAY_IN_MILLIS, which is 86,400,000 ms. With the
                // info dialog open or a lookup pending, it is 0.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {

                // The folder set here is also used in onPrepareDialog to build asset paths, as
                // "Audio503213/playlist_1/" followed by the track url.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio503213/playlist_1";

                Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Audio503213_track_files,
                    R.array.Audio503213_track_titles, R.array.Audio503213_track_descriptions,
                    R.array.Audio503213_track_types);

                // The current shuffle and repeat modes, from preferences when available, are
                // copied into the playlist before it is built.
                tracks.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();

                // refreshList then attaches or updates the adapter and scrolls to the saved list
                // position.
                playlist = tracks.build();

                refreshList();
            }
        }
        else {

            // On a fresh start during a running load, the flags are computed here. After
            // recreation they were already restored from the bundle.
            if (savedInstanceState == null) {

                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio503213_track_types, R.array.Audio503213_track_files);
            }

            // While an expansion is running, the refresh progress is requested. If the menu
            // doesn't exist yet, the request is kept in startProgressWhenReady.
            if (Audio503213_PlaylistManager.isExpanding(this)) {

                showProgressRefresh();
            }
        }

        // The volume buttons control the music stream volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The display rotation at creation is recorded in lastRotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Passing -1 takes the control color from the toolbar theme. onToolbarSwatchReady may
        // later recolor the controls with a real swatch.
        applyThemeColors(-1);
    }

    /**
     * Creates the track info dialog and the progress dialog shown while the
     * track info is being loaded.
     *
     * @param id
     * An integer identifying the dialog to create.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                // The indeterminate progress dialog stays up while a loader runs. showTrackInfo or
                // a failure runnable replaces it.
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling stops the running loader and removes the dialog, so the next request
                // gets a freshly created one.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            case DIALOG_TRACK_INFO:
                // The view is kept in a field so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Closing with OK or cancel clears the flag, so the dialog isn't shown
                            // again after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the options menu.
     *
     * @param menu
     * The options menu in which to place your items.
     *
     * @return True if the menu was successfully created, false if not.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled, the toolbar share item is always shown as an action with the
        // share icon. Otherwise the item is removed.
        if (shareActionEnabled) {

            MenuItem sharedItem = menu.findItem(R.id.share);
            if (sharedItem != null) {

                sharedItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (sharedItem != null) {
                    sharedItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    sharedItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {

            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for playlists that need a refresh action.
        if (needRefreshAction) {

            refreshMenuItem = menu.findItem(R.id.refresh);

            // A progress request made before the menu existed is applied now.
            if (startProgressWhenReady) {
                showProgressRefresh();
            }
        }
        else {

            // A null refreshMenuItem makes showProgressRefresh only record its request.
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        // The result comes from the base class's three-argument overload, which receives the
        // inflater as well.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        // Once the base class has handled the delayed ad load, the content ad is loaded into the
        // same layout that onCreate uses.
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Called before the activity is destroyed.
     */
    @Override
    public void onDestroy() {

        // Cancelling the running loader stops its callback from opening dialogs on an activity
        // that is going away.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        gettingTrackInfoItem = null;
        // The service reference is dropped here. Binding itself was already released in onStop.
        audioService = null;
        // The blink timer is stopped so that its runnable no longer touches currentTimeView.
        blinkTimer.stop();

        super.onDestroy();
    }

    /**
     * Handles the options menu actions.
     *
     * @param item
     * The menu item that was selected.
     *
     * @return True if the selection was handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {

            // This item always shows the no-current-track toast, whatever is playing.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The list position is saved first, so refreshList can scroll back to it once the
            // expanded playlist arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Repeat choices from the menu are handled only when there is a playlist, and they
            // show no toast.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share:
                String text = "";
                // The share text prefers the service's now-playing text plus its current item's
                // shareable url. It then falls back to describeItem for the list's current item,
                // and finally to the app-name listening text.
                if (audioService != null &&
                    audioService.isTrackLoaded())
                {
                    String title = audioService.getNowPlayingText();

                    // The no_track placeholder is not shared as a title.
                    if (title != null &&
                        title.length() > 0 &&
                        !title.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem =
                        audioService.getCurrentItem();

                    // The url is added after a space when there is already text. Otherwise it is
                    // shared alone.
                    if (audioItem != null &&
                        audioItem.hasShareableUrl())
                    {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {

                    // describeItem already returns the listening_to form, so nothing is wrapped
                    // again here.
                    text = describeItem(playlist.getCurrentItem());
                }

                // If no text came from any source, the app-name listening text is shared.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppSettings.getAppName(this, appNameId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(intent);

                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Stop is reported as handled even when no service is bound.
            case R.id.stop:
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {

        super.onPause();

        // The list position and the player state are saved on every pause and restored the next
        // time the list is refreshed.
        saveListPosition();

        // The flag is cleared on pause. onRetainCustomNonConfigurationInstance sets it again
        // during a configuration change.
        retainingInstance = false;
    }

    /**
     * Fills in the track info dialog, or starts loading the track info, each
     * time one of the dialogs is about to be shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        switch(id) {

            case DIALOG_TRACK_INFO:
                // Each optional field is shown together with its heading and divider only when
                // non-empty. A null or empty value hides all three views, so stale rows from an
                // earlier track don't remain.
                if (showingTrackInfo &&
                    trackInfoView != null)
                {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // A missing title still shows a placeholder rather than an empty header.
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumDivider = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearDivider = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {

                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutCastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutCastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutCastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    // This row holds the stream status text built by setStreamTrackInfo, which is
                    // empty for ordinary files.
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

                        if (shoutCastHeading != null) {
                            shoutCastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutCastDivider != null) {
                            shoutCastDivider.setVisibility(View.VISIBLE);
                        }
                        if (shoutCastText != null) {
                            shoutCastText.setText(trackInfoShoutcast);
                            shoutCastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutCastHeading != null) {
                            shoutCastHeading.setVisibility(View.GONE);
                        }
                        if (shoutCastDivider != null) {
                            shoutCastDivider.setVisibility(View.GONE);
                        }
                        if (shoutCastText != null) {
                            shoutCastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is restored only when a description exists, because the
                            // description is what makes the dialog scroll.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so that it runs after layout has measured
                                // the text. Scrolling immediately would be clamped to the
                                // unmeasured height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // A local copy is used because the loader callbacks and the cancel listener can
                // clear the field.
                AudioItem item = gettingTrackInfoItem;
                if (item != null) {
                    // A live stream's station metadata is fetched only if its url differs from
                    // lastBadHtml. Otherwise the dialog opens at once with empty metadata.
                    if (item.trackType.isLiveStream()) {
                        // Live stream: load the station's metadata.
                        if (isNewHtml(item.url)) {
                            // The item is kept as pending until showTrackInfo clears it, so
                            // onSaveInstanceState can save an in-progress lookup.
                            gettingTrackInfoItem = item;
                            Audio503213StreamMetadataCallback listener = new Audio503213StreamMetadataCallback(this, item);
                            StreamMetadataTask task = new StreamMetadataTask(listener);
                            trackInfoLoader = task;
                            task.execute(new String[]{item.url});
                        }
                        else
                            showTrackInfo(item, StreamMetadata.empty());
                    }
                    else {
                        // Audio file: read its tags.
                        gettingTrackInfoItem = item;
                        // For files the tags are read, either from an app asset through a file
                        // descriptor or from the url.
                        Audio503213TrackInfoCallback listener = new Audio503213TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoLoader = task;
                            try {
                                String trackUri = item.url;
                                String folder = playlist.folder;
                                // For example, folder "Audio503213/playlist_1" and url "a.mp3"
                                // give "Audio503213/playlist_1/a.mp3". A null or empty folder uses
                                // the url alone.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + trackUri : trackUri;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            }
                            catch (IOException ioe) {
                                // If the asset can't be opened, the lookup state is cleared and
                                // the untagged-info dialog is posted instead of leaving the
                                // progress dialog waiting.
                                ioe.printStackTrace();
                                trackInfoLoader = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio503213ShowUntaggedTrackInfo(this, item));
                                }
                            }
                        }
                        else {
                            // Non-asset files are read from their url by the background task.
                            UrlInfoTask task = new UrlInfoTask(listener);
                            trackInfoLoader = task;
                            task.execute(new String[]{item.url});
                        }
                    }
                }
                else {
                    // Without an item there is nothing to load, so the failure runnable is posted.
                    if (handler != null) {
                        handler.post(new Audio503213TrackInfoFailed(this));
                    }
                }
                break;
        }
    }

    /**
     * Checks the current shuffle and repeat modes in their sub menus.
     *
     * @param menu
     * The options menu in which to place your items.
     *
     * @return True if the menu should be displayed, false if not.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // The submenu entry matching the current shuffle mode is checked. Any mode other
                // than SEQUENTIAL checks the "on" entry.
                MenuItem mi = subMenu.findItem(
                    getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF is the default, so any repeat mode not listed below checks the off entry.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem mi = subMenu.findItem(id);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Callback for the result from requesting permissions.
     *
     * @param requestCode
     * The request code passed in to requestPermissions(Activity, String[], int).
     *
     * @param permissions
     * The requested permissions.
     *
     * @param grantResults
     * The grant results for the corresponding permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // A grant uses pendingItemIndex saved before the request. A denial, or an empty result
        // array from an interrupted request, does nothing.
        switch (requestCode) {

            case PERMISSION_REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

        }

        // Pending state is cleared for every request code, including codes passed to the
        // superclass.
        pendingRequestCode = -1;
        pendingItemIndex = -1;

    }

    @Override
    protected void onRestart() {

        super.onRestart();

        // Only expandable playlists are refreshed on restart. An EXPANDED status starts a new
        // expansion, a SAVED status loads the file with a one-day max age, and any other status
        // does nothing.
        if (playlistExpandable) {

            AdHelper.refresh();

            PlaylistStatus status =
                Audio503213_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // The flag records that the instance is being retained across a configuration change.
        // onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info and playlist state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // The item is written only while a lookup is pending, so a null read on restore means
        // nothing was loading.
        if (gettingTrackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, gettingTrackInfoItem);
        }
        // Keeping this url avoids refetching the same stream metadata after recreation.
        outState.putString(LAST_BAD7_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

        // The scroll position is captured from the live dialog only while it is showing. Otherwise
        // the last stored value is kept.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);

        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    public void onStart() {

        super.onStart();

        // The player type preference is refreshed on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the player
        if (!serviceBound && !bindRequested) {

            bindRequested = true; // this prevents redundant requests

            // The START action intent is used only to bind. BIND_AUTO_CREATE creates the service
            // if it isn't running.
            Intent startIntent = new Intent("com.calvelor.axc.audio.action.START", null, this, AudioService.class);

            // Player type 0 is the value every intent in this class sends.
            startIntent.putExtra("com.calvelor.axc.extra.PLAYER_TYPE", 0);

            // bindRequested was set just before this call, so a second onStart before the
            // connection arrives does not bind again.
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);

            // The cache service is bound in the same step. cacheConnection opens the cache and
            // starts a sync once it connects.
            bindService(new Intent("com.calvelor.axc.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
            cacheBound = true;
        }

        // Register receivers

        if (audioServiceReceiver == null) {

            // Player state, position, now-playing text, track change and error broadcasts all go
            // to AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.calvelor.axc.broadcast.STATE_CHANGED");
            filter.addAction("com.calvelor.axc.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.calvelor.axc.broadcast.POSITION_CHANGED");
            filter.addAction("com.calvelor.axc.broadcast.TRACK_CHANGED");
            filter.addAction("com.calvelor.axc.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {

            // The ringtone service reports success or failure of setAsSound through these actions.
            IntentFilter filter = new IntentFilter("com.calvelor.axc.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.calvelor.axc.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {

            // The playlist manager reports load, save, expand and error results through these
            // actions, with the load and expand results carrying the new playlist.
            IntentFilter filter = new IntentFilter("com.calvelor.axc.Audio503213.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.calvelor.axc.Audio503213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.calvelor.axc.Audio503213.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.calvelor.axc.Audio503213.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.calvelor.axc.Audio503213.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null) {

            // Any of these cache events triggers a full cache sync of the playlist.
            IntentFilter filter = new IntentFilter("com.calvelor.axc.AudioCache.broadcast.LOADED");
            filter.addAction("com.calvelor.axc.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.calvelor.axc.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.calvelor.axc.AudioCache.broadcast.DELETED");
            filter.addAction("com.calvelor.axc.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // Before the bind completes, audioService may be null, and the controls then show the idle
        // no-track state until onServiceConnected refreshes them.
        refreshPlaybackUi();
    }

    /**
     * Saves the playlist, cancels pending work, unbinds from the player and
     * unregisters the receivers.
     */
    @Override
    public void onStop() {

        super.onStop();

        // The playlist is saved only for expandable playlists, and only when the manager doesn't
        // report a save or expansion already in progress.
        if (playlistExpandable && !Audio503213_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task holds a reference to this activity, so it is cancelled with the rest of
        // the bound state.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The player is unbound when a bind is pending as well as when it has connected, so no
        // request outlives the start-stop cycle.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // The cache service is unbound whenever a bind was issued, which cacheBound records from
        // the moment of the call.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Receivers are unregistered and set to null, so the next onStart registers them again.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // These cached views are dropped so that the next use looks them up again.
        trackTitleView = null;
        seekBar = null;

        // Progress is collapsed so that a restarted activity doesn't show a stale refresh
        // indicator.
        hideProgressRefresh();
    }

    @Override
    protected void onToolbarSwatchReady(int primarySwatch, int textSwatch) {

        // -1 means no swatch was found. The background then stays unchanged, but the controls are
        // still recolored.
        if(primarySwatch != -1) {
            toolbarColor = primarySwatch;
            LinearLayout musicControlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if(musicControlLayout != null) {
                musicControlLayout.setBackgroundColor(toolbarColor);
            }
        }

        // applyThemeColors receives textSwatch, and -1 falls back to the toolbar theme's text
        // color.
        applyThemeColors(textSwatch);
    }

    @Override
    public void onTrackClicked(int position) {

        // A negative position from the adapter is ignored, so nothing is played or logged.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Brings the cache state of the playlist's tracks in line with the
     * cached files and the player.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * owner must be set before execute, as startCacheSync does, because doInBackground
         * dereferences it on the background thread.
         */
        Audio503213 owner;

        @Override
        protected final Object doInBackground(final Object[] params) {

            // The activity's playlist and service are read once. The loops then work on these
            // snapshots, while the cache service is read through owner each time.
            Playlist currentPlaylist = owner.playlist;
            AudioService audioService = owner.audioService;
            boolean changed = false;

            if (currentPlaylist != null &&
                    owner.audioCacheService != null) {

                // Both network preferences are read once per run and apply to every item.
                final boolean cacheEnabled = NetworkPrefs.canUseCache();
                final boolean downloadAllowed = NetworkPrefs.canDownload();

                // With a player bound, the current track's state is mirrored as well. Without one,
                // only the downloaded flags are corrected.
                if (audioService != null) {

                    boolean isPlayingList =
                        currentPlaylist.isSamePlaylist(audioService.getPlaylist());

                    // When the service plays another playlist, an empty item is compared, so no
                    // row counts as current.
                    AudioItem currentItem = isPlayingList ? audioService.getCurrentItem() : AudioItem.empty();

                    int count = currentPlaylist.size();

                    // Cancellation is checked before each item, so startCacheSync can stop a run
                    // part-way through the list.
                    for (int index = 0; index < count && !isCancelled(); index++) {

                        AudioItem item = currentPlaylist.getItem(index);
                        if (item != null) {

                            String trackUri = item.url;

                            boolean isCurrentItem = item.isSameTrack(currentItem);

                            // Only tracks that already have a cache entry have their flags and
                            // state corrected.
                            if (owner.audioCacheService.hasItem(trackUri)) {

                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(trackUri);

                                // A downloaded entry whose file is missing, or any downloaded
                                // entry while caching is off, loses its downloaded flag.
                                if (cacheItem.downloaded) {

                                    // isCachedFileAvailable checks the file on disk through the
                                    // cache service's path for the url.
                                    if (!(cacheEnabled && owner.isCachedFileAvailable(trackUri))) {

                                        owner.audioCacheService.setFlagged(trackUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    // A DOWNLOADED state without the flag is reconciled. It is
                                    // flagged if the file exists and caching is on, or otherwise
                                    // reset to NONE.
                                    if (cacheEnabled && owner.isCachedFileAvailable(trackUri)) {
                                        owner.audioCacheService.setFlagged(trackUri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState =
                                    cacheItem.state;

                                // A queued entry starts downloading only when downloads are
                                // allowed and the item is cacheable and not a live stream.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {

                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        owner.audioCacheService.downloadFile(item.url);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!isPlayingList || !isCurrentItem)) {

                                    // A PLAYING or STREAMING state left on a track that isn't the
                                    // player's current one becomes STOPPED.
                                    owner.audioCacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track mirrors the player: STREAMING or PLAYING while it
                            // plays, and PAUSED while paused. Any other player state leaves the
                            // entry's state unchanged.
                            if (isPlayingList && isCurrentItem) {

                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(trackUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setStatus(trackUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(trackUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {

                    // Without a player, no playing states are touched. Only the downloaded flag
                    // and the DOWNLOADED state are corrected, as above.
                    int count = currentPlaylist.size();

                    for (int index = 0; index < count && !isCancelled(); index++) {

                        AudioItem item = currentPlaylist.getItem(index);
                        if (item != null) {

                            String trackUri = item.url;

                            if (owner.audioCacheService.hasItem(trackUri)) {

                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(trackUri);

                                if (cacheItem.downloaded) {

                                    if (!(cacheEnabled && owner.isCachedFileAvailable(trackUri))) {

                                        owner.audioCacheService.setFlagged(trackUri, false);
                                        changed = true;
                                    }
                                } else {

                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                        if (cacheEnabled && owner.isCachedFileAvailable(trackUri)) {
                                            owner.audioCacheService.setFlagged(trackUri, true);
                                        } else {
                                            owner.audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                                        }

                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }

            // The result is autoboxed into a Boolean and tells onPostExecute whether the rows need
            // redrawing.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {

            // onPostExecute runs on the UI thread, and the list is redrawn only if this run
            // changed something.
            Boolean changedResult = (Boolean)result;
            if (!isCancelled() && changedResult && owner.recyclerView != null) {

                RecyclerView.Adapter adapter =
                    owner.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!"com.calvelor.axc.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.calvelor.axc.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * The receiver for broadcasts sent by the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Every cache broadcast, whatever its action, restarts the sync and cancels a run that
            // is still in progress.
            startCacheSync();
        }
    }

    /**
     * The receiver for broadcasts sent by the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context ctx, Intent intent) {

            String action = intent.getAction();
            // Broadcasts are ignored while the service isn't holding this activity's playlist, so
            // another screen's playback does not update these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.calvelor.axc.broadcast.STATE_CHANGED".equals(action)) {

                String actualStateName =
                    intent.getStringExtra("com.calvelor.axc.extra.STATE");

                intent.getIntExtra("com.calvelor.axc.extra.PLAYER_TYPE", 0);

                // The STATE extra must be a PlaybackState constant name. A missing or unknown name
                // makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(actualStateName)) {

                    // While preparing, the pause button shows, blinking stops, and the position
                    // resets to 0:00 before the track starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Once stopped, the title is cleared unless it already shows the no-track
                    // text.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // refreshPlaybackUi sets the duration, the position and the title, and
                    // restarts the one-second progress updates.
                    case Playing:
                        isPlaybackUiRefreshEnabled();
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Pausing shows the play button and blinks the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn for every state change so that their per-track indicators
                // follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }
            else if ("com.calvelor.axc.broadcast.POSITION_CHANGED".equals(action)) {

                // Seek broadcasts move the bar and the time text only while the seek bar is
                // cached.
                if (seekBar != null) {
                    int actualPosition = intent.getIntExtra("com.calvelor.axc.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(actualPosition);
                    setCurrentTimeText(TimeFormatter.format(actualPosition));
                }
                else {
                    isProgressLoggingEnabled();
                }
            }
            else if ("com.calvelor.axc.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                String nowPlayingText = intent.getStringExtra("com.calvelor.axc.extra.NOW_PLAYING_TEXT");
                // Empty now-playing text is shown as no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    // While the player is stopped and the title already shows real text, the
                    // incoming text is replaced by an empty title.
                    if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if (!"com.calvelor.axc.broadcast.TRACK_CHANGED".equals(action) &&
                    "com.calvelor.axc.broadcast.ERROR".equals(action)) {

                // A player error replaces the title with its message, when one is given.
                String errorMessage = intent.getStringExtra("com.calvelor.axc.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }

            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.calvelor.axc.Audio503213.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // This is computed against the playlist that is about to be replaced: it is true
                // when the service holds no playlist or holds that one.
                boolean needSyncServiceWithPlaylistAfterRefresh =
                    audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist));

                // The modes are read before the playlist is swapped, so the user's shuffle and
                // repeat settings carry over into the loaded playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist =
                    Audio503213_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {

                    // The manager hands the loaded playlist over through its static
                    // current-playlist slot.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Any position the service holds is carried into the new playlist before the
                    // list shows it.
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateModeIndicators();

                    // The loaded playlist is saved back at once. This also replaces the manager's
                    // current-playlist slot with this instance.
                    savePlaylist();

                    // When the service held the old playlist or none, it now gets the new
                    // instance.
                    if (needSyncServiceWithPlaylistAfterRefresh) {
                        audioService.setPlaylist(playlist);
                        audioService.startSource = 0;
                    }

                    isPlaybackUiRefreshEnabled();
                    refreshPlaybackUi();
                    isProgressLoggingEnabled();

                    // If the service was already paused on this playlist, the paused blink resumes
                    // after a load.
                    if (audioService != null &&
                        isPlayingCurrentPlaylist() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startBlink();
                    }

                    isCacheSyncEnabled();
                }
            }
            else if ("com.calvelor.axc.Audio503213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be used, the resource tracks are expanded instead.
                expandPlaylist();
            }
            else if ("com.calvelor.axc.Audio503213.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean needSyncServiceWithPlaylistAfterRefresh =
                    audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist refreshedPlaylist =
                    Audio503213_PlaylistManager.getCurrentPlaylist();

                // An expanded playlist is handled like a loaded one but not saved here, because
                // the expand intent requested SAVE_AFTER_EXPANDING.
                if (refreshedPlaylist != null) {

                    playlist = refreshedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateModeIndicators();

                    if (needSyncServiceWithPlaylistAfterRefresh) {

                        audioService.setPlaylist(playlist);
                        audioService.startSource = 0;
                    }

                    isCacheSyncEnabled();
                }

                // Progress is hidden even if no playlist came back.
                hideProgressRefresh();
            }
            else if ("com.calvelor.axc.Audio503213.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.calvelor.axc.Audio503213.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusName = intent.getStringExtra(
                    "com.calvelor.axc.PlaylistManager.extra.STATUS");

                if (statusName != null) {

                    // The STATUS extra must name a PlaylistStatus constant. Only an expansion
                    // error ends the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {

                        case ERROR_EXPANDING:
                            hideProgressRefresh();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Fills in the track info fields for a stream from its metadata.
     */
    private void setStreamTrackInfo(AudioItem item, StreamMetadata metadata) {

        // The fields filled here feed onPrepareDialog. Artist, album and year are emptied so that
        // their rows hide.
        String status;
        // Metadata is compared by reference to the empty instance, which the skip path in
        // onPrepareDialog passes in.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String newLine = System.getProperty("line.separator");
            // A song title is appended after a blank line. For example, station "S" and song "T"
            // give "S", an empty line, then "T".
            trackInfoTitle = metadata.getSongTitle().length() > 0 ?
                item.title + newLine + newLine + metadata.getSongTitle() : item.title;
            // The status text has five lines: online or offline (from a non-zero serverStatus),
            // current and unique listeners, peak listeners, maximum listeners and bitrate.
            status = new StringBuilder()
                .append(getString(metadata.serverStatus != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(newLine)
                .append(getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners))
                .append(newLine)
                .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                .append(newLine)
                .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                .append(newLine)
                .append(getString(R.string.metadata_bitrate, metadata.bitrate))
                .toString();
        }
        else {
            // Without metadata, only the station title and the description are shown.
            trackInfoTitle = item.title;
            status = "";
        }
        // The status text goes into the field shown under the stream status heading.
        trackInfoShoutcast = status;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {

        // The lookup state is cleared immediately. The dialog work is posted, so this may be
        // called from any thread.
        trackInfoLoader = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            // If handler were null, nothing would be shown, and the progress dialog would stay
            // until cancelled.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next lookup
                    // creates a fresh one.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setStreamTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    // The flag is set before showDialog because onPrepareDialog fills the fields
                    // only when it is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.url);
                }
            });
        }
    }

    private boolean isNewHtml(String url) {

        // A null url is never new. A url equal to lastBadHtml is not new either, so its metadata
        // fetch is skipped.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Runs the cache sync task over the playlist.
     */
    private void startCacheSync() {

        // The older task is cancelled first. Its loop checks isCancelled and stops early, and its
        // result is then not applied.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        // Each AsyncTask runs only once, so a new instance is created for every sync.
        cacheSyncTask = new CacheSyncTask();
        // The owner reference gives the background run access to this activity's playlist and
        // services.
        cacheSyncTask.owner = this;
        cacheSyncTask.execute();
    }

    private boolean isCachedFileAvailable(String fileName) {

        // False when the cache service isn't bound or the name is null or empty. Otherwise the
        // file at the cache service's path for the url must exist.
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
            new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Takes the service's playing position over into a newly loaded playlist
     * and hands that playlist to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {

        // The method needs both a service and a new playlist. Without them, the service keeps
        // whatever playlist it has.
        if (audioService != null && newPlaylist != null) {

            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {

                // The comparison is with the activity's current playlist, the one being replaced.
                // If it matches, the index is left as it is.
                if (!servicePlaylist.contentEquals(playlist)) {

                    // A different playlist in the service is left alone, so switching this
                    // screen's list does not hijack other playback.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's own index is used when its item still matches the playing
                    // track. Otherwise the playing track is looked up in the new playlist, first
                    // as an item and then by url. For example, a track now at position 2 gives
                    // index 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                        !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                                index = newPlaylist.indexOfUrl(current.url);
                        }
                        else
                            index = -1;
                    }
                    // An index that isn't found or isn't valid leaves the new playlist's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The playback state is copied so that saveListPosition stores the real player
                // state for this playlist.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // The service gets the new playlist even when it had none before, and startSource is
            // set to 0 as in the other hand-offs.
            audioService.setPlaylist(newPlaylist);
            audioService.startSource = 0;
        }
    }

    /**
     * Updates the player controls for the theme colors.
     *
     * @param textSwatch
     * The color for the controls, or -1 to take it from the toolbar theme.
     */
    private void applyThemeColors(int textSwatch) {

        // -1 takes the primary text color from the toolbar theme. If the theme attribute is
        // missing (0), primaryColor keeps its current value.
        if (textSwatch == -1) {
            int toolbarStyle = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarStyle != 0) {
                textSwatch = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarStyle));
                primaryColor = textSwatch;
            }
        }
        else {
            primaryColor = textSwatch;
        }

        // The secondary color starts equal to primaryColor and is replaced by the theme's
        // secondary text color when the toolbar theme exists.
        secondaryColor = primaryColor;
        int toolbarStyle = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarStyle != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarStyle), primaryColor);
        }

        // The play, pause, previous and next buttons, the title and both times use the primary
        // color. The shuffle and repeat indicators use the secondary color until their update
        // methods recolor them.
        ImageView button = (ImageView)findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView timingIntervalText = (TextView)findViewById(R.id.time_current);
        if (timingIntervalText != null) {
            timingIntervalText.setTextColor(primaryColor);
        }

        button = (ImageView)findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        timingIntervalText = (TextView)findViewById(R.id.time_total);
        if (timingIntervalText != null) {
            timingIntervalText.setTextColor(primaryColor);
        }
    }

    /**
     * Sets a playlist track as a ringtone, notification, or alarm sound.
     *
     * @param ringtoneType
     * Which type of sound to set (a ringtone, notification, or alarm).
     */
    private void setAsSound(int index, int ringtoneType) {

        // External storage must be mounted. Otherwise the toast names the sound type that couldn't
        // be set.
        if (isExternalStorageMounted()) {

            AudioItem audioItem = null;

            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    // Live streams can't be set as sounds, and the toast names the requested type.
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    }
                    else {
                        // A ringtone is refused on a device without telephony. Notification and
                        // alarm sounds still proceed.
                        if (!hasTelephony() &&
                            ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            // The ringtone service gets the item, the playlist folder and the
                            // type. It reports back through the broadcasts that
                            // SetRingtoneReceiver listens for.
                            Intent setIntent = new Intent(this, SetRingtoneService.class);
                            setIntent.putExtra("com.calvelor.axc.SetRingtoneService.AUDIO_ITEM", audioItem);
                            setIntent.putExtra("com.calvelor.axc.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setIntent.putExtra("com.calvelor.axc.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setIntent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            // External storage is not mounted, so tell the user the
            // sound can't be set.
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG)
                .show();
        }
    }

    /**
     * Shows a message with OK and Cancel. The one click listener receives both buttons and tells
     * them apart by the which argument, and the cancel listener covers back or outside taps.
     */
    private void showConfirmDialog(
        String message,
        DialogInterface.OnClickListener positiveButtonClicked,
        DialogInterface.OnCancelListener cancelled)
    {
        // A new dialog is built each time, outside the activity's managed dialogs, so it is not
        // restored after recreation.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, positiveButtonClicked)
            .setNegativeButton(android.R.string.cancel, positiveButtonClicked)
            .setOnCancelListener(cancelled)
            .create()
            .show();
    }

    private void playTrack(int audioItemIndex) {

        // The index is set before the adapter check, so the list's current track moves even when
        // playback cannot start.
        if (playlist != null) {
            playlist.setCurrentIndex(audioItemIndex);
        }

        PlaylistAdapter adapter =
            (PlaylistAdapter)recyclerView.getAdapter();

        // Playing requires the adapter to have an item at this index and a bound service.
        if ((adapter != null ? adapter.getItem(audioItemIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startSource = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.calvelor.axc.extra.TRACK_INDEX", audioItemIndex);
            startService(playIntent);
            // The cached title view is dropped so that setTrackTitle looks it up again.
            trackTitleView = null;
            // If the binding was lost, the activity rebinds using the play intent.
            // onServiceConnected then refreshes the UI, so the refresh here is skipped.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private static String getEventName() {

        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Get the name of the sound type (ringtone, notification, or alarm).
     *
     * @param ringtoneType
     * Which type of sound (a ringtone, notification, or alarm).
     *
     * @return The name of the sound type.
     */
    private String getSoundTypeName(int ringtoneType) {

        int typeNameId;
        // Only the three RingtoneManager types are valid. Any other value throws
        // IllegalArgumentException with the value in its message.
        switch (ringtoneType) {

            case RingtoneManager.TYPE_RINGTONE:
                typeNameId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                typeNameId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }

        return getString(typeNameId);
    }

    /**
     * Shows the given text as the track title and remembers it as the status text.
     *
     * @param title
     * The text to display.
     */
    private void setTrackTitle(String title) {

        // The text is recorded even if the view is missing, so it is still saved in the instance
        // state.
        statusText = title;

        // The view is looked up only when it isn't cached.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void expandPlaylist() {

        // The application context is used for the intent, so the expansion request doesn't refer
        // to this activity.
        Intent expandIntent = new Intent(
            "com.calvelor.axc.Audio503213.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio503213_PlaylistManager.class);

        Playlist.PlaylistExpander builder =
            new Playlist.PlaylistExpander(this);

        builder.folder = "Audio503213/playlist_1";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        // A playlist carrying the folder, modes and owner class is put in the manager's current
        // slot before the service starts. The service then fills it from the resource arrays given
        // as extras.
        Audio503213_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.calvelor.axc.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio503213_track_files);
        expandIntent.putExtra("com.calvelor.axc.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio503213_track_titles);
        expandIntent.putExtra("com.calvelor.axc.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio503213_track_descriptions);
        expandIntent.putExtra("com.calvelor.axc.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio503213_track_types);
        expandIntent.putExtra("com.calvelor.axc.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager is asked to save the result once expansion is done, so PLAYLIST_EXPANDED
        // doesn't need to save it again.
        expandIntent.putExtra("com.calvelor.axc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        // Progress shows until PLAYLIST_EXPANDED, or until an expansion error arrives.
        showProgressRefresh();
    }

    private void refreshList() {

        // Calls made before onCreate has found the view are ignored.
        if (recyclerView == null)
            return;

        // The adapter is created once. Later calls only hand it the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio503213));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The list scrolls back to the position stored by saveListPosition.
        restoreListPosition();

        if (playlist != null &&
            audioService != null)
        {
            // The track from the start intent plays only if the service is stopped, or paused on
            // another playlist. The request is then consumed either way.
            if (pendingAutoPlayTrack >= 0) {
                boolean playlistEq = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    audioService.isPaused() && !playlistEq) {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            }
            else {
                // Without a pending autoplay, nothing more happens, and the flag stays as it is.
                if (!autoPlayPending) {
                    return;
                }

                boolean playlistEq = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    audioService.isPaused() && !playlistEq) {
                    playTrack(0);
                }
            }

            // Autoplay runs at most once per request.
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {

        // These settings are shared by name, unlike the activity-private file that getPreferences
        // uses for the list position.
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {

        // The stored preference wins. loadRepeatMode returns null only when no preferences object
        // is available, and then the playlist, the service or OFF decide, in that order.
        Playlist.RepeatMode repeatMode =
            loadRepeatMode();

        if (repeatMode == null) {

            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode =
                    Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {

        // The same fallback order as the repeat mode applies: the stored preference, then the
        // playlist, then the service, then SEQUENTIAL.
        Playlist.ShuffleMode mode =
            loadShuffleMode();

        if (mode == null) {

            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode =
                    Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode() {

        Playlist.RepeatMode repeatMode = null;

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            // OFF is the default when nothing is stored. A stored name that isn't a RepeatMode
            // constant makes valueOf throw.
            repeatMode =
                Playlist.RepeatMode.valueOf(
                    settings.getString(REPEAT_MODE_PREF,
                    Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {

        Playlist.ShuffleMode mode = null;

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            String s = settings.getString(PLAYLIST_MODE_PREF,
                Playlist.ShuffleMode.SEQUENTIAL.name());
            // SEQUENTIAL is the default. An unknown stored name makes valueOf throw.
            mode = Playlist.ShuffleMode.valueOf(s);
        }

        return mode;
    }

    private void restoreListPosition() {

        // getPreferences uses a file private to this activity class. The position defaults to 0,
        // the top of the list.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            final int index = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {

        if (layoutManager != null) {
            // The first fully visible row is saved. NO_POSITION, for example with an empty list,
            // is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // The player state and current track are saved along with the list position.
                    if (playlist != null) {
                        // The playback state name and the current index are written alongside the
                        // list position in the same private file.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // can be killed after onPause.
                    editor.commit();
                }
            }
        }
    }

    private void resetProgress() {

        // The seek bar is looked up if needed and reset to 0, and the time shows 0:00 even when
        // there is no bar.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private boolean isPlayingCurrentPlaylist() {

        // True only when a service is bound, a playlist exists, and the service's playlist counts
        // as the same one.
        return audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {

        // Android 6.0 and later require the special write-settings grant. Earlier versions always
        // allow it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    private boolean hasTelephony() {

        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as telephony present. PHONE_TYPE_NONE means no
        // telephony.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlink() {

        // The blink runnable toggles the current time until stopBlinking is called.
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private static boolean isExternalStorageMounted() {

        // Sound files need mounted external storage, and setAsSound checks it before anything
        // else.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // Off keeps the plain shuffle icon in the secondary color. On keeps the current
            // drawable and tints it with the primary color.
            switch (mode) {

                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {

        // The activity's playlist is reshuffled each time shuffle is turned on.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist sharedPlaylist = null;
        if (audioService != null) {
            sharedPlaylist = audioService.getPlaylist();
        }

        if (sharedPlaylist != null) {
            sharedPlaylist.shuffleMode = mode;
            // The service's playlist is reshuffled only when it doesn't already share the
            // activity's shuffle order. This keeps the two orders aligned when they are one
            // playlist.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist == null || !sharedPlaylist.sharesShuffleOrder(playlist)))
            {
                sharedPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // The mode is stored, so getShuffleMode returns it from preferences from now on.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREF, mode.name());
                editor.commit();
            }
        }

        // The menu passes null for the toast, so only the indicator button shows a message.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

        ImageView image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null) {
            // OFF uses the plain icon in the secondary color. ONE_TRACK uses the repeat-one icon
            // and ALL_TRACKS the plain icon, both in the primary color.
            switch (repeatMode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {

        // Both the service and the activity's playlist get the new mode, and the mode is stored in
        // preferences.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // The indicator updates even without a service or playlist.
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF, repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void updateModeIndicators() {

        // Both indicators are driven by the stored preferences, with the same fallbacks as the
        // getters.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void showToast(String text) {

        if (text != null &&
            text.length() > 0)
        {
            // The toast is created once with empty text, then only its text changes before each
            // show.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                // Reuse one toast so that the latest text replaces the previous one.
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String text) {

        // The total time view is looked up lazily and then reused.
        if (totalTimeView == null) {
            totalTimeView =
                (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {

        // Also used by the blink runnable and stopBlinking through the cached field.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void savePlaylist() {

        Intent saveIntent = new Intent(
            "com.calvelor.axc.Audio503213.PlaylistManager.action.SAVE",
            null,
            this,
            Audio503213_PlaylistManager.class);

        // The save action uses the same file name as load and expand.
        saveIntent.putExtra("com.calvelor.axc.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        // The manager reads the playlist from its static current slot, so the slot is filled
        // before the service starts.
        Audio503213_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    private void requestWriteSettings(int requestCode, int itemIndex) {

        // The request is remembered here. onActivityResult continues with it once the user returns
        // from the settings screen.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Only the positive button opens the system screen. The negative button and
                    // any other value clear the pending request.
                    switch (which) {

                        case DialogInterface.BUTTON_POSITIVE:

                            Intent intent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                            // The package URI opens the write-settings page for this app.
                            intent.setData(Uri.parse("package:com.calvelor.axc"));
                            // Code 50 brings the result back to onActivityResult. There, the grant
                            // is checked directly rather than through the result code.
                            startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:

                            // fall through

                        default:
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {

                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
            }
        );
    }

    private void showProgressRefresh() {

        // The request is marked first. If the menu item isn't there yet, the flag stays set for
        // onCreateOptionsMenu.
        startProgressWhenReady = true;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            // Once the action view is expanded, the request is fulfilled and the flag is cleared.
            startProgressWhenReady = false;
        }
    }

    private void hideProgressRefresh() {

        // Collapsing ends the refresh progress, and the flag is cleared so that a later menu
        // rebuild doesn't restart it.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    private void refreshPlaybackUi() {

        // The seek bar is looked up fresh on each call, which replaces any stale cached bar.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {

            // Controls are live only while the service plays this activity's playlist. Otherwise
            // the idle state below is shown.
            if (audioService != null &&
                isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                // Duration, position and times are taken only when a track is loaded. Otherwise
                // the bar just resets to 0.
                if (audioService.isTrackLoaded()) {

                    // The bar's maximum is the track duration, so progress and seek positions
                    // share the service's units.
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when the view isn't cached, no status was set, or
                    // it still shows the no-track text, so error messages stay visible.
                    if (trackTitleView == null ||
                        statusText == null ||
                        statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String timeDisplay;

                    // -1 from the service is shown as 0 and 0:00.
                    int timingIntervalValue = audioService.getCurrentPosition();
                    if (timingIntervalValue != -1) {

                        seekBar.setProgress(timingIntervalValue);
                        timeDisplay = TimeFormatter.format(timingIntervalValue);
                    }
                    else {

                        seekBar.setProgress(0);
                        timeDisplay = "0:00";
                    }

                    setCurrentTimeText(timeDisplay);

                    int maxInterval = audioService.getDuration();
                    // A duration of -1 is shown as 0:00.
                    setTotalTimeText(maxInterval != -1 ? TimeFormatter.format(maxInterval) : "0:00");

                    if (audioService.isPlaying()) {

                        // Update progress only if music is playing
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else {

                    seekBar.setProgress(0);
                }

                // The listener is replaced on each refresh. Only user drags seek, and only while
                // this playlist plays, but the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        if (fromUser &&
                            audioService != null)
                        {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The play and pause buttons follow the service's current playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {

                // The idle state disables the bar, zeroes both times, shows no_track, stops
                // blinking and redraws the rows.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {

        // The pause button shows only while playing this playlist, so the buttons never claim
        // playback of another screen's list.
        playing = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // Exactly one of play and pause is visible at a time.
            if (!playing) {
                playButton.setVisibility(View.VISIBLE);
            }
            else {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void stopBlinking() {

        // Blinking stops only once the time view has been looked up. The time is then left
        // visible.
        if (blinkTimer != null &&
            currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The connection to the audio service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        /**
         * Called when a connection with the audio service has been established.
         *
         * @param className
         * The component name of the service that has been connected.
         *
         * @param binder
         * The IBinder through which the service is accessed.
         */
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            // The service instance comes from the binder's serviceReference. It may be null, and
            // later uses check for that.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            // Marking the bind complete lets onStop unbind, and stops onStart from binding again.
            serviceBound = true;

            // The controls are refreshed first, so they reflect the service's current track and
            // state.
            refreshPlaybackUi();
            isProgressLoggingEnabled();

            // A paused player on this playlist makes the current time blink at once.
            if (audioService != null &&
                isPlayingCurrentPlaylist() &&
                audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startBlink();
            }

            // The two playlists are then synchronized. Without a playlist in the activity, the
            // service keeps its own.
            if (playlist != null && audioService != null) {

                // Synchronize the service's playlist with this activity's
                // playlist.
                Playlist sharedPlaylist =
                    audioService.getPlaylist();

                // When the service has a non-empty playlist that counts as this one, the activity
                // adopts the service's instance. A different non-empty playlist is left alone.
                if (sharedPlaylist != null &&
                    sharedPlaylist.size() != 0)
                {
                    // Adopting the service's instance means the activity and service share one
                    // object, so mode and index changes apply to both.
                    if (playlist.isSamePlaylist(sharedPlaylist)) {
                        playlist = sharedPlaylist;
                        audioService.startSource = 0;
                        audioService.setAutoPlay(false);
                        isCacheSyncEnabled();
                        PlaylistAdapter adapter =
                            (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(sharedPlaylist);
                        }
                    }
                }
                else {
                    // A service with no playlist or an empty one is given this activity's
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startSource = 0;
                    audioService.setAutoPlay(false);
                }

                isCacheSyncEnabled();

                // The service counts as idle when it is stopped, or paused on another playlist.
                // Only then may an autoplay request start playback.
                boolean idle = audioService.isStopped() ||
                    audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
                // An explicit track request takes priority over autoplay of track 0. Both are
                // consumed here, whether or not playback started.
                if (pendingAutoPlayTrack >= 0) {
                    if (idle) {
                        playTrack(pendingAutoPlayTrack);
                    }
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (idle) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

            // Indicators are updated last, so they reflect any mode the service supplies when no
            // preference is stored.
            updateModeIndicators();
        }

        /**
         * Called when a connection to the audio service has been lost.
         *
         * @param className
         * The component name of the service whose connection has been lost.
         */
        @Override
        public void onServiceDisconnected(ComponentName className) {

            // Only the bound flag is cleared. onStop then unbinds only if bindRequested is still
            // set.
            serviceBound = false;
        }
    };

    /**
     * The connection to the audio cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        /**
         * Called when a connection with the audio cache service has been established.
         *
         * @param className
         * The component name of the service that has been connected.
         *
         * @param binder
         * The IBinder through which the service is accessed.
         */
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            // The cache service instance is taken from the binder's serviceReference.
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            // The flag is already true from onStart and is set again here.
            cacheBound = true;

            // The shared cache file is opened before the per-activity file is merged into it, so
            // the merge has a target.
            audioCacheService.openCache("audio_cache.dat");
            audioCacheService.mergeAndDelete(CACHE_FILENAME);
            // The first sync after connecting reconciles the playlist with the merged cache.
            startCacheSync();
        }

        /**
         * Called when a connection to the audio cache service has been lost.
         *
         * @param className
         * The component name of the service whose connection has been lost.
         */
        @Override
        public void onServiceDisconnected(ComponentName className) {

            // The flag is cleared on disconnect, so onStop doesn't unbind a lost connection.
            cacheBound = false;
            audioCacheHolder = null;
            isCacheSyncEnabled();
        }
    };

}
