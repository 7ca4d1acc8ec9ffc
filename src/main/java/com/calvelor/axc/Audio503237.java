/*
 * Runs a screen that lists one playlist of audio tracks and controls playback through a bound
 * AudioService, with a second bound AudioCacheService that tracks downloaded copies of tracks. The
 * playlist is either built at once from resource arrays or loaded and expanded by
 * Audio503237_PlaylistManager. The manager replies by local broadcast, and PlaylistManagerReceiver
 * then installs its playlist, aligns it with the service's playlist and redraws the list. Service
 * bindings and the four broadcast receivers are set up in onStart and released in onStop. Most
 * control updates come from AudioServiceReceiver broadcasts and a once-a-second progress poller.
 * Per-track context menu entries set ringtones, share, show track info or manage cached downloads,
 * and they pass through permission prompts that carry the request in pendingRequestCode and
 * pendingTrackIndex.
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
 * Acts as the click listener for the transport buttons and the shuffle and repeat indicators, and
 * receives track clicks and context-menu requests from PlaylistAdapter rows. All playback commands
 * are sent to AudioService as intents built from the actions that the bound service reports.
 */
public class Audio503237 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {

    private static boolean firstRun = true;

    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Background colour from the toolbar swatch, painted onto the music controls strip; it stays
     * unset until onToolbarSwatchReady receives a colour other than -1.
     */
    private int toolbarColor;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Several places
     * compare it with the no_track string to decide whether a real title is showing. It is saved
     * in the instance state and restored in onCreate.
     */
    private String statusText;

    /**
     * Set only when the player connection is established and cleared in onDestroy. Every use is
     * guarded against null because playback commands can arrive before binding finishes.
     */
    private AudioService audioService;
    /**
     * Each receiver field is non-null only between its registration in onStart and its
     * unregistration in onStop, so the null checks in onStart keep a receiver from being
     * registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * The single cache reconciliation task in flight; a new cache broadcast cancels it before
     * starting another, and onStop cancels it.
     */
    private CacheSyncTask cacheTask;

    private LocalBroadcastManager broadcastManager;

    /**
     * This screen's playlist. When the service already holds the same playlist, the service's
     * instance replaces it so both share the current index and state.
     */
    private Playlist playlist;
    /**
     * Dropped whenever the cache service disconnects.
     */
    private AudioCacheHolder pendingLoad;

    /**
     * True from the cache bindService call in onStart until onStop unbinds, and cleared again if
     * the connection is lost.
     */
    private boolean cacheBound;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private SeekBar seekBar;

    /**
     * The trackInfo fields hold the text shown by the track info dialog. They are written into the
     * instance bundle so the dialog and its scroll offset come back after a configuration change.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose details are being fetched; non-null only while the progress dialog's fetch is
     * pending. It is saved as a Parcelable so the fetch restarts after recreation.
     */
    AudioItem trackInfoItem;
    boolean showingTrackInfo;
    /**
     * Running fetch for track info, cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream URL compared by hasNewHtml; a live stream whose URL equals it skips the metadata
     * fetch and shows empty metadata. Only restored from and saved to the instance bundle here.
     */
    volatile String lastBadHtml;
    /**
     * -1 means the app name id has not been looked up yet; onCreate resolves it once for the share
     * fallbacks.
     */
    int appNameId = -1;
    /**
     * All four use -1 as "none". pendingRequestCode and pendingTrackIndex carry a ringtone,
     * notification or alarm request across the write-settings screen and the storage permission
     * prompt. autoPlayTrack comes from the launching intent and is consumed once a playlist and
     * the service are both ready.
     */
    private int pendingRequestCode = -1, pendingTrackIndex = -1, lastRotation = -1, autoPlayTrack = -1;
    /**
     * needRefresh keeps the refresh menu item, and startProgressWhenReady asks onCreateOptionsMenu
     * to start its spinner once the menu exists. Both survive rotation through the bundle.
     */
    private boolean playlistExpandable, startProgressWhenReady, needRefresh, configChanging, autoPlayFirst;
    /**
     * One reused Toast, so quick repeated mode toggles replace the shown text rather than queuing
     * several toasts.
     */
    private Toast toast = null;
    /**
     * Initial control colours, replaced by applyThemeColors from the toolbar theme or the swatch
     * text colour. primaryColor marks active states and secondaryColor marks inactive ones.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    private View trackInfoView;
    private MenuItem refreshMenuItem;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStop unbinds if either is set, and onStart binds only when both are false, so the
     * player connection is never bound twice.
     */
    private boolean serviceBound = false, serviceBinding = false;
    /**
     * Gate the context menu entries and the share action. All start true and nothing in this class
     * changes them.
     */
    private boolean ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true, shareEnabled = true, showShareAction = true;
    /**
     * Toggled on each blink tick, so the current time label alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread; callbacks post dialog work through it so that
     * work runs on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Managed dialog ids used with showDialog and removeDialog; the progress dialog's prepare step
     * is what starts the info fetch.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * These permission codes are used both as runtime permission request codes and as
     * pendingRequestCode values, and they map to the three RingtoneManager types.
     * PERMISSION_WRITE_SETTINGS is only an activity-result code for the system settings screen.
     */
    private static final int PERMISSION_RINGTONE = 1;
    private static final int PERMISSION_NOTIFICATION = 2;
    private static final int PERMISSION_ALARM = 3;
    private static final int PERMISSION_WRITE_SETTINGS = 50;
    /**
     * Shared-preferences file holding the persisted repeat and shuffle mode names, read by
     * loadRepeatMode and loadShuffleMode.
     */
    private static final String PREF_FILE = "com.calvelor.axc.AudioActivity";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Folder id given to every playlist this screen builds, which the expanders use to identify
     * the playlist.
     */
    private static final String AUDIO503237_PLAYLIST_ID = "Audio503237/playlist_4";

    /**
     * Handles the player binding. It adopts or supplies a playlist, redraws the controls and
     * performs any pending auto-play request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is expected to be a ServiceBinder; the service instance is read through
            // its serviceReference.
            ServiceBinder sb = (ServiceBinder) binder;
            audioService = (AudioService) sb.serviceReference.get();
            serviceBound = true;

            // Redraw first so the seek bar, times and buttons match the service before any
            // playlist is swapped.
            refreshPlaybackUi();
            // A service already paused on this playlist makes the current time label blink, the
            // same as a Paused broadcast does.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) blinker.start();
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // The service has nothing loaded, so it takes this screen's playlist without
                    // starting playback.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startSource = 0;
                        audioService.setAutoPlay(false);
                    } else {
                        // The service is already on this playlist, so this screen adopts the
                        // service's instance and points the adapter at it. Row highlights then
                        // follow the service's current index.
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.startSource = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                    // && binds tighter than ||, so idle means stopped, or paused on a different
                    // playlist. For example, paused on this same playlist is not idle, and the
                    // pending track is not played over it.
                    boolean idle = audioService.isStopped() || audioService.isPaused() && !isSame;
                    // The request is cleared whether or not it played, so a later rebind cannot
                    // replay it. An explicit track index wins over autoPlayFirst.
                    if (autoPlayTrack >= 0) {
                        if (idle) playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayFirst = false;
                    } else if (autoPlayFirst) {
                        if (idle) playTrack(0);
                        autoPlayFirst = false;
                    }
                }
            }
            // Indicators are redrawn after binding because the mode getters can fall back to the
            // service's modes when no preferences are available.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; the audioService reference stays until onDestroy.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Handles the cache binding. Once connected, the shared cache file is opened and then the
     * screen-specific cache file name is passed to mergeAndDelete, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder sb = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) sb.serviceReference.get();
            cacheBound = true;

            audioCacheService.openCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio503237_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingLoad = null;
        }
    };

    /**
     * Each tick flips the current time label's visibility; stopBlinking halts the scheduler and
     * forces the label visible again.
     */
    private BlinkScheduler blinker = new BlinkScheduler(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second and reschedules itself only while the service reports
     * playing, so it stops after a pause or stop. refreshPlaybackUi starts it again. A position of
     * -1 is passed to the seek bar as-is while the label shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int cur = audioService.getCurrentPosition();
                    if (cur != -1) {
                        seekBar.setProgress(cur);
                        setCurrentTime(TimeFormatter.format(cur));
                    } else {
                        seekBar.setProgress(cur);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public final void onTrackClicked(int index) {
        // Negative indexes, such as a row without an adapter position, are ignored.
        if (index < 0) return;
        playTrack(index);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // Builds the per-track menu. Each item's id is the track index and its group id selects
        // the action in onContextItemSelected: 1 ringtone, 2 notification, 3 alarm, 4 share and 6
        // track info. The ringtone entry needs telephony as well as the enabled flag.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
            // isCurrentPlaylistPlaying guarantees a non-null service, and the && short-circuit
            // keeps audioService.isPlaying() from being called when current is false.
            boolean current = isCurrentPlaylistPlaying() && playlist.isCurrentIndex(index);
            PlaylistAdapter.addTrackActions(menu, index, item, current, current && audioService.isPlaying(), audioCacheService);
        }
    }

    /**
     * Builds share text as title, then artist, album and year in brackets, then the shareable URL.
     * For example, title "Song" with artist "A" and album "B" gives "Song (A, B)". Without a title
     * only the URL is used. A non-empty result is wrapped in the listening_to string, while an
     * empty result stays empty so the caller can substitute the app name.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The bracket is added only when at least one of artist, album or year is present,
                // and the parts are joined with ", " in that fixed order.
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
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.hasShareableUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
                text = title;
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * Final step before setting a sound: records the request, then either acts at once when
     * storage write permission is held, explains and asks through a dialog when a rationale is
     * due, or asks directly. A direct request is finished in onRequestPermissionsResult.
     */
    private void requestStoragePermissionAndSet(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // OK asks for the permission using the stored pendingRequestCode. Cancel or any
                // other button clears the pending request, so a later result cannot act on stale
                // data.
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio503237.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission is already held, so the request code is mapped straight to the
            // RingtoneManager type and the pending state is cleared afterwards.
            switch (requestCode) {
                case PERMISSION_RINGTONE:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_NOTIFICATION:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_ALARM:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks, in this order, mounted external storage, a playlist, a valid item, a track that is
     * not a live stream and, for ringtones only, telephony. Each failure shows a long toast and
     * stops there. When all pass, SetRingtoneService gets the item, the playlist folder and the
     * type. An index of -1 fails the validity check and shows the "could not get item" toast.
     */
    private void setRingtone(int index, int ringtoneManagerType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneManagerType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony()) {
                        if (ringtoneManagerType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.calvelor.axc.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.calvelor.axc.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.calvelor.axc.SetRingtoneService.RINGTONE_TYPE", ringtoneManagerType);

                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneManagerType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Receives fetched stream metadata and shows the info dialog. The task and item fields are
     * cleared first so a saved state will not restart the fetch. The dialog work is posted to the
     * handler to run on the main thread, and the progress dialog is removed before the info dialog
     * opens.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String lineSep = System.getProperty("line.separator");
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast = "";
                    // Metadata is compared by identity with the value from StreamMetadata.empty();
                    // only real metadata adds the song title and server statistics.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        if (metadata.getSongTitle().length() > 0) {
                            // The stream's own song title goes below the item title after a blank
                            // line, for example "Radio" followed by a blank line and then "Song".
                            trackInfoTitle = item.title + lineSep + lineSep + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero serverStatus selects the online text. The listener counts,
                        // peak, maximum and bitrate follow, one line each.
                        shoutcast = getString(metadata.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep;
                        shoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSep;
                        shoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSep;
                        shoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSep;
                        shoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections
                    // for stream info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh dialog opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.url);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the dim secondary colour. SHUFFLE keeps the current
     * icon and tints it with the primary colour. Any other value falls back to the dim style and
     * returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to both the local playlist and the service's playlist, persists it, and
     * optionally toasts. With SHUFFLE, the local list reshuffles first, and the service's list
     * reshuffles only when its order is not shared with the local list, or when there is no local
     * list.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffleAgain = playlist != null ? !servicePlaylist.sharesShuffleOrder(playlist) : true;
                if (shuffleAgain) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // The stored mode name is what getShuffleMode reads back, so the choice outlives the
        // activity.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * OFF uses the plain repeat icon in the secondary colour, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the primary colour. Any other value returns early with
     * the dim style.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch(mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, redraws the indicator, persists the
     * name under PREF_REPEAT_MODE and shows the toast only when a message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument.
     * Dismissing by back or outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when playing is true and the service holds this playlist;
     * otherwise the play button shows. For example, while the service plays another screen's
     * playlist, this screen still offers play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing;
        if (playing) {
            showPause = isCurrentPlaylistPlaying();
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty URL and an existing file at the service's
     * path for that URL.
     */
    private boolean hasCachedFile(String url) {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getFilePath(url)).exists();
    }

    /**
     * False for a null URL; otherwise true unless the URL equals lastBadHtml.
     */
    private boolean hasNewHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * From Android M on, a sound can only be set after the user allows system settings writes. The
     * dialog's OK opens the system screen for this package, and the result comes back to
     * onActivityResult under PERMISSION_WRITE_SETTINGS with the request still pending. Cancel
     * clears the pending request.
     */
    private void requestWriteSettingsAndSet(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.calvelor.axc"));
                        startActivityForResult(intent, PERMISSION_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                clickListener, cancelListener);
    }

    /**
     * Empty or null text is ignored. The Toast is created once, and later calls only change its
     * text and show it again.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (PERMISSION_WRITE_SETTINGS == requestCode) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * A colour of -1 takes the primary text colour from the toolbar theme; any other value is used
     * directly. The secondary colour is then derived from the primary through the toolbar theme,
     * or equals it when no theme is set. The colours tint transport buttons and text, and the mode
     * indicators start in the secondary colour.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId), primaryColor);
        }
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout llMusicControls = (LinearLayout) findViewById(R.id.music_controls );
            if (llMusicControls != null) {
                llMusicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Needs both the blinker and the label; it leaves the label visible whatever phase the blink
     * was in.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Redraws the controls from the service. The seek bar is looked up again each time because
     * onStop clears it. With the service on this playlist, the bar is enabled, and a loaded track
     * sets the maximum, position and times and starts the poller while playing. Otherwise the
     * controls are reset to the no-track state and the list is redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title view is
                    // cached or the title is missing or shows no_track.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // A duration of -1 shows as 0:00.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // User drags seek the service only while it holds this playlist; the time label
                // follows the drag either way. Programmatic progress changes pass fromUser false
                // and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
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
            }
        }
    }

    /**
     * Marks the index current locally, looks the item up through the adapter, then hands the
     * playlist to the service and sends its play action with TRACK_INDEX. Nothing is sent while
     * the service is unbound or the index has no item.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startSource = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.calvelor.axc.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view makes the next setTrackTitle look it up again.
                trackTitleView = null;
                // If the binding was lost, the same play intent is used to bind again, and the UI
                // refresh then happens in onServiceConnected.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * statusText is recorded even when the view cannot be found, so later comparisons still see
     * the latest title.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Lower-cases the activity type, giving "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Registers a new, mode-carrying playlist with the manager as its current playlist, then sends
     * EXPAND with the resource array ids and the JSON file name. The manager is told to save after
     * expanding, and its answer arrives as PLAYLIST_EXPANDED or ERROR. The refresh spinner runs
     * until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.calvelor.axc.Audio503237.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio503237_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = AUDIO503237_PLAYLIST_ID;
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio503237_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.calvelor.axc.PlaylistManager.extra.FILES_RES_ID", R.array.Audio503237_track_files);
        intent.putExtra("com.calvelor.axc.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio503237_track_titles);
        intent.putExtra("com.calvelor.axc.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio503237_track_descriptions);
        intent.putExtra("com.calvelor.axc.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio503237_track_types);

        intent.putExtra("com.calvelor.axc.PlaylistManager.extra.FILENAME", "Audio503237_playlist.json");

        intent.putExtra("com.calvelor.axc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshItem();
    }

    /**
     * Creates the adapter the first time, and afterwards only swaps its playlist, then restores
     * the saved scroll position. Auto-play runs here as well as in onServiceConnected because it
     * needs both a playlist and the service, and whichever arrives second performs it.
     */
    private void refreshList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio503237));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                // Same idle rule as on connection: stopped, or paused on another playlist.
                if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                    playTrack(0);
                }
            } else {
                // Without a pending request, the method returns before the autoPlayFirst reset
                // below.
                return;
            }
            autoPlayFirst = false;
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREF_FILE, MODE_PRIVATE);
    }

    /**
     * loadRepeatMode supplies OFF when nothing is stored, so the playlist and service fallbacks
     * apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order of sources as getRepeatMode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Uses the activity's own preferences, separate from PREF_FILE, under "listIndex"; a missing
     * value scrolls to the top.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible. It also stores the
     * playlist's playback state name and current index when a playlist exists. Nothing is written
     * while there is no layout manager.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds the same playlist, whatever its playback state; false with
     * no service or no playlist.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Asks the manager to read the saved JSON playlist if it is no older than ageInMillis. The
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an
     * expansion.
     */
    private void loadPlaylist(long ageInMillis) {
        Intent intent = new Intent("com.calvelor.axc.Audio503237.PlaylistManager.action.LOAD", null, this, Audio503237_PlaylistManager.class);
        intent.putExtra("com.calvelor.axc.PlaylistManager.extra.FILENAME", "Audio503237_playlist.json");
        intent.putExtra("com.calvelor.axc.PlaylistManager.extra.MAX_AGE_MILLISECS", ageInMillis);
        startService(intent);
    }

    /**
     * Makes the service use localPl while keeping its position. If the service playlist differs in
     * content but is the same playlist, the current index is carried over. A service playlist that
     * is a different playlist is left alone. With no service playlist, localPl is simply
     * installed.
     */
    private void syncServicePlaylist(Playlist localPl) {
        if (audioService != null && localPl != null) {
            Playlist servicePl = audioService.getPlaylist();
            if (servicePl != null) {
                if (!servicePl.contentEquals(playlist)) {
                    if (!servicePl.isSamePlaylist(localPl)) {
                        return;
                    }
                    // The service's own index is kept if its item matches the service's current
                    // item. Otherwise the item is looked up in localPl, first as an item and then
                    // by URL. For example, if the service plays X at index 3 but lists Y there, X
                    // is found at its new local position.
                    int index = servicePl.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePl.getItem(index), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            index = localPl.indexOf(serviceItem);
                            if (index == -1) {
                                index = localPl.indexOfUrl(serviceItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An unmatched track (-1) leaves the local index unchanged.
                    if (localPl.isValidIndex(index)) {
                        localPl.setCurrentIndex(index);
                    }
                }
                // Playback state is copied even when the contents already match.
                localPl.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(localPl);
            audioService.startSource = 0;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio503237_activity_title);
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup order matters: controls are inflated and wired, the list is created, saved state
        // is restored, and only then is the playlist loaded or built, because refreshList needs
        // the RecyclerView and its layout manager.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio503237_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps its own root id rather than taking the stub's.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1) {
            appNameId = AppSettings.getAppNameId(this);
        }
        boolean restoringTrackInfo;
        // Track info state is restored so the info dialog, or its pending fetch, can be rebuilt. A
        // saved fetch item also counts as restoring track info.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // A launching intent may ask for a track to start once the playlist and service are
            // ready; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // When the manager is idle: an expandable playlist is loaded from its JSON file, accepting
        // a copy up to a day old, or using 0 while track info is being restored. A fixed playlist
        // is built from the resource arrays at once and shown.
        if (!Audio503237_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio503237_track_types, R.array.Audio503237_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = AUDIO503237_PLAYLIST_ID;
                Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Audio503237_track_files,
                        R.array.Audio503237_track_titles, R.array.Audio503237_track_descriptions,
                        R.array.Audio503237_track_types);
                tracks.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        } else {
            // The manager is busy, so its broadcast will deliver the playlist. Expandability is
            // worked out again only on a fresh start, and the spinner is shown if an expansion is
            // running.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio503237_track_types,
                        R.array.Audio503237_track_files);
            }
            if (Audio503237_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The rotation is recorded at creation.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // Tints the controls from the theme until a toolbar swatch supplies colours.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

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
                int scrollY = scrollView.getScrollY();
                trackInfoScrollY = scrollY;
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private boolean canWriteSettings() {
        // Before Android M no runtime settings permission exists, so this always returns true
        // there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true ;
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE gives false.
        TelephonyManager tMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tMgr == null || tMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Accepts only the three RingtoneManager types used by this screen and throws
     * IllegalArgumentException for any other value.
     */
    private String getRingtoneTypeName(int type) {
        int nameId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg;
        final View view;
        switch(id)
        {
            case DIALOG_TRACK_INFO:
                view = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                trackInfoView = view;
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                dlg = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info).setView(view).setPositiveButton(android.R.string.ok, listener).setOnCancelListener(cancelListener).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDlg = new ProgressDialog(this);
                dlg = progressDlg;
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next request builds a fresh one.
                cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                };
                progressDlg.setOnCancelListener(cancelListener);
                break;
            default:
                dlg = super.onCreateDialog(id);
                break;
        }
        return dlg;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        final View view;
        TextView textView;
        View labelView, borderView;
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    view = trackInfoView;
                    textView = (TextView) view.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title;
                        // An empty title is replaced by the track_has_no_title text.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        textView.setText(title);
                    }
                    // Artist, album, year, stream statistics and description follow one pattern:
                    // the heading, divider and text show together when the value is non-empty and
                    // are all set to GONE otherwise.
                    labelView = view.findViewById(R.id.artist_heading);
                    borderView = view.findViewById(R.id.artist_line);
                    textView = (TextView) view.findViewById(R.id.artist_text);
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
                    } else {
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
                    labelView = view.findViewById(R.id.album_heading);
                    borderView = view.findViewById(R.id.album_line);
                    textView = (TextView) view.findViewById(R.id.album_text);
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
                    } else {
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
                    labelView = view.findViewById(R.id.year_heading);
                    borderView = view.findViewById(R.id.year_line);
                    textView = (TextView) view.findViewById(R.id.year_text);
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
                    } else {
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
                    labelView = view.findViewById(R.id.shoutcast_heading);
                    borderView = view.findViewById(R.id.shoutcast_line);
                    textView = (TextView) view.findViewById(R.id.shoutcast_text);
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
                    } else {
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
                    labelView = view.findViewById(R.id.description_heading);
                    borderView = view.findViewById(R.id.description_line);
                    textView = (TextView) view.findViewById(R.id.description_text);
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

                            final ScrollView scrollView = (ScrollView) view.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The post waits for layout so scrolling to the saved offset takes
                                // effect.
                                scrollView.post(new Runnable() {		// restore the scroll position once laid out
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }

                        }
                    } else {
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
                break;
            case DIALOG_GETTING_TRACK_INFO:
                AudioItem item = trackInfoItem;
                if (item != null) {
                    // Files are read by task type: assets through AssetInfoTask, other URLs
                    // through UrlInfoTask. Live streams use StreamMetadataTask unless their URL
                    // matches lastBadHtml, in which case empty metadata is shown at once.
                    if (!item.trackType.isLiveStream()) {
                        trackInfoItem = item;
                        Audio503237TrackInfoCallback callback = new Audio503237TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String url = item.url;
                                String folder = playlist.folder;
                                // The playlist folder prefixes the asset path, for example folder
                                // "f" and url "a.mp3" open "f/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    url = folder + "/" + url;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio503237ShowUntaggedTrackInfo(this, item));
                                }
                            }
                        } else {
                            UrlInfoTask task = new UrlInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.url});
                        }
                    } else {
                        if (hasNewHtml(item.url)) {
                            trackInfoItem = item;
                            Audio503237StreamMetadataCallback callback = new Audio503237StreamMetadataCallback(this, item);
                            StreamMetadataTask task = new StreamMetadataTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.url});
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    }
                } else {
                    // With no item to describe, a failure runnable is posted.
                    if (handler != null) {
                        handler.post(new Audio503237TrackInfoFailed(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        boolean trackAnalytics = false;
        switch(item.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    // When settings writes are already allowed, the request goes straight to the
                    // storage permission step.
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(PERMISSION_RINGTONE, index);
                    } else {
                        requestWriteSettingsAndSet(PERMISSION_RINGTONE, index);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(PERMISSION_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsAndSet(PERMISSION_NOTIFICATION, index);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(PERMISSION_ALARM, index);
                    } else {
                        requestWriteSettingsAndSet(PERMISSION_ALARM, index);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null) {
                            String text = describeItem(selected);
                            // An item with nothing to describe is shared as "listening to" plus
                            // the app name.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppSettings.getAppName(this, appNameId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Live streams and items that cannot be cached are skipped without a
                        // message.
                        if (audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                            // download the track and start playing it once the download has finished
                            int nextRequest = IdGenerator.next();
                            String url = audioItem.url;
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;
                            Intent intent = new Intent("com.calvelor.axc.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.calvelor.axc.extra.TRACK_INDEX", index);
                            intent.putExtra("com.calvelor.axc.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                intent.putExtra("com.calvelor.axc.extra.PLAYLIST_ID", playlist.id);
                            }
                            intent.putExtra("com.calvelor.axc.extra.PLAYLIST_MANAGER_PREFIX", Audio503237_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.calvelor.axc.extra.TITLE", title);
                            }
                            // The play intent carries a PendingIntent that reloads this playlist,
                            // so the service can restore it when the download finishes.
                            Intent plIntent = Audio503237_PlaylistManager.createLoadIntent(this, "Audio503237_playlist.json");
                            intent.putExtra("com.calvelor.axc.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), plIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, nextRequest, intent, 0);
                            if (autoplayIntent != null) {
                                // A bound cache service is called directly. Otherwise a DOWNLOAD
                                // intent starts the service, carrying the same autoplay
                                // PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(url, false, true, autoplayIntent);
                                } else {
                                    Intent dlIntent = new Intent("com.calvelor.axc.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    dlIntent.putExtra("com.calvelor.axc.extra.FROM_URI", url);
                                    dlIntent.putExtra("com.calvelor.axc.extra.AUTOPLAY", true);
                                    dlIntent.putExtra("com.calvelor.axc.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(dlIntent);
                                }
                                trackAnalytics = true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.calvelor.axc.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.calvelor.axc.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.calvelor.axc.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.downloadFile(audioItem.url);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(index);
                trackAnalytics = true;
                break;
            case 16:
                if (audioService != null && playlist != null) {
                    boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Pause, stop and rewind act only when the service holds this playlist and the
                    // index is its current track.
                    boolean canPlay = isSame && playlist.isCurrentIndex(index);
                    if (canPlay) {
                        audioService.startSource = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean canPlay = isSame && playlist.isCurrentIndex(index);
                    if (canPlay) {
                        audioService.startSource = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean canPlay = isSame && playlist.isCurrentIndex(index);
                    boolean refresh = false;
                    if (canPlay) {
                        audioService.startSource = 0;
                        audioService.setAutoPlay(false);
                        // Rewinding the current track seeks to zero and resets its stored
                        // progress. For another track only the stored cache progress is reset,
                        // which needs the cache service. The list is redrawn when something
                        // changed.
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUrl(index), 0);
                        }
                        refresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUrl(index), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.calvelor.axc.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.calvelor.axc.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCached(audioItem.url);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        if (trackAnalytics) {
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                Intent start = new Intent("com.calvelor.axc.audio.action.START", null, this, AudioService.class);
                start.putExtra("com.calvelor.axc.extra.PLAYER_TYPE", 0);
                bindService(start, playerConnection, BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            bindService(new Intent("com.calvelor.axc.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
            // The flag is set immediately rather than in the connection callback, so a second
            // onStart cannot bind again and onStop will unbind either way.
            cacheBound = true;
        }
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.calvelor.axc.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.calvelor.axc.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.calvelor.axc.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.calvelor.axc.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.calvelor.axc.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.calvelor.axc.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.calvelor.axc.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter pmFilter = new IntentFilter("com.calvelor.axc.Audio503237.PlaylistManager.broadcast.PLAYLIST_LOADED");
            pmFilter.addAction("com.calvelor.axc.Audio503237.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            pmFilter.addAction("com.calvelor.axc.Audio503237.PlaylistManager.broadcast.PLAYLIST_SAVED");
            pmFilter.addAction("com.calvelor.axc.Audio503237.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            pmFilter.addAction("com.calvelor.axc.Audio503237.PlaylistManager.broadcast.ERROR");
            pmFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, pmFilter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.calvelor.axc.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.calvelor.axc.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addAction("com.calvelor.axc.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.calvelor.axc.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.calvelor.axc.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
        }
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio503237_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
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
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int itemId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId;
                switch (mode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = repeatMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause, so restoreListPosition can return to it.
        saveListPosition();
        configChanging = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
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
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * With the menu item present, its action view is expanded now. Otherwise the request is
     * remembered in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        boolean startWhenReady = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        }
        startProgressWhenReady = startWhenReady;
    }

    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Playlist.ShuffleMode shuffle;
        Playlist.RepeatMode repeat;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                String text = "";
                AudioItem currentItem = null;
                if (audioService != null && audioService.isTrackLoaded()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.url;
                    }
                } else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            currentItem = playlist.getCurrentItem();
                            text = describeItem(currentItem);
                        }
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppSettings.getAppName(this, appNameId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                break;
            case R.id.shuffle_mode_on:
                shuffle = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffle, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffle, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeat = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeat, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                handled = false;
                break;
        }
        if (handled || super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    /**
     * LOADED and EXPANDED both adopt the manager's playlist, keep the current modes, align it with
     * the service and redraw the list. LOADED also saves the playlist, redraws the controls and
     * resumes blinking. NOT_LOADED falls back to expanding. An ERROR with ERROR_EXPANDING stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.calvelor.axc.Audio503237.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds the same playlist as the old local one.
                boolean wasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before the playlist is replaced because their fallbacks
                // consult the current playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio503237_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startSource = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) blinker.start();
                        }
                    }
                }
            } else if ("com.calvelor.axc.Audio503237.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.calvelor.axc.Audio503237.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio503237_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startSource = 0;
                    }
                }
                hideRefreshItem();
            } else if ("com.calvelor.axc.Audio503237.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.calvelor.axc.Audio503237.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.calvelor.axc.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The STATUS extra must name a PlaylistStatus constant; valueOf throws
                    // otherwise.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.calvelor.axc.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.calvelor.axc.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * All player broadcasts are ignored while the service holds another playlist, so playback from
     * elsewhere leaves this screen's controls alone. Any state change also redraws the list so row
     * states follow the player.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) return;

            if ("com.calvelor.axc.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.calvelor.axc.extra.STATE");
                intent.getIntExtra("com.calvelor.axc.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws otherwise.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch(state) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop a real title is blanked; an absent title or the no_track text is
                        // left as it is.
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                        } else {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused keeps the pause position visible but blinking; Playing goes
                        // through refreshPlaybackUi, which restarts the progress poller.
                        if (blinker != null) blinker.start();
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.calvelor.axc.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.calvelor.axc.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.calvelor.axc.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.calvelor.axc.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped and a real title is
                // showing, new text blanks the title instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.calvelor.axc.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.calvelor.axc.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.calvelor.axc.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Every cache broadcast cancels any running reconciliation and starts a new one, so only the
     * latest cache state is applied.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio503237.this;
            cacheTask.execute();
        }
    }

    /**
     * Background pass that reconciles each playlist item's cache entry with the files on disk, the
     * cache settings and the player state. It returns whether any entry changed so the list should
     * be redrawn.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio503237 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] parameters) {

            // The playlist and service references are read once at the start, so replacements
            // during the pass do not affect it.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean reloadList = false;

            if (playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = NetworkPrefs.canUseCache();
                boolean autoDownload = NetworkPrefs.canDownload();
                if (audioService != null) {

                    boolean isPlaylistSame = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentTrack;
                    // When the service is on another playlist, AudioItem.empty() stands as the
                    // current track.
                    if (isPlaylistSame) {
                        currentTrack = audioService.getCurrentItem();
                    } else {
                        currentTrack = AudioItem.empty();
                    }

                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) break;
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrentTrack = item.isSameTrack(currentTrack);
                            // A downloaded entry whose file is gone, or whose cache is disabled,
                            // loses its flag. An entry in DOWNLOADED state without the flag gains
                            // it if the file exists, or drops to NONE otherwise.
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cItem = activity.audioCacheService.getCacheItem(url);
                                if (cItem.downloaded) {
                                    if (!(cacheEnabled && activity.hasCachedFile(url))) {
                                        activity.audioCacheService.setFlagged(url, false);
                                        reloadList = true;
                                    }
                                } else if (cItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.hasCachedFile(url)) {
                                        activity.audioCacheService.setFlagged(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    reloadList = true;
                                }

                                CacheItem.CacheState state = cItem.state;
                                // QUEUED entries start downloading only when auto-download is
                                // allowed and the item can be cached. Otherwise an entry marked
                                // PLAYING or STREAMING that is no longer the service's current
                                // track is set to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.url);
                                    }
                                } else {
                                    if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                        if (!isPlaylistSame || !isCurrentTrack) {
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                            reloadList = true;
                                        }
                                    }
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the service; a stopped service leaves it unchanged.
                            if (isPlaylistSame && isCurrentTrack) {
                                CacheItem.CacheState state = null;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                if (state != null) {
                                    activity.audioCacheService.setStatus(url, state);
                                    reloadList = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the file reconciliation runs, with no playback
                    // states.
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) break;
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cItem = activity.audioCacheService.getCacheItem(url);
                                if (cItem.downloaded) {
                                    if (!(cacheEnabled && activity.hasCachedFile(url))) {
                                        activity.audioCacheService.setFlagged(url, false);
                                        reloadList = true;
                                    }
                                } else if (cItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.hasCachedFile(url)) {
                                        activity.audioCacheService.setFlagged(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    reloadList = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return reloadList;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean reloadList = (Boolean) result;
            if (isCancelled()) {
            } else {
                if (reloadList && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startSource = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.calvelor.axc.extra.TRACK_INDEX", index);
                    intent.putExtra("com.calvelor.axc.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                boolean isSame = isCurrentPlaylistPlaying();
                if (isSame) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                boolean isSame = isCurrentPlaylistPlaying();
                if (isSame) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch(mode) {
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

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio503237_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The manager's current playlist is set before the SAVE intent is sent, so the manager has
     * this playlist when it handles the save.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.calvelor.axc.Audio503237.PlaylistManager.action.SAVE", null, this, Audio503237_PlaylistManager.class);
        intent.putExtra("com.calvelor.axc.PlaylistManager.extra.FILENAME", "Audio503237_playlist.json");
        Audio503237_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

}
