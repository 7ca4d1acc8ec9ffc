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

import com.calvelor.axc.AudioService.PlaybackState;
import com.calvelor.axc.CacheItem.CacheState;
import com.calvelor.axc.Playlist.AdvanceReason;
import com.calvelor.axc.Playlist.ExpansionMode;
import com.calvelor.axc.Playlist.RepeatMode;
import com.calvelor.axc.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Implements the click listener for the control strip and the two PlaylistAdapter callbacks, so
 * row taps arrive in onTrackClicked and row long-presses build their menu in
 * onCreateTrackContextMenu.
 */
public class Audio503242 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {

    private static boolean firstRun = true;

    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached, passing the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means the app name resource id has not been looked up yet; onCreate fills it once, and
     * both share paths pass it to AppSettings.getAppName when no track text can be built.
     */
    int appNameId = -1;

    /**
     * Holds the PlaylistAdapter; several methods call notifyDataSetChanged on its adapter to
     * redraw per-row state icons after playback or cache changes.
     */
    protected RecyclerView recyclerView;
    /**
     * Kept so saveListPosition and restoreListPosition can read and set the scroll position across
     * a playlist rebuild or a restart.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * True when Playlist.isExpandable reports that the track list can change; it selects loading
     * through the playlist manager in onCreate, saving in onStop and reloading in onRestart, and
     * it survives rotation through the saved instance state.
     */
    private boolean playlistExpandable;
    /**
     * Set when the system retains a non-configuration instance and reset in onPause.
     */
    private boolean retainingInstance;

    // Track info dialog state
    AudioItem trackInfoItem;
    /**
     * The metadata task started by onPrepareDialog for dialog 3; cancelled from the progress
     * dialog's cancel listener and from onDestroy, and cleared by showTrackInfo when a result
     * arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Text that onPrepareDialog copies into the track info dialog; each is saved and restored
     * through the instance state so the dialog can be rebuilt after rotation.
     */
    String trackInfoShoutcast, trackInfoDescription, trackInfoTitle, trackInfoArtist,
            trackInfoAlbum, trackInfoYear;
    /**
     * Vertical scroll offset of the dialog's scroll view, read in onSaveInstanceState and
     * reapplied after the description text is set.
     */
    int trackInfoScrollY;
    /**
     * URL that isNewHtml compares against: a live stream whose URL equals it shows empty metadata
     * instead of starting a fetch. Declared volatile so a write from any thread is seen by the UI
     * thread.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog (id 2) is meant to be visible; its OK button and cancel
     * listener clear it, and onCreate uses it to choose the playlist load age.
     */
    boolean showingTrackInfo;

    /**
     * The playlist shown in the list; it can be swapped for the service's own instance in
     * onServiceConnected or for the manager's result in PlaylistManagerReceiver, so other code
     * must not hold an old reference to it.
     */
    private Playlist playlist;

    // Service stuff
    private AudioService audioService;
    /**
     * Looked up again on every refreshPlaybackUi call and set to null in onStop, so code reached
     * from broadcasts must check it for null.
     */
    private SeekBar seekBar;
    /**
     * List position of a ringtone, notification or alarm request waiting for a permission answer;
     * -1 means none.
     */
    private int pendingPosition = -1;
    /**
     * Context menu group (1 ringtone, 2 notification, 3 alarm) waiting for a permission answer; -1
     * means none. It is reused as the permission request code.
     */
    private int pendingRequestCode = -1;
    private AudioCacheHolder pendingLoadTask;
    /**
     * Looked up lazily by the setters below; playTrackAt and onStop set titleView to null to force
     * a fresh lookup.
     */
    private TextView currentTimeView, totalTimeView, titleView;

    /**
     * Decides in onCreateOptionsMenu whether the share item is kept as an always-shown action or
     * removed.
     */
    private boolean shareMenuVisible = true;

    /**
     * Null until cacheServiceConnection connects; cache actions fall back to starting
     * AudioCacheService with an intent when it is null.
     */
    private AudioCacheService audioCacheService;

    /**
     * A non-null receiver means it is registered with broadcastManager; onStart creates and
     * registers each one and onStop unregisters and clears it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * progressWhenReady asks for the refresh spinner once the refresh menu item exists;
     * refreshNeeded keeps that item in the menu; autoPlayPending asks for track 0 to start once
     * both playlist and service are ready.
     */
    private boolean progressWhenReady, refreshNeeded, autoPlayPending;
    /**
     * Null when the refresh item was removed or the options menu has not been built yet; the
     * spinner methods test this.
     */
    private MenuItem refreshMenuItem;

    /**
     * Exactly one of these two buttons is visible at a time, as set by updatePlayPauseButtons.
     */
    private ImageButton playButton, pauseButton;
    /**
     * Tint colours for the control strip; this starting value stays until applyThemeColors assigns
     * theme colours during onCreate.
     */
    private int primaryColor = -536870913, secondaryColor = -536870913;
    /**
     * serviceBinding marks a bindService call made since the last onStop so onStart does not bind
     * twice before the connection arrives; cacheBound is set as soon as bindService is called, not
     * on connection; onStop unbinds whenever these flags are set.
     */
    private boolean serviceBound = false, serviceBinding = false, cacheBound;
    /**
     * Feature switches read when building the track context menu and again when handling its
     * selection.
     */
    private boolean alarmAllowed = true, shareAllowed = true, notificationAllowed = true;
    private boolean ringtoneAllowed = true;
    /**
     * Flipped on each blink tick so the current time view alternates between visible and invisible
     * while paused.
     */
    private boolean blinkVisible = false;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing; it is compared with
     * the no_track string to decide whether the title may be replaced, and saved in the instance
     * state.
     */
    private String statusText;
    /**
     * At most one cache sync task is kept; a new cache broadcast cancels the previous task before
     * starting another, and onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Reused so a new message replaces the one on screen instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private int swatchColor;

    /**
     * Created with the activity, so it posts to the thread that built the activity; showTrackInfo
     * and onPrepareDialog post dialog work through it.
     */
    private final Handler uiHandler = new Handler();

    private LocalBroadcastManager broadcastManager;
    /**
     * Inflated when dialog 2 is first created and filled each time onPrepareDialog runs for it.
     */
    private View trackInfoView;
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is consumed
     * once, by whichever of onServiceConnected and refreshTrackList first sees both playlist and
     * service.
     */
    private int autoPlayIndex = -1;

    /**
     * Connection to AudioService; the activity binds it in onStart and again from playTrackAt if
     * not bound yet.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its reference, so code that
            // reaches the service checks other conditions as well.
            serviceBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // The binder exposes the service through serviceReference; the code below checks
            // audioService for null before relying on it.
            ServiceBinder serviceBinder = (ServiceBinder)binder;

            audioService = (AudioService)serviceBinder.serviceReference.get();

            serviceBound = true;

            // Runs before reconciling playlists so the seek bar and times reflect the service
            // straight away.
            refreshPlaybackUi();

            // If current track is paused, blink the time display
            if (audioService != null && isCurrentPlaylistPlaying()) {
                // A service paused on this playlist makes the time display blink, matching what
                // the Paused broadcast would have started.
                if (audioService.getPlaybackState() == PlaybackState.Paused) {
                    if (blinkScheduler != null) {
                        blinkScheduler.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty service takes this activity's playlist without starting playback, so
                // the list and the service agree from the start.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startSource = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // For the same playlist, the activity adopts the service's instance so both
                    // share current index and playback state; the adapter is switched to it as
                    // well.
                    playlist = servicePlaylist;
                    audioService.startSource = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();

                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }

                // Autoplay only if the service is stopped, or paused on another playlist
                boolean matchesAudioService = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay is allowed only when nothing of this playlist is running: the service
                // is stopped, or it is paused on a different playlist. Example: paused on this
                // playlist gives idle false, so a pending autoplay is dropped and playback stays
                // paused.
                boolean idle = audioService.isStopped() || (audioService.isPaused() && !matchesAudioService);

                // If an index has been set for autoplay, use it and ignore the refresh
                if (autoPlayIndex >= 0) {
                    // An explicit index from the launching intent wins over the refresh autoplay;
                    // both requests are cleared either way so they run at most once.
                    if (idle) {
                        playTrackAt(autoPlayIndex);
                    }
                    autoPlayIndex = -1;

                    // Don't also autoplay with playlist refresh
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    // Autoplay music when music is refreshed
                    if (idle) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }

            // Icons are drawn from the saved modes, which getShuffleMode and getRepeatMode read
            // ahead of playlist values.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // A load task tied to the cache service is dropped once the service goes away.
            pendingLoadTask = null;
        }

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder)binder;

            audioCacheService = (AudioCacheService)serviceBinder.serviceReference.get();

            cacheBound = true;

            // The shared cache file is opened first so the merge below has a destination; the
            // per-activity cache file is then folded into it and removed.
            audioCacheService.openCache("audio_cache.dat");

            audioCacheService.mergeAndDelete("Audio503242_cache.dat");
        }
    };

    /**
     * Tick handler for the paused indicator; started when playback pauses and stopped by
     * stopBlinking, which leaves the time visible.
     */
    private BlinkScheduler blinkScheduler = new BlinkScheduler(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ?
                        View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and current time once, then reschedules itself 1000 ms later only while
     * the service reports playing, so it stops by itself when playback stops. refreshPlaybackUi
     * starts it.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();

                // A position of -1 means the service has no position; the bar is set to that value
                // and the time reads "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);

                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);

                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text for a track: title, then artist, album and year in parentheses joined
     * by commas, then the URL if it is shareable, wrapped in the listening_to string. Example:
     * title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". With no title only
     * the URL is used; with neither, or a null item, the result is empty and callers fall back to
     * the app name.
     */
    private String describeTrack(AudioItem item) {
        String listeningTo = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parentheses are added only when at least one of artist, album or year is
                // present, so a bare title is left without empty brackets.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;

                        if (hasAlbum) {
                            title += ", " + album;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;

                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                // The URL is appended only for items that report a shareable URL; the space keeps
                // it apart from the title text.
                if (item.hasShareableUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.url;
                }

                listeningTo = title;
            }
            else {
                // Untitled items are described by their URL alone, without the artist, album or
                // year details.
                String url = item.url;

                if (url != null && url.length() > 0) {
                    listeningTo = item.url;
                }
            }
        }

        if (listeningTo.length() > 0) {
            listeningTo = getString(R.string.listening_to, listeningTo);
        }

        return listeningTo;
    }

    /**
     * Entry point for setting a track as ringtone, notification or alarm once settings can be
     * written. The request code and position are stored first because the answer to a storage
     * permission request arrives later in onRequestPermissionsResult, which reads them from these
     * fields.
     */
    private void setSoundWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        // Check if we have write permission

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When Android says an explanation is due, a dialog asks first; OK requests the
            // permission with the stored code, while Cancel or back clears the pending request so
            // a later result cannot act on a stale position.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to user before asking

                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener clickListener =
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio503242.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE: default:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        };

                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        };

                showPermissionRationale(message, clickListener, cancelListener);
            }
            else {
                // Don't need to explain to user

                ActivityCompat.requestPermissions(Audio503242.this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Permission is already available; menu group 3 maps to the alarm type 4

            switch (requestCode) {
                // The request code equals the context menu group: 1 ringtone, 2 notification
                // sound, 3 alarm sound.
                case 1:
                    startSetRingtoneService(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtoneService(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Cleared here because no permission callback will follow on this path.
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis as
     * its age limit; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.calvelor.axc.Audio503242.PlaylistManager.action.LOAD",
                null, this, Audio503242_PlaylistManager.class);
        intent.putExtra("com.calvelor.axc.PlaylistManager.extra.FILENAME", "Audio503242_playlist.json");
        intent.putExtra("com.calvelor.axc.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Result sink for the metadata tasks started in onPrepareDialog. The task fields are cleared
     * at once, and the dialog work is posted to the UI thread: the progress dialog (3) is removed,
     * the info fields are filled, and the info dialog (2) is shown.
     */
    void showTrackInfo(AudioItem item, final StreamMetadata result) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(
                    new Runnable() {

                        @Override
                        public void run() {
                            removeDialog(3);

                            String lineSep = System.getProperty("line.separator");
                            String shoutcast, title;

                            // StreamMetadata.empty() is compared by identity, so only that shared
                            // instance counts as no metadata; a live stream whose URL failed
                            // before is passed it by onPrepareDialog.
                            if (result == null || result == StreamMetadata.empty()) {
                                shoutcast = "";
                                title = item.title;
                            }
                            else {
                                // Metadata for Shoutcast stream
                                String merged;

                                // The current song from the stream is placed under the item title
                                // with a blank line between them. Example: "Radio X" and song
                                // "Tune" give "Radio X", an empty line, then "Tune".
                                if (result.getSongTitle().length() > 0) {
                                    merged = item.title + lineSep + lineSep + result.getSongTitle();
                                }
                                else {
                                    merged = item.title;
                                }

                                title = merged;

                                // Builds the stream block line by line: online or offline status
                                // from serverStatus, current and unique listeners, peak, maximum
                                // and bitrate, each separated by the system line separator.
                                merged = getString(result.serverStatus !=
                                                0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                        lineSep;
                                merged += getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners) + lineSep;
                                merged += getString(R.string.metadata_peak_listeners,
                                        result.peakListeners) + lineSep;
                                merged += getString(R.string.metadata_max_listeners,
                                        result.maxListeners) + lineSep;
                                merged += getString(R.string.metadata_bitrate,
                                        result.bitrate);
                                shoutcast = merged;
                            }

                            trackInfoTitle = title;
                            trackInfoShoutcast = shoutcast;
                            // Artist, album and year are emptied so onPrepareDialog hides those
                            // rows; only title, stream data and description are shown by this
                            // path.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;

                            showDialog(2);

                            isNewHtml(item.url);
                        }
                    }
            );
        }
    }

    /**
     * Tints the shuffle toggle: SHUFFLE keeps the current drawable in the primary colour,
     * SEQUENTIAL resets the drawable in the secondary colour, and any other value is drawn like
     * SEQUENTIAL.
     */
    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (imageButton != null) {
            int color;

            switch (mode) {
                case SHUFFLE:
                    color = primaryColor;
                    break;
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, updates the
     * icon, stores the mode under "PLAYLIST_MODE" and shows the optional toast.
     */
    private void setShuffleMode(ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist;

        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        else {
            audioPlaylist = null;
        }

        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;

            // The service playlist is reshuffled only when it does not already share the order
            // just produced for the activity's playlist, so an adopted shared instance is not
            // shuffled a second time.
            if (mode == ShuffleMode.SHUFFLE &&
                    (playlist != null ? !audioPlaylist.sharesShuffleOrder(playlist) : true)) {
                audioPlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getSettingsPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // Stored by enum name; loadSavedShuffleMode turns it back with valueOf, so
                // renaming an enum constant would break reading existing settings.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Draws the repeat indicator: ONE_TRACK uses the repeat-one icon and ALL_TRACKS the repeat
     * icon, both in the primary colour; OFF and any other value use the repeat icon in the
     * secondary colour.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            int color;

            switch (mode) {
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service and the activity's playlist, redraws the indicator and
     * stores the mode under "REPEAT_MODE" in the same preferences file as the shuffle mode.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getSettingsPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shows a two-button explanation; both buttons share one listener that switches on which
     * button was pressed, and back or outside touch goes to the cancel listener.
     */
    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener clickListener,
                                         DialogInterface.OnCancelListener onCancel) {
        android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(this);

        alertBuilder.setMessage(message);
        alertBuilder.setPositiveButton(android.R.string.ok, clickListener);
        alertBuilder.setNegativeButton(android.R.string.cancel, clickListener);
        alertBuilder.setOnCancelListener(onCancel);
        alertBuilder.create().show();
    }

    /**
     * Play is shown unless the service is playing this activity's playlist. Example: the service
     * playing another playlist passes isPlaying true, but isCurrentPlaylistPlaying is false, so
     * play stays visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPlay = !isPlaying || !isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(showPlay ? View.VISIBLE : View.GONE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(showPlay ? View.GONE : View.VISIBLE);
        }
    }

    private boolean isNewHtml(String url) {
        // A null URL never counts as new; any other URL is new unless it equals lastBadHtml.
        return url != null && !url.equals(lastBadHtml);
    }

    // True when the downloaded file of the given URL exists on disk
    private boolean cachedFileExists(String url) {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getFilePath(url)).exists();
    }

    /**
     * Opens the system screen for changing system settings with request code 50, after an
     * explanation dialog; onActivityResult picks up the stored group and position when the user
     * returns.
     */
    private void requestWriteSettingsThenSet(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        // We need special permission to write to settings

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener clickListener =
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.calvelor.axc"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE: default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                };

        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                };

        showPermissionRationale(message, clickListener, cancelListener);
    }

    // Hands the given playlist to the service, keeping the playing track's index where possible
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Nothing is handed over until both the service and the new playlist exist; when the
        // service holds no playlist it simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();

            if (serviceList != null) {

                // When the service's list already matches in content, the current index needs no
                // repair and only the playback state is copied.
                if (!serviceList.contentEquals(playlist)) {
                    // A service playing some other playlist is left alone; the method returns
                    // before touching it.
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int playingIndex = serviceList.getCurrentIndex();

                    // The service's index is trusted only if the item there is the one actually
                    // playing; otherwise the playing item is searched for in the new list, first
                    // as an item and then by URL. Example: playing item at index 4 before, at 2
                    // after a refresh, so indexOf returns 2 and that becomes the current index.
                    if (playingIndex == -1 ||
                            !AudioItem.isSameTrack(serviceList.getItem(playingIndex), audioService.getCurrentItem())) {
                        // Find index where URL matches current playing URL
                        AudioItem playingItem = audioService.getCurrentItem();

                        if (playingItem != null) {
                            playingIndex = newPlaylist.indexOf(playingItem);

                            if (playingIndex == -1) {
                                playingIndex = newPlaylist.indexOfUrl(playingItem.url);
                            }
                        }
                        else {
                            playingIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(playingIndex)) {
                        newPlaylist.setCurrentIndex(playingIndex);
                    }
                }

                // Copying the playback state keeps the new list's row icons consistent with what
                // the service is doing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startSource = 0;
        }
    }

    /**
     * Shows a short toast, ignoring null or empty messages; the single toast is reused so rapid
     * changes replace the shown text.
     */
    private void showToast(String message) {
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
     * Picks the primary colour, either the given colour or, for -1, the toolbar theme's primary
     * text colour, then derives the secondary colour from the toolbar theme and tints the play,
     * pause, previous, next, shuffle and repeat controls and the title and time texts.
     */
    private void applyThemeColors(int newColor) {
        // -1 requests the theme default; with no toolbar theme attribute, primaryColor keeps its
        // earlier value.
        if (newColor == -1) {
            // Default theme
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                newColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryColor = newColor;
            }
        }
        else {
            primaryColor = newColor;
        }

        // Assume secondary == primary for default theme
        secondaryColor = primaryColor;

        // When a toolbar theme exists, the secondary colour is derived from it and the primary
        // colour; otherwise it stays equal to the primary colour.
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                    primaryColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);

        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Set text colors of title and time fields

        TextView textView = (TextView)findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView)findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.prev);

        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);

        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Validates before asking SetRingtoneService to write the file: external storage must be
     * mounted, a playlist and an item at the position must exist, the item must not be a live
     * stream, and a ringtone needs a phone radio. Each failure ends in a long toast naming the
     * problem.
     */
    private void startSetRingtoneService(int position, int type) {
        // Make sure we can actually write file
        if (isExternalStorageMounted()) {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        // Can't create ringtone from live stream
                        String errorMessage = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type));
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Devices without a phone radio cannot take a ringtone, but notification
                        // and alarm sounds are still allowed.
                        if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                            // Can't access ringtone
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.calvelor.axc.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.calvelor.axc.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            // The playlist folder goes with the item, passed next to it for
                            // SetRingtoneService; the outcome is broadcast back to
                            // SetRingtoneReceiver.
                            intent.putExtra("com.calvelor.axc.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(intent);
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
            // Can't create ringtone because no external storage is available
            String errorMessage = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type));
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Starts playback of a list position in the service. The playlist cursor moves first; the play
     * intent is sent only when the adapter has an item there and the service reference exists.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // Check for null item
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            // The service is given this playlist before the play intent so the track index in the
            // intent refers to this list.
            audioService.setPlaylist(playlist);
            audioService.startSource = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());

            intent.putExtra("com.calvelor.axc.extra.TRACK_INDEX", position);

            startService(intent);

            // Set titleView to null so it will be retrieved again
            titleView = null;

            // When not bound yet, binding with the same intent lets onServiceConnected refresh the
            // UI, so the refresh below is skipped.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

                // Nothing else to do - next step happens when service is bound
                return;
            }

            // Only refresh the playback UI because we know the service is already running
            refreshPlaybackUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static String getEventKey() {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any type other than the three shown throws
     * IllegalArgumentException, so callers must pass only those.
     */
    private String getSoundTypeName(int type) {
        int resId;

        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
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
     * Records the text in statusText before touching the view, so the text is kept for saving even
     * when the title view is absent.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
     * afterwards. The expander carries the folder, saved modes and owner class, and is installed
     * as the manager's current playlist before the intent is sent; the result arrives as
     * PLAYLIST_EXPANDED or ERROR, which hides the spinner.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.calvelor.axc.Audio503242.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio503242_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio503242/playlist_5";
        expander.expansionMode = ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio503242_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.calvelor.axc.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio503242_track_files);
        intent.putExtra("com.calvelor.axc.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio503242_track_titles);
        intent.putExtra("com.calvelor.axc.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio503242_track_descriptions);
        intent.putExtra("com.calvelor.axc.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio503242_track_types);
        intent.putExtra("com.calvelor.axc.PlaylistManager.extra.FILENAME", "Audio503242_playlist.json");
        intent.putExtra("com.calvelor.axc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshSpinner();
    }

    /**
     * Shows the current playlist in the list, restores the saved scroll position and runs any
     * pending autoplay when the service is already bound; when the service is not yet connected,
     * onServiceConnected performs the autoplay instead.
     */
    private void refreshTrackList() {
        if (recyclerView != null) {
            // Set adapter if it has not already been set
            if (recyclerView.getAdapter() == null) {
                // This activity is passed for each of the first three arguments; it implements
                // both listener interfaces the adapter calls back through.
                recyclerView.setAdapter(new PlaylistAdapter(this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio503242));
            }
            else {
                // Update playlist in existing adapter
                PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();

                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }

            restoreListPosition();

            // Start a pending autoplay if the service is stopped, or paused on another playlist
            if (playlist != null && audioService != null) {
                boolean matchesAudioService;

                if (autoPlayIndex >= 0) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    matchesAudioService = playlist.isSamePlaylist(servicePlaylist);

                    // Same idle rule as onServiceConnected: autoplay only when the service is
                    // stopped or paused on another playlist, and the request is cleared either
                    // way.
                    if (audioService.isStopped() || (audioService.isPaused() && !matchesAudioService)) {
                        playTrackAt(autoPlayIndex);
                    }

                    autoPlayIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    // Autoplay music when music is refreshed
                    Playlist servicePlaylist = audioService.getPlaylist();
                    matchesAudioService = playlist.isSamePlaylist(servicePlaylist);

                    if (audioService.isStopped() || (audioService.isPaused() && !matchesAudioService)) {
                        playTrackAt(0);
                    }

                    autoPlayPending = false;
                }
            }
        }
    }

    private SharedPreferences getSettingsPreferences() {
        // A fixed preferences file name, so the stored shuffle and repeat modes live there, apart
        // from the activity-scoped file used for the list position.
        String prefsName = "com.calvelor.axc.AudioActivity";
        SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Returns the repeat mode to show and apply. loadSavedRepeatMode yields a value whenever
     * preferences exist, defaulting to OFF, so the stored setting decides; the playlist, service
     * and OFF fallbacks apply only when preferences are null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = loadSavedRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: the stored mode, defaulting to SEQUENTIAL, wins over the
     * playlist and service values.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = loadSavedShuffleMode();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private RepeatMode loadSavedRepeatMode() {
        RepeatMode repeatMode = null;

        SharedPreferences prefs = getSettingsPreferences();

        if (prefs != null) {
            String repeat = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());

            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode
            // constant name.
            repeatMode = RepeatMode.valueOf(repeat);
        }

        return repeatMode;
    }

    private ShuffleMode loadSavedShuffleMode() {
        ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSettingsPreferences();

        if (prefs != null) {
            String shuffle = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());

            // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
            // constant name.
            shuffleMode = ShuffleMode.valueOf(shuffle);
        }

        return shuffleMode;
    }

    /**
     * Reads "listIndex" from this activity's own preferences, defaulting to 0, and scrolls the
     * list there; called after each list rebuild.
     */
    private void restoreListPosition() {
        // Restore list scroll position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first completely visible row is saved; NO_POSITION, as with an empty or not yet
            // laid out list, is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        // The playback state is stored by enum name together with the current
                        // track index.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Despite the name, reports only whether the service holds this same playlist; it is true
     * while paused or stopped on it as well.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean playing;

        if (audioService != null && playlist != null) {
            // Playlist that is loaded into service matches the current one
            playing = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        else {
            playing = false;
        }

        return playing;
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings;

        // Before Android 6.0 the write-settings permission is granted at install, so no runtime
        // check is needed.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        else {
            canWriteSettings = true;
        }

        return canWriteSettings;
    }

    /**
     * Defaults to true when no TelephonyManager is available; otherwise any phone type other than
     * PHONE_TYPE_NONE counts.
     */
    private boolean hasCellularPhone() {
        boolean hasCellularPhone = true;

        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (manager != null) {
            hasCellularPhone = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasCellularPhone;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Expanding the refresh action view shows its progress; before the options menu exists, the
     * request is remembered in progressWhenReady and carried out by onCreateOptionsMenu.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

            progressWhenReady = false;
        }
        else {
            // Once action is ready, start progress
            progressWhenReady = true;
        }
    }

    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    /**
     * Brings the control strip in line with the service. With this playlist in the service it
     * enables seeking, sets max, position, times and title from the loaded track and restarts the
     * progress ticks; otherwise it disables the bar, resets to the no-track state and redraws the
     * list.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's now-playing text replaces the title only when none is shown or
                    // the title still reads no_track, so a more specific title set by a broadcast
                    // is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    String currentTime;

                    if (position != -1) {
                        seekBar.setProgress(position);

                        currentTime = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);

                        currentTime = "0:00";
                    }

                    setCurrentTimeText(currentTime);

                    int duration = audioService.getDuration();

                    setTotalTimeText(duration != -1 ?
                            TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A fresh listener is set on every refresh; user drags seek the service only while
                // it holds this playlist, but the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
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

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);

                // Reset UI
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // Redrawing the rows clears playing or paused markers left from a playlist that is
                // no longer in the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playlist travels to the manager through its static setCurrentPlaylist slot, which must
     * be set before the save intent is handled; the saved broadcast needs no action here.
     */
    private void savePlaylistToFile() {
        Intent saveIntent = new Intent("com.calvelor.axc.Audio503242.PlaylistManager.action.SAVE", null,
                this, Audio503242_PlaylistManager.class);

        saveIntent.putExtra("com.calvelor.axc.PlaylistManager.extra.FILENAME", "Audio503242_playlist.json");
        Audio503242_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Stops the blink ticks and leaves the time visible; nothing happens until the time view has
     * been looked up.
     */
    private void stopBlinking() {
        // Stop blinking playback indicator and leave it visible
        if (blinkScheduler != null && currentTimeView != null) {
            blinkScheduler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onTrackClicked(int position) {
        // Ignore invalid tracks
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a row. Each entry's item id is the list position and its
     * group is the action: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share;
     * PlaylistAdapter.addTrackActions adds the cache and playback groups 11 to 19. Nothing is
     * added for an invalid position.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // The item ID of each entry is the position in the list; the group tells the action
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                String headerTitle = item.title;

                // Header becomes title of track
                menu.setHeaderTitle(headerTitle);

                // Add item for getting track info
                menu.add(6, position, ContextMenu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, matching the check in
            // startSetRingtoneService.
            if (ringtoneAllowed && hasCellularPhone()) {
                menu.add(1, position, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, position, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, position, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, position, ContextMenu.NONE, R.string.audio_context_menu_share);
            }

            // Offline cache entries, each only where onContextItemSelected acts on it
            boolean current = isCurrentPlaylistPlaying() && playlist.isCurrentIndex(position);
            // current is true only while the service holds this playlist and the row is its
            // current index, which also guarantees audioService is non-null when isPlaying is
            // called.
            PlaylistAdapter.addTrackActions(menu, position, item, current, current && audioService.isPlaying(), audioCacheService);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio503242_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write-settings screen opened by requestWriteSettingsThenSet.
     * With the permission granted and a request pending, the action resumes through
     * setSoundWithPermission, which still checks storage permission; without it the pending
     * request is cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingPosition);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control strip buttons. Play, pause and stop send intents to the service and
     * do nothing before it is connected; previous and next go through the service only when it
     * holds this playlist, otherwise they just move the local cursor and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // The service receives this playlist again so the TRACK_INDEX extra refers to
                    // it; with no playlist, index 0 is requested.
                    audioService.setPlaylist(playlist);
                    audioService.startSource = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());

                    intent.putExtra("com.calvelor.axc.extra.TRACK_INDEX", playlist != null ?
                            playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.calvelor.axc.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // Different behavior depending on whether music is playing
                if (isCurrentPlaylistPlaying()) {
                    // Go to prev with service
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    // The service picks the previous track by its own playlist state.
                    startService(intent);
                }
                else if (playlist != null) {
                    // Decrement playlist
                    playlist.previous();

                    // Refresh
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    // Without the service on this playlist, previous only moves the selection
                    // shown in the list and starts no playback.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                // Different behavior depending on whether music is playing
                if (isCurrentPlaylistPlaying()) {
                    // Go to next with service
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // Advance playlist
                    playlist.advance(AdvanceReason.MANUAL);

                    // Refresh
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes, starting from the stored mode rather than
                // from the playlist.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                RepeatMode repeatMode = getRepeatMode();

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
                // toast.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Handles the row menu built in onCreateTrackContextMenu: the item id is the list position and
     * the group picks the action. Unknown groups and id -1 go to the superclass; every handled
     * group returns true even when its checks stop the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item ID is the position in the list
        int id = item.getItemId();

        if (id != -1) {
            int position = id;

            // The group identifies the chosen action
            int group = item.getGroupId();

            switch (group) {
                case 1:
                    if (ringtoneAllowed) {
                        // Writing a system sound needs two permissions in turn: first the
                        // write-settings access, then the storage permission inside
                        // setSoundWithPermission.
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, position);
                        } else {
                            requestWriteSettingsThenSet(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, position);
                        } else {
                            requestWriteSettingsThenSet(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, position);
                        } else {
                            requestWriteSettingsThenSet(3, position);
                        }
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        // Prompt user to share this item with other apps
                        Intent shareIntent = null;
                        int errorMessageResId = -1;

                        // Make sure playlist exists, and that index is valid
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);

                            if (audioItem != null) {
                                String message = describeTrack(audioItem);

                                // An empty description, for a track with neither title nor URL, is
                                // replaced by the app name.
                                if (message.length() == 0) {
                                    // App name
                                    message = getString(R.string.listening_to,
                                            AppSettings.getAppName(this, appNameId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                errorMessageResId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            errorMessageResId = R.string.error_no_playlist;
                        }

                        if (errorMessageResId != -1) {
                            Toast.makeText(Audio503242.this, errorMessageResId, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Download then play: a PendingIntent to AudioService's PLAY action, carrying
                // track index, playlist id, manager action prefix, title and a second
                // PendingIntent that reloads the playlist file, is handed to the cache service to
                // fire once the download finishes.
                case 11:
                    // Download the track and play it once downloaded
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                            // Two fresh ids are drawn so the play and load PendingIntents get
                            // their own request codes and do not replace earlier ones for other
                            // tracks.
                            int requestId = IdGenerator.next();
                            Playlist loadedPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.calvelor.axc.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.calvelor.axc.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.calvelor.axc.extra.PLAYER_TYPE", 0);

                            if (loadedPlaylist != null) {
                                playIntent.putExtra("com.calvelor.axc.extra.PLAYLIST_ID", loadedPlaylist.id);
                            }

                            playIntent.putExtra("com.calvelor.axc.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio503242_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.calvelor.axc.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio503242_PlaylistManager.createLoadIntent(this,
                                    "Audio503242_playlist.json");

                            playIntent.putExtra("com.calvelor.axc.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestId,
                                    playIntent, 0);

                            if (pendingIntent != null) {
                                // When the cache service is not bound yet, the same request goes
                                // as a DOWNLOAD intent with the autoplay flag and PendingIntent in
                                // extras.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.url, false, true, pendingIntent);
                                }
                                else {
                                    Intent downloadIntent = new Intent("com.calvelor.axc.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.calvelor.axc.extra.FROM_URI", audioItem.url);
                                    downloadIntent.putExtra("com.calvelor.axc.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.calvelor.axc.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }

                                getEventKey();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Queues the track for download without autoplay; live streams and items that are
                // not cacheable are skipped.
                case 12:
                    // Queue file for download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.url);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.calvelor.axc.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.calvelor.axc.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.calvelor.axc.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; there is no intent fallback for it.
                case 13:
                    // Cancel download if one is currently taking place
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                // Both play-now groups restart the track at this row through playTrackAt.
                case 14: case 15:
                    // Play now
                    playTrackAt(position);

                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the service holds this playlist and this
                        // row is its current track, so a row menu cannot pause another playlist's
                        // playback.
                        boolean playable = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position);

                        if (playable) {
                            audioService.startSource = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    // Stop
                    if (audioService != null && playlist != null) {
                        boolean playable = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position);

                        if (playable) {
                            audioService.startSource = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Start at beginning: for the current track the service seeks to 0 and the saved
                // progress is reset; for any other track only the saved cache progress is reset to
                // 0, if the cache service is bound.
                case 18:
                    // Start at beginning
                    if (audioService != null && playlist != null) {
                        boolean playable = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position);
                        boolean updateUi = false;

                        if (playable) {
                            audioService.startSource = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUrl(position), 0);
                            }

                            updateUi = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUrl(position), 0);

                            updateUi = true;
                        }

                        if (updateUi) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the local copy through the bound cache service, or by a DELETE intent
                // when it is not bound.
                case 19:
                    // Delete local cached copy of file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(audioItem.url);
                            } else {
                                Intent intent = new Intent("com.calvelor.axc.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.calvelor.axc.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Remembers the item and shows progress dialog 3; onPrepareDialog for id 3 starts
                // the metadata task that reads trackInfoItem.
                case 6:
                    // Display track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the screen and chooses how the playlist arrives. After wiring the controls and the
     * list it restores dialog and refresh state from savedInstanceState, reads the autoplay index,
     * and then either asks the playlist manager to load (expandable lists), builds the list
     * straight from resources, or, if the manager is already busy, waits for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio503242_activity_title);

        View musicControls;

        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);

        if (viewStub != null) {
            // The stub is replaced by the control strip layout; NO_ID leaves the inflated view
            // with the id from that layout, which is how findViewById(R.id.music_controls) finds
            // it later.
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);

            musicControls = viewStub.inflate();

            if (musicControls == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.next);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppSettings.getAppNameId(this);
        }

        boolean restoredShowingTrackInfo;

        if (savedInstanceState != null) {
            restoredShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoredShowingTrackInfo;
            // The key "LastBad7Html" must stay equal to the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved item means the info fetch was still running; restoredShowingTrackInfo is
            // then set so the playlist load below is requested with age 0.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (trackInfoItem != null) {
                restoredShowingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoredShowingTrackInfo = false;
        }

        // Track that was auto-selected when activity was launched
        Intent intent = getIntent();

        if (intent != null) {
            // -1 when the intent has no "AutoPlayTrack" extra.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // A load or expansion already in progress is not requested again; its broadcast will
        // deliver the playlist to PlaylistManagerReceiver.
        if (!Audio503242_PlaylistManager.isLoadingOrExpanding(this)) {
            // Determine whether playlist should change over time
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio503242_track_types,
                    R.array.Audio503242_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;

                // The load age is one day normally and 0 while the track info dialog is being
                // restored. Example: rotation with the dialog open gives maxAgeMillis 0.
                long maxAgeMillis = !showingTrackInfo && !restoredShowingTrackInfo ?
                        DateUtils.DAY_IN_MILLIS : 0;

                loadPlaylist(maxAgeMillis);
            }
            // Build the track list directly from resources because it will not be changing
            else {
                // A fixed list is built synchronously from the four resource arrays, with the
                // stored modes applied, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio503242/playlist_5";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio503242_track_files,
                        R.array.Audio503242_track_titles, R.array.Audio503242_track_descriptions,
                        R.array.Audio503242_track_types);
                resourceExpander.expansionMode = ExpansionMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();

                // Populate list
                refreshTrackList();
            }
        }
        else {
            // A fresh start while the manager is busy still needs playlistExpandable and the
            // refresh item; after rotation both come from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio503242_track_types,
                        R.array.Audio503242_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Audio503242_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 selects the theme's default colours; onToolbarSwatchReady can later replace them.
        applyThemeColors(-1);
    }

    /**
     * Creates dialog 2, the track info view filled later by onPrepareDialog, and dialog 3, an
     * indeterminate progress dialog shown while metadata loads; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                // Show info for selected track
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info).setView(
                        trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the info dialog with OK or cancel clears
                                // showingTrackInfo so it is not restored after the next rotation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = alertBuilder.create();
                break;
            case 3:
                // Get info for selected track
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancel the running task when the dialog is cancelled
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the wait also cancels the task and forgets the item so a late
                        // result is not shown; with no task running the dialog just closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Keeps the share item as an always-shown action when shareMenuVisible, and keeps the refresh
     * item only when refreshNeeded, starting its spinner if a refresh was requested before the
     * menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                showRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        // The superclass builds the rest of the menu through its own overload that takes the
        // inflater and a flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running metadata task and drops the service reference and blink ticks before the
     * activity goes away.
     */
    @Override
    public void onDestroy() {
        // Cancel any running data retrieval tasks
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        audioService = null;

        blinkScheduler.stop();

        super.onDestroy();
    }

    /**
     * Handles the options menu. Shuffle choices leave handled false so the superclass sees them as
     * well; repeat choices count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // Only shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share: {
                String shareMessage = "";

                // With a track loaded in the service, the share text is its now-playing text plus
                // its URL if shareable; otherwise it describes the playlist's current item; as a
                // last resort it uses the app name.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.hasShareableUrl()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }

                        shareMessage += audioItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();

                    shareMessage = describeTrack(currentItem);
                }

                if (shareMessage.length() == 0) {
                    // App name
                    shareMessage = getString(R.string.listening_to,
                            AppSettings.getAppName(this, appNameId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);

                startActivity(shareIntent);
                handled = true;
                break;
            }

            // The scroll position is saved first so refreshTrackList can return to it after the
            // expanded playlist arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                handled = true;

                getEventKey();
                getActivityTitleForAnalytics();
                break;
        }

        // Don't do any more processing if we handled it already
        if (handled) {
            return true;
        }

        // If not handled, send it to the superclass
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here keeps the scroll position for restoreListPosition after the activity
        // returns.
        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Fills dialogs just before they show. For 2 it copies each stored field into its row, hiding
     * heading, rule and text of any empty field; for 3 it starts the metadata task that suits the
     * track type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    // An empty or null title shows the track_has_no_title string rather than a
                    // blank row.
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title);

                    textView.setText(title);
                }

                View labelView = trackInfoView.findViewById(R.id.artist_heading);
                View borderView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }

                    if (borderView != null) {
                        borderView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }

                    if (borderView != null) {
                        borderView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.album_heading);
                borderView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }

                    if (borderView != null) {
                        borderView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }

                    if (borderView != null) {
                        borderView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.year_heading);
                borderView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }

                    if (borderView != null) {
                        borderView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }

                    if (borderView != null) {
                        borderView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                borderView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }

                    if (borderView != null) {
                        borderView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }

                    if (borderView != null) {
                        borderView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.description_heading);
                borderView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }

                    if (borderView != null) {
                        borderView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Posting the scroll lets it run after the new description text has
                            // been laid out, so the offset is applied to the full content.
                            scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                            );
                        }
                    }
                }
                else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }

                    if (borderView != null) {
                        borderView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            if (trackInfoItem != null) {
                AudioItem audioItem = trackInfoItem;

                // Live streams query stream metadata unless their URL matches lastBadHtml, in
                // which case showTrackInfo is given empty metadata at once.
                if (audioItem.trackType.isLiveStream()) {
                    // Live stream: query stream metadata unless this URL already failed
                    if (isNewHtml(audioItem.url)) {
                        trackInfoItem = audioItem;
                        Audio503242StreamMetadataCallback callback = new Audio503242StreamMetadataCallback(this, audioItem);
                        StreamMetadataTask streamInfoTask = new StreamMetadataTask(callback);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] {audioItem.url});
                    }
                    else {
                        showTrackInfo(audioItem, StreamMetadata.empty());
                    }
                }
                else {
                    trackInfoItem = audioItem;
                    Audio503242TrackInfoCallback callback = new Audio503242TrackInfoCallback(this, audioItem);

                    // Bundled assets are opened from the app's assets, prefixed with the playlist
                    // folder when one is set; other tracks read their tags from the URL.
                    if (audioItem.isAsset()) {
                        // Read tags from the bundled asset
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        trackInfoTask = assetInfoTask;

                        try {
                            String url = audioItem.url;

                            // Example: folder "Audio503242/playlist_5" and url "a.mp3" open the
                            // asset "Audio503242/playlist_5/a.mp3".
                            if (playlist != null && playlist.folder != null &&
                                    !"".equals(playlist.folder)) {
                                url = playlist.folder + "/" + url;
                            }

                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(url);
                            assetInfoTask.execute(new AssetFileDescriptor[] {assetFileDescriptor});
                        }
                        catch (IOException e) {
                            // When the asset cannot be opened, the task is dropped and the
                            // untagged info view is posted instead, so the progress dialog does
                            // not wait forever.
                            e.printStackTrace();

                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (uiHandler != null) {
                                uiHandler.post(
                                        new Audio503242ShowUntaggedTrackInfo(this, audioItem)
                                );
                            }
                        }
                    }
                    else {
                        UrlInfoTask urlInfoTask = new UrlInfoTask(callback);
                        trackInfoTask = urlInfoTask;
                        urlInfoTask.execute(new String[] {audioItem.url});
                    }
                }
            }
            else {
                // With no item to query, a failure runnable is posted in place of a result.
                if (uiHandler != null) {
                    uiHandler.post(
                            new Audio503242TrackInfoFailed(this)
                    );
                }
            }
        }
    }

    /**
     * Checks the radio items in the shuffle and repeat submenus to match the stored modes each
     * time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set radio button matching current shuffle mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                int resId = shuffleMode == ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem radioItem = subMenu.findItem(resId);

                if (radioItem != null) {
                    radioItem.setChecked(true);
                }
            }
        }

        // Set radio button matching current repeat mode
        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                // Starts from repeat_mode_off so OFF and any other value check the off item.
                int resId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem radioItem = subMenu.findItem(resId);

                if (radioItem != null) {
                    radioItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage permission request from setSoundWithPermission. The request code is the
     * menu group and the position comes from pendingPosition; on grant the matching sound type is
     * written, on denial nothing is.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Request codes are the context menu groups; group 3 maps to the alarm type 4
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared for every request code, including those passed to the
        // superclass.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * On return to an expandable playlist, the manager's stored status decides: EXPANDED expands
     * again, SAVED loads the file with a one-day age; other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            // Ads are refreshed only on this expandable-playlist path.
            AdHelper.refresh();

            PlaylistStatus status = Audio503242_PlaylistManager.readStatus(this);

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
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags that the system is keeping a non-configuration instance, as during a configuration
        // change.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves dialog, refresh and title state so onCreate can rebuild it. The in-flight track info
     * item is saved only when a fetch is running, and the scroll offset only while the info dialog
     * is shown.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY",
                        trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // These three flags let onCreate restore the refresh item and spinner without asking the
        // playlist manager again.
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService and AudioCacheService, registers the four local receivers and refreshes
     * the control strip. Each step is skipped when already done, so a second onStart without
     * onStop adds nothing.
     */
    @Override
    public void onStart() {
        super.onStart();

        // What kind of player
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to service that will continue playing audio
        if (!serviceBound && !serviceBinding) {
            // Set before binding so a second onStart or a connection that has not arrived yet does
            // not lead to a second bind.
            serviceBinding = true;

            Intent intent = new Intent("com.calvelor.axc.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.calvelor.axc.extra.PLAYER_TYPE", 0);

            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the offline cache service
        if (!cacheBound) {
            Intent intent = new Intent("com.calvelor.axc.AudioCache.action.START", null, this, AudioCacheService.class);

            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
            // Marked bound as soon as the bind is requested, which lets onStop unbind even if the
            // connection never arrived.
            cacheBound = true;
        }

        // Receive broadcasts
        if (audioServiceReceiver == null) {
            // Playback state, now-playing text, position, track changes and errors from
            // AudioService all go to AudioServiceReceiver.
            IntentFilter intentFilter = new IntentFilter("com.calvelor.axc.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.calvelor.axc.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.calvelor.axc.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.calvelor.axc.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.calvelor.axc.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.calvelor.axc.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.calvelor.axc.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Load, not-loaded, save, expand and error results from the playlist manager all go to
        // PlaylistManagerReceiver.
        if (playlistReceiver == null) {
            // Receive broadcasts when playlist is loaded or saved
            IntentFilter intentFilter = new IntentFilter(
                    "com.calvelor.axc.Audio503242.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.calvelor.axc.Audio503242.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.calvelor.axc.Audio503242.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.calvelor.axc.Audio503242.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.calvelor.axc.Audio503242.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Every cache change goes to AudioCacheServiceReceiver, which re-checks the list's cache
        // state in the background.
        if (audioCacheServiceReceiver == null) {
            // Receive broadcasts when the offline cache changes
            IntentFilter intentFilter = new IntentFilter("com.calvelor.axc.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.calvelor.axc.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.calvelor.axc.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.calvelor.axc.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.calvelor.axc.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }

        // Update playback UI
        refreshPlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds both services, unregisters all receivers and
     * drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save playlist state
        if (playlistExpandable && !Audio503242_PlaylistManager.isSavingOrExpanding(this)) {
            // Saving here keeps the current index and modes for the next load.
            savePlaylistToFile();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBinding) {
            // Unbind from the service
            unbindService(serviceConnection);

            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);

            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Clear memory used by these objects
        titleView = null;
        seekBar = null;

        // The spinner is collapsed and progressWhenReady is cleared, so a later menu build does
        // not restart it.
        hideRefreshSpinner();
    }

    /**
     * Applies the toolbar swatch: bgColor -1 leaves the control strip background alone, while
     * textColor goes to applyThemeColors, where -1 again means the theme default.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            swatchColor = bgColor;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Any cache broadcast starts a new CacheSyncTask and cancels the previous one, so only the
     * latest pass updates the list.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Bring the list's cache states up to date
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }

            cacheTask = new CacheSyncTask();
            // The task reads and writes the activity's fields through this reference from its
            // background thread.
            cacheTask.activity = Audio503242.this;
            cacheTask.execute();
        }
    }

    /**
     * Mirrors AudioService broadcasts in the control strip, but only while the service holds this
     * activity's playlist; broadcasts for other playlists are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only react while this activity's playlist is the one in the service
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.calvelor.axc.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.calvelor.axc.extra.STATE");
                intent.getIntExtra("com.calvelor.axc.extra.PLAYER_TYPE", 0);

                // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                switch (PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Preparing already shows the pause button and a cleared position, so the
                        // strip reacts before playback actually starts.
                        updatePlayPauseButtons(true);

                        stopBlinking();

                        // Clear seekbar
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // Playing refreshes the whole strip, which also sets the track duration
                        // and restarts the progress ticks.
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);

                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        // Start blinking playback indicator
                        if (blinkScheduler != null) {
                            blinkScheduler.start();
                        }
                        break;

                    // On stop the bar is looked up again if needed, since onStop may have cleared
                    // it before this broadcast.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        // Clear current time
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        // Clear track title
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // The title is blanked only when it is not already no_track, so the
                            // no-track message stays.
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Update item state icons
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                // Row icons show the playback state, so every state change redraws the list.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            // Update seekbar with progress while playing
            else if ("com.calvelor.axc.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra moves the bar to 0.
                    int progress = intent.getIntExtra("com.calvelor.axc.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(progress);

                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }
            // Change title when stream metadata shows new info
            else if ("com.calvelor.axc.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.calvelor.axc.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track; non-empty text that arrives while the service is
                // stopped blanks the title, unless it currently reads no_track.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                else {
                    nowPlayingText = getString(R.string.no_track);
                }

                setTrackTitle(nowPlayingText);
            }
            // Show error message
            else if ("com.calvelor.axc.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.calvelor.axc.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered for SetRingtoneService's RINGTONE_SET and ERROR broadcasts; onReceive only
     * compares the action and changes no state.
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
     * Applies playlist manager results: a loaded or expanded playlist replaces the shown one, a
     * missing saved playlist triggers an expansion, and an ERROR_EXPANDING error hides the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.calvelor.axc.Audio503242.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, so it compares the service
                // with the old playlist; it is also true when the service has no playlist at all.
                boolean wasPlayingCurrent = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The stored modes are read before the new playlist is installed and then applied
                // to it, so a reload keeps the user's shuffle and repeat choice.
                RepeatMode savedRepeatMode = getRepeatMode();
                ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist loadedList = Audio503242_PlaylistManager.getCurrentPlaylist();

                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    updateServicePlaylist(playlist);

                    refreshTrackList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded playlist is saved back, now carrying the stored modes and any
                    // repaired current index.
                    savePlaylistToFile();

                    // If the service was on the old copy of this playlist, or had none, it is
                    // pointed at the new instance even when updateServicePlaylist returned early.
                    if (wasPlayingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startSource = 0;
                    }

                    refreshPlaybackUi();

                    // Blink the time display if the current track is paused
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getPlaybackState() == PlaybackState.Paused) {
                        // A track paused before the reload keeps blinking with the new list.
                        if (blinkScheduler != null) {
                            blinkScheduler.start();
                        }
                    }
                }
            }
            else if ("com.calvelor.axc.Audio503242.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist is not saved yet - expand it
                expandPlaylist();
            }
            else if ("com.calvelor.axc.Audio503242.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, except no save is requested here, since the
                // expansion asked the manager to save afterwards, and the refresh spinner is
                // hidden.
                boolean wasPlayingCurrent = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode savedRepeatMode = getRepeatMode();
                ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist loadedList = Audio503242_PlaylistManager.getCurrentPlaylist();

                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    updateServicePlaylist(playlist);

                    refreshTrackList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (wasPlayingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startSource = 0;
                    }
                }

                // Hidden even when no playlist came back, so the spinner cannot stay on after a
                // finished expansion.
                hideRefreshSpinner();
            }
            else if ("com.calvelor.axc.Audio503242.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            }
            else if ("com.calvelor.axc.Audio503242.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.calvelor.axc.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // valueOf throws if the STATUS extra is not a PlaylistStatus name; only
                    // ERROR_EXPANDING changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that brings the cache service's per-track records in line with the files on
     * disk and with what the playback service is doing, returning a Boolean that tells
     * onPostExecute whether the list needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by AudioCacheServiceReceiver before execute; the task reaches all activity state
         * through it.
         */
        Audio503242 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // References are read once at the start, so a playlist or service swap during the pass
            // does not change which objects this pass works on.
            Playlist currentPlaylist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean itemUpdated = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Read once per pass: cacheEnabled decides whether cached files count,
                // autoDownload whether queued files are started now.
                boolean cacheEnabled = NetworkPrefs.canUseCache();
                boolean autoDownload = NetworkPrefs.canDownload();

                if (audioService != null) {
                    boolean playingCurrentList = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    // When the service holds another playlist, an empty item stands in as the
                    // current one; sameTrack is only acted on together with playingCurrentList.
                    AudioItem currentItem = playingCurrentList ?
                            audioService.getCurrentItem() : AudioItem.empty();

                    int trackTotal = currentPlaylist.size();

                    for (int i = 0; i < trackTotal && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);

                        if (item != null) {
                            String url = item.url;
                            boolean sameTrack = item.isSameTrack(currentItem);

                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                // A track flagged as downloaded loses the flag when caching is off
                                // or its file is gone.
                                if (cacheItem.downloaded) {
                                    // Cached file may have been removed
                                    if (!(cacheEnabled && activity.cachedFileExists(url))) {
                                        activity.audioCacheService.setFlagged(url, false);
                                        itemUpdated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    // A record in the DOWNLOADED state without the flag gains the
                                    // flag when its file exists, and otherwise falls back to NONE.
                                    if (cacheEnabled && activity.cachedFileExists(url)) {
                                        activity.audioCacheService.setFlagged(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(url, CacheState.NONE);
                                    }

                                    itemUpdated = true;
                                }

                                CacheState itemState = cacheItem.state;

                                // With downloading allowed, queued tracks start downloading during
                                // the pass, skipping live streams and items that are not
                                // cacheable.
                                if (autoDownload && itemState == CacheState.QUEUED) {
                                    // Download queued files automatically on wifi
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.url);
                                    }
                                }
                                else if ((itemState == CacheState.PLAYING || itemState == CacheState.STREAMING)
                                        && (!playingCurrentList || !sameTrack)) {
                                    activity.audioCacheService.setStatus(url, CacheState.STOPPED);
                                    itemUpdated = true;
                                }
                            }

                            // Mirror the service's playback state on the current track
                            if (playingCurrentList && sameTrack) {
                                CacheState state;

                                // The current track's record copies the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused, and it is left
                                // unchanged in any other state.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        state = CacheState.STREAMING;
                                    }
                                    else {
                                        state = CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }

                                    state = CacheState.PAUSED;
                                }

                                activity.audioCacheService.setStatus(url, state);
                                itemUpdated = true;
                            }
                        }
                    }
                }
                else {
                    // Without the playback service only the file checks run; playback states stay
                    // as they are.
                    int trackTotal = currentPlaylist.size();

                    for (int i = 0; i < trackTotal && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);

                        if (item != null) {
                            String url = item.url;

                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && activity.cachedFileExists(url)) {
                                        continue;
                                    }

                                    activity.audioCacheService.setFlagged(url, false);
                                }
                                else {
                                    if (cacheItem.state != CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (cacheEnabled && activity.cachedFileExists(url)) {
                                        activity.audioCacheService.setFlagged(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(url, CacheState.NONE);
                                    }
                                }

                                itemUpdated = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            return itemUpdated;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a Boolean on every path, so this cast holds.
            Boolean itemUpdated = (Boolean) result;

            // A cancelled task leaves redrawing to the newer pass that replaced it.
            if (!isCancelled() && itemUpdated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
