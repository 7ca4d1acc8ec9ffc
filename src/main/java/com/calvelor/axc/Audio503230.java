/*
 * Drives an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, skip, seek, shuffle and repeat commands to a bound AudioService, while a
 * bound AudioCacheService handles downloads. onStart binds both services and registers four local
 * broadcast receivers. onStop saves an expandable playlist, unbinds the services and unregisters
 * the receivers, so all wiring to the services lasts only between those two callbacks. Expandable
 * playlists are loaded, expanded and saved through Audio503230_PlaylistManager intents; its
 * broadcasts replace the activity's playlist and hand it to the service through
 * syncServicePlaylist. Service broadcasts update the seek bar, time labels, play/pause buttons and
 * title line, but only while the activity's playlist is the one the service holds.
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
 * Serves as the click listener for the transport buttons, and as both the track click listener and
 * the track menu listener that refreshPlaylistAdapter passes to PlaylistAdapter.
 */
public class Audio503230 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {

    // **********************************************************
    // Activity/Detail Activity Properties
    // **********************************************************

    @Override
    protected boolean isToolbarEnabled() { return true; }
    /**
     * Delegates to the shared static parentChecker, passing this activity and a fixed key string;
     * the result decides whether the parent screen can be reached.
     */
    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
    @Override
    protected boolean isDetailActivity() { return false; }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    /**
     * Reads the parent class names from a string-array resource on every call rather than caching
     * them.
     */
    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio503230_activity_title); }
    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable is its only
     * user in this class.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();


    // **********************************************************
    // Instance/singleton fields
    // **********************************************************

    // Audio service connection and binder.
    private AudioService audioService; // instance of the audio service.
    /**
     * Each of the four receivers is created and registered in onStart and unregistered and reset
     * to null in onStop; the null checks in onStart keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Set from the binder in cacheConnection.onServiceConnected; context menu handlers fall back
     * to sending AudioCacheService intents while it is still null.
     */
    private AudioCacheService cacheService; // instance of the audio cache service.
    /**
     * Set to true right after bindService in onStart, without waiting for the connection callback,
     * so onStop unbinds even if the service never connected.
     */
    private boolean cacheBound;
    private AudioCacheHolder audioCacheHolder;
    /**
     * Obtained first thing in onCreate because onStart registers and onStop unregisters every
     * receiver through it.
     */
    private LocalBroadcastManager broadcastManager;

    // Indexes of track to play (if any) on create.
    private int autoPlayTrack = -1; // Index of track number to play after reloading. (by clicking the track)
    /**
     * autoPlayTrack holds a row index to start once both playlist and service are ready, or -1 for
     * none. When it is -1 and autoPlayPending is true, row 0 is started instead. Both
     * refreshPlaylistAdapter and the audio connection act on these fields only once and then clear
     * them, so later updates restore the player state rather than restarting playback.
     */
    private boolean autoPlayPending; // Whether to play current track after reloading.

    // Track being retrieved by AsyncTask for stream details or asset info (and its dialog is visible).
    AudioItem pendingItem; // Audio item whose track info is being retrieved.
    /**
     * isNewHtml compares a stream URL against this value to decide whether to query that stream's
     * metadata again; it is saved to and restored from instance state.
     */
    volatile String lastBadHtml; // URL of the stream whose 7.html status page last failed to load.
    /**
     * Holds whichever of StreamMetadataTask, AssetInfoTask or UrlInfoTask onPrepareDialog started
     * for dialog 3. It is cancelled by the progress dialog's cancel listener and by onDestroy, and
     * cleared by showTrackInfo once results arrive.
     */
    TrackInfoTask trackInfoTask; // Task used to obtain the details.
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Created in onCreate and used without null checks by most list refresh code, so onCreate must
     * find R.id.recycler in the layout.
     */
    protected RecyclerView recyclerView; // RecyclerView for playlist/episodes.
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    /**
     * Captured in onCreateOptionsMenu only when refreshNeeded is true; startRefreshAnimation and
     * stopRefreshAnimation expand or collapse its action view.
     */
    private MenuItem refreshItem; // The action bar item to start/stop refreshAction animation.
    private Playlist playlist; // The playlist currently in use.
    /**
     * True when the track resources describe a playlist that must be expanded by the playlist
     * manager; it drives saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Lets startRefreshAnimation run before the options menu exists; onCreateOptionsMenu replays
     * the request once refreshItem has been found.
     */
    private boolean startProgressWhenReady; // Whether to start the refresh progress once the action item exists.
    private boolean refreshNeeded; // Whether the refresh button should be present in action bar.

    /**
     * onStart binds only when both this and bindRequested are false, and onStop unbinds when
     * either is true, so a bind that has not completed yet is still released.
     */
    private boolean serviceBound = false; // Whether the service is bound.
    private boolean bindRequested = false; // Whether a bind to the service has been requested (but is not complete).
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Flipped by the blinker runnable on each tick to alternate the elapsed time label between
     * visible and invisible.
     */
    private boolean labelVisible = false;
    /**
     * Created lazily by showToast and reused, so one Toast object carries successive shuffle and
     * repeat messages instead of a new one being made each time.
     */
    private Toast toast = null;
    /**
     * Created during construction on the main thread, so runnables posted by showTrackInfo and
     * onPrepareDialog run on the UI thread where dialogs may be shown.
     */
    private final Handler handler = new Handler();
    private Audio503230.CacheSyncTask cacheSyncTask;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    private int lastRotation = -1; // The last display rotation.
    /**
     * Mirrors what setTrackTitleText last wrote; several handlers compare it with the no_track
     * string to decide whether a real title is currently shown, and it survives recreation through
     * instance state.
     */
    private String statusText; // Text currently being shown in status (track) area.
    /**
     * Set only from onToolbarSwatchReady when a background color other than -1 arrives, then
     * applied to the music controls bar.
     */
    private int toolbarColor; // Color of visible toolbar.
    /**
     * Accent color for the play, pause, skip buttons, title and time labels; this start value
     * stays until applyToolbarColors finds a theme color or receives a text color.
     */
    private int accentColor = -536870913; // Accent color of visible toolbar.
    /**
     * Tint for the shuffle and repeat indicators in their inactive state; applyToolbarColors
     * recomputes it every time it runs.
     */
    private int iconColor = -536870913; // Icon color of visible toolbar.
    /**
     * -1 means the app name id has not been read yet; onCreate fills it from AppSettings and the
     * share handlers use it for the fallback message.
     */
    int appNameId = -1;

    /**
     * pendingItemId and pendingRequestCode record a sound request that is waiting on a permission;
     * -1 means none. The request code is 1 for ringtone, 2 for notification and 3 for alarm,
     * matching both the context menu group ids and the permission request codes.
     */
    private int pendingItemId = -1;
    private int pendingRequestCode = -1;
    /**
     * These flags gate both the creation of the matching context menu entries and the handling of
     * their selections.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Inflated in onCreateDialog for dialog 2 and filled in onPrepareDialog; onSaveInstanceState
     * reads the scroll position from its ScrollView.
     */
    private View trackInfoView;

    /**
     * Cleared by the dialog's OK button and cancel listener and set by showTrackInfo;
     * onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo; // Whether the track info dialog is showing.
    /**
     * Captured from the live ScrollView in onSaveInstanceState and applied again by a posted
     * scrollTo in onPrepareDialog; showTrackInfo resets it to 0 for a new track.
     */
    int trackInfoScrollY; // Scrolled position within track info dialog.
    /**
     * The trackInfo strings are the single source onPrepareDialog reads to fill dialog 2; they are
     * written by showTrackInfo and the info callbacks and kept across recreation in instance
     * state.
     */
    String trackInfoTitle; // Details for current track.
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // **********************************************************
    // Inherited Activity/Detail Activity Methods
    // **********************************************************

    // Called when the activity is starting.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls and list, restores saved UI state, then either waits on a playlist
        // manager that is already busy, starts loading an expandable playlist, or builds a fixed
        // playlist straight from resources. Services are not bound here; that happens in onStart,
        // so any auto-play is deferred until both service and playlist exist.
        super.onCreate(savedInstanceState);
        // Obtained before anything else because onStart registers every receiver through this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio503230_activity_title);

        // Initialize the music controls visibility.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        // Inflating with NO_ID keeps the root id from the music_controls layout instead of giving
        // it the stub's id; the stub is only present the first time, and a null inflation result
        // hides it.
        if (musicControls !=  null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(ViewStub.NO_ID);
            View view = musicControls.inflate();
            if (view == null) { musicControls.setVisibility(View.GONE); }
        }

        // Get references to layout components.
        if (playButton == null) { playButton = (ImageButton)findViewById(R.id.play); }
        // Each control is looked up and wired only if the layout contains it, so a layout may omit
        // any of these buttons without causing a crash.
        if (playButton != null) { playButton.setOnClickListener(this); }
        if (pauseButton == null) { pauseButton = (ImageButton)findViewById(R.id.pause); }
        if (pauseButton != null) { pauseButton.setOnClickListener(this); }
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) { button.setOnClickListener(this); }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) { button.setOnClickListener(this); }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) { button.setOnClickListener(this); }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) { button.setOnClickListener(this); }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter content changes do not alter the size of
        // the list view itself, letting it skip a full layout pass.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Recover or init other fields.
        if (appNameId == -1) { appNameId = AppSettings.getAppNameId(this); }
        // True when the track info dialog is showing or its data is still being fetched; onCreate
        // uses it to force a fresh playlist load instead of accepting a day-old one.
        boolean busyWithTrackInfo; // Whether track info is showing or being retrieved.
        // Restores the fields written by onSaveInstanceState under the same keys; a non-null
        // pendingItem means a track info request was in progress when the activity went away.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            busyWithTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) { busyWithTrackInfo = true; }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the status line at once so it shows text before the audio service
            // reconnects and sends new broadcasts.
            if (statusText != null) { setTrackTitleText(statusText); }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else { // no saved state
            busyWithTrackInfo = false;
        } // saved state

        // Check for item to auto-play.
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack carries a row index to start when the screen opens; -1 when absent
            // leaves playback alone.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Reset on every creation so a stale request cannot trigger playback of row 0.
        autoPlayPending = false;

        // Expand a new playlist only if playlist manager is not already doing so.
        if (Audio503230_PlaylistManager.isLoadingOrExpanding(this)) {
            // The manager is already busy, so no new load is started here. On a fresh start the
            // expandable flags are computed from the resources, while after recreation they were
            // already restored from saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio503230_track_types, R.array.Audio503230_track_files);
                refreshNeeded = playlistExpandable;
            }
            // Only an expansion, not a plain load, restarts the refresh animation; if the menu is
            // not built yet, startRefreshAnimation defers it.
            if (Audio503230_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation(); // Start the progress animation if the menu button is available.
            }
        } else { // playlist manager isn't loading otherwise working with a playlist.
            // No manager work is in progress, so the activity itself chooses between a manager
            // load and a playlist built from static resources.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio503230_track_types, R.array.Audio503230_track_files);
            if (playlistExpandable) { // can be expanded
                refreshNeeded = true; // so we'll need the refresh button
                // A fresh start passes DAY_IN_MILLIS (86,400,000 ms) as the allowed age; when the
                // track info dialog is showing or being fetched, 0 is passed instead.
                long maxAge = !showingTrackInfo && !busyWithTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylistWithMaxAge(maxAge);
            } else { // cannot be expanded
                // Build playlist from static data.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The folder is the asset subfolder that onPrepareDialog prefixes to asset file
                // names when it opens them for track info.
                builder.folder = "Audio503230/playlist_3";
                Playlist.PlaylistExpander sourcedBuilder = builder.fromResources(this, R.array.Audio503230_track_files,
                    R.array.Audio503230_track_titles, R.array.Audio503230_track_descriptions,
                    R.array.Audio503230_track_types);
                // Shuffle and repeat modes come from the saved preferences so a rebuilt playlist
                // keeps the user's last choices.
                sourcedBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                sourcedBuilder.shuffleMode = getShuffleMode();
                sourcedBuilder.repeatMode = getRepeatMode();
                sourcedBuilder.ownerClassName = getClass().getName();
                playlist = sourcedBuilder.build();
                // The fixed playlist is ready immediately, so the adapter is filled now rather
                // than waiting for a manager broadcast.
                refreshPlaylistAdapter();
            }
        } // playlist manager isn't loading

        // Ensure the volume controls stay with the app.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up and load ads.
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The current rotation is stored in lastRotation; a null display leaves the -1 start
        // value.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) { lastRotation = display.getRotation(); }

        // Change colors of non-toolbar UI controls.
        applyToolbarColors(-1);
    }

    /**
     * Writes the first fully visible row together with the playlist's playback state name and
     * current index to this activity's own preferences file. That file is separate from the one
     * getPrefs opens for shuffle and repeat modes, and restoreScrollPosition reads back only
     * listIndex from it.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            // Get first visible item position.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION is returned when no row is fully visible, for example on an empty list,
            // so the top of the list is stored instead.
            if (listIndex == RecyclerView.NO_POSITION) { listIndex = 0; }

            // Save list position and player state to shared preferences.
            SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit(); // use commit instead of apply to make sure it is written right away
                }
            }
        }
    }

    /**
     * Sends a LOAD intent to Audio503230_PlaylistManager with the playlist file name and the
     * allowed age. The result comes back asynchronously as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, which installs the loaded list or
     * starts an expansion.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        // Starts playlist load process.
        Context context = this;
        Intent intent = new Intent("com.calvelor.axc.Audio503230.PlaylistManager.action.LOAD", null, context,
            Audio503230_PlaylistManager.class);
        String filename = "Audio503230_playlist.json";
        intent.putExtra("com.calvelor.axc.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.calvelor.axc.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The SAVE intent carries only the file name, so the playlist is handed over through the
     * manager's static setCurrentPlaylist, and that must happen before the service is started.
     */
    private void savePlaylist() {
        // Starts playlist save process.
        Context context = this;
        Intent intent = new Intent("com.calvelor.axc.Audio503230.PlaylistManager.action.SAVE", null, context,
            Audio503230_PlaylistManager.class);
        String filename = "Audio503230_playlist.json";
        intent.putExtra("com.calvelor.axc.PlaylistManager.extra.FILENAME", filename);
        Audio503230_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Scrolls to the row that saveScrollPosition stored, or to row 0 when none was saved yet.
     */
    private void restoreScrollPosition() {
        // Load shared preferences of this activity.
        SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0); // Default to show start of list.
            // Restore the list position.
            if (layoutManager != null) { layoutManager.scrollToPosition(index); }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other row becomes the
     * current track and is sent to the service by playTrack.
     */
    @Override
    public final void onTrackClicked(int position) {
        if (position < 0) { return; }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id of each menu item encodes the action and its item id encodes the row position,
     * which onContextItemSelected decodes. Group 6 is track info, 1 ringtone, 2 notification
     * sound, 3 alarm, 4 share; PlaylistAdapter.addTrackActions adds further playback and download
     * actions.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Add track context menu items if track at given position is valid.
        if (playlist == null || !playlist.isValidIndex(position)) { return; }

        // A valid index can still hold a null item; in that case the menu gets a generic title and
        // no track info entry.
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else { // no playlist item at this position
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry appears only on devices with a phone radio, the same condition
        // setTrackAsSound enforces.
        if (ringtoneEnabled && hasCellularPhone()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
        // current is true only when the service holds this playlist and this row is its current
        // track; isCurrentPlaylistPlaying has already checked audioService for null, so the
        // short-circuited isPlaying call cannot reach a null service.
        boolean current = isCurrentPlaylistPlaying() && playlist.isCurrentIndex(position);
        PlaylistAdapter.addTrackActions(menu, position, item, current, current && audioService.isPlaying(), cacheService);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist. It then restores
     * the saved scroll row and, if the service is bound, runs a pending auto-play exactly once.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) { return; }
        PlaylistAdapter adapter;
        if (recyclerView.getAdapter() == null) { // adapter does not exist
            adapter = new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio503230);
            recyclerView.setAdapter(adapter);
        } else { // adapter exists
            adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) { adapter.setPlaylist(playlist); }
        }
        restoreScrollPosition(); // do before starting any playing

        // Without a playlist or a bound service, the auto-play request stays pending; the audio
        // connection callback runs it later.
        if (playlist == null || audioService == null) { return; } // service isn't ready
        boolean needsPlayUpdate;
        if (autoPlayTrack >= 0) { // start (or restart) a specific track
            boolean playlistMatched = playlist.isSamePlaylist(audioService.getPlaylist());
            // Playback is started when the service is stopped, or paused on a different playlist.
            // Example: paused on this same playlist, or already playing, leaves the service alone
            // so returning to the screen does not restart the track.
            needsPlayUpdate = audioService.isStopped() || (audioService.isPaused() && !playlistMatched);
            if (needsPlayUpdate) { playTrack(autoPlayTrack); }
            autoPlayTrack = -1; // allow player state to be restored on next update
        } else { // start (or restart) the first track if requested
            // Nothing to do when no row 0 start was requested.
            if (!autoPlayPending) { return; }
            boolean playlistMatched = playlist.isSamePlaylist(audioService.getPlaylist());
            needsPlayUpdate = audioService.isStopped() || (audioService.isPaused() && !playlistMatched);
            if (needsPlayUpdate) { playTrack(0); }
        }
        autoPlayPending = false; // so we restore player state on next update
    }

    /**
     * Builds share text from an item. Title "T" with artist "A", no album and year "1999" gives "T
     * (A, 1999)"; title alone gives "T"; a shareable URL is appended after a space. With no title
     * the URL alone is used, and with neither the result is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                String extra = "";
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parts are joined with ", " only between parts that are present, so no leading or
                // doubled separators appear for any combination of artist, album and year.
                if (hasArtist || hasAlbum || hasYear) {
                    extra = item.title + " (";
                    if (hasArtist) {
                        extra += artist;
                        if (hasAlbum) {
                            extra += ", " + album;
                            if (hasYear) { extra += ", " + year; }
                        } else { // no album
                            if (hasYear) { extra += ", " + year; }
                        }
                    } else { // no artist
                        if (hasAlbum) {
                            extra += album;
                            if (hasYear) { extra += ", " + year; }
                        } else { // no album
                            if (hasYear) { extra += year; }
                        }
                    }
                    extra += ")";
                } else { // no extra info
                    extra = item.title;
                }
                if (item.hasShareableUrl()) {
                    if (extra.length() > 0) { extra += " "; }
                    extra += item.url;
                }
                nowPlaying = extra;
            } else if (item.url != null && item.url.length() > 0) {
                nowPlaying = item.url;
            }
        }
        // Only non-empty text is wrapped in the listening_to string; callers test for an empty
        // result to substitute the app name.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : nowPlaying;
    }

    /**
     * Validates the request in order: external storage mounted, a playlist present, a valid item,
     * not a live stream, and a phone radio for ringtones. Each failure shows a long toast and
     * returns; on success SetRingtoneService does the work in the background.
     */
    private void setTrackAsSound(int position, int ringtoneType) {
        // Invokes an asynchronous service to set track as ringtone/alarm/whatever. (this must be done from sdcard)
        if (!isExternalStorageMounted()) {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();
            return;
        }
        // A local copy keeps the same playlist for both the item lookup and the folder extra
        // below.
        Playlist playlist = this.playlist;
        if (playlist == null) {
            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
            toast.show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(position)) { item = playlist.getItem(position); }
        if (item == null) {
            Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        // Don't allow the sound to be set if it is a live stream.
        if (item.trackType.isLiveStream()) {
            // Live streams have no fixed file that could serve as a sound.
            String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        // Don't allow phone ringtone to be set when no phone is present.
        if (!hasCellularPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
            // Notification and alarm sounds are still allowed on devices without a phone radio;
            // only the ringtone type is refused.
            Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        // Invoke a service to set the sound on the selected item.
        Intent intent = new Intent(this, SetRingtoneService.class);
        // The item, its playlist folder and the ringtone type are sent together; the service's
        // RINGTONE_SET or ERROR result comes back to SetRingtoneReceiver.
        intent.putExtra("com.calvelor.axc.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.calvelor.axc.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.calvelor.axc.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Most service commands and UI updates are gated on this so a different playlist loaded in the
     * service is not disturbed by this screen.
     */
    private boolean isCurrentPlaylistPlaying() {
        // Returns whether local playlist matches active service playlist and service is active.
        return audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Opens a named preferences file that holds REPEAT_MODE and PLAYLIST_MODE; it is a different
     * file from the per-activity preferences used for the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.calvelor.axc.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Uses the saved preference first; falls back to the activity playlist, then the service, then
     * OFF only when loadSavedRepeatMode returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode != null) { return repeatMode; }
        if (playlist != null) { return playlist.repeatMode; }
        if (audioService != null) { return audioService.getRepeatMode(); }
        return Playlist.RepeatMode.OFF; // initial default value
    }

    /**
     * With nothing stored, the OFF default name is returned; valueOf throws
     * IllegalArgumentException if the stored name matches no RepeatMode constant.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
            return repeatMode;
        }
        return null;
    }

    /**
     * Same order as getRepeatMode: preference first, then playlist, service, and finally
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode != null) { return shuffleMode; }
        if (playlist != null) { return playlist.shuffleMode; }
        if (audioService != null) { return audioService.getShuffleMode(); }
        return Playlist.ShuffleMode.SEQUENTIAL; // initial default value
    }

    /**
     * The shuffle mode is stored under the key PLAYLIST_MODE; with nothing stored, SEQUENTIAL is
     * returned.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
            return shuffleMode;
        }
        return null;
    }

    // Called when the system detects that this Activity is now visible.
    @Override
    public void onStart() {
        // Binds both services and registers the four receivers each time the activity becomes
        // visible; onStop undoes all of it, so the two must stay paired.
        super.onStart();

        // Bind to the audio service if it's not already connected.
        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested is set before binding so a second onStart before the connection arrives
        // does not bind again.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            // Create the audio service intent.
            Intent intent = new Intent("com.calvelor.axc.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.calvelor.axc.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; audioConnection.onServiceConnected
            // later sets audioService and serviceBound.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound in the same step, and its connection callback opens the
            // cache and starts a sync.
            bindService(new Intent("com.calvelor.axc.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);
            cacheBound = true;
        }

        // Add the player receiver.
        if (audioReceiver == null) {
            // Listens for the service's state, now-playing text, position, track and error
            // broadcasts; AudioServiceReceiver ignores all of them unless the service holds this
            // playlist.
            IntentFilter filter = new IntentFilter("com.calvelor.axc.broadcast.STATE_CHANGED");
            filter.addAction("com.calvelor.axc.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.calvelor.axc.broadcast.POSITION_CHANGED");
            filter.addAction("com.calvelor.axc.broadcast.TRACK_CHANGED");
            filter.addAction("com.calvelor.axc.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) { broadcastManager.registerReceiver(audioReceiver, filter); }
        }

        // Add the set ringtone receiver.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calvelor.axc.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.calvelor.axc.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) { broadcastManager.registerReceiver(ringtoneReceiver, filter); }
        }

        // Add the playlist manager receiver.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calvelor.axc.Audio503230.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.calvelor.axc.Audio503230.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.calvelor.axc.Audio503230.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.calvelor.axc.Audio503230.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.calvelor.axc.Audio503230.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio503230.PlaylistManagerReceiver();
            if (playlistReceiver != null) { broadcastManager.registerReceiver(playlistReceiver, filter); }
        }
        // Every cache broadcast, whether loaded, downloading, downloaded, deleted or error, leads
        // to a full CacheSyncTask pass.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calvelor.axc.AudioCache.broadcast.LOADED");
            filter.addAction("com.calvelor.axc.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.calvelor.axc.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.calvelor.axc.AudioCache.broadcast.DELETED");
            filter.addAction("com.calvelor.axc.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Initialize the seekbar.
        updateSeekBar();
    }

    // Called when the Activity is told to stop.
    @Override
    public void onStop() {
        // Releases everything onStart acquired; the view references are dropped last so they are
        // looked up again after a restart.
        super.onStop();

        // Save playlist/episodes if it is expandable.
        if (playlistExpandable && !Audio503230_PlaylistManager.isSavingOrExpanding(this)) {
            // An expandable playlist is saved on every stop unless the manager is already saving
            // or expanding, since an expansion started here asks the manager to save afterwards
            // anyway.
            savePlaylist();
        }

        // Stop and release cacheSyncTask
        if (cacheSyncTask != null) {
            // Cancelling with interruption stops the loop in doInBackground at its next
            // isCancelled check, and onPostExecute is not run for a cancelled task.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Disconnect from the service.
        if (serviceBound || bindRequested) {
            // Both flags are cleared so the next onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister the receivers from the LocalBroadcastManager.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Cleared so setTrackTitleText and updateSeekBar look the views up again after the
        // activity restarts.
        trackTitleView = null;
        seekBar = null;
        // Also clears startProgressWhenReady, so a pending animation request does not survive into
        // the next start.
        stopRefreshAnimation();
    }

    private static boolean firstUse = true;

    /**
     * Places a playlist built only from folder, modes and owner into the manager's static slot,
     * then sends EXPAND with the resource ids of the track arrays and asks the manager to save the
     * result. The outcome arrives as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING status;
     * both stop the animation started here.
     */
    private void expandPlaylist() {
        // Starts playlist expander process.

        // Load static playlist data into Playlist to be expanded.
        Intent intent = new Intent("com.calvelor.axc.Audio503230.PlaylistManager.action.EXPAND", null, getApplicationContext(),
            Audio503230_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Audio503230/playlist_3";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The static slot must be set before startService, because the intent itself carries only
        // resource ids and the file name.
        Audio503230_PlaylistManager.setCurrentPlaylist(builder.build());

        // Add extras needed to expand playlist.
        intent.putExtra("com.calvelor.axc.PlaylistManager.extra.FILES_RES_ID", R.array.Audio503230_track_files);
        intent.putExtra("com.calvelor.axc.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio503230_track_titles);
        intent.putExtra("com.calvelor.axc.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio503230_track_descriptions);
        intent.putExtra("com.calvelor.axc.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio503230_track_types);
        intent.putExtra("com.calvelor.axc.PlaylistManager.extra.FILENAME", "Audio503230_playlist.json");
        // With saving requested here, the PLAYLIST_EXPANDED handler does not call savePlaylist
        // itself.
        intent.putExtra("com.calvelor.axc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it only records the
     * request in startProgressWhenReady for onCreateOptionsMenu to replay.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if present and always clears the deferred request.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Null or empty messages are ignored; otherwise the shared toast's text is replaced and it is
     * shown again.
     */
    private void showToast(String message) {
        // Show message as a toast, reusing the same toast.
        if (message != null && message.length() > 0) {
            if (toast == null) { toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Shows share as an always-visible action when enabled and removes it otherwise. Keeps refresh
     * only when refreshNeeded is true, and capturing refreshItem here is what lets a deferred
     * startRefreshAnimation finally run.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) { startRefreshAnimation(); }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Items that set handled to false are passed on to the superclass as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // This screen always answers this item with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll row is saved first so restoreScrollPosition can return to it once the
                // expanded playlist is installed.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The three repeat items act only when a playlist exists; otherwise the item falls
            // through to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            // Prefers the service's now-playing text when a track is loaded and the text is not
            // the no_track string, followed by the current item's shareable URL. Otherwise it
            // builds text from the activity's current item. When both are empty it shares
            // listening_to with the app name.
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (message.length() > 0) { message = message + " "; }
                        message = message + currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }
                String text = message.length() == 0
                    ? getString(R.string.listening_to, AppSettings.getAppName(this, appNameId)) : message;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            // handled stays false for both shuffle items, so after the mode changes the item is
            // also passed to the superclass.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Sends the service's own stop action through startService; nothing is sent when the
            // service is not bound.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu entry that matches the current mode each time the menu opens. Example:
     * REPEAT_MODE stored as ONE_TRACK checks repeat_mode_single, and an unknown mode checks
     * repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Mark the shuffle/repeat mode menu item as checked appropriately.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        SubMenu subMenu;
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                int resId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(resId);
                if (item != null) { item.setChecked(true); }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                int resId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK: resId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: resId = R.id.repeat_mode_all; break;
                    case OFF:
                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(resId);
                if (item != null) { item.setChecked(true); }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll row is stored on every pause, so it is current even if the process is later
        // killed.
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * Overridden with an empty body that does not call super.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Writes everything onCreate restores, under the same keys; the two methods must change
     * together.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save the item whose track info is being retrieved and the last bad stream URL.
        if (pendingItem != null) { outState.putParcelable("GettingTrackInfo", pendingItem); }
        outState.putString("LastBad7Html", lastBadHtml);

        // Save track info view and scroll position.
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live ScrollView only while the dialog is showing;
        // otherwise no value is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View tempView = trackInfoView.findViewById(R.id.scrollview);
            if (tempView != null) {
                trackInfoScrollY = tempView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save progress on refresh and current status text.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        // The refresh and expandable flags are saved so onCreate can skip recomputing them while
        // the playlist manager is still busy.
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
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
        // Marks that the instance is being retained across a configuration change; onPause clears
        // the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Only expandable playlists react to a restart. An EXPANDED status starts a fresh expansion, a
     * SAVED status loads the saved file if it is at most a day old, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio503230_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * The running info task is cancelled and the service reference dropped so no callback touches
     * this instance after destruction; the blinker is stopped before super runs.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    /**
     * Managed dialogs: showDialog creates each id once through this method and reuses it, while
     * onPrepareDialog runs on every show. Id 2 is the track info dialog and id 3 the progress
     * dialog shown while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Create either the track info dialog, or a dialog with a progress spinner
        // while the track info is being retrieved.
        Dialog dialog;
        switch (id) {
            case 2:
                // Inflated without a parent because the AlertDialog supplies the container through
                // setView.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case 3:
                // The spinner is indeterminate because the info tasks report no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running task and forgets the item; removeDialog discards
                // the cached dialog so the next request creates a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default: dialog = super.onCreateDialog(id); break;
        }
        return dialog;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, or for dialog 3 starts the retrieval task that
     * matches the pending item's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // If track info dialog needs to be displayed, then set its text.
        switch (id) {
            case 2: {
                // Each section has a heading, a divider line and a text view; all three are shown
                // only for non-empty text. Example: an empty artist hides the artist heading, line
                // and text together.
                if (showingTrackInfo && trackInfoView != null) {
                    // Title can either have just the track name, or it can have multiple lines.
                    TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        // An empty or missing title is shown as the track_has_no_title string
                        // rather than as a blank line.
                        String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                        text.setText(title);
                    }

                    // Fill in artist section if non-empty.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) { heading.setVisibility(View.VISIBLE); }
                        if (line != null) { line.setVisibility(View.VISIBLE); }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) { heading.setVisibility(View.GONE); }
                        if (line != null) { line.setVisibility(View.GONE); }
                        if (text != null) { text.setVisibility(View.GONE); }
                    }

                    // Fill in album section if non-empty.
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) { heading.setVisibility(View.VISIBLE); }
                        if (line != null) { line.setVisibility(View.VISIBLE); }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) { heading.setVisibility(View.GONE); }
                        if (line != null) { line.setVisibility(View.GONE); }
                        if (text != null) { text.setVisibility(View.GONE); }
                    }

                    // Fill in the year section if non-empty.
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) { heading.setVisibility(View.VISIBLE); }
                        if (line != null) { line.setVisibility(View.VISIBLE); }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) { heading.setVisibility(View.GONE); }
                        if (line != null) { line.setVisibility(View.GONE); }
                        if (text != null) { text.setVisibility(View.GONE); }
                    }

                    // Fill in the shoutcast section if non-empty.
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) { heading.setVisibility(View.VISIBLE); }
                        if (line != null) { line.setVisibility(View.VISIBLE); }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) { heading.setVisibility(View.GONE); }
                        if (line != null) { line.setVisibility(View.GONE); }
                        if (text != null) { text.setVisibility(View.GONE); }
                    }

                    // Fill in description section if non-empty, and set scroll position.
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) { heading.setVisibility(View.VISIBLE); }
                        if (line != null) { line.setVisibility(View.VISIBLE); }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog has laid out its
                            // content; it is applied only when a description exists to scroll.
                            final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    } // run
                                } ); // post
                            } // check for ScrollView
                        } // check for nonempty description text
                    } else {
                        if (heading != null) { heading.setVisibility(View.GONE); }
                        if (line != null) { line.setVisibility(View.GONE); }
                        if (text != null) { text.setVisibility(View.GONE); }
                    }
                } // showing track info
                break;
            } // track info case

            case 3: {
                // If we're waiting for track info, start a task to retrieve it and notify when done.
                AudioItem item = pendingItem;
                // pendingItem, set by onContextItemSelected or restored from saved state, selects
                // what to fetch; without one a failure runnable is posted.
                if (item != null) {
                    if (item.trackType.isLiveStream()) { // is live stream
                        // Live streams are queried for metadata only when their URL differs from
                        // lastBadHtml.
                        if (isNewHtml(item.url)) { // try to get metadata from stream
                            pendingItem = item;
                            Audio503230StreamMetadataCallback listener = new Audio503230StreamMetadataCallback(this, item);
                            StreamMetadataTask streamTask = new StreamMetadataTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.url});
                        } else { // metadata requested last time didn't work, so don't keep trying
                            // Skips the network request and shows the dialog with empty metadata,
                            // which fills only the title and description.
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else { // not a live stream
                        pendingItem = item;
                        Audio503230TrackInfoCallback listener = new Audio503230TrackInfoCallback(this, item);

                        // If item is an asset, get its info from the asset file.
                        // Otherwise get the info from its location.
                        if (item.isAsset()) {
                            // Assets are read through an AssetFileDescriptor; the task stored in
                            // trackInfoTask can be cancelled from the progress dialog.
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                // Get path to audio file.
                                String filename = item.url;
                                // Asset names are relative to the playlist folder. Example:
                                // "a.mp3" in folder "Audio503230/playlist_3" opens
                                // "Audio503230/playlist_3/a.mp3"; a null or empty folder leaves
                                // the name unchanged.
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }

                                AssetFileDescriptor fd = getAssets().openFd(filename);
                                assetTask.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) { // audio file can no longer be opened
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio503230ShowUntaggedTrackInfo(this, item));
                                } // handler
                            }
                        } else {
                            // Any other track is read from its URL by UrlInfoTask.
                            UrlInfoTask urlTask = new UrlInfoTask(listener);
                            trackInfoTask = urlTask;
                            urlTask.execute(new String[]{item.url});
                        }
                    }
                } else if (handler != null) { // no pending item
                    // No pending item means there is nothing to fetch, so the failure runnable is
                    // posted instead.
                    handler.post(new Audio503230TrackInfoFailed(this));
                }
                break;
            } // case

        } // switch
    }

    /**
     * Receives stream metadata from the callback. It clears the task state at once, then on the
     * handler's thread removes the progress dialog, fills the fields read by onPrepareDialog and
     * shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override public void run() {
                    removeDialog(3);
                    // Real metadata expands the title and fills the shoutcast section; null or the
                    // shared empty instance gives the plain title and an empty section.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        String title;
                        String description;
                        // Example: station "Radio" with song "Tune" gives "Radio", a blank line,
                        // then "Tune"; an empty song title leaves just "Radio".
                        if (metadata.getSongTitle().length() > 0) {
                            title = item.title + newline + newline + metadata.getSongTitle();
                        } else {
                            title = item.title;
                        }
                        // A serverStatus of 0 selects the offline text; any other value selects
                        // online. Listener counts, peak, maximum and bitrate follow on separate
                        // lines.
                        description = getString(metadata.serverStatus == 0 ?
                            R.string.metadata_status_offline : R.string.metadata_status_online);
                        description = description + newline;
                        description = description + getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners);
                        description = description + newline;
                        description = description + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        description = description + newline;
                        description = description + getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        description = description + newline;
                        description = description + getString(R.string.metadata_bitrate, metadata.bitrate);
                        trackInfoTitle = title;
                        trackInfoShoutcast = description;
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are emptied so values left from a previously shown
                    // track do not appear.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new track's dialog always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.url);
                } // run
            } ); // post
        } // handler
    }

    /**
     * Returns false for a null URL, so such a stream is never queried; otherwise true unless the
     * URL equals lastBadHtml. Example: lastBadHtml "u1" gives false for "u1" and true for "u2".
     */
    private boolean isNewHtml(String url) {
        if (url == null) { return false; }
        return !url.equals(lastBadHtml);
    }

    /**
     * Lower-cases the fixed type name and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        String eventName = "Audio";
        eventName = eventName.toLowerCase() + "_event";
        return eventName;
    }

    /**
     * Request code 50 comes back from the system write-settings screen opened by
     * setSoundWithWriteSettingsPermission. If the permission is now granted, the saved request
     * continues to the storage permission step; otherwise it is discarded.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        // Continue with a pending sound request once write settings permission is granted.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both values must still be set, since the dialog listeners reset them to -1 when
                // the user declines.
                if (pendingRequestCode != -1 && pendingItemId != -1) {
                    setSoundWithStoragePermission(pendingRequestCode, pendingItemId);
                }
            } else { // not granted
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }

        // Handle the rest of the activity result (if any).
        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    /**
     * Second step of setting a sound, after write-settings access has been confirmed. It records
     * the request so a permission callback can resume it, sets the sound at once when storage
     * permission is already granted, and otherwise shows a rationale dialog or requests permission
     * directly.
     */
    private void setSoundWithStoragePermission(int requestCode, int positionId){
        // Save request code and position.
        pendingRequestCode = requestCode;
        pendingItemId = positionId;

        // See if we have permission to write files on external storage.
        int permissionCheck = ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean hasPermission = (permissionCheck == PackageManager.PERMISSION_GRANTED);

        // If we already have permission, then set the sound using the service.
        if (hasPermission) {
            // Codes 1, 2 and 3 map to ringtone, notification and alarm; any other code sets
            // nothing but still clears the pending request.
            switch (requestCode) {
                case 1:
                    setTrackAsSound(positionId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(positionId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(positionId, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Reset the request code and position.
            pendingRequestCode = -1;
            pendingItemId = -1;
            return;
        }

        // If the user has denied WRITE_EXTERNAL_STORAGE permission before, then explain why it is
        // needed and request it from the ensuing dialog, which closes on Cancel or the back button.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // A rationale is due because the user has already denied the permission once; the
            // dialog's OK button makes the request, while Cancel or dismissal clears the pending
            // values.
            String message = getString(R.string.file_save_permission_request);
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        // The saved pendingRequestCode is used as the permission request code so
                        // onRequestPermissionsResult can tell which sound type to set.
                        case DialogInterface.BUTTON_POSITIVE:
                            // Request the permission.
                            ActivityCompat.requestPermissions(Audio503230.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                pendingRequestCode);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingItemId = -1;
                            break;
                    } // switch
                } // onClick
            }; // onClickListener
            DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                @Override public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingItemId = -1;
                } // onCancel
            }; // onCancelListener
            showConfirmDialog(message, onClickListener, onCancelListener);
            return;
        }

        // Request the permission.
        ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestCode);
    }

    /**
     * The request code selects the sound type, and the row comes from pendingItemId saved before
     * the request. An empty grantResults array, as when the request is interrupted, sets nothing.
     * The pending values are cleared after every result, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Set the phone ringtone on the item now that we've got permission.
                    setTrackAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Set the notification sound on the item now that we've got permission.
                    setTrackAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Set the alarm sound on the item now that we've got permission.
                    setTrackAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            } // default
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * The same listener handles both buttons, so it tells OK from Cancel by the which argument.
     */
    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Write-settings access needs runtime approval only from API 23 (M) onward; on older versions
     * it is always treated as granted.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }
    /**
     * A device with no TelephonyManager is treated as having a phone; otherwise a phone type of
     * NONE means no phone radio.
     */
    private boolean hasCellularPhone() {
        boolean hasCellularPhone = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            hasCellularPhone = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasCellularPhone;
    }

    private static boolean isExternalStorageMounted() {
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    /**
     * First step when write-settings access is missing: stores the request and asks the user to
     * open the system settings screen for this package, which returns through onActivityResult
     * with request code 50.
     */
    private void setSoundWithWriteSettingsPermission(int requestCode, int positionId) {

        // Save request code and position.
        pendingRequestCode = requestCode;
        pendingItemId = positionId;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

            @Override public void onClick(DialogInterface dialog, int which) {
                switch (which) {

                    case DialogInterface.BUTTON_POSITIVE:

                        // Ask the user for the permission; the result arrives in onActivityResult.
                        Intent intent= new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the write-settings page for this app directly
                        // instead of a list of all apps.
                        intent.setData(Uri.parse("package:" + "com.calvelor.axc"));
                        startActivityForResult(intent, 50);
                        break;

                    default:

                        // Make sure pending request and position are no longer set.
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                        break;

                } // switch
            } // onClick
        }; // onClickListener
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

            @Override public void onCancel(DialogInterface dialog) {
                // Make sure pending request and position are not set.
                pendingRequestCode = -1;
                pendingItemId = -1;
            } // onCancel
        }; // onCancelListener
        showConfirmDialog(message, onClickListener, onCancelListener);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the transport controls by view id; play, pause and stop act through service
     * intents, while prev and next move only the local selection when the service holds another
     * playlist.
     */
    @Override
    public void onClick(View view) {

        if (view == null) { return; }
        int id = view.getId();
        // The service is given the activity's playlist before the play intent, and the track index
        // is the playlist's current index, or 0 when there is no playlist.
        if (id == R.id.play) {  // audio_main layout
            if (audioService != null) {

                // Give the service the current playlist and start it on the current item.
                audioService.setPlaylist(playlist);
                audioService.startSource = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
                intent.putExtra("com.calvelor.axc.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.calvelor.axc.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            } // has a audio service
        } else
        if (id == R.id.pause) {
            if (audioService != null) {
                // Pause service on the current item.
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                    audioService.getClass());
                startService(intent);
            }
        } else
        if (id == R.id.stop) {
            if (audioService != null) {
                // Stop service.
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass());
                startService(intent);
            }
        } else
        if (id == R.id.prev) {
            // When the service holds this playlist it moves the track; otherwise only the local
            // selection moves and the list is redrawn, leaving other playback untouched.
            if (isCurrentPlaylistPlaying()) {
                // Let the service move to the previous item.
                Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                    audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) { adapter.notifyDataSetChanged(); }
                } else { // no playlist
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        } else
        if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                // Let the service move to the next item.
                Intent intent = new Intent(audioService.getNextAction(), null, this,
                    audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    // MANUAL marks the step as user-initiated, as opposed to an end-of-track
                    // advance.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) { adapter.notifyDataSetChanged(); }
                } else { // no playlist
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        } else
        if (id == R.id.indicator_repeat) {
            // Each press cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast
            // for the new mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    String oneTrackMessage = getString(R.string.repeating_current_song);
                    setRepeatMode(repeatMode, oneTrackMessage);
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    String allTracksMessage = getString(R.string.repeating_all_songs);
                    setRepeatMode(repeatMode, allTracksMessage);
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    String offMessage = getString(R.string.repeat_is_off);
                    setRepeatMode(repeatMode, offMessage);
                    break;
            } // switch
        } else
        if (id == R.id.indicator_shuffle) {
            // Each press toggles between SEQUENTIAL and SHUFFLE, showing a toast for the new mode.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                String onMessage = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(shuffleMode, onMessage);
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                String offMessage = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(shuffleMode, offMessage);
            }

        }

    }

    /**
     * statusText is updated even when the title view is not found, so the text is still saved and
     * restored with instance state.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) { trackTitleView = (TextView)findViewById(R.id.track_title); }
        if (trackTitleView != null) { trackTitleView.setText(text); }
    }

    /**
     * Throws IllegalArgumentException for any type other than alarm, notification or ringtone;
     * every caller in this class passes one of those three.
     */
    private String getSoundTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
            default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * The item id carries the row position and the group id the action, as set up in
     * onCreateTrackContextMenu. An item id of -1 is not a track action and goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handle context menu item selections for current track/episode.
        int position = item.getItemId();
        if (position == -1) { return super.onContextItemSelected(item); }
        int groupId = item.getGroupId();
        switch (groupId) {

            // Open track info from streaming metadata or audio file.
            case 6:
                if (playlist == null) { break; }
                AudioItem currentItem = playlist.getItem(position);
                if (currentItem == null) { break; }
                // pendingItem must be set before showDialog(3), because onPrepareDialog reads it
                // to start the retrieval task.
                pendingItem = currentItem; // used by dialog showing code
                showDialog(3);
                break;

            case 1:
                if (!ringtoneEnabled) { break; }
                // Without write-settings access the request first goes through the write-settings
                // dialog; with it, straight to the storage permission step.
                if (canWriteSettings()) { setSoundWithStoragePermission(1, position); }
                else { setSoundWithWriteSettingsPermission(1, position); }
                break;

            case 2:
                if (!notificationEnabled) { break; }
                if (canWriteSettings()) { setSoundWithStoragePermission(2, position); }
                else { setSoundWithWriteSettingsPermission(2, position); }
                break;

            case 3:
                if (!alarmEnabled) { break; }
                if (canWriteSettings()) { setSoundWithStoragePermission(3, position); }
                else { setSoundWithWriteSettingsPermission(3, position); }
                break;

            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null) {
                            String message = buildNowPlayingText(selected);
                            // An item with neither title nor URL produces empty text, so the
                            // listening_to message with the app name is shared instead.
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppSettings.getAppName(this, appNameId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    if (intent != null) { startActivity(intent); }
                }
                break;

            // Download the item and play it when done.
            case 11: {
                // Download and then play: builds a play PendingIntent that carries the row,
                // playlist id and a nested playlist load PendingIntent, so the service can reload
                // the saved playlist before playing when the download finishes.
                if (playlist == null) { break; }
                AudioItem currItem = playlist.getItem(position);
                // Items that cannot be cached and live streams are skipped silently.
                if (currItem == null || !currItem.isCacheable()
                    || currItem.trackType.isLiveStream()) { break; }
                int id = IdGenerator.next();

                // Build the intent to reload this playlist and play the given item.
                Playlist loadedPlaylist = playlist;
                String title = currItem.title;
                Intent intent = new Intent("com.calvelor.axc.audio.action.PLAY", null, this, AudioService.class);
                intent.putExtra("com.calvelor.axc.extra.TRACK_INDEX", position);
                intent.putExtra("com.calvelor.axc.extra.PLAYER_TYPE", 0);
                if (loadedPlaylist != null) {
                    intent.putExtra("com.calvelor.axc.extra.PLAYLIST_ID", loadedPlaylist.id);
                }
                intent.putExtra("com.calvelor.axc.extra.PLAYLIST_MANAGER_PREFIX",
                    Audio503230_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    intent.putExtra("com.calvelor.axc.extra.TITLE", title);
                }
                Intent loadIntent = Audio503230_PlaylistManager.createLoadIntent(this, "Audio503230_playlist.json");
                intent.putExtra("com.calvelor.axc.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                // Each PendingIntent gets its own request code from IdGenerator, because
                // PendingIntents that differ only in extras would otherwise be treated as the same
                // one.
                PendingIntent play = PendingIntent.getService(this, id, intent, 0);

                if (play == null) {
                    Toast toast = Toast.makeText(this,
                        R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                    toast.show();
                    break;
                }
                // A bound cache service is called directly; otherwise the same request is sent as
                // an intent that starts the service.
                if (cacheService != null) {

                    // Use service to queue current item for download and autoplay (via intent).
                    cacheService.download(currItem.url, false, true, play);
                } else {

                    // Queue current item for download and autoplay (via intent).
                    Intent downloadIntent = new Intent("com.calvelor.axc.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.calvelor.axc.extra.FROM_URI", currItem.url);
                    downloadIntent.putExtra("com.calvelor.axc.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.calvelor.axc.extra.AUTOPLAY_INTENT", play);
                    startService(downloadIntent);

                } // cacheService not null
                getEventName();
                getActivityTitleForAnalytics();
                break;
            } // download+autoplay

            // Download the item but do not autoplay it.
            case 12: {
                // Download only: the same eligibility checks as download-and-play, but no autoplay
                // intent is sent.
                if (playlist == null) { break; }
                AudioItem currItem = playlist.getItem(position);
                if (currItem == null || !currItem.isCacheable()
                    || currItem.trackType.isLiveStream()) { break; }

                if (cacheService != null) {
                    cacheService.downloadFile(currItem.url);
                } else {
                    Intent intent = new Intent("com.calvelor.axc.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.calvelor.axc.extra.FROM_URI", currItem.url);
                    intent.putExtra("com.calvelor.axc.extra.AUTOPLAY", false);
                    startService(intent);
                } // cacheService not null
                break;
            } // download

            // Cancel the download.
            case 13: {
                // Cancelling requires a bound cache service; there is no intent fallback for this
                // action.
                if (playlist == null || cacheService == null) { break; }
                AudioItem currItem = playlist.getItem(position);
                if (currItem != null) {
                    cacheService.cancelDownload(currItem.url);
                }
                break;
            } // cancel download

            // Play the item directly, even if it's not the current item.
            case 14:
            // Both play actions start the chosen row through playTrack, even when it is not the
            // current track.
            case 15: {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            } // play

            // Pause the item.
            case 16: {
                // Pause and stop act only when the service holds this playlist and this row is its
                // current track; otherwise the selection is ignored.
                if (audioService == null || playlist == null
                    || !playlist.isSamePlaylist(audioService.getPlaylist())
                    || !playlist.isCurrentIndex(position)) { break; }
                // Autoplay is switched off before pausing so the service does not resume by
                // itself.
                audioService.startSource = 0;
                audioService.setAutoPlay(false);

                // Pause service on the current item.
                Intent intent = new Intent(audioService.getPauseAction(),
                    null, this, audioService.getClass());
                startService(intent);
                break;
            } // pause

            // Stop the item.
            case 17: {
                if (audioService == null || playlist == null
                    || !playlist.isSamePlaylist(audioService.getPlaylist())
                    || !playlist.isCurrentIndex(position)) { break; }
                audioService.startSource = 0;
                audioService.setAutoPlay(false);

                // Stop service on the current item.
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
                break;
            } // stop

            // Rewind the item and reset its saved progress.
            case 18: {
                // Rewind: when this row is the service's current track, playback is moved to
                // position 0 and the stored progress reset. For any other row only the stored
                // progress is reset, and only while the cache service is bound.
                if (audioService == null || playlist == null) { break; }
                boolean updated = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startSource = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (cacheService != null) { cacheService.setProgress(playlist.getItemUrl(position), 0); }
                    updated = true;
                } else if (cacheService != null) {
                    cacheService.setProgress(playlist.getItemUrl(position), 0);
                    updated = true;
                }
                // The list is redrawn only when something actually changed, so rows show the reset
                // progress.
                if (updated) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) { adapter.notifyDataSetChanged(); }
                }
                break;
            } // rewind

            // Delete the download from the cache.
            case 19: {
                // Delete from cache: a bound service deletes directly; otherwise a DELETE intent
                // starts the service.
                if (playlist == null) { break; }
                AudioItem currItem = playlist.getItem(position);
                if (currItem == null) { break; }
                if (cacheService != null) {
                    cacheService.deleteCached(currItem.url);
                } else {
                    Intent intent = new Intent("com.calvelor.axc.AudioCache.action.DELETE",
                        null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.calvelor.axc.extra.FROM_URI", currItem.url);
                    startService(intent);
                } // cacheService not null
                break;
            } // remove download

            default:
                return super.onContextItemSelected(item);
        } // switch
        // Handled groups return true even when a guard above broke out without doing anything.
        return true;
    }

    /**
     * Handles the playlist manager's results. A load installs the new playlist and saves it, a
     * failed load starts an expansion, a finished expansion installs its playlist and stops the
     * animation, and an expansion error stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if ("com.calvelor.axc.Audio503230.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Captured before the activity playlist is replaced: true when the service's
                // playlist matched the old activity playlist, or when the service had none.
                boolean isSameAsService = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    isSameAsService = servicePlaylist == null
                        || servicePlaylist.isSamePlaylist(playlist);
                }
                // The modes are read before the swap so the user's saved choices override whatever
                // the loaded playlist carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes its result through a static slot rather than the broadcast,
                // so this read must follow the broadcast.
                Playlist newPlaylist = Audio503230_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Make sure the service uses the new playlist.
                    syncServicePlaylist(playlist);

                    // Refresh adapter now that we know the loaded list is the right one.
                    refreshPlaylistAdapter();
                    // The indicators are refreshed because the playlist's modes were just
                    // reapplied.
                    updateModeIndicators();

                    // Save these for next time.
                    savePlaylist();

                    // Restore previous service playlist if it matched old activity playlist.
                    if (isSameAsService) {
                        // A service that was following the old activity playlist is pointed at the
                        // new one, so it keeps up with the reload.
                        audioService.setPlaylist(playlist);
                        audioService.startSource = 0;
                    }
                    // Resyncs the seek bar, buttons and title now that the playlist identity may
                    // match the service's.
                    updateSeekBar();

                    // If playback is paused, we need to start blinking the elapsed time.
                    if (audioService != null && isCurrentPlaylistPlaying()
                        && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) { blinker.start(); }
                    }
                } // newPlaylist not null
            } else
            if ("com.calvelor.axc.Audio503230.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // Starts playlist expander process.
                expandPlaylist();
            } else
            if ("com.calvelor.axc.Audio503230.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same installation as for a load, except there is no savePlaylist call, since
                // expandPlaylist asked the manager to save after expanding.
                boolean isSameAsService = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    isSameAsService = servicePlaylist == null
                        || servicePlaylist.isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio503230_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Make sure the service uses the new playlist.
                    syncServicePlaylist(playlist);

                    // Refresh adapter now that we know the loaded list is the right one.
                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    // Restore previous service playlist if it matched old activity playlist.
                    if (isSameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.startSource = 0;
                    }
                } // newPlaylist not null

                // Stop refresh animation.
                stopRefreshAnimation();
            } else
            if ("com.calvelor.axc.Audio503230.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is read as a PlaylistStatus; valueOf throws if the name matches
                // no constant. Only ERROR_EXPANDING triggers an action here.
                String playlistStatusName = intent.getStringExtra("com.calvelor.axc.PlaylistManager.extra.STATUS");
                if (playlistStatusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default: break;
                    } // switch
                } // playlistStatusName not null
            }
        }
    } // class PlaylistManagerReceiver

    /**
     * Hands newPlaylist to the service while keeping the service's current track and playback
     * state on it. If the service holds a different playlist, by isSamePlaylist, whose content
     * also differs, the service is left untouched.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Keep the current track and playback state of the service when handing it the new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) { // there is a service playlist
                // Equal content means the existing current index already applies, so the index
                // transfer is skipped and only the playback state is copied.
                if (!servicePlaylist.contentEquals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) { return; }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is reused when it still points at the item being played;
                    // otherwise the playing item is looked up in newPlaylist, first as an item and
                    // then by URL. Example: service index 3 while the playing item now sits at
                    // index 5 of the new list makes 5 current.
                    if (currentIndex == -1
                        || !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem servicePlaylistItem = audioService.getCurrentItem();
                        if (servicePlaylistItem != null) {
                            currentIndex = newPlaylist.indexOf(servicePlaylistItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUrl(servicePlaylistItem.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // Transfer current item to new playlist.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        // An index of -1, or one outside newPlaylist, leaves its current index
                        // unchanged.
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The service's playback state is copied so the adapter draws the playing or
                // paused row correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            } // there is a service playlist
            audioService.setPlaylist(newPlaylist);
            audioService.startSource = 0;
        } // service isn't null
    }

    /**
     * Any running sync is cancelled and a new task created, because an AsyncTask instance can run
     * only once.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // activity must be set before execute, since doInBackground reads every field through it.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Returns false when the cache service is unbound or the name is null or empty; otherwise
     * checks for the file inside the service's cache directory.
     */
    private boolean cacheFileExists(String filename) {
        return cacheService != null && filename != null && filename.length() > 0
            && new File(cacheService.getCacheDirectory(), filename).exists();
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Any cache broadcast starts a full CacheSyncTask pass rather than updating just one item.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            startCacheSync();
        }
    } // class AudioCacheServiceReceiver

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.calvelor.axc.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } // ringtone set
            else if ("com.calvelor.axc.SetRingtoneService.ERROR".equals(action)) {
            } // error setting ringtone
        }
    } // class SetRingtoneReceiver

    /**
     * Updates the player UI from service broadcasts; everything is ignored while the service holds
     * another playlist, so other playback never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) { return; }
            AudioService.PlaybackState playbackState;
            if ("com.calvelor.axc.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.calvelor.axc.extra.STATE");
                intent.getIntExtra("com.calvelor.axc.extra.PLAYER_TYPE", 0);
                // The state name is read as a PlaybackState value; valueOf throws for a name that
                // matches no constant.
                playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    // Stopped: the seek bar and elapsed time go to zero, play is shown, blinking
                    // stops, and a real title is cleared while the no_track text is kept.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) { seekBar.setProgress(0); }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if( statusText != null && !statusText.equals(getString(R.string.no_track)) ) {
                            setTrackTitleText("");
                        }
                        break;
                    // Preparing shows the new title and the pause button right away, before the
                    // track has loaded.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) { seekBar.setProgress(0); }
                        setCurrentTimeText("0:00");
                        break;
                    // Playing: updateSeekBar reloads duration and position and restarts the
                    // once-per-second progress ticker.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused: shows play and starts blinking the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) { blinker.start(); }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so row indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }
            }
            else if ("com.calvelor.axc.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only once the seek bar has been looked up; after
                // onStop it stays null until updateSeekBar runs again.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.calvelor.axc.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(formatTime(seekPosition));
                }
            } else if ("com.calvelor.axc.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.calvelor.axc.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Example: when the service is stopped and
                // a real title is still shown, non-empty text is replaced with "" so the stopped
                // player shows no title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                    &&  statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitleText(nowPlayingText);
            } else if ("com.calvelor.axc.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes need no handling here.
            } else if ("com.calvelor.axc.broadcast.ERROR".equals(action)) {
                // A non-null error message is shown in the title line.
                String errorMessage = intent.getStringExtra("com.calvelor.axc.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    } // class AudioServiceReceiver

    /**
     * Reconciles the cache service's record of each playlist item with the files on disk, the
     * network preferences and the audio service's playback, on a background thread. It returns
     * whether anything changed, and onPostExecute redraws the list only in that case.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio503230 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean updated = false;

            // Make sure the cache state of each playlist item matches the existence of its file.
            if (playlist != null && activity.cacheService != null) {
                // allowDownloaded gates whether cached files may be used at all, and allowDownload
                // whether queued items may start downloading.
                boolean allowDownloaded = NetworkPrefs.canUseCache();
                boolean allowDownload = NetworkPrefs.canDownload();

                if (audioService != null) { // compare each item with the service state too
                    // Playback status is synced only when the service holds this same playlist.
                    boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service holds another playlist, a placeholder item stands in so no
                    // row is treated as current.
                    AudioItem currentItem = playlistMatches ? audioService.getCurrentItem() : AudioItem.empty();
                    int total = playlist.size();
                    // The loop checks isCancelled on each item so onStop or a newer sync stops it
                    // promptly.
                    for (int i = 0; i < total && !isCancelled(); ++i) {
                        AudioItem playlistItem = playlist.getItem(i);
                        if (playlistItem != null) {
                            String fromUri = playlistItem.url;
                            boolean isCurrentItem = playlistItem.isSameTrack(currentItem);

                            // Make sure item is downloaded if file exists, not downloaded if it doesn't.
                            if (activity.cacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                // A downloaded flag whose file is missing, or whose use is not
                                // allowed, is cleared. Example: the user deleted the file, so the
                                // item reads as not downloaded again.
                                if (cacheItem.downloaded) {
                                    if (!(allowDownloaded && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setFlagged(fromUri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED state without the flag is repaired: the flag is
                                    // set when the file is present and usable, and otherwise the
                                    // state is reset to NONE.
                                    if (allowDownloaded && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setFlagged(fromUri, true);
                                    } else {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState oldState = cacheItem.state;
                                // Queued items start downloading only when downloads are allowed,
                                // they are cacheable, and they are not live streams.
                                if (allowDownload && oldState == CacheItem.CacheState.QUEUED) {

                                    // Download queued items that aren't live streams.
                                    if (playlistItem.isCacheable() && !playlistItem.trackType.isLiveStream()) {
                                        activity.cacheService.downloadFile(playlistItem.url);
                                    }

                                } // queued

                                // If item is playing or streaming, but this isn't the item being played,
                                // then mark it as stopped.
                                else if ((oldState == CacheItem.CacheState.PLAYING
                                    || oldState == CacheItem.CacheState.STREAMING)
                                    && (!playlistMatches || !isCurrentItem)) {
                                    // A PLAYING or STREAMING state left on an item the service is
                                    // not playing is changed to STOPPED.
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                } // stopped but not current
                            } // exists in cache

                            // If this is the currently selected track, then resync its cache status based
                            // on the audio service's status.
                            if (playlistMatches && isCurrentItem) {
                                CacheItem.CacheState newState;
                                // The current track's state is taken from the service: STREAMING
                                // or PLAYING while playing, PAUSED while paused; in any other case
                                // the item is left as it is.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) { continue; }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setStatus(fromUri, newState);
                                updated = true;
                            } // active item

                        } // item exists
                    } // for
                } else { // no audio service: only check downloaded files
                    // Without a service only the downloaded flag and file checks run; unlike the
                    // other branch, it does not start queued downloads or change playback states.
                    int total = playlist.size();
                    for (int i = 0; i < total && !isCancelled(); ++i) {
                        AudioItem playlistItem = playlist.getItem(i);
                        if (playlistItem != null) {
                            String fromUri = playlistItem.url;
                            if (activity.cacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                if (cacheItem.downloaded) {
                                    if (allowDownloaded && activity.cacheFileExists(cacheItem.fileName)) { continue; }
                                    activity.cacheService.setFlagged(fromUri, false);
                                } else {
                                    // Items that are neither flagged as downloaded nor in the
                                    // DOWNLOADED state need no repair here.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) { continue; }
                                    if (allowDownloaded && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setFlagged(fromUri, true);
                                    } else {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        } // playlistItem exists
                    } // for
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return updated;
        } // doInBackground

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean)result;
            // No redraw when the task was cancelled or nothing changed.
            if (isCancelled() || !updated) { return; }
            if (activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }
            }
        } // onPostExecute
    } // class  CacheSyncTask extends AsyncTask

    /**
     * Looks up the elapsed time label on first use and does nothing if the layout lacks it.
     */
    private void setCurrentTimeText(String textValue) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(textValue);
        }
    }

    /**
     * Makes the row current, then plays it only when the adapter has an item there and the service
     * is bound. If the bind has not completed, the same play intent also binds, and
     * onServiceConnected then updates the seek bar.
     */
    private void playTrack(int position) {
        int trackIndex = position;
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // The item comes from the adapter rather than the playlist; a missing adapter means
        // nothing is played.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ?
            adapter.getItem(position) : null;
        if (item != null && audioService != null) {

            // Reload the current playlist/episodes and start service on the current item.
            audioService.setPlaylist(playlist);
            audioService.startSource = 0;
            // Autoplay is switched off because this is a direct play request.
            audioService.setAutoPlay(false);
            Context context = this;
            Intent intent = new Intent(
                audioService.getPlayAction(), null, context, audioService.getClass());
            intent.putExtra("com.calvelor.axc.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Cleared so the next title update looks up the view again.
            trackTitleView = null; // look up the title view again
            if (!serviceBound) {
                // Bind to the audio service if it isn't bound yet.
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    /**
     * A background color of -1 means none was supplied, so the controls keep their background; the
     * text color is always passed on to applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    /**
     * Chooses the accent color and the indicator color, then tints every control. A textColor of
     * -1 means take the primary text color of the toolbar theme if one exists; otherwise keep the
     * previous accent.
     */
    private void applyToolbarColors(int textColor) {
        // Update accent color.
        if (textColor == -1) {

            // Get the accent color from the toolbar theme (if there is one).
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) { // there is a toolbar theme id
                textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                this.accentColor = textColor;
            }
        } else {
            this.accentColor = textColor;
        }
        // The indicator color starts as the accent and is replaced by the theme's secondary text
        // color when a toolbar theme exists, with the accent as that call's fallback.
        iconColor = this.accentColor;

        // If there's a toolbar theme, derive the icon color from it with accent as a fallback color.
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) { // there is a toolbar theme id
            iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.accentColor);
        }

        // Change colors of controls, most of which are using accent color.
        ImageView ctrl = (ImageView)findViewById(R.id.play);
        if (ctrl != null) { ctrl.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN); }
        ctrl = (ImageView)findViewById(R.id.pause);
        if (ctrl != null) { ctrl.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN); }
        TextView label = (TextView)findViewById(R.id.track_title);
        if (label != null) { label.setTextColor(this.accentColor); }
        label = (TextView)findViewById(R.id.time_current);
        if (label != null) { label.setTextColor(this.accentColor); }
        ctrl = (ImageView)findViewById(R.id.prev);
        if (ctrl != null) { ctrl.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN); }
        ctrl = (ImageView)findViewById(R.id.next);
        if (ctrl != null) { ctrl.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN); }
        ctrl = (ImageView)findViewById(R.id.indicator_shuffle);
        // Shuffle and repeat use the indicator color; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the accent when active.
        if (ctrl != null) { ctrl.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN); }
        ctrl = (ImageView)findViewById(R.id.indicator_repeat);
        if (ctrl != null) { ctrl.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN); }
        label = (TextView)findViewById(R.id.time_total);
        if (label != null) { label.setTextColor(this.accentColor); }
    }

    private void setTotalTimeText(String textValue) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(textValue);
        }
    }

    /**
     * Applies the mode to the service and to the activity playlist, updates the indicator, stores
     * it with commit so it is written at once, and shows the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) { audioService.setRepeatMode(repeatMode); }
        if (playlist != null) { playlist.repeatMode = repeatMode; }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) { showToast(message); }
    }

    /**
     * OFF shows the plain repeat icon in the indicator color; ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the accent color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on both playlists. The service's playlist is reshuffled only when it does not
     * already share the activity playlist's shuffle order, so a service playing the same list
     * keeps the order the user sees. The mode is stored with commit.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Update both playlists (by setting shuffle mode again, so shuffle state is consistent).
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Turning shuffle on always reshuffles the activity playlist; turning it off changes
            // only the mode.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) { playlist.shuffle(); }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                && (playlist == null
                || !servicePlaylist.sharesShuffleOrder(playlist))) { servicePlaylist.shuffle(); }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) { showToast(message); }
    }

    /**
     * SEQUENTIAL resets the icon and uses the indicator color; SHUFFLE keeps the current icon and
     * only switches it to the accent color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Two outcomes. When the service holds this playlist, the seek bar is enabled and filled with
     * duration and position, and a ticker is started while playing. Otherwise the bar is disabled,
     * times reset to 0:00, the title becomes no_track, and the list is redrawn.
     */
    private void updateSeekBar() {
        // Initialize seek bar for current media length and position.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {

            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                // If player has a track, current position, etc. are available.
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed from the service when there is no view reference yet
                    // or the status is empty or no_track, so a real title is not overwritten.
                    boolean isTitleOrStatusEmpty = trackTitleView == null
                        || statusText == null
                        || statusText.equals(getString(R.string.no_track));
                    if (isTitleOrStatusEmpty) { setTrackTitleText(audioService.getNowPlayingText()); }

                    int position;
                    int duration;
                    String text;

                    // Get elapsed play time from service and set the text box.
                    position = audioService.getCurrentPosition();
                    // A position of -1 means none is available, shown as 0:00; otherwise
                    // TimeFormatter formats it.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);

                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);

                    // Get total play time from service and set the text box.
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        text = TimeFormatter.format(duration);
                    } else {
                        text = "0:00";
                    }
                    setTotalTimeText(text);
                    // The first tick is one second away; progressTicker then reschedules itself
                    // while playing.
                    if (audioService.isPlaying()) { seekBar.postDelayed(progressTicker, 1000L); }

                } else { // player is preparing or stalled
                    seekBar.setProgress(0);
                }

                // The listener is replaced on every call. It seeks only for user drags and only
                // while the service holds this playlist, but the time label follows the drag
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(formatTime(progress));
                        }
                    } // onProgressChanged
                }); // seekbar listener

                // Returns here so the disabled-state reset below runs only when the service is
                // absent or on another playlist.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // Playlist doesn't match.
            seekBar.setEnabled(false);
            // The play button is shown because nothing of this playlist is playing.
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);

            // Empty the elapsed/max play time text fields.
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");

            // Empty the track title text field.
            setTrackTitleText(getString(R.string.no_track));
            stopBlinking();

            // The list is redrawn so no row keeps a playing indicator.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) { adapter.notifyDataSetChanged(); }
        }
    }

    /**
     * Stops the blinker and forces the label visible so it is not left hidden halfway through a
     * blink; it does nothing until the label has been looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The play state counts only when the service holds this playlist. Example: playing=true
        // for another playlist still shows play and hides pause.
        playing = playing && isCurrentPlaylistPlaying();
        if (playButton == null) { playButton = (ImageButton)findViewById(R.id.play); }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) { pauseButton = (ImageButton)findViewById(R.id.pause); }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Toggles the elapsed time label to make it blink while playback is paused.
    private BlinkScheduler blinker = new BlinkScheduler(new Runnable() {
        // Each tick flips the elapsed time label between visible and invisible; the tick timing is
        // set by BlinkScheduler.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (labelVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                labelVisible = !labelVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and elapsed time from the service and reposts itself every 1000 ms
     * while playing, so the chain ends once playback pauses or stops.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            // After onStop clears seekBar, the chain ends here until updateSeekBar starts it
            // again.
            if (seekBar == null) { return; }
            int position;
            position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(formatTime(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) { seekBar.postDelayed(progressTicker, 1000L); }
        }
    }; // progressTicker

    /**
     * Takes the cache service from the binder's reference, opens the shared cache file, merges
     * this screen's own cache file into it, and then syncs item states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;

            // Set the audio cache service.
            cacheService = (AudioCacheService)binder.serviceReference.get();
            // Set again here, although onStart already set it, so onStop still unbinds after a
            // reconnection.
            cacheBound = true;
            cacheService.openCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio503230_cache.dat");
            // The sync runs after the open and merge so it sees the merged records.
            startCacheSync();
        } // onServiceConnected

        // Only the flag and the holder are cleared; cacheService keeps its last reference.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the connection to the service is unexpectedly lost.
            cacheBound = false;
            audioCacheHolder = null;
        } // onServiceDisconnected
    };

    /**
     * On connection it syncs the UI, starts blinking if paused on this playlist, reconciles the
     * two playlists, runs any pending auto-play, and refreshes the mode indicators, in that order.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            // Set only here, so playTrack knows whether it still has to bind.
            serviceBound = true;

            // Resynchronize the seekbar, play/pause buttons, and label.
            updateSeekBar();

            // If playback is paused on same list as service, we need to start blinking it.
            if (audioService != null && isCurrentPlaylistPlaying()
                && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) { blinker.start(); }
            }

            // Make sure the service playlist is synchronized with the activity (or vice versa).
            if (playlist != null && audioService != null) {

                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with a non-empty playlist keeps its own list, and the activity adopts
                // it when it is the same playlist; an empty or missing one receives the activity's
                // playlist instead.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {

                    // Service playlist matches the activity's, so use the service playlist.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // The activity adopts the service's playlist object so both share the
                        // current index and playback state.
                        playlist = servicePlaylist;
                        audioService.startSource = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) { adapter.setPlaylist(servicePlaylist); }
                    }
                } else {

                    // Playlist is empty or null, so copy activity playlist to it.
                    audioService.setPlaylist(playlist);
                    audioService.startSource = 0;
                    audioService.setAutoPlay(false);
                } // service playlist

                // Autoplay the requested track (if any), or the first track if pending,
                // unless the service is playing, or paused on this playlist.
                boolean playlistMatched = playlist.isSamePlaylist(audioService.getPlaylist());
                // Same rule as in refreshPlaylistAdapter: play when the service is stopped or
                // paused on another playlist. Example: paused on this playlist leaves it paused.
                boolean needsPlayUpdate = audioService.isStopped() || (audioService.isPaused() && !playlistMatched);
                // A specific row request takes priority over starting row 0; both requests are
                // cleared after this single attempt.
                if (autoPlayTrack >= 0) {
                    if (needsPlayUpdate) { playTrack(autoPlayTrack); }
                    autoPlayTrack = -1; // allow player state to be restored from now on
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (needsPlayUpdate) { playTrack(0); }
                    autoPlayPending = false; // allow player state to be restored from now on
                } // autoplay track item
            }

            // Synchronize the shuffle and repeat indicators.
            updateModeIndicators();
        } // onServiceConnected

        // Clears only the bound flag; audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the connection to the service is unexpectedly lost.
            serviceBound = false;
        } // onServiceDisconnected
    }; // audioService

    /**
     * Provides the audio_main layout whose views onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

} // class Audio503230
