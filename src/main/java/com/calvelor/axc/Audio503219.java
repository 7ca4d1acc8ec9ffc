/*
 * Shows one playlist of audio tracks in a RecyclerView and drives their playback, caching and
 * sharing through two bound services, AudioService and AudioCacheService. The playlist is either
 * built at once from four resource arrays or, when Playlist.isExpandable says so, loaded, expanded
 * and saved by Audio503219_PlaylistManager through started intents, whose results come back as
 * local broadcasts to PlaylistManagerReceiver. onStart binds both services and registers four
 * receivers, and onStop undoes all of it, so service references and receivers only hold between
 * those two calls. Control buttons, the track context menu and the options menu mostly act by
 * sending intents to the services, while CacheSyncTask reconciles each track's cache state in the
 * background and triggers a list redraw. Shuffle and repeat choices live in a named
 * SharedPreferences file, and the scroll position and track info dialog state survive recreation
 * through the activity preferences and the saved-instance Bundle.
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
 * Activity that lists the tracks of a playlist and controls their playback through the
 * AudioService. The playlist either comes from the configured resource arrays or, if it
 * is expandable, from the playlist manager.
 */
public class Audio503219 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {

    private static boolean defaultEnabled = true;
    // Checks whether the parent activity can be reached.
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    // Saved instance state keys.
    protected static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    /**
     * Bundle key for lastBadHtml, written in onSaveInstanceState and read back in onCreate so the
     * stream comparison in isNewHtml keeps working across recreation.
     */
    protected static final String LAST_BAD7_HTML_KEY = "LastBad7Html";
    protected static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    protected static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    protected static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    protected static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    protected static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    protected static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    protected static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    protected static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    protected static final String STATUS_TEXT_KEY = "StatusText";
    protected static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
    protected static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    protected static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    /**
     * Given as the expander folder both in onCreate and in expandPlaylist, so a playlist built
     * directly from resources and one rebuilt for expansion carry the same folder setting.
     */
    private static final String PLAYLIST_ID = "Audio503219/playlist_2";
    // Track information for persisting in saved instance state.
    String trackInfoTitle;
    /**
     * These track info strings are what onPrepareDialog shows for dialog 2; in this class
     * setStreamTrackInfo writes them, onSaveInstanceState stores them and onCreate restores them,
     * so a reopened dialog shows the same text after rotation.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the description ScrollView; it is captured only while the dialog
     * is up, reset to 0 whenever new info is shown, and applied in onPrepareDialog through a
     * posted scroll.
     */
    int trackInfoScrollY;
    // If track info was being gotten when onSaveInstanceState was called, this is the item.
    AudioItem pendingItem;
    // Task that gets the track information.
    TrackInfoTask infoTask;
    // Restored from the saved state; a stream's info is only requested if its path differs.
    volatile String lastBadHtml;
    //-----------//
    // UI Fields //
    //-----------//
    protected RecyclerView recyclerView;
    /**
     * Shared by saveListPosition and restoreListPosition, which read and set the first visible row
     * through it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means the app name resource has not been looked up yet; onCreate resolves it once, and
     * the share paths use it to build the fallback text when a track gives nothing to share.
     */
    int appNameId = -1;
    /**
     * Both play controls are looked up lazily; updatePlayPauseButtons keeps exactly one of them
     * visible at a time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Text view for current track name.
     */
    private TextView titleView;
    /**
     * Status text to restore if the activity gets recreated but the audio service is not started yet.
     */
    private String statusText;
    /**
     * Text view for current playback time.
     */
    private TextView currentTimeView;
    /**
     * Text view for total playback time.
     */
    private TextView totalTimeView;
    /**
     * Seek bar for showing playback position and seeking.
     */
    private SeekBar seekBar;
    /**
     * Permission request and item index waiting for a permission result.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Together with pendingPermissionRequest this remembers which sound action and which row wait
     * for a permission answer; -1 in either means nothing is pending, and every outcome path
     * resets both to -1.
     */
    private int pendingItemIndex = -1;
    /**
     * Overwritten from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is kept and reused by showToast, so quick taps on the shuffle or repeat
     * buttons replace the text on screen instead of queueing one toast per tap.
     */
    private Toast toast = null;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
     * playlists and saved in the Bundle so a recreated activity keeps the same menu.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog (id 2) is on screen; the dialog's OK button and cancel both
     * clear it, and onCreate uses it to pass a max age of 0 to loadPlaylist.
     */
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog(2) and then read by onPrepareDialog to fill the fields and by
     * onSaveInstanceState to capture the scroll offset.
     */
    private View trackInfoView;
    /**
     * Whether the playlist is managed by Audio503219_PlaylistManager instead of being built from
     * resources; it gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to auto-play the first track once both a playlist and the service are present;
     * cleared when refreshList or onServiceConnected acts on it.
     */
    private boolean autoPlayFirst;
    /**
     * Set when the framework asks for a non-configuration instance (a configuration change) and
     * cleared again on every pause.
     */
    private boolean retainingInstance;
    /**
     * Records that the refresh spinner was asked for before the options menu existed;
     * onCreateOptionsMenu starts it once refreshItem is available, and the flag is saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    private int accentColor = -536870913;
    private int iconColor = -536870913;
    /**
     * Background color taken from the toolbar swatch and applied to the music controls bar.
     */
    private int controlsColor;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none, and it is set
     * back to -1 after one attempt so it plays at most once per launch.
     */
    private int autoPlayTrack = -1;
    //---------------------//
    // Async Task Fields   //
    //---------------------//
    /**
     * Background task that syncs the cache states of the playlist items.
     */
    private CacheSyncTask cacheSyncTask;
    //-----------------------//
    // Activity State Fields //
    //-----------------------//
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is requested for the cache service, not when the connection
     * arrives, so onStop always unbinds a binding it asked for.
     */
    private boolean cacheBound;
    /**
     * Marks a bind request whose connection has not arrived yet; onStart skips binding while it is
     * set, and onStop unbinds when either this or serviceBound is true.
     */
    private boolean bindPending = false;
    /**
     * The activity's playlist; it can be replaced by the service's instance of the same playlist
     * in onServiceConnected, or by the manager's playlist when one is loaded or expanded.
     */
    private Playlist playlist;
    /**
     * These four flags gate both the context menu entries and their handlers; all of them start
     * true here.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item entirely.
     */
    private boolean showShareAction = true;
    /**
     * The state the blinker applies on its next run; each run applies it and then flips it.
     */
    private boolean blinkVisible = false;
    //--------------------//
    // Broadcast Receiver //
    //--------------------//
    private AudioServiceReceiver audioReceiver;
    /**
     * Each receiver field is null exactly while that receiver is unregistered; onStart registers
     * only when the field is null and onStop unregisters and clears it, so registrations stay
     * paired.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    //-----------------//
    // Handler Helpers //
    //-----------------//
    private final Handler handler = new Handler();
    //-----------//
    // Services  //
    //-----------//
    /**
     * For updating UI.
     */
    private AudioService audioService;
    /**
     * Set from the binder in cacheConnection; while it is null the download and delete paths fall
     * back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private AudioCacheHolder audioCacheHolder;
    //-------------------//
    // Broadcast Manager //
    //-------------------//
    private LocalBroadcastManager broadcastManager;
    //---------------------------//
    // BlinkScheduler Related Data //
    //---------------------------//
    private BlinkScheduler blinker = new BlinkScheduler(new Runnable() {
        public void run() {
            // currentTimeView is only found lazily in setCurrentTime, so the blinker does nothing
            // until a time has been shown once.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                // Flipping after the visibility is applied makes successive runs alternate between
                // visible and invisible, starting with invisible.
                blinkVisible = !blinkVisible;
            }
        }
    });
    //------------------------------------------------------------------------------------------
    //                                Activity Lifecycle Methods
    //------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // All the view lookups below depend on the content view, whose layout this class supplies
        // in setContentView(), so the base setup has to run first.
        super.onCreate(savedInstanceState);

        // Get broadcast manager instance.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Set the toolbar title.
        setToolbarTitle(R.string.Audio503219_activity_title);

        // Inflate the music controls.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        // If the stub is already gone (its layout was inflated earlier) the lookup returns null
        // and this block is skipped; NO_ID keeps the inflated layout's own root id instead of
        // replacing it.
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(ViewStub.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Play control.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        // Pause control.
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Previous track button.
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        // Next track button.
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // Shuffle button.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        // Repeat button.
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Set up track list view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row content changes do not resize the RecyclerView itself, which lets the many
        // notifyDataSetChanged calls in this class skip relaying out the list container.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once; the -1 check keeps an already known id.
        if (appNameId == -1) {
            appNameId = AppSettings.getAppNameId(this);
        }

        // If the activity is being restored, get the saved information.
        boolean detailBeingDisplayed = false;

        // On recreation, detailBeingDisplayed becomes true if the info dialog was showing or an
        // info fetch was still running, and that later forces a max age of 0 for the playlist
        // load.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            detailBeingDisplayed = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML_KEY);
            // The framework re-creates managed dialogs after onCreate; when dialog 3 comes back,
            // onPrepareDialog finds this restored item and starts a new fetch for it.
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);

            if (pendingItem != null) {
                detailBeingDisplayed = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);

            // Showing the saved status text right away keeps the title from going blank until the
            // service connects and refreshPlaybackUi runs.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        // The launching intent may ask for one track to start playing; autoPlayTrack keeps -1 when
        // the extra is missing.
        Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // Load the playlist.
        if (!Audio503219_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio503219_track_types,
                    R.array.Audio503219_track_files);

            // The playlist stays null here and is filled in asynchronously when PLAYLIST_LOADED
            // arrives, so code that runs before then has to handle a null playlist.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Accept a saved playlist of any age while track info is displayed.
                long maxAge = DateUtils.DAY_IN_MILLIS;

                if (showingTrackInfo || detailBeingDisplayed) {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                // Build the playlist from the configuration data.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = PLAYLIST_ID;
                expander = expander.fromResources(
                        this,
                        R.array.Audio503219_track_files,
                        R.array.Audio503219_track_titles,
                        R.array.Audio503219_track_descriptions,
                        R.array.Audio503219_track_types);
                expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                // These read the saved preference choice, so a rebuilt playlist keeps the user's
                // last shuffle and repeat settings.
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                // Stores which activity class owns the playlist.
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // With no saved state the flags were not restored, so they are worked out again here;
            // on recreation the Bundle values from above are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio503219_track_types,
                        R.array.Audio503219_track_files);
                needRefreshAction = playlistExpandable;
            }

            // showRefreshProgress only records the request if the menu does not exist yet, and
            // onCreateOptionsMenu starts the spinner later.
            if (Audio503219_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Set the volume control stream to music.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Load the content ad if available.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Remember the initial rotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // The display can be null, in which case lastRotation keeps its initial -1.
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Resolve the colors from the theme and apply them to the controls.
        applyThemeColors(-1);
    }

    //---------------------------//
    // AndromoActivity Overrides //
    //---------------------------//

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private int lastRotation = -1;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio503219_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the content ad into the same layout that onCreate uses, for ads whose loading was
        // deferred.
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means there is no swatch background, so the controls keep their current background;
        // the text color is passed on, where -1 likewise means it should be resolved from the
        // toolbar theme.
        if (backgroundColor != -1) {
            controlsColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    //------------------------------------------------------------------------------------------
    //                                Preference Persistence Methods
    //------------------------------------------------------------------------------------------

    // Various preference keys and names.
    private final static String PREFS_FILE = "com.calvelor.axc.AudioActivity";
    /**
     * Both keys store the enum's name() string in PREFS_FILE; loadRepeatMode and loadShuffleMode
     * turn it back into the enum with valueOf.
     */
    private final static String REPEAT_MODE_KEY = "REPEAT_MODE";
    private final static String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";


    //------------------------------------------------------------------------------------------
    //                                    Control Button Handlers
    //------------------------------------------------------------------------------------------

    /**
     * Handles a click on one of the control buttons.
     *
     * @param v The button that was clicked.
     */
    @Override
    public void onClick(View v) {
        // Each branch sends an intent to the bound service or changes local state; service-based
        // branches do nothing while audioService is null, for example before onServiceConnected
        // has run.
        if (v != null) {
            int buttonId = v.getId();

            if (buttonId == R.id.play) {
                // The service is handed this playlist before the play intent so that TRACK_INDEX
                // refers to it; the index is the playlist's current index, or 0 when there is no
                // playlist, and it is passed as given even when getCurrentIndex reports -1.
                if (audioService != null) {
                    // Start playing.
                    audioService.setPlaylist(playlist);
                    audioService.startSource = 0;

                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            Audio503219.this,
                            audioService.getClass()
                    );

                    int trackIndex;

                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    } else {
                        trackIndex = 0;
                    }
                    intent.putExtra("com.calvelor.axc.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.calvelor.axc.extra.PLAYER_TYPE", 0);

                    startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (buttonId == R.id.pause) {
                if (audioService != null) {
                    // Start pausing.
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            Audio503219.this,
                            audioService.getClass()
                    );
                    startService(intent);
                }
            } else if (buttonId == R.id.stop) {
                if (audioService != null) {
                    // Start stopping.
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            Audio503219.this,
                            audioService.getClass()
                    );
                    startService(intent);
                }
            } else if (buttonId == R.id.prev) {
                // When the service is on this playlist it moves the track itself; otherwise only
                // the local selection moves and the list is redrawn so that the highlighted row
                // follows.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            Audio503219.this,
                            audioService.getClass()
                    );
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (buttonId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            Audio503219.this,
                            audioService.getClass()
                    );
                    startService(intent);
                } else if (playlist != null) {
                    // Advancing with reason MANUAL; the list is then redrawn so that the new
                    // current row shows.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (buttonId == R.id.indicator_shuffle) {
                // A two-way toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                // SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (buttonId == R.id.indicator_repeat) {
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                switch (currentRepeatMode) {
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
    }

    //------------------------------------------------------------------------------------------
    //                                    OnTrackClickListener Implementation
    //------------------------------------------------------------------------------------------

    /**
     * Handles the click of a track by the user.
     *
     * @param itemIndex The track index at which this occurred.
     */
    @Override
    public final void onTrackClicked(int itemIndex) {
        // Negative indexes, such as a RecyclerView NO_POSITION of -1, are ignored.
        if (itemIndex >= 0) {

            // Play the audio item at the specified index.
            playTrack(itemIndex);

            // Log the event for analytics.
            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    //------------------------------------------------------------------------------------------
    //                                     Context Menu Handling
    //------------------------------------------------------------------------------------------

    // Context menu groups 1 - 6.
    private static final int CONTEXT_MENU_RINGTONE = 1;
    /**
     * Each menu entry's group id carries the action and its item id carries the track index, which
     * onContextItemSelected reads back; groups 1 to 3 are also used as permission request codes,
     * which onRequestPermissionsResult switches on.
     */
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;

    // Context menu groups 11 - 19.
    private static final int CONTEXT_MENU_START_PLAYBACK_VIA_CACHE_SERVICE = 11;
    /**
     * Groups 11 to 19 are added by PlaylistAdapter.addTrackActions and handled in
     * onContextItemSelected, where group 15 appears only as a literal next to 14.
     */
    private static final int CONTEXT_MENU_DOWNLOAD_VIA_CACHE_SERVICE = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD_VIA_CACHE_SERVICE = 13;
    private static final int CONTEXT_MENU_PLAY_SAVED_POSITION = 14;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESTART = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    /**
     * Creates a context menu for the selected track.
     *
     * @param menu      The context menu to be created.
     * @param itemIndex The track for which this is being created.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int itemIndex) {

        // An invalid index or a missing playlist leaves the menu with no entries.
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            // Get a reference to the item.
            AudioItem item = playlist.getItem(itemIndex);

            // With no item there is no Track Info entry and a generic header is used, but the
            // sound and share entries are still added for the index.
            if (item != null) {
                // Set header title to item title.
                menu.setHeaderTitle(item.title);

                // Track Info
                menu.add(CONTEXT_MENU_TRACK_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only on devices that report a phone type.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(CONTEXT_MENU_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_ALARM, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE, itemIndex, 0, R.string.audio_context_menu_share);
            }
            // current needs the service to be on this playlist and this row to be its current
            // index; because current implies audioService is non-null, the isPlaying call behind
            // the && never runs on a null service.
            boolean current = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(itemIndex);
            PlaylistAdapter.addTrackActions(menu, itemIndex, item, current, current && audioService.isPlaying(), cacheService);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Get item ID.
        int itemIndex = item.getItemId();

        // The item id is the track index set in onCreateTrackContextMenu; -1 and unknown groups go
        // to the base class.
        if (itemIndex != -1) {
            // Process selection on the item ID.
            AudioItem audioItem;
            Intent intent;

            switch (item.getGroupId()) {
                case CONTEXT_MENU_RINGTONE:
                    // Before Android M canWriteSettings is always true, so only the storage
                    // permission step applies; otherwise, when the app may not write system
                    // settings, the user is first sent to the system screen and the request
                    // resumes in onActivityResult.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setAudioWithPermission(CONTEXT_MENU_RINGTONE, itemIndex);
                        } else requestWriteSettings(CONTEXT_MENU_RINGTONE, itemIndex);
                    }
                    break;

                case CONTEXT_MENU_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setAudioWithPermission(CONTEXT_MENU_NOTIFICATION, itemIndex);
                        } else requestWriteSettings(CONTEXT_MENU_NOTIFICATION, itemIndex);
                    }
                    break;

                case CONTEXT_MENU_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setAudioWithPermission(CONTEXT_MENU_ALARM, itemIndex);
                        } else requestWriteSettings(CONTEXT_MENU_ALARM, itemIndex);
                    }
                    break;

                case CONTEXT_MENU_SHARE:
                    if (shareEnabled) {
                        // intent stays null on any failure, so startActivity below only runs when
                        // share text was built.
                        intent = null;

                        // Get a reference to the item.
                        if (playlist != null) {
                            audioItem = playlist.getItem(itemIndex);

                            if (audioItem != null) {
                                // getNowPlayingText returns an empty string when the item has
                                // neither a title nor a URL, which leads to the app-name text
                                // instead.
                                String shareText = getNowPlayingText(audioItem);

                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppSettings.getAppName(this, appNameId));
                                }
                                // Make an implicit intent.
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Both groups simply play the row through playTrack.
                case CONTEXT_MENU_PLAY_SAVED_POSITION:
                case 15:
                    playTrack(itemIndex);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;

                case CONTEXT_MENU_START_PLAYBACK_VIA_CACHE_SERVICE:
                    if ((playlist != null)) {
                        audioItem = playlist.getItem(itemIndex);
                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                            // A fresh request code per download keeps this PendingIntent from
                            // matching an earlier one; with flags 0, a matching earlier
                            // PendingIntent would be reused with its old extras.
                            int requestId = IdGenerator.next();

                            // Intent that plays the item once it has been downloaded.
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            intent = new Intent(
                                    "com.calvelor.axc.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class
                            );
                            intent.putExtra("com.calvelor.axc.extra.TRACK_INDEX", itemIndex);
                            intent.putExtra("com.calvelor.axc.extra.PLAYER_TYPE", 0);

                            // The playlist id lets the service check that the right playlist is
                            // loaded when the download finishes and playback starts.
                            if (currentPlaylist != null) {
                                intent.putExtra("com.calvelor.axc.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            // Make sure the proper playlist is loaded.
                            intent.putExtra(
                                    "com.calvelor.axc.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio503219_PlaylistManager.getActionPrefix()
                            );
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.calvelor.axc.extra.TITLE", title);
                            }
                            // Pass an intent to the service that loads this playlist.
                            Intent loadPlaylistIntent =
                                    Audio503219_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);

                            intent.putExtra("com.calvelor.axc.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestId, intent, 0);
                            if (pendingIntent != null) {
                                // Add to cache by downloading the item.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.url, false, true, pendingIntent);
                                } else { // call the offline service and queue the download
                                    Intent cacheIntent = new Intent(
                                            "com.calvelor.axc.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );
                                    cacheIntent.putExtra("com.calvelor.axc.extra.FROM_URI", audioItem.url);
                                    cacheIntent.putExtra("com.calvelor.axc.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.calvelor.axc.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
                                }
                                getEventKey();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        }
                    }
                    break;

                // Same eligibility test as above (cacheable and not a live stream), but the file
                // is only downloaded, with no playback afterwards.
                case CONTEXT_MENU_DOWNLOAD_VIA_CACHE_SERVICE:
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemIndex);

                        if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.url);
                            } else {
                                intent = new Intent(
                                        "com.calvelor.axc.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra("com.calvelor.axc.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.calvelor.axc.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs a bound cache service; there is no intent fallback here.
                case CONTEXT_MENU_CANCEL_DOWNLOAD_VIA_CACHE_SERVICE:
                    if (playlist != null) {
                        if (cacheService != null) {
                            audioItem = playlist.getItem(itemIndex);

                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.url);
                            }
                        }
                    }
                    break;

                // The item is parked in pendingItem and dialog 3 is shown; onPrepareDialog(3) then
                // starts the matching info task for it.
                case CONTEXT_MENU_TRACK_INFO:
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemIndex);

                        if (audioItem != null) {
                            pendingItem = audioItem;
                            // Show the get info dialog.
                            showDialog(3);
                        }
                    }
                    break;

                // Pausing only applies when the service is on this playlist and on this very row;
                // long-pressing another row does nothing.
                case CONTEXT_MENU_PAUSE:
                    // Pause the player if it is on the selected track of this playlist.
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean sameTrackPlaying = playlist.isSamePlaylist(servicePlaylist)
                                && playlist.isCurrentIndex(itemIndex);

                        if (sameTrackPlaying) {
                            audioService.startSource = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            );

                            startService(intent);
                        }
                    }
                    break;

                case CONTEXT_MENU_STOP:
                    // Stop the player if it is on the selected track of this playlist.
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean sameTrackPlaying = playlist.isSamePlaylist(servicePlaylist)
                                && playlist.isCurrentIndex(itemIndex);

                        if (sameTrackPlaying) {
                            audioService.startSource = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            );
                            startService(intent);
                        }
                    }
                    break;

                // On the current row the player seeks to 0 and the cached progress is reset; on
                // any other row only the cached progress is reset, which needs the cache service.
                // The list is redrawn only when something was reset.
                case CONTEXT_MENU_RESTART:
                    // Restart the track if the player is on it, and reset its saved position.
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean restarted = false;

                        if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(itemIndex)) {
                            audioService.startSource = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUrl(itemIndex), 0);
                            }
                            restarted = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUrl(itemIndex), 0);
                            restarted = true;
                        }

                        if (restarted) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached copy directly, or through a DELETE intent when the cache
                // service is not bound.
                case CONTEXT_MENU_DELETE:
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemIndex);

                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCached(audioItem.url);
                            } else {
                                intent = new Intent(
                                        "com.calvelor.axc.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra("com.calvelor.axc.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Unknown groups go to the base class, and its answer is returned.
                default:
                    return super.onContextItemSelected(item);
            }

            // Every handled group reports the selection as consumed, even when its guards skipped
            // the action.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    //------------------------------------------------------------------------------------------
    //                                         Dialogs
    //------------------------------------------------------------------------------------------

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows the track info and dialog 3 is the progress dialog shown while that info
        // is being fetched; the framework creates each once and calls onPrepareDialog every time
        // it is shown.
        Dialog dialog;
        switch (id) {
            case 2:
                // Track info dialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // Clearing the flag stops onSaveInstanceState from capturing the
                                // scroll offset of a closed dialog.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3: {
                // Progress dialog while the track info is being retrieved.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the running task and forgets the item; removeDialog
                        // discards the cached dialog so the next request builds a new one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled from the trackInfo fields only while showingTrackInfo is true; the
        // title falls back to a "no title" string when it is empty.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                // Each optional section (artist, album, year, stream status, description) follows
                // the same rule: heading, divider line and text are shown when the value is
                // non-empty and all three are GONE otherwise, so no empty heading is ever left on
                // screen.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // Album section, same rule; within this class setStreamTrackInfo sets artist,
                // album and year to empty strings, so those three sections stay hidden for info
                // this class fills in.
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                // The stream status section shows the multi-line listener and bitrate text from
                // setStreamTrackInfo, which is empty when no stream metadata was found.
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Start retrieving the track info for the pending item.
            AudioItem item = this.pendingItem;
            if (item != null) {
                // A live stream's metadata is fetched only when isNewHtml says its URL differs
                // from lastBadHtml; otherwise the dialog opens at once with empty metadata.
                if (item.trackType.isLiveStream()) {
                    if (isNewHtml(item.url)) {
                        this.pendingItem = item;
                        Audio503219StreamMetadataCallback callback = new Audio503219StreamMetadataCallback(this, item);
                        StreamMetadataTask task = new StreamMetadataTask(callback);
                        infoTask = task;
                        task.execute(new String[]{item.url});
                        return;
                    }
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }
                this.pendingItem = item;
                Audio503219TrackInfoCallback callback = new Audio503219TrackInfoCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    infoTask = task;
                    try {
                        String path = item.url;
                        String folder = playlist.folder;
                        // With folder "music" and url "a.mp3" the asset path is "music/a.mp3";
                        // with a null or empty folder it is just "a.mp3".
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the task and item are dropped and the
                        // dialog is posted with the untagged item info instead.
                        e.printStackTrace();
                        infoTask = null;
                        this.pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio503219ShowUntaggedTrackInfo(this, item));
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets are read from their URL.
                UrlInfoTask task = new UrlInfoTask(callback);
                infoTask = task;
                task.execute(new String[]{item.url});
                return;
            }
            // Without a pending item, for example after a cancel, a failure runnable is posted so
            // the progress dialog does not stay up.
            if (handler != null) {
                handler.post(new Audio503219TrackInfoFailed(this));
            }
        }
    }

    //------------------------------------------------------------------------------------------
    //                             OnCreateOptionsMenu Handling
    //------------------------------------------------------------------------------------------

    private MenuItem refreshItem;

    /**
     * Inflates the options menu and sets up the share and refresh items.
     *
     * @param menu The options menu in which you place your items.
     * @return Whether the menu is to be displayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is forced into the toolbar with its icon when enabled and removed otherwise;
        // refresh stays only for playlists that need it, and a spinner that was asked for before
        // the menu existed starts now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept so that showRefreshProgress and hideRefreshProgress can expand or
        // collapse its action view later.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    //---------------------------------------------//
    // AndromoActivity Overrides (based on Object) //
    //---------------------------------------------//

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is going through a configuration change before deferring to the
        // base class.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    //------------------------------------------------------------------------------------------
    //                             OnOptionsItemSelected Handling
    //------------------------------------------------------------------------------------------

    /**
     * Handles a selected options menu item.
     *
     * @param item The menu item that was selected.
     * @return True if the selection was consumed here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here set consumed; anything left unconsumed is passed to the base class,
        // and the two shuffle items leave consumed false, so they reach the base class too.
        boolean consumed = false;
        // Handle item selection.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;

            case R.id.refresh:
                // The list position is saved first, because refreshList restores it when the
                // expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                consumed = true;
                break;

            // Repeat choices from the menu only apply once a playlist exists, and they show no
            // toast.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Start stopping.
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            Audio503219.this,
                            audioService.getClass()
                    );
                    startService(intent);
                }
                consumed = true;
                break;

            // While the service has a loaded track, the text is "listening to" plus its
            // now-playing text, followed by a space and the track URL when that URL is shareable;
            // a now-playing text equal to the "no track" string counts as no title.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUrl()) {
                        if (shareText.length() > 0) {
                            shareText += ' ';
                        }
                        shareText += audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareText = getNowPlayingText(audioItem);
                }
                // Falls back to "listening to" with the app name when nothing else produced text.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppSettings.getAppName(this, appNameId));
                }
                // Make an implicit intent. Configure the intent details.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                consumed = true;
                break;
        }

        if (!consumed) {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    //------------------------------------------------------------------------------------------
    //                                     onPrepareOptionsMenu
    //------------------------------------------------------------------------------------------

    /**
     * Checks the shuffle and repeat mode items that match the current modes.
     *
     * @param menu The options menu as last shown or first initialized by
     *             onCreateOptionsMenu().
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry matching the current shuffle mode and the one matching the
        // repeat mode; a repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                int itemId;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                } else {
                    itemId = R.id.shuffle_mode_on;
                }
                MenuItem item = subMenu.findItem(itemId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);

        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem item = subMenu.findItem(itemId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    //-----------------------------------------------------------------------------------
    //                                onRequestPermissionsResult
    //-----------------------------------------------------------------------------------
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // requestCode is the context menu group that setAudioWithPermission used, and the row
        // comes from pendingItemIndex; an empty grantResults array, as with an interrupted
        // request, counts as a denial.
        switch (requestCode) {
            case CONTEXT_MENU_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Clear the pending request.
        pendingPermissionRequest = -1;
        // Whatever the outcome, the pending request is cleared, so a later result cannot act on a
        // stale row.
        pendingItemIndex = -1;
    }

    //-----------------------------------------------------------------------------------
    //                                 onRestart, onRestoreInstanceState
    //-----------------------------------------------------------------------------------

    @Override
    protected void onRestart() {
        // Expandable playlists are updated when the activity returns: EXPANDED triggers a fresh
        // expansion, SAVED reloads the saved copy if it is at most a day old, and any other status
        // leaves things as they are.
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio503219_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Any state restore that can be done here is done in onCreate.
        super.onRestoreInstanceState(savedInstanceState);
    }

    //-----------------------------------------------------------------------------------
    //                                       onResume, onPause
    //-----------------------------------------------------------------------------------

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // The scroll position is saved on every pause so that refreshList can restore it later.
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    //-----------------------------------------------------------------------------------
    //                               onSaveInstanceState
    //-----------------------------------------------------------------------------------

    /**
     * Saves the track info and UI state so it can be restored in {@link #onCreate}.
     *
     * @param outState Bundle in which to place your saved state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The pending item is stored only while an info fetch is running, so a restored activity
        // only refetches when one was actually in flight.
        super.onSaveInstanceState(outState);

        // Persist state.
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }
        outState.putString(LAST_BAD7_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

        // The scroll offset is only captured while the dialog is showing; otherwise the key is
        // left out and onCreate reads the default of 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        // Any of these strings may be null; Bundle stores null values, and onCreate reads them
        // back as null.
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    //-----------------------------------------------------------------------------------
    //                               onStart
    //-----------------------------------------------------------------------------------

    @Override
    public void onStart() {
        // Both services are bound with BIND_AUTO_CREATE under the same guard, so they are bound
        // together and onStop unbinds them together.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // Bind to the audio service.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            // The bind intent carries the START action and player type 0, and it creates the
            // service if it is not running.
            Intent intent = new Intent("com.calvelor.axc.audio.action.START",
                    null,
                    Audio503219.this,
                    AudioService.class
            );
            intent.putExtra("com.calvelor.axc.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.calvelor.axc.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
            cacheBound = true;
        }

        // Register broadcast receivers.
        if (audioReceiver == null) {
            // All receivers are registered with LocalBroadcastManager, so they only get broadcasts
            // sent inside this app's process; each filter lists the actions its onReceive compares
            // against.
            IntentFilter audioReceiverFilter = new IntentFilter("com.calvelor.axc.broadcast.STATE_CHANGED");
            audioReceiverFilter.addAction("com.calvelor.axc.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioReceiverFilter.addAction("com.calvelor.axc.broadcast.POSITION_CHANGED");
            audioReceiverFilter.addAction("com.calvelor.axc.broadcast.TRACK_CHANGED");
            audioReceiverFilter.addAction("com.calvelor.axc.broadcast.ERROR");
            audioReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioReceiverFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneReceiverFilter = new IntentFilter("com.calvelor.axc.SetRingtoneService.RINGTONE_SET");
            ringtoneReceiverFilter.addAction("com.calvelor.axc.SetRingtoneService.ERROR");
            ringtoneReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneReceiverFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistReceiverFilter = new IntentFilter(
                    "com.calvelor.axc.Audio503219.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistReceiverFilter.addAction("com.calvelor.axc.Audio503219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistReceiverFilter.addAction("com.calvelor.axc.Audio503219.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistReceiverFilter.addAction("com.calvelor.axc.Audio503219.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistReceiverFilter.addAction("com.calvelor.axc.Audio503219.PlaylistManager.broadcast.ERROR");
            playlistReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistReceiverFilter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter cacheReceiverFilter = new IntentFilter("com.calvelor.axc.AudioCache.broadcast.LOADED");
            cacheReceiverFilter.addAction("com.calvelor.axc.AudioCache.broadcast.DOWNLOADING");
            cacheReceiverFilter.addAction("com.calvelor.axc.AudioCache.broadcast.DOWNLOADED");
            cacheReceiverFilter.addAction("com.calvelor.axc.AudioCache.broadcast.DELETED");
            cacheReceiverFilter.addAction("com.calvelor.axc.AudioCache.broadcast.ERROR");
            cacheReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            // Any cache event restarts the cache sync; the refreshPlaybackUi call that follows
            // usually runs before the service connects and so shows the idle state until
            // onServiceConnected refreshes it again.
            broadcastManager.registerReceiver(cacheReceiver, cacheReceiverFilter);
        }
        // Refresh state of audio playback, if any.
        refreshPlaybackUi();

    }

    //-----------------------------------------------------------------------------------
    //                                         onStop, onDestroy
    //-----------------------------------------------------------------------------------

    @Override
    public void onStop() {

        // An expandable playlist is saved unless the manager is already saving or expanding, and
        // any running cache sync is cancelled before the service it reads from is unbound.
        super.onStop();

        // Save an expandable playlist.
        if (playlistExpandable && !Audio503219_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the audio playback service.
        if (serviceBound || bindPending) {
            // Unbinding is done also when only a bind request is pending, so a connection that has
            // not arrived yet is still released.
            unbindService(serviceConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister broadcast receivers.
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

        // These views are looked up again on demand, and the progress updater stops once seekBar
        // is null.
        titleView = null;

        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // A running info task is cancelled so that it cannot deliver into a destroyed activity,
        // and the blinker is stopped.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    //-----------------------------------------------------------------------------------
    //                                          onActivityResult
    //-----------------------------------------------------------------------------------
    private static final int SYSTEM_SETTINGS_ACTIVITY_REQUEST = 50;
    /**
     * The same file name is used for loading, saving, expanding and the pending reload in the
     * cache-download path, so all of them work on one saved playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio503219_playlist.json";

    /**
     * Continues a pending ringtone request once the write settings screen returns.
     *
     * @param requestCode The integer request code originally supplied to
     *                    startActivityForResult().
     * @param resultCode  The integer result code returned by the child activity.
     * @param data        The result data.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not read; whether the write permission was granted is checked again
        // directly, and if it was, the pending request goes on to the storage permission step,
        // otherwise it is dropped.
        switch (requestCode) {
            case SYSTEM_SETTINGS_ACTIVITY_REQUEST:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingItemIndex != -1) {
                        setAudioWithPermission(pendingPermissionRequest, pendingItemIndex);
                    }
                } else {
                    // Clear the pending request.
                    pendingPermissionRequest = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //--------------------------//
    // AUDIO SERVICE CONNECTION //
    //--------------------------//

    /**
     * Manages our connection to the audio playback service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        /**
         * Called when the service is bound to this activity.
         *
         * @param className The default class name for the service.
         * @param boundService A low level channel to the service.
         */
        @Override
        public final void onServiceConnected(ComponentName className, IBinder boundService) {
            // Get the service reference and update control states.
            audioService = (AudioService) ((ServiceBinder) boundService).serviceReference.get();
            // The binder is a ServiceBinder whose serviceReference yields the service, and that
            // result is checked for null below before use; serviceBound is set right away so
            // playTrack does not bind a second time.
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null) {

                // A service already paused on this playlist resumes the blinking time display
                // right after reconnecting.
                if (isPlayingCurrentPlaylist() &&
                        (audioService.getPlaybackState() ==
                                AudioService.PlaybackState.Paused)) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Give the service this playlist if it has none, or take over the service's
            // instance if it holds a matching playlist.
            if ((playlist != null) && (audioService != null)) {
                // The playlists are reconciled: a non-empty service playlist that is the same
                // playlist replaces the local instance so both share one current index, a
                // different one is left alone, and an empty or missing one receives the local
                // playlist.
                Playlist servicePlaylist = audioService.getPlaylist();

                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Swap out any different instance of the same playlist.
                        playlist = servicePlaylist;
                        audioService.startSource = 0;
                        audioService.setAutoPlay(false);
                        // Update the list view data as well.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startSource = 0;
                    audioService.setAutoPlay(false);
                }

                // Auto-play only starts when the service is stopped, or paused on some other
                // playlist; if anything is playing it is not interrupted. Example: service paused
                // on another playlist and autoPlayTrack 2 leads to playTrack(2).
                boolean isPlayingDifferent = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (isPlayingDifferent) {
                        playTrack(autoPlayTrack);
                    }
                    // Both requests are cleared after one attempt, whether or not a track was
                    // started.
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    if (isPlayingDifferent) {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }
            // Set the initial shuffle and repeat button states.
            updateModeIndicators();
        }

        /**
         * Called when the service is unbound from this activity.
         *
         * @param className The default class name for the service.
         */
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps its last reference until onDestroy clears
            // it.
            serviceBound = false;
        }
    };

    //-------------------------------//
    // AUDIO CACHE SERVICE CONNECTION //
    //-------------------------------//
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder boundService) {
            // The shared cache file is opened and the entries of the per-activity cache file are
            // merged into it before the first sync runs.
            cacheService = (AudioCacheService) ((ServiceBinder) boundService).serviceReference.get();
            cacheBound = true;
            cacheService.openCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio503219_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // The holder is dropped together with the binding.
            cacheBound = false;
            audioCacheHolder = null;
        }
    };

    //------------------//
    // RECEIVER CLASSES //
    //------------------//

    /**
     * Receiver for messages from the AudioService for updating UI.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Called when an intent is broadcast to this receiver.
         *
         * @param context The Context in which the receiver is running.
         * @param intent  The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts from a service busy with another playlist are ignored, so this screen
            // only reflects its own playlist.
            String action = intent.getAction();

            // Ignore everything if the service is not playing this playlist.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.calvelor.axc.broadcast.STATE_CHANGED".equals(action)) {
                // Get relevant data from intent.
                String stateName = intent.getStringExtra("com.calvelor.axc.extra.STATE");
                intent.getIntExtra("com.calvelor.axc.extra.PLAYER_TYPE", 0);

                // Take action based on current playback state.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Stopped resets the seek bar, time and buttons and stops blinking; the title
                    // is cleared unless it already shows "no track".
                    case Stopped:
                        // Update playback control states and clear the display.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows the new track's text and a pause button right away, with the
                    // position reset to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        // Reset seek bar progress.
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Playing refreshes the whole playback UI, which also restarts the
                    // once-a-second progress updater.
                    case Playing:
                        // Update playback UI.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        break;

                    // Paused leaves the position in place and makes the current time blink.
                    case Paused:
                        // Update playback UI.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }

                // Trigger redraw to reflect any status changes.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                // Rows show per-track playback state, so every state change redraws the list.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.calvelor.axc.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates only reach the seek bar once it has been found by an earlier
                // refresh.
                if (seekBar != null) {
                    // Update the seek bar.
                    int seekPosition = intent.getIntExtra("com.calvelor.axc.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.calvelor.axc.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update the now playing text.
                String newText = intent.getStringExtra("com.calvelor.axc.extra.NOW_PLAYING_TEXT");
                // Determine what text to display.
                String nowPlayingText = newText;
                // Empty text shows "no track"; if the service is stopped while a real status is
                // shown, the title is blanked instead. Example: stopped, status "Song A", new text
                // "Song B" gives an empty title.
                if (newText == null || newText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.calvelor.axc.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update for a track change.
            } else if ("com.calvelor.axc.broadcast.ERROR".equals(action)) {
                // Show the error message.
                String errorMessage = intent.getStringExtra("com.calvelor.axc.extra.ERROR_MESSAGE");
                // Errors replace the title text so that the message is visible in place of the
                // track name.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Broadcast receiver for messages from AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every cache event starts a full resync, which cancels any sync already running.
            startCacheSync();
        }
    }

    /**
     * Broadcast receiver for ringtone results.
     */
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
     * Broadcast receiver to manage playlist loading and saving.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // playbackInProgress is false when there is no service or the service holds a
            // different non-null playlist; it stays true when the service holds no playlist at
            // all.
            if ("com.calvelor.axc.Audio503219.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                boolean playbackInProgress = true;
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) &&
                                !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playbackInProgress = false;
                }

                // Get the current modes and use on the new playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio503219_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service gets the new playlist with its current track carried over, and
                    // only then is the list rebound.
                    syncServicePlaylist(playlist);
                    refreshList();

                    // Update repeat and shuffle indication.
                    updateModeIndicators();
                    // The loaded playlist is saved again right away.
                    savePlaylist();
                    // playbackInProgress can only be true with a non-null audioService, so this
                    // call cannot meet a null service.
                    if (playbackInProgress) {
                        audioService.setPlaylist(playlist);
                        audioService.startSource = 0;
                    }
                    refreshPlaybackUi();

                    if (audioService != null) {

                        if (isPlayingCurrentPlaylist() &&
                                (audioService.getPlaybackState() ==
                                        AudioService.PlaybackState.Paused)) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.calvelor.axc.Audio503219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved playlist, a fresh expansion from the resource arrays is
                // started.
                expandPlaylist();
            } else if ("com.calvelor.axc.Audio503219.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same takeover as for a loaded playlist but without saving, since the expand
                // intent already asked for a save; the spinner is hidden even when no playlist
                // came back.
                boolean playbackInProgress = true;

                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) &&
                                !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playbackInProgress = false;
                }

                // Get the current modes and use on the new playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio503219_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();

                    if (playbackInProgress) {
                        audioService.setPlaylist(playlist);
                        audioService.startSource = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.calvelor.axc.Audio503219.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No-op.
            } else if ("com.calvelor.axc.Audio503219.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Check for error condition.
                String playlistStatusName = intent.getStringExtra("com.calvelor.axc.PlaylistManager.extra.STATUS");

                if (playlistStatusName != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusName);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            // Switch back to normal non-updating UI.
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    //-----------------------------------------------------------------------------------
    //                                      CacheSyncTask
    //-----------------------------------------------------------------------------------
    /**
     * Task that brings the cache states of the playlist items up to date.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by startCacheSync before execute; all fields are read through it from the background
         * thread.
         */
        Audio503219 owner;

        // Invoked on the UI thread after the background computation finishes.
        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground; a cancelled task does not redraw.
            boolean updatedCache = ((Boolean) result).booleanValue();

            // If necessary, update the display.
            if (!isCancelled() && updatedCache) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        // Runs on a background thread.
        @Override
        protected final Object doInBackground(Object[] objects) {
            // The playlist and service references are read once at the start, so a swap during the
            // run does not change which list is being checked.
            Playlist trackList = owner.playlist;
            AudioService audioService = owner.audioService;
            boolean updated = false;

            // Only if the cache service is connected.
            if (trackList != null && owner.cacheService != null) {
                AudioCacheService cache = owner.cacheService;

                boolean cacheEnabled = NetworkPrefs.canUseCache();
                boolean downloadAllowed = NetworkPrefs.canDownload();

                if (audioService != null) {
                    // Playback state is mirrored only when the service is on this playlist;
                    // otherwise current is the empty placeholder item, which the same-track test
                    // compares against.
                    boolean onSameLocalPlaylist = trackList.isSamePlaylist(audioService.getPlaylist());
                    AudioItem current = onSameLocalPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = trackList.size();
                    updated = false;

                    // isCancelled is checked on every item so that a cancel from startCacheSync or
                    // onStop ends the loop quickly.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = trackList.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;

                            boolean isCurrentTrack = audioItem.isSameTrack(current);

                            if (cache.hasItem(url)) {
                                CacheItem item = cache.getCacheItem(url);

                                // The downloaded flag is reconciled with the disk: a flagged file
                                // that is missing, or caching turned off, clears the flag; an
                                // unflagged item in DOWNLOADED state gets flagged if its file
                                // exists and is reset to NONE otherwise.
                                if (item.downloaded) {
                                    if (!(cacheEnabled && owner.cacheFileExists(item.fileName))) {
                                        cache.setFlagged(url, false);
                                        updated = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && owner.cacheFileExists(item.fileName)) {
                                        cache.setFlagged(url, true);
                                    } else {
                                        cache.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheState state = item.state;
                                // With downloads allowed, queued items start downloading here, but
                                // only cacheable items that are not live streams.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    // Start downloading queued items.
                                    if (audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                                        cache.downloadFile(audioItem.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!onSameLocalPlaylist || !isCurrentTrack)) {
                                    // No longer the playing track.
                                    cache.setStatus(url, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // Mirror the player state on the current track.
                            if (onSameLocalPlaylist && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cache.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cache.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (audioService.isPaused()) {
                                    cache.setStatus(url, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks are done; continue skips items that
                    // need no change so that only real changes set updated.
                    int size = trackList.size();
                    AudioItem audioItem;

                    updated = false;

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        audioItem = trackList.getItem(i);

                        if (audioItem != null) {
                            String url = audioItem.url;

                            if (cache.hasItem(url)) {
                                CacheItem item = cache.getCacheItem(url);
                                if (item.downloaded) {
                                    if (cacheEnabled && owner.cacheFileExists(item.fileName)) {
                                        continue;
                                    }
                                    cache.setFlagged(url, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && owner.cacheFileExists(item.fileName)) {
                                        cache.setFlagged(url, true);
                                    } else {
                                        cache.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cache = owner.cacheService;
            }
            // Indicates whether the cache was updated so the display can be refreshed.
            return updated;
        }

    }

    private void startCacheSync() {
        // An AsyncTask can run only once, so a new task is made each time, and the old one is
        // cancelled so its result is not applied.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.owner = this;
        cacheSyncTask.execute();
    }

    /**
     * Returns whether the cached file exists.
     */
    boolean cacheFileExists(String fileName) {
        // False while the cache service is unbound or the name is null or empty; otherwise checks
        // the file inside the service's cache directory.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCacheDirectory(), fileName).exists();
    }

    //-----------------------------------------------------------------------------------
    //                                     startProgressWhenReady
    //-----------------------------------------------------------------------------------
    private void showRefreshProgress() {
        // Before the menu exists the request is only remembered, and onCreateOptionsMenu replays
        // it.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshProgress() {
        // Clears the deferred request as well, so a menu built later does not start the spinner.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    //-----------------------------------------------------------------------------------
    //                                   refreshPlaybackUi
    //-----------------------------------------------------------------------------------
    /**
     * Updates the UI to reflect the current state of the audio service if it is active.
     */
    private void refreshPlaybackUi() {
        // Outside this playlist, or without a service, everything is reset to the idle display;
        // otherwise the seek bar range, position, times, title and buttons are taken from the
        // service.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title only replaces the display when no title view exists yet
                    // or the status is empty or "no track", so an error or status text already
                    // shown is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    String timeText;
                    // -1 means the position is unknown and is shown as 0:00; a duration of -1 is
                    // shown as 0:00 the same way.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        timeText = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);
                    int duration = audioService.getDuration();
                    timeText = "0:00";
                    if (duration != -1) {
                        timeText = TimeFormatter.format(duration);
                    }
                    setTotalTime(timeText);
                    // Continue the progress updater if still playing.
                    if (audioService.isPlaying()) {
                        // While playing, the updater is scheduled to run again one second later.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Set seek bar to handle seek events.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromTouch) {

                        // Seek when the user moves the bar.
                        if (fromTouch && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // no-op
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // no-op
                    }
                });

                // Set the button states.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    //-----------------------------------------------------------------------------------
    //                                 getEventKey
    //-----------------------------------------------------------------------------------
    // Returns the analytics event key.
    private static String getEventKey() {
        // "Audio" in lower case gives the key "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    //-----------------------------------------------------------------------------------
    //                                     progressUpdater
    //-----------------------------------------------------------------------------------

    /**
     * Runnable to update the progress display.
     */
    private Runnable progressUpdater = new Runnable() {

        // Updates the progress bar and repeats while playback continues.
        public void run() {
            // Runs once a second while the service plays and stops rescheduling when playback
            // stops, the service is gone or onStop has cleared seekBar; a position of -1 is passed
            // to setProgress, which ProgressBar clamps to 0.
            if (audioService != null && seekBar != null) {
                // Get track position and update the seek bar and display.
                int currentPosition = audioService.getCurrentPosition();

                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    //-----------------------------------------------------------------------------------
    //                                setTrackTitle, setAudioWithPermission
    //-----------------------------------------------------------------------------------
    private void setTrackTitle(final String text) {
        // statusText is updated even when the view is missing, so onSaveInstanceState still keeps
        // the latest text.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        // Update the UI.
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Sets the item as ringtone, notification or alarm sound, asking for the storage permission first if needed.
     *
     * @param type      The context menu group: ringtone, notification, or alarm.
     * @param itemIndex The index of the audio item.
     */
    private void setAudioWithPermission(int type, int itemIndex) {
        // Remember the request for after the permission result.
        pendingPermissionRequest = type;
        // Without the storage permission the request is asked for, after a rationale dialog if the
        // system suggests one, using the menu group as request code; with the permission already
        // granted the sound is set at once and the pending state is cleared.
        pendingItemIndex = itemIndex;

        // Request WRITE_EXTERNAL_STORAGE if it has not been granted.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale check is true after an earlier denial that was not marked "don't ask
            // again".
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                showPermissionDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // The request code is the stored group, so
                                    // onRequestPermissionsResult can map it back to the ringtone
                                    // type.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission.
                                        ActivityCompat.requestPermissions(Audio503219.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    default:
                                        // Declining, or cancelling below, drops the pending
                                        // request.
                                        pendingPermissionRequest = -1;
                                        pendingItemIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission has already been granted.
            switch (type) {
                // Maps each menu group to its RingtoneManager type; any other value sets nothing.
                case CONTEXT_MENU_RINGTONE:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_NOTIFICATION:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_ALARM:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingItemIndex = -1;
        }
    }


    //-----------------------------------------------------------------------------------
    //                                   loadPlaylist, savePlaylist
    //-----------------------------------------------------------------------------------

    /**
     * Requests that the PlaylistManager load the saved playlist.
     *
     * @param maxAgeMillis The maximum age of a saved playlist that may be loaded.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Loading is asynchronous; the manager answers with PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED, and the latter starts an expansion.
        Intent loadPlaylist
                = new Intent("com.calvelor.axc.Audio503219.PlaylistManager.action.LOAD",
                null,
                this,
                Audio503219_PlaylistManager.class
        );

        loadPlaylist.putExtra(
                "com.calvelor.axc.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME
        );
        loadPlaylist.putExtra(
                "com.calvelor.axc.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis
        );
        // Start the service that will load the playlist.
        startService(loadPlaylist);
    }

    /**
     * Requests that the PlaylistManager save the current playlist.
     */
    private void savePlaylist() {
        // The intent carries only the file name, so the playlist is handed over through the
        // manager's current-playlist holder before the service starts.
        Intent savePlaylist = new Intent("com.calvelor.axc.Audio503219.PlaylistManager.action.SAVE",
                null,
                this,
                Audio503219_PlaylistManager.class
        );
        savePlaylist.putExtra("com.calvelor.axc.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio503219_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylist);
    }

    /**
     * Hands the new playlist to the audio service, carrying over the current track if the
     * service holds a matching playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service's playlist differs in contents and is not the same playlist, nothing is
        // handed over; if it is the same playlist, its current track is found in the new list.
        // Example: service index 4 still holding the current item gives index 4; otherwise the
        // item is searched by equality, then by URL, and only an index isValidIndex accepts is
        // applied.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                if (!serviceList.contentEquals(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Transfer the current track index.
                    int currentIndex = serviceList.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.isSameTrack(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            currentIndex = newPlaylist.indexOf(serviceItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUrl(serviceItem.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Whenever the service had a playlist, its playback state is copied onto the new
                // list before the new list is handed over.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startSource = 0;
        }
    }

    //-----------------------------------------------------------------------------------
    //                            getRepeatMode, loadRepeatMode
    //-----------------------------------------------------------------------------------
    /**
     * Returns the repeat mode to be used.
     *
     * @return Returns the state of the repeat option.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // The saved preference comes first; the playlist's mode and then the service's mode are
        // only used when there are no preferences, since loadRepeatMode defaults a missing key to
        // OFF.
        Playlist.RepeatMode result = loadRepeatMode();

        // If nothing in preferences, use the playlist's or the service's mode.
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Returns the playlist shuffle mode to be used.
     *
     * @return Returns the state of the shuffle option.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode: preference, then playlist, then service, then SEQUENTIAL.
        Playlist.ShuffleMode result = loadShuffleMode();

        // If nothing in preferences, use the playlist's or the service's mode.
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Retrieves the saved repeat mode from preferences.
     *
     * @return The saved repeat mode, or null if there are no preferences.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getPrefs();

        if (preferences != null) {
            String modeName
                    = preferences.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            // The stored text is the enum name written by setRepeatMode, and valueOf turns it back
            // into the mode.
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        return repeatMode;
    }

    /**
     * Retrieves the saved shuffle mode from preferences.
     *
     * @return The saved shuffle mode, or null if there are no preferences.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getPrefs();

        if (preferences != null) {
            String modeName
                    = preferences.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            // The stored text is the enum name written by setShuffleMode.
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return shuffleMode;
    }

    /**
     * Updates the repeat indicator for the given mode.
     *
     * @param repeatMode The repeat mode to show.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // OFF shows the plain repeat icon in iconColor, ONE_TRACK the repeat-one icon in the
        // accent color, and ALL_TRACKS the plain icon; the final filter after the switch gives it
        // the accent color.
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        int value;

        if (view != null) {

            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    value = iconColor;
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    value = accentColor;
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this,
                            R.attr.colorPrimary));
                    value = accentColor;
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            // Set the appropriate color to match the theme state.
            view.setColorFilter(value, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the shuffle indicator for the given mode.
     *
     * @param shuffleMode The shuffle mode to show.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE keeps whatever drawable is there and only tints it with the accent color;
        // SEQUENTIAL resets the icon and tints it with iconColor.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int value;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    value = iconColor;
                    break;
                case SHUFFLE:
                    value = accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(value, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates both the shuffle and repeat indicators.
     */
    private void updateModeIndicators() {
        // Shows the effective modes, which prefer the saved preference over the playlist and
        // service values.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    //-----------------------------------------------------------------------------------
    //                         setRepeatMode, setShuffleMode
    //-----------------------------------------------------------------------------------
    /**
     * Sets the repeat mode in service, playlist and preferences and updates the indicator.
     *
     * @param repeatMode   The repeat mode to set.
     * @param toastMessage Message to show, or null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // Update the audio service if active.
        if (audioService != null) {
            // The service, the local playlist, the indicator and the saved preference are all
            // updated, so each later getRepeatMode call agrees; commit writes the preference
            // synchronously before the toast shows.
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Save it as the preference choice.
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }

        // If specified, display message as toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the shuffle mode in playlist, service playlist and preferences and updates the indicator.
     *
     * @param shuffleMode  The shuffle mode to set.
     * @param toastMessage Message to show, or null.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // Switching to SHUFFLE reshuffles the local playlist; switching to SEQUENTIAL only changes
        // the mode field.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        // The service's playlist gets the same mode, and it is reshuffled only when there is no
        // local playlist or sharesShuffleOrder says it differs from the local one, so an instance
        // shared with the service is not shuffled twice.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.sharesShuffleOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);

        // Save it as the preference choice.
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    //-----------------------------------------------------------------------------------
    //                                   showPermissionDialog
    //-----------------------------------------------------------------------------------
    /**
     * Displays an alert dialog to prompt the user for a required permission.
     *
     * @param message    Explanation of the required permission.
     * @param onClick    Listener for the button clicks.
     * @param onCancel   Listener for cancelling the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClick,
                                      DialogInterface.OnCancelListener onCancel) {
        // The same click listener serves both buttons; callers tell them apart through the which
        // argument, and cancel has its own listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
    }

    /**
     * Shows the pause button while this playlist plays, otherwise the play button.
     *
     * @param isPlaying Whether the service is playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown only while the service plays and is on this playlist; in every other case
        // the play button shows.
        boolean isPlayingUi;

        if (isPlaying && isPlayingCurrentPlaylist()) {
            isPlayingUi = true;
        } else {
            isPlayingUi = false;
        }

        if (playButton == null) { // Play button.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlayingUi ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) { // Pause button.
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlayingUi ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns whether the given path differs from the last one.
     *
     * @param url The path to compare.
     */
    private boolean isNewHtml(final String url) {
        // A null URL never counts as new; while lastBadHtml is null any non-null URL does.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Asks the user to allow this app to modify the system settings.
     *
     * @param requestCode The context menu group the request is for.
     * @param itemIndex The index of the audio item.
     */
    private void requestWriteSettings(int requestCode, final int itemIndex) {
        // Remember the request for after the settings screen returns.
        pendingPermissionRequest = requestCode;
        // The pending request is recorded before the dialog opens; accepting sends the user to
        // this app's write-settings screen, whose return is handled under
        // SYSTEM_SETTINGS_ACTIVITY_REQUEST in onActivityResult.
        pendingItemIndex = itemIndex;

        String message = getString(R.string.write_settings_permission_request);

        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Open the write settings screen.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.calvelor.axc"));
                                startActivityForResult(intent, SYSTEM_SETTINGS_ACTIVITY_REQUEST);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    //-----------------------------------------------------------------------------------
    //                                         showToast
    //-----------------------------------------------------------------------------------

    private void showToast(final String message) {
        // Null or empty messages are ignored; otherwise the one shared toast gets the new text.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies the theme colors to the playback controls.
     *
     * @param textColor The toolbar text color, or -1 to resolve it from the toolbar theme.
     */
    private void applyThemeColors(int textColor) {
        // If the default is being used, resolve the color from the current theme.
        if (textColor == -1) {
            // -1 means the color should come from the toolbar theme's primary text color; if that
            // theme attribute resolves to 0, accentColor keeps its previous value. A real opaque
            // white equals -1 as an int, so it is resolved from the theme too.
            int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (themeRes != 0) {
                textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeRes));
                accentColor = textColor;
            }
        } else {
            accentColor = textColor;
        }

        // iconColor starts as the accent color and becomes the theme's secondary text color when
        // the toolbar theme exists, with the accent passed along as its default.
        iconColor = accentColor;

        int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (themeRes != 0) {
            iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeRes), accentColor);
        }

        // Play, pause, previous, next, title and both time texts take the accent color; the
        // shuffle and repeat indicators take iconColor until updateModeIndicators recolors them
        // for their mode.
        ImageView ivPlay = (ImageView) findViewById(R.id.play);
        if (ivPlay != null) {
            ivPlay.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView ivPause = (ImageView) findViewById(R.id.pause);
        if (ivPause != null) {
            ivPause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Set text color for text views as well.
        TextView tvTitle = (TextView) findViewById(R.id.track_title);

        if (tvTitle != null) {
            tvTitle.setTextColor(accentColor);
        }

        TextView tvTimeCurrent = (TextView) findViewById(R.id.time_current);
        if (tvTimeCurrent != null) {
            tvTimeCurrent.setTextColor(accentColor);
        }

        ImageView ivPrev = (ImageView) findViewById(R.id.prev);
        if (ivPrev != null) {
            ivPrev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView ivNext = (ImageView) findViewById(R.id.next);

        if (ivNext != null) {
            ivNext.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView ivShuffle = (ImageView) findViewById(R.id.indicator_shuffle);

        if (ivShuffle != null) {
            ivShuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView ivRepeat = (ImageView) findViewById(R.id.indicator_repeat);

        if (ivRepeat != null) {
            ivRepeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tvTimeTotal = (TextView) findViewById(R.id.time_total);

        if (tvTimeTotal != null) {
            tvTimeTotal.setTextColor(accentColor);
        }
    }

    //-----------------------------------------------------------------------------------
    //                                     setRingtone
    //-----------------------------------------------------------------------------------
    /**
     * Sets the selected item as a ringtone, notification or alarm sound.
     *
     * @param itemIndex The index of the track.
     * @param type The RingtoneManager type to set.
     */
    private void setRingtone(int itemIndex, int type) {
        // Checks run in this order: external storage mounted, playlist present, valid item, not a
        // live stream, and telephony present for the ringtone type; the first failure shows a
        // toast and stops.
        if (hasExternalStorage()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                Intent intent;

                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        // No ringtones on devices without telephony.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Let the service set the sound independent of this activity.
                        intent = new Intent(this, SetRingtoneService.class);
                        // SetRingtoneService receives the item, the playlist folder and the type,
                        // so it can do the work independently of this activity.
                        intent.putExtra("com.calvelor.axc.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.calvelor.axc.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.calvelor.axc.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    //-----------------------------------------------------------------------------------
    //                                setTotalTime, setCurrentTime
    //-----------------------------------------------------------------------------------
    /**
     * Set the total time UI.
     *
     * @param text What to set the total time UI to say.
     */
    private void setTotalTime(final String text) {
        // The view is looked up lazily and the text is dropped when it is missing.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Plays a track based on its index in the current playlist.
     *
     * @param itemIndex The index of the track in the playlist.
     */
    private void playTrack(int itemIndex) {
        // The local current index is set first, but the item is fetched through the adapter, so
        // nothing plays before the adapter exists or while the service is null.
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = ((adapter != null) ? adapter.getItem(itemIndex) : null);

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startSource = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    Audio503219.this,
                    audioService.getClass()
            );
            intent.putExtra("com.calvelor.axc.extra.TRACK_INDEX", itemIndex);
            startService(intent);

            // May not yet have a valid title.
            titleView = null;

            // Bind to the service if not already bound.
            if (!serviceBound) {
                // If the service is not bound yet, the same play intent is used to bind, and
                // onServiceConnected then refreshes the UI.
                bindPending = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Otherwise, update UI to the now playing state.
                refreshPlaybackUi();
            }
        }
    }

    //-----------------------------------------------------------------------------------
    //                                     getTypeName
    //-----------------------------------------------------------------------------------
    /**
     * Gets the display name for the given ringtone type.
     *
     * @param type The RingtoneManager type.
     */
    private String getTypeName(int type) {
        // Only the three RingtoneManager types used in this class are mapped; any other type
        // throws IllegalArgumentException.
        int resId = 0;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Set the current time.
     *
     * @param text Text for current play time.
     */
    private void setCurrentTime(final String text) {
        // Looked up lazily like the other text views.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The manager gets an empty configured playlist through setCurrentPlaylist plus the ids of the
     * same four arrays onCreate uses; the result comes back as PLAYLIST_EXPANDED, and
     * SAVE_AFTER_EXPANDING makes the manager store it.
     */
    private void expandPlaylist() {
        // Start the PlaylistManager to expand the playlist.
        Intent expandPlaylist
                = new Intent("com.calvelor.axc.Audio503219.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio503219_PlaylistManager.class
        );
        // Create a Playlist object based on the playlist values defined in the
        // current configuration.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = PLAYLIST_ID;
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio503219_PlaylistManager.setCurrentPlaylist(

                expander.build()
        );

        // Set up the intent to expand the playlist.
        int filesResId = R.array.Audio503219_track_files;
        expandPlaylist.putExtra(
                "com.calvelor.axc.PlaylistManager.extra.FILES_RES_ID",
                filesResId
        );
        int titlesResId = R.array.Audio503219_track_titles;
        expandPlaylist.putExtra(
                "com.calvelor.axc.PlaylistManager.extra.TITLES_RES_ID",
                titlesResId
        );
        int descriptionsResId = R.array.Audio503219_track_descriptions;
        expandPlaylist.putExtra(
                "com.calvelor.axc.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                descriptionsResId
        );
        int typesResId = R.array.Audio503219_track_types;
        expandPlaylist.putExtra(
                "com.calvelor.axc.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                typesResId
        );

        expandPlaylist.putExtra(
                "com.calvelor.axc.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME
        );
        // Save the expanded playlist so restarts have a playlist to use until
        // the updated version is available.
        expandPlaylist.putExtra(
                "com.calvelor.axc.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true
        );

        startService(expandPlaylist);

        // Show the refresh spinner.
        showRefreshProgress();
    }

    //-----------------------------------------------------------------------------------
    //                                     refreshList
    //-----------------------------------------------------------------------------------

    private void refreshList() {
        // Update track list view.
        if (recyclerView == null) {
            // The adapter is created once with this activity as context and as both listeners, and
            // later calls only swap in the new playlist; the saved scroll position is then
            // restored.
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    Audio503219.this,
                    Audio503219.this,
                    Audio503219.this,
                    playlist,
                    R.layout.audio_list_row_audio503219
            ));
        } else {
            // Set the adapter to display the playlist data.
            PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }

        // Restore the saved list position.
        restoreListPosition();

        // Auto play the requested track, or the first one, unless the service is busy
        // with this playlist.
        if (playlist != null && audioService != null) {
            // An auto-play request waits for both a playlist and a service; returning early keeps
            // autoPlayTrack and autoPlayFirst set for onServiceConnected.
            boolean isPlayingDifferent;

            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                isPlayingDifferent = audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist);

                if (isPlayingDifferent) {
                    playTrack(autoPlayTrack);
                }
                // The track request is consumed after one attempt even when the service was busy.
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                isPlayingDifferent = audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist);

                if (isPlayingDifferent) {
                    playTrack(0);
                }
            } else {
                return;
            }
        } else {
            return;
        }
        autoPlayFirst = false;
    }

    //-----------------------------------------------------------------------------------
    //                                     getPrefs
    //-----------------------------------------------------------------------------------
    /**
     * Returns the preferences object for use by the application.
     *
     * @return The preferences object.
     */
    private SharedPreferences getPrefs() {
        // A named file, unlike the per-activity getPreferences file that holds the list position.
        return getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
    }

    //-----------------------------------------------------------------------------------
    //                        restoreListPosition, saveListPosition
    //-----------------------------------------------------------------------------------
    /**
     * Scrolls the list to the saved position.
     */
    private void restoreListPosition() {
        // getPreferences is scoped to this activity class; with nothing saved yet the list scrolls
        // to row 0.
        SharedPreferences savedPrefs = getPreferences(MODE_PRIVATE);

        if (savedPrefs != null) {
            final String LIST_INDEX_KEY = "listIndex";
            int listIndex = savedPrefs.getInt(LIST_INDEX_KEY, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the list position, player state and current track.
     */
    private void saveListPosition() {
        // Saves the first completely visible row, plus the playlist's playback state name and
        // current index; when no row is fully visible the method gives NO_POSITION (-1), which is
        // saved as 0.
        if (layoutManager != null) {
            int list_first_visible_item_position = layoutManager.findFirstCompletelyVisibleItemPosition();
            final String PLAYER_STATE_KEY = "playerState";
            final String CURRENT_TRACK_KEY = "currentTrack";
            // Default index if none is completely visible.
            if (list_first_visible_item_position == RecyclerView.NO_POSITION) {
                list_first_visible_item_position = 0;
            }
            SharedPreferences savedPrefs = getPreferences(MODE_PRIVATE);
            if (savedPrefs != null) {
                SharedPreferences.Editor prefEditor = savedPrefs.edit();

                if (prefEditor != null) {
                    final String LIST_INDEX_KEY = "listIndex";
                    prefEditor.putInt(LIST_INDEX_KEY,
                            list_first_visible_item_position);

                    if (playlist != null) {
                        prefEditor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        prefEditor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }

                    prefEditor.commit();
                }
            }
        }
    }

    //-----------------------------------------------------------------------------------
    //                                   isPlayingCurrentPlaylist
    //-----------------------------------------------------------------------------------
    /**
     * Returns whether the service is currently playing from this activity's playlist.
     *
     * @return True if the current playlist is being played, false otherwise.
     */
    private boolean isPlayingCurrentPlaylist() {
        // True whenever the service holds this playlist, including while it is paused or stopped,
        // not only while it plays.
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    //-----------------------------------------------------------------------------------
    //                      canWriteSettings, hasTelephony, hasExternalStorage
    //-----------------------------------------------------------------------------------
    private boolean canWriteSettings() {
        // Below Android M this is always true.
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return (result);
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony present; PHONE_TYPE_NONE, typical of
        // devices without a phone, counts as none.
        TelephonyManager telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean result = telManager == null ||
                telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return result;
    }

    private static boolean hasExternalStorage() {
        // Only the MEDIA_MOUNTED state counts; read-only or missing storage both return false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void stopBlinking() {
        // The time view is forced visible again so that stopping in the middle of a blink does not
        // leave it hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    //-----------------------------------------------------------------------------------
    //                                   Track info helpers
    //-----------------------------------------------------------------------------------

    /**
     * Builds the "listening to" text for an item.
     */
    private String getNowPlayingText(AudioItem item) {
        // Examples: title "T" with artist "A" and year "Y" gives "T (A, Y)"; album "B" and year
        // "Y" without an artist gives "T (B, Y)"; only a year gives "T (Y)". A shareable URL is
        // added after a space, a missing title falls back to the URL, and the result is wrapped in
        // the "listening to" string unless it is empty.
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
                if (hasArtist || hasAlbum || hasYear) {
                    // Append the details in parentheses.
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = item.hasShareableUrl() ? (title.length() > 0 ? title + " " : title) + item.url : title;
            } else {
                String path = item.url;
                if (path != null && path.length() > 0) {
                    text = item.url;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * Fills the track info fields from the item and any stream metadata.
     */
    private void setStreamTrackInfo(AudioItem item, StreamMetadata metadata) {
        // Metadata counts only when it is not the same instance StreamMetadata.empty() returns;
        // then the song title goes under the item title after a blank line, and the stream text
        // lists status (online when serverStatus is non-zero), listeners, peak, maximum and
        // bitrate, one per line.
        String shoutcastText;
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + separator + separator + metadata.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.serverStatus != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate))
                    .toString();
        } else {
            // Without metadata only the item title is used and the stream text is empty; artist,
            // album and year are cleared in both cases.
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Shows the track info dialog for the item.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // The task and item are cleared at once on the calling thread, while the dialog work is
        // posted to the handler created with the activity, which runs it on the UI thread: the
        // progress dialog is removed, the fields are filled, the scroll is reset and dialog 2 is
        // shown.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setStreamTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.url);
                }
            });
        }
    }
}
