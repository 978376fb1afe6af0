/*
 * Shows an audiobook player screen for one book. The arguments supply the book's details, and the
 * track list comes either from a local Realm cache or from AsyncTaskHelper, which fetches and
 * parses the book page; setupPlaylistManager then hands the tracks to the PlaylistManager held by
 * the application. Player events arrive twice, as PlaylistListener and ProgressListener callbacks
 * and as "PlayOrPause" broadcasts, and both paths change the controls only while oldTitle equals
 * newTitle, that is, while the manager holds this screen's book. Per-book state lives in default
 * SharedPreferences under bookFolder plus a suffix such as "_songPosit", "_songDur", "_songList",
 * "_speed", "_favorite" or "_reading". A single-thread scheduler posts updateProgress through
 * mHandler once a second to run the sleep-timer countdown, and a panel (downloadView) lists the
 * tracks for download through the shared DownloadTracker.
 */
package com.calvinix.app.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.calvinix.app.MainActivity;
import com.calvinix.app.MainApp;
import com.calvinix.app.R;
import com.calvinix.app.adapter.SongAdapter;
import com.calvinix.app.adapter.SpinAdapter;
import com.calvinix.app.data.MediaItem;
import com.calvinix.app.data.Samples;
import com.calvinix.app.helper.DialoNote;
import com.calvinix.app.helper.DownloadTracker;
import com.calvinix.app.helper.Navigator;
import com.calvinix.app.helper.Util;
import com.calvinix.app.manager.PlaylistManager;
import com.calvinix.app.model.Playsong;
import com.calvinix.app.model.Serial;
import com.calvinix.app.model.Song;
import com.calvinix.app.model.book;
import com.calvinix.app.playlistcore.data.MediaProgress;
import com.calvinix.app.playlistcore.data.PlaybackState;
import com.calvinix.app.playlistcore.data.PlaylistItemChange;
import com.calvinix.app.playlistcore.listener.PlaylistListener;
import com.calvinix.app.playlistcore.listener.ProgressListener;
import com.calvinix.app.service.BackupAgent;
import com.calvinix.app.service.BookDownloadService;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.crashlytics.android.Crashlytics;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmList;
import io.realm.RealmResults;

import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.internal.http2.ConnectionShutdownException;

import org.json.JSONArray;
import org.jsoup.HttpStatusException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * The fragment is its own download, playlist and progress listener. Download callbacks are
 * attached from onStart to onStop, player callbacks from onResume to onPause, and a player-event
 * broadcast receiver from onCreateView to onDestroyView.
 */
public class AudioPlayerTestNew extends Fragment implements DownloadTracker.Listener, PlaylistListener<MediaItem>, ProgressListener {


    /**
     * setupPlaylistManager writes this tag into the shared manager with setId. When the manager
     * already carries it, setupPlaylistManager compares titles to decide whether to replace the
     * loaded list or leave it alone.
     */
    private static final int PLAYLIST_ID = 4;
    /**
     * Shared by every instance. formatMs empties this builder, and the formatter then appends into
     * it, so each returned string is the builder's whole content for that one call.
     */
    private static final StringBuilder formatBuilder = new StringBuilder();
    /**
     * The default locale is read once, when the class loads, so a later locale change does not
     * alter the digit formatting used here.
     */
    @SuppressLint("ConstantLocale")
    private static final Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());
    /**
     * The host activity, set in onCreateView. It is the Context for toasts, resources, system
     * services, Realm and the fragment manager.
     */
    FragmentActivity content;
    PlaylistManager playlistManager;
    private RecyclerAdapterDownload sampleAdapter;
    /**
     * True from restartLoading until doneLoading. onProgressUpdated ends the loading state on its
     * own when a position above 0 arrives while this is still set.
     */
    private Boolean loading = false;
    /**
     * Set by AsyncTaskHelper when a parsed series entry has a link, or when series arrays were
     * passed in. onPostExecute shows the series list only when this is true.
     */
    private Boolean seriesHasLinks = false;
    /**
     * 1 while this fragment is registered as playlist and progress listener, 0 otherwise.
     * onResume, onPause, onDestroyView and setupPlaylistManager keep it in step with the
     * registrations, so a second registration is avoided.
     */
    private int listenersRegistered = 0;
    /**
     * True when the caller supplied the series list itself. In that case neither the Realm cache
     * nor the page parse fills arrayTitle and arrayHref.
     */
    private Boolean seriesFromCaller = false;
    /**
     * Per-book key prefix for every preference this screen reads or writes. retrieveExtras derives
     * it from the id, the cover URL or the href, and onPostExecute derives it again after the page
     * parse.
     */
    private String bookFolder;
    /**
     * Total play time text shown in timefull. It comes from the "time" argument or, on series
     * pages, is parsed from the page.
     */
    private String fullPlayTime = "";
    /**
     * Set to 1 after onCreateView restores the seek bar from saved values. SeekBarChanged then
     * skips one progress callback and sets it back to 0.
     */
    private int saveSeekbar = 0;
    private SharedPreferences sPref;
    /**
     * Index into songList of the chosen track. It is restored from "<bookFolder>_songList" and
     * handed to the manager as the start position.
     */
    int selectedPosition = 0;
    /**
     * True while a sleep-timer span is selected. Every seek, skip and play/pause tap checks it
     * before calling restartTimer.
     */
    private Boolean timerOpen = false;
    /**
     * Milliseconds left on the displayed countdown. 0 means the next tick must start the countdown
     * from timerLength and tell the player.
     */
    private long timerRemaining = 0L;
    private String http = "";
    private String deklamator = "";
    private String deklamatorUrl = "";
    private String deklamator2 = "";
    private String deklamator2Url = "";
    private String razdel = "";
    private String autor = "";
    private String autorUrl = "";
    private String autor2 = "";
    private String autor2Url = "";
    private String title = "";
    /**
     * oldTitle names the book the shared manager last loaded, from "saved_text" or the manager's
     * current item; newTitle names the book this screen shows. Every event handler and control
     * compares the two, so another book's playback does not drive these views.
     */
    String oldTitle = "";
    String newTitle = "";
    private String kratkoe = "";
    private String urlImage = "";
    private String urlRazdel = "";
    private String error = "";
    /**
     * 0 before a saved track index was looked up, 1 once it was read from preferences, and 2 once
     * it was handed to the manager.
     */
    private int savedTrackState = 0;
    /**
     * 0 before a saved position was looked up, 1 when one was read but not yet applied, and 2
     * after the PLAYING handler seeked to it.
     */
    private int savedPositionState = 0;
    /**
     * Count text stored with the cached book through setCountPlus. A leading "+" is stripped, and
     * on series pages a "k" is expanded to "000" before it is stored.
     */
    private String plus = "0";
    /**
     * Step of the sleep-timer cycle, from 0 to 9. Each tap on the timer row advances it and picks
     * the next timerLength.
     */
    private int time = 0;
    private TextView textViewLoadnewPlayer;
    /**
     * True when the user picked a track from the playlist spinner or the download panel.
     * startPlayback then starts that track at 0 instead of resuming at currentProgress;
     * setupPlaylistManager clears it when it applies saved state.
     */
    boolean playlistClicked = false;
    private String id = "";
    /**
     * From the "bookseria" argument. It selects which extras retrieveExtras reads, and it makes
     * AsyncTaskHelper parse authors, narrators, category, duration and cover from the page.
     */
    private Boolean bookSeria = false;
    /**
     * Chosen sleep-timer span in ms; 0 means no timer.
     */
    private long timerLength = 0L;
    /**
     * Playback speed factor from the speed spinner or the saved "<bookFolder>_speed"; 1 means
     * normal speed.
     */
    private float speed = 1f;
    private RelativeLayout downloadView;
    /**
     * Series entries as two parallel lists, with title and href at the same index. A title row
     * without a link has an empty href.
     */
    private ArrayList<String> arrayTitle;
    private ArrayList<String> arrayHref;
    private Spinner spinnerSpeed;
    private Spinner spinnerPlaylist;
    /**
     * Whether the player is playing this book, set from PLAYING, PAUSED and STOPPED events and
     * from the first duration update. Speed changes and the timer countdown depend on it.
     */
    private boolean isPlaying = false;
    /**
     * Position in ms, taken from progress updates or from the saved "_songPosit". The 30-second
     * buttons and startPlayback read it.
     */
    private long currentProgress = 0;
    /**
     * Duration in ms of the current track, taken from the first progress update with a positive
     * duration after an item change.
     */
    private long currentduration = 0;
    /**
     * Whether the manager reports a next or a previous track. loadCompleted uses them to show or
     * hide the skip buttons for this book.
     */
    private boolean hasnext = false;
    private boolean hasprev = false;
    private ImageButton playPauseButton;
    private ImageButton nextButton;
    private ImageButton previousButton;
    private ImageButton button30secNext;
    private ImageButton button30secPrev;
    private TextView subtitleTextView;
    private TextView textTimer;
    private TextView bookRazdel;
    private TextView opisani;
    private ImageButton timebutton;
    /**
     * Realm-side copy of the track list. AsyncTaskHelper fills it alongside songList so that
     * onPostExecute can store it with the cached book; the Realm read path replaces it with the
     * cached list.
     */
    private RealmList<Playsong> playsongs;
    /**
     * Series entries in Realm form, stored with the cached book.
     */
    private RealmList<Serial> serials;
    private RealmConfiguration myConfig;
    private AlertDialog.Builder dialogBuilder;
    private AlertDialog infoDialog;
    /**
     * Track list that feeds the playlist spinner, the download panel, the bulk download tasks and
     * setupPlaylistManager.
     */
    ArrayList<Song> songList;
    private Spinner listSeria;
    private DownloadTracker downloadTracker;
    private FragmentManager fragmentManager;
    private RelativeLayout gifImageView;
    private TextView numberProgressBar;
    private TextView bookDeklam1;
    private TextView bookAutor1;
    private TextView textSpeed;
    private TextView timefull;
    private LinearLayout linertop;

    private RequestManager glide;
    private ImageView artworkView;
    private TextView currentPositionView;
    private TextView durationView;
    private SeekBar seekBar;
    /**
     * True while the user drags the seek bar. onProgressUpdated then leaves the bar and the
     * position text alone, so the drag is not overwritten.
     */
    private boolean userInteracting;

    /**
     * Set on each item change, so that the next progress update with a positive duration resets
     * the seek bar maximum once.
     */
    private boolean shouldSetDuration;
    /**
     * Handle of the repeating tick, kept so that stopSeekbarUpdate can cancel it.
     */
    private ScheduledFuture<?> mScheduleFuture;
    /**
     * Tick body. Despite the seek bar naming, updateProgress handles only the sleep-timer
     * countdown.
     */
    private final Runnable mUpdateProgressTask = () -> updateProgress();

    /**
     * The {@link ScheduledExecutorService} used to schedule UI updates on the
     * progress bar.
     */
    private final ScheduledExecutorService mExecutorService = Executors.newSingleThreadScheduledExecutor();
    /**
     * Created without a looper argument, so it posts to the looper of the thread that constructs
     * the fragment. Every tick from the scheduler thread is handed over here before it touches
     * views.
     */
    private final Handler mHandler = new Handler();
    /**
     * Text of the "blockbook" preference. A narrator, author or title found inside it blocks this
     * book.
     */
    private String blockbook = "";
    /**
     * Set in onCreateView when a name or the title appears in blockbook. It stops both loading and
     * playing.
     */
    private Boolean bookBlocked = false;
    /**
     * From the "savespeed" preference. It enables saving and restoring the speed for each book.
     */
    private Boolean savespeed = false;
    /**
     * 0 until the saved speed has been sent on a PLAYING event of this instance, then 1.
     */
    private int savedSpeedApplied = 0;
    /**
     * Favorite toggle. Its tag, "YES" or "NO", holds the state between taps and matches whether
     * "<bookFolder>_favorite" exists.
     */
    private ImageButton forward;
    /**
     * Registered for "PlayOrPause" broadcasts in onCreateView and unregistered in onDestroyView.
     * The "status" extra drives the same view changes as the matching cases of
     * onPlaybackStateChanged.
     */
    private final BroadcastReceiver broadCastNewMessage = new BroadcastReceiver() {
        @SuppressLint("SetTextI18n")
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra("status");
            switch (status) {
                case "play":
                    // Events describe whatever the shared manager is playing, so the controls
                    // change only when that is this screen's book.
                    if (oldTitle.equals(newTitle)) {
                        doneLoading(true);
                        isPlaying = true;
                    }
                    break;
                case "preparing": {
                    if (oldTitle.equals(newTitle)) {
                        restartLoading();
                    }
                    break;
                }
                // A new track. shouldSetDuration makes the next progress update reset the seek bar
                // maximum. The subtitle comes from the manager's item change or, when there is
                // none, from songList.
                case "itemchange":
                    if (oldTitle.equals(newTitle)) {
                        shouldSetDuration = true;
                        if (playlistManager != null) {
                            PlaylistItemChange<MediaItem> itemChange = playlistManager.getCurrentItemChange();
                            if (itemChange != null) {
                                onPlaylistItemChanged(itemChange.getCurrentItem(), itemChange.getHasNext(), itemChange.getHasPrevious());
                            } else {
                                // The fallback subtitle is the track title with its 1-based number
                                // and the list size, so selectedPosition 2 in a 10-track list
                                // shows number 3 of 10. An index outside songList throws inside
                                // the try and leaves the text unchanged.
                                if (songList != null && songList.size() > 0) {
                                    try {
                                        subtitleTextView.setText(songList.get(selectedPosition).getTitle() + " (" + (selectedPosition + 1) + " из " + songList.size() + ")");
                                    } catch (Exception ignore) {
                                    }
                                }
                            }
                        } else {
                            if (songList != null && songList.size() > 0) {
                                try {
                                    subtitleTextView.setText(songList.get(selectedPosition).getTitle() + " (" + (selectedPosition + 1) + " из " + songList.size() + ")");
                                } catch (Exception ignore) {
                                }
                            }
                        }
                    }
                    break;
                // Unlike the other statuses, this one is handled whatever book is loaded. A red
                // centred toast is shown, and the current item's progress is saved under that
                // item's own folder rather than this screen's bookFolder.
                case "error":
                    try {
                        Toast toast = Toast.makeText(content, "Проверьте настройки интернета для плеера!", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        try {
                            TextView v = toast.getView().findViewById(android.R.id.message);
                            if (v != null) {
                                v.setTextColor(Color.RED);
                            }
                        } catch (Exception ignored) {
                        }
                        toast.show();
                    } catch (Exception ignored) {
                    }
                    // Saving under the playing item's folder keeps each book's resume point
                    // separate, even when the item belongs to another book.
                    if (sPref != null && playlistManager != null && playlistManager.getCurrentItem() != null) {
                        String folder = playlistManager.getCurrentItem().getBookFolder();
                        if (folder != null && !folder.isEmpty()) {
                            MediaItem mediaExplorerItem = null;
                            try {
                                mediaExplorerItem = playlistManager.getCurrentItem();
                            } catch (Exception ignored) {
                            }
                            if (mediaExplorerItem != null) {
                                try {
                                    sPref.edit().putString("saved_text", mediaExplorerItem.getTitle()).apply();
                                } catch (Exception ignored) {
                                }
                            }
                            long lastPosition = 0;
                            try {
                                lastPosition = playlistManager.getCurrentProgress().getPosition();
                            } catch (Exception ignored) {
                            }
                            // Only positive readings are stored, so a 0 reported before playback
                            // starts does not overwrite an earlier resume point. The long is cast
                            // to int; a position of 125_000 ms is stored as 125000.
                            if (lastPosition > 0) {
                                try {
                                    sPref.edit().putInt(folder + "_songPosit", (int) lastPosition).apply();
                                } catch (Exception ignored) {
                                }
                            }
                            long songDuration = 0;
                            try {
                                songDuration = playlistManager.getCurrentProgress().getDuration();
                            } catch (Exception ignored) {
                            }
                            // The duration follows the same rule: a zero or unknown duration
                            // leaves the stored "_songDur" unchanged.
                            if (songDuration > 0) {
                                try {
                                    sPref.edit().putInt(folder + "_songDur", (int) songDuration).apply();
                                } catch (Exception ignored) {
                                }
                            }
                            try {
                                // The track index is written even when position and duration were
                                // not, so the next load opens the same track.
                                sPref.edit().putInt(folder + "_songList", playlistManager.getCurrentPosition()).apply();
                            } catch (Exception ignored) {
                            }
                        }
                    }
                    break;
                // Retrieving, preparing and seeking all hide the controls behind the loading text
                // until a later PLAYING, PAUSED or STOPPED event, or a moving position.
                case "retrieving":
                    if (oldTitle.equals(newTitle)) {
                        restartLoading();
                    }
                    break;
                case "seeking":
                    if (oldTitle.equals(newTitle)) {
                        restartLoading();
                    }
                    break;
                // Pause is saved the same way as in the error case, but only for this screen's
                // book. The loading view then ends with the play image shown.
                case "pause":
                    if (oldTitle.equals(newTitle)) {
                        isPlaying = false;

                        if (sPref != null && playlistManager != null && playlistManager.getCurrentItem() != null) {
                            String folder = playlistManager.getCurrentItem().getBookFolder();
                            if (folder != null && !folder.isEmpty()) {
                                MediaItem mediaExplorerItem = null;
                                try {
                                    mediaExplorerItem = playlistManager.getCurrentItem();
                                } catch (Exception ignored) {
                                }
                                if (mediaExplorerItem != null) {
                                    try {
                                        sPref.edit().putString("saved_text", mediaExplorerItem.getTitle()).apply();
                                    } catch (Exception ignored) {
                                    }
                                }
                                long lastPosition = 0;
                                try {
                                    lastPosition = playlistManager.getCurrentProgress().getPosition();
                                } catch (Exception ignored) {
                                }
                                if (lastPosition > 0) {
                                    try {
                                        sPref.edit().putInt(folder + "_songPosit", (int) lastPosition).apply();
                                    } catch (Exception ignored) {
                                    }
                                }
                                long songDuration = 0;
                                try {
                                    songDuration = playlistManager.getCurrentProgress().getDuration();
                                } catch (Exception ignored) {
                                }
                                if (songDuration > 0) {
                                    try {
                                        sPref.edit().putInt(folder + "_songDur", (int) songDuration).apply();
                                    } catch (Exception ignored) {
                                    }
                                }
                                try {
                                    sPref.edit().putInt(folder + "_songList", playlistManager.getCurrentPosition()).apply();
                                } catch (Exception ignored) {
                                }
                            }
                        }

                        doneLoading(false);
                    }
                    break;
                // Stop is handled like pause: isPlaying is cleared, the progress is saved under
                // the item's folder, and the play image is shown.
                case "stop":
                    if (oldTitle.equals(newTitle)) {
                        isPlaying = false;

                        if (sPref != null && playlistManager != null && playlistManager.getCurrentItem() != null) {
                            String folder = playlistManager.getCurrentItem().getBookFolder();
                            if (folder != null && !folder.isEmpty()) {
                                MediaItem mediaExplorerItem = null;
                                try {
                                    mediaExplorerItem = playlistManager.getCurrentItem();
                                } catch (Exception ignored) {
                                }
                                if (mediaExplorerItem != null) {
                                    try {
                                        sPref.edit().putString("saved_text", mediaExplorerItem.getTitle()).apply();
                                    } catch (Exception ignored) {
                                    }
                                }
                                long lastPosition = 0;
                                try {
                                    lastPosition = playlistManager.getCurrentProgress().getPosition();
                                } catch (Exception ignored) {
                                }
                                if (lastPosition > 0) {
                                    try {
                                        sPref.edit().putInt(folder + "_songPosit", (int) lastPosition).apply();
                                    } catch (Exception ignored) {
                                    }
                                }
                                long songDuration = 0;
                                try {
                                    songDuration = playlistManager.getCurrentProgress().getDuration();
                                } catch (Exception ignored) {
                                }
                                if (songDuration > 0) {
                                    try {
                                        sPref.edit().putInt(folder + "_songDur", (int) songDuration).apply();
                                    } catch (Exception ignored) {
                                    }
                                }
                                try {
                                    sPref.edit().putInt(folder + "_songList", playlistManager.getCurrentPosition()).apply();
                                } catch (Exception ignored) {
                                }
                            }
                        }

                        doneLoading(false);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Restarts the countdown: the full timerLength is shown again, and timerRemaining 0 makes the next tick
     * resend it to the player. Every seek, skip and play/pause tap while the timer is on goes
     * through here, so any user action restores the full period.
     */
    private void restartTimer() {
        // timerLength 0 means no span is chosen, so there is nothing to restart.
        if (timerLength != 0) {
            // formatElapsedTime takes seconds, so 600_000 ms becomes 600 s and is shown as
            // "10:00".
            String text2 = content.getResources().getString(R.string.shutdownPlayer) + " " + (DateUtils.formatElapsedTime(timerLength / 1000));
            textTimer.setText(text2);
            timerRemaining = 0L;
            if (playlistManager != null && playlistManager.getAudioApi() != null) {
                // Cancelling the player's own timer lets the next tick's changeTimer call start a
                // fresh full period.
                playlistManager.getAudioApi().cancelTimer();
            }
        }
    }

    /**
     * Relative paths starting with "/" get the fixed site origin prepended, with "//" collapsed to
     * "/". Addresses starting with "http", and anything else, come back trimmed but otherwise
     * unchanged.
     */
    private String changeUrl(String income) {
        String url = income.trim();
        if (!url.startsWith("http")) {
            if (url.startsWith("/") && !url.startsWith("//")) {
                url = "https://m.knigavuhe.ru" + url;
            } else if (url.startsWith("//")) {
                url = "https://m.knigavuhe.ru" + url.replace("//", "/");
            }
        }
        return url;
    }

    /**
     * Opens the speed list only while this fragment records the player as playing. Otherwise a red
     * toast is shown, and the spinner returns to index 0, the label entry that onItemSelected
     * ignores.
     */
    private void clickSpeed() {
        if (isPlaying && playlistManager != null && playlistManager.getAudioApi() != null) {
            try {
                spinnerSpeed.performClick();
            } catch (Exception ignore) {
            }
        } else {
            Toast toast = Toast.makeText(content, "Сначала нажмите плей!", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            try {
                TextView v = toast.getView().findViewById(android.R.id.message);
                if (v != null) {
                    v.setTextColor(Color.RED);
                }
            } catch (Exception ignored) {
            }
            toast.show();
            spinnerSpeed.setSelection(0);
        }
    }

    /**
     * Ends the loading state. The control buttons come back, and the play or pause image is set,
     * which also reschedules the timer tick.
     */
    private void doneLoading(boolean isplaying) {
        loading = false;
        loadCompleted();
        updatePlayPauseImage(isplaying);
    }

    /**
     * Example: 3_725_000 ms gives hour 1, minute 2 and second 5, so "1:02:05"; 125_000 ms gives
     * "02:05". Hours are taken modulo 24, so 90_000_000 ms (25 h) shows "1:00:00". A negative
     * value shows "--:--".
     */
    private static String formatMs(long ms) {
        if (ms < 0) {
            return "--:--";
        }
        long second = (ms % 60_000L) / 1000L;
        long minute = (ms % 3_600_000L) / 60_000L;
        long hour = (ms % 86_400_000L) / 3_600_000L;
        try {
            // Clearing first is required because the formatter appends to the shared builder;
            // without it each result would also carry all the earlier ones.
            formatBuilder.setLength(0);
            if (hour > 0) {
                return formatter.format("%d:%02d:%02d", hour, minute, second).toString();
            }
        } catch (Exception ignored) {

        }
        // Reached for any time under one hour, and also when the hour branch threw.
        return formatter.format("%02d:%02d", minute, second).toString();
    }

    /**
     * Must run after the views are bound, because setupListeners attaches to the seek bar and
     * buttons. It also creates the Glide request manager that the cover load in onCreateView uses.
     */
    private void init() {
        setupListeners();
        glide = Glide.with(this);
    }

    /**
     * For this screen's book the skip buttons follow hasprev and hasnext. Otherwise both stay
     * visible, because those flags describe another book's list. INVISIBLE keeps their layout
     * space, so the button row does not shift.
     */
    private void loadCompleted() {
        textViewLoadnewPlayer.setVisibility(View.GONE);
        if (oldTitle.equals(newTitle)) {
            if (hasprev) {
                previousButton.setVisibility(View.VISIBLE);
            } else {
                previousButton.setVisibility(View.INVISIBLE);
            }
        } else {
            previousButton.setVisibility(View.VISIBLE);
        }
        playPauseButton.setVisibility(View.VISIBLE);
        if (oldTitle.equals(newTitle)) {
            if (hasnext) {
                nextButton.setVisibility(View.VISIBLE);
            } else {
                nextButton.setVisibility(View.INVISIBLE);
            }
        } else {
            nextButton.setVisibility(View.VISIBLE);
        }
        button30secPrev.setVisibility(View.VISIBLE);
        button30secNext.setVisibility(View.VISIBLE);
    }

    /**
     * The download name is the book title with the track title in parentheses, e.g. "Book(Part
     * 1)". removedAll uses the same toggleDownload call for tracks that are already downloaded.
     */
    private void onSampleDownloadButtonClicked(Song forsong) {
        Uri url = Uri.parse(forsong.getUrlBook());
        downloadTracker.toggleDownload(title+"("+forsong.getTitle()+")", url, "mp3");
    }

    /**
     * Hides every playback control and shows the loading text until doneLoading runs.
     */
    private void restartLoading() {
        loading = true;
        textViewLoadnewPlayer.setVisibility(View.VISIBLE);
        playPauseButton.setVisibility(View.INVISIBLE);
        previousButton.setVisibility(View.INVISIBLE);
        nextButton.setVisibility(View.INVISIBLE);
        button30secNext.setVisibility(View.INVISIBLE);
        button30secPrev.setVisibility(View.INVISIBLE);
    }

    /**
     * Copies the arguments into fields. Each read is wrapped separately, so one bad entry does not
     * stop the others. The series branch reads fewer extras, because AsyncTaskHelper parses the rest
     * from the page.
     */
    private void retrieveExtras() {
        Bundle arg = getArguments();
        if (arg != null) {
            try {
                // Bundle.getBoolean returns false for a missing key, so the catch only covers a
                // lookup that throws.
                seriesFromCaller = arg.getBoolean("cykly");
            } catch (Exception ignore) {
                seriesFromCaller = false;
            }
            try {
                id = arg.getString("id");
            } catch (Exception ignore) {
            }
            try {
                arrayHref = arg.getStringArrayList("arrayHref");
            } catch (Exception ignore) {
            }
            try {
                arrayTitle = arg.getStringArrayList("arrayTitle");
            } catch (Exception ignore) {
            }
            try {
                bookSeria = arg.getBoolean("bookseria");
            } catch (Exception ignore) {
            }
            // Non-series books carry all their display details in the arguments, so nothing more
            // has to be parsed from the page.
            if (!bookSeria) {
                try {
                    http = arg.getString("href");
                } catch (Exception ignore) {
                }
                try {
                    urlImage = arg.getString("urlimage");
                } catch (Exception ignore) {
                }

                // bookFolder comes from the first usable source. The first is the id. Next is the
                // text between "/covers/" and the last "/" of the cover URL, with "book" in front,
                // so ".../covers/123/a.jpg" gives "book123". Last is the href, with the fixed book
                // prefix removed if present.
                if (id != null && !id.isEmpty()) {
                    bookFolder = id;
                } else if (urlImage != null && !urlImage.isEmpty() && urlImage.startsWith("http")) {
                    id = "book" + urlImage.substring(urlImage.indexOf("/covers/") + 8, urlImage.lastIndexOf("/")).trim();
                    if (!id.isEmpty()) {
                        bookFolder = id;
                    }
                } else if (http != null && !http.isEmpty()) {
                    if (http.startsWith("https://m.knigavuhe.ru/book/")) {
                        bookFolder = http.replace("https://m.knigavuhe.ru/book/", "");
                    } else {
                        bookFolder = http;
                    }
                }
                try {
                    title = arg.getString("title");
                } catch (Exception ignore) {
                }
                if (title != null) {
                    // (char) 8220 is the left double quotation mark, so only the quoted part is
                    // kept: a title like Cycle “Name” becomes Name. When only the closing mark is
                    // present, indexOf gives -1, the start is 0, and just the final character is
                    // dropped.
                    if (title.endsWith("”") || title.contains("“")) {
                        try {
                            title = title.substring(title.indexOf((char) 8220) + 1, title.length() - 1);
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                            Crashlytics.setString("BOOKPLAYLIST", title);
                        }
                    }
                    // An empty title falls back to bookFolder, so the screen and newTitle still
                    // have a name when a folder is known.
                    if (title.isEmpty()) title = bookFolder;
                    // newTitle is assigned only here and in the series branch below; nothing else
                    // in this class changes it afterwards.
                    newTitle = title;
                }
                try {
                    deklamator = arg.getString("deklamator");
                } catch (Exception ignore) {
                }
                try {
                    deklamator2 = arg.getString("deklamator2");
                } catch (Exception ignore) {
                }
                try {
                    deklamatorUrl = arg.getString("deklamator1Url");
                } catch (Exception ignore) {
                }
                try {
                    deklamator2Url = arg.getString("deklamator2Url");
                } catch (Exception ignore) {
                }
                try {
                    autor = arg.getString("autor");
                } catch (Exception ignore) {
                }
                try {
                    autor2 = arg.getString("autor2");
                } catch (Exception ignore) {
                }
                try {
                    autorUrl = arg.getString("autor1Url");
                } catch (Exception ignore) {
                }
                try {
                    autor2Url = arg.getString("autor2Url");
                } catch (Exception ignore) {
                }
                try {
                    fullPlayTime = arg.getString("time");
                } catch (Exception ignore) {
                }
                try {
                    urlRazdel = arg.getString("urlrazdel");
                } catch (Exception ignore) {
                }
                try {
                    plus = arg.getString("plus");
                } catch (Exception ignore) {
                }
                try {
                    kratkoe = arg.getString("kratkoe");
                } catch (Exception ignore) {
                }
                try {
                    razdel = arg.getString("razdel");
                } catch (Exception ignore) {
                }
            } else {
                try {
                    id = arg.getString("id");
                } catch (Exception ignore) {
                }

                try {
                    title = arg.getString("title");
                } catch (Exception ignore) {
                }
                try {
                    http = arg.getString("href");
                } catch (Exception ignore) {
                }
                try {
                    urlRazdel = arg.getString("urlrazdel");
                } catch (Exception ignore) {
                }
                try {
                    urlImage = arg.getString("urlimage");
                } catch (Exception ignore) {
                }

                try {
                    plus = arg.getString("plus");
                } catch (Exception ignore) {
                }
                // A leading plus sign is stripped, so "+12" becomes "12".
                if (plus != null && !plus.isEmpty() && plus.startsWith("+")) try {
                    plus = plus.substring(1, plus.length()).trim();
                } catch (Exception ignore) {
                }
                try {
                    kratkoe = arg.getString("kratkoe");
                } catch (Exception ignore) {
                }

                // Same folder derivation as the non-series branch: id first, then the cover path,
                // then the href.
                if (id != null && !id.isEmpty()) {
                    bookFolder = id;
                } else if (urlImage != null && !urlImage.isEmpty() && urlImage.startsWith("http")) {
                    id = "book" + urlImage.substring(urlImage.indexOf("/covers/") + 8, urlImage.lastIndexOf("/")).trim();
                    if (!id.isEmpty()) {
                        bookFolder = id;
                    }
                } else if (http != null && !http.isEmpty()) {
                    if (http.startsWith("https://m.knigavuhe.ru/book/")) {
                        bookFolder = http.replace("https://m.knigavuhe.ru/book/", "");
                    } else {
                        bookFolder = http;
                    }
                }
                try {
                    title = arg.getString("title");
                } catch (Exception ignore) {
                }
                // Same quotation-mark cleanup and empty-title fallback as the non-series branch,
                // and it also sets newTitle.
                if (title != null) {
                    if (title.endsWith("”") || title.contains("“")) {
                        try {
                            title = title.substring(title.indexOf((char) 8220) + 1, title.length() - 1);
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                            Crashlytics.setString("BOOKPLAYLIST", title);
                        }
                    }
                    if (title.isEmpty()) title = bookFolder;
                    newTitle = title;
                }
            }
        }
    }

    /**
     * Cancels the old tick first, so only one repeating task runs. The first tick comes after 100
     * ms and then one every 1000 ms. The shutdown check avoids the RejectedExecutionException that
     * scheduling would throw after onDestroy stopped the executor.
     */
    private void scheduleSeekbarUpdate() {
        stopSeekbarUpdate();
        if (!mExecutorService.isShutdown()) {
            mScheduleFuture = mExecutorService.scheduleAtFixedRate(
                    () -> mHandler.post(mUpdateProgressTask), 100, 1000, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * The seek bar works in milliseconds, so a 600_000 ms track gets maximum 600000 and the label
     * "10:00".
     */
    private void setDuration(long duration) {
        seekBar.setMax((int) duration);
        durationView.setText(formatMs(duration));
    }

    /**
     * Each control first checks downloadView: a tap while the download panel is open only closes
     * the panel and does nothing else.
     */
    private void setupListeners() {


        seekBar.setOnSeekBarChangeListener(new SeekBarChanged());

        previousButton.setOnClickListener(v -> {
            if (downloadView.getVisibility() == View.VISIBLE) {
                downloadView.setVisibility(View.GONE);
            } else if (oldTitle.equals(newTitle) && playlistManager != null && playlistManager.getCurrentItem() != null) {
                if (timerOpen) restartTimer();
                playlistManager.invokePrevious();
            }
        });

        playPauseButton.setOnClickListener(view -> {
            if (downloadView.getVisibility() == View.VISIBLE) {
                downloadView.setVisibility(View.GONE);
            }
            // bookBlocked is set from the "blockbook" preference in onCreateView. A blocked book never
            // reaches the player.
            if ((!bookBlocked)) {
                if (songList != null && songList.size() > 0) {
                    if (sPref != null) {
                        sPref.edit().putString("lastreadingtitle", title).apply();
                        sPref.edit().putString("lastreadinghttp", http).apply();

                        // The first time a book is played, its saved position is seeded with 1 ms.
                        // setupPlaylistManager then always finds "_songPosit" and sets savedPositionState
                        // to 1, so the first PLAYING event performs a seek.
                        if (!sPref.contains(bookFolder + "_songPosit")) {
                            sPref.edit().putInt(bookFolder + "_songPosit", 1).apply();
                        }


                    }
                    // There are three cases. If nothing is loaded, the saved state is reset and
                    // this book is loaded. If this book is loaded, play and pause toggle. If
                    // another book is loaded, this book replaces it.
                    if (playlistManager != null) {
                        if (playlistManager.getCurrentItem() == null) {
                            // Zeroing both states lets setupPlaylistManager read the saved track
                            // and position again for this load.
                            savedTrackState = 0;
                            savedPositionState = 0;

                            if (songList.size() > 0) {
                                // setupPlaylistManager's result tells startPlayback whether a list
                                // was just loaded, which makes playback start even if the track
                                // index did not change.
                                startPlayback(setupPlaylistManager());
                            } else {
                                Toast toast = Toast.makeText(content, "Плейлист не загружен!", Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                try {
                                    TextView v = toast.getView().findViewById(android.R.id.message);
                                    if (v != null) {
                                        v.setTextColor(Color.RED);
                                    }
                                } catch (Exception ignored) {
                                }
                                toast.show();
                            }
                        } else {
                            // Any tap while a timer runs restarts its full period before play or
                            // pause takes effect.
                            if (timerOpen) restartTimer();

                            if (oldTitle.equals(newTitle) && playlistManager != null && playlistManager.getCurrentItem() != null) {
                                playlistManager.invokePausePlay();
                            } else {
                                if (songList.size() > 0) {
                                    startPlayback(setupPlaylistManager());
                                } else {
                                    Toast toast = Toast.makeText(content, "Плейлист не загружен!", Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    try {
                                        TextView v = toast.getView().findViewById(android.R.id.message);
                                        if (v != null) {
                                            v.setTextColor(Color.RED);
                                        }
                                    } catch (Exception ignored) {
                                    }
                                    toast.show();
                                }
                            }
                        }
                    } else {
                        if (songList.size() > 0) {
                            startPlayback(setupPlaylistManager());
                        } else {
                            Toast toast = Toast.makeText(content, "Плейлист не загружен!", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            try {
                                TextView v = toast.getView().findViewById(android.R.id.message);
                                if (v != null) {
                                    v.setTextColor(Color.RED);
                                }
                            } catch (Exception ignored) {
                            }
                            toast.show();
                        }
                    }
                } else {
                    Toast toast = Toast.makeText(content, "Плейлист не загружен!", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    try {
                        TextView v = toast.getView().findViewById(android.R.id.message);
                        if (v != null) {
                            v.setTextColor(Color.RED);
                        }
                    } catch (Exception ignored) {
                    }
                    toast.show();
                }
            } else {

                Toast toast = Toast.makeText(content, "Доступ к аудиокниге ограничен по просьбе правообладателя.", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                try {
                    TextView v = toast.getView().findViewById(android.R.id.message);
                    if (v != null) {
                        v.setTextColor(Color.RED);
                    }
                } catch (Exception ignored) {
                }
                toast.show();
            }
        });

        try {
            button30secPrev.setOnClickListener(v -> {
                if (downloadView.getVisibility() == View.VISIBLE) {
                    downloadView.setVisibility(View.GONE);
                }else {
                    if (oldTitle.equals(newTitle)) {
                        // Back 30 s, clamped at the start. At 45_000 ms the seek goes to 15_000;
                        // at 20_000, or exactly 30_000, it goes to 0.
                        if (currentProgress > 30000) {
                            if (timerOpen) restartTimer();
                            if (playlistManager != null && playlistManager.getCurrentItem() != null) {
                                playlistManager.invokeSeekEnded(currentProgress - 30000);
                            }
                        } else {
                            if (timerOpen) restartTimer();
                            if (playlistManager != null && playlistManager.getCurrentItem() != null) {
                                playlistManager.invokeSeekEnded(0);
                            }
                        }
                    }
                }
            });

        } catch (Exception ignore) {
        }
        try {
            button30secNext.setOnClickListener(v -> {
                if (downloadView.getVisibility() == View.VISIBLE) {
                    downloadView.setVisibility(View.GONE);
                } else {
                    if (oldTitle.equals(newTitle)) {
                        if (timerOpen) restartTimer();
                        if (playlistManager != null && playlistManager.getCurrentItem() != null) {
                            // Forward 30 s, with no upper clamp here: at 10_000 ms the seek target
                            // handed to the manager is 40_000.
                            playlistManager.invokeSeekEnded(currentProgress + 30000);
                        }
                    }
                }
            });
        } catch (Exception ignore) {
        }
        nextButton.setOnClickListener(v -> {
            if (downloadView.getVisibility() == View.VISIBLE) {
                downloadView.setVisibility(View.GONE);
            } else {
                if (oldTitle.equals(newTitle)) {
                    if (timerOpen) restartTimer();
                    if (playlistManager != null && playlistManager.getCurrentItem() != null) {
                        playlistManager.invokeNext();
                    }
                }
            }
        });
    }

    /**
     * Loads this book's tracks into the shared PlaylistManager. Returns true when a list was
     * handed to the manager, or when the "not loaded" toast was shown for an already tagged
     * manager. Returns false when nothing was loaded, including when the manager already carries
     * PLAYLIST_ID for this same book. Listeners are registered here only while listenersRegistered is 0, so
     * they are never added twice.
     */
    @SuppressLint("SetTextI18n")
    final boolean setupPlaylistManager() {

        try {
            // Fetched again from the application on each call, so the latest instance is used.
            playlistManager = ((MainApp) getActivity().getApplication()).getPlaylistManager();
        } catch (Exception ignored) {
        }
        // Registers at most once per registration period; onPause and onDestroyView reset the
        // counter.
        if (playlistManager != null && listenersRegistered == 0) {
            try {
                playlistManager.registerPlaylistListener(this);
                playlistManager.registerProgressListener(this);
                listenersRegistered = 1;
            } catch (Exception ignore) {

            }
        }
        // The manager was last loaded by this screen type. If it holds another book, that book is
        // replaced; if it already holds this one, nothing is loaded.
        if (playlistManager != null && playlistManager.getId() == PLAYLIST_ID) {
            if (!oldTitle.equals(newTitle) && (playlistManager.getCurrentItem() != null)) {
                if (songList != null && songList.size() > 0) {
                    try {
                        subtitleTextView.setText(songList.get(selectedPosition).getTitle() + " (" + (selectedPosition + 1) + " из " + songList.size() + ")");
                    } catch (Exception ignore) {
                    }
                    // Before the other book is replaced, its position, track index and duration
                    // are stored under its own folder, so it can be resumed later.
                    if (sPref != null && playlistManager != null && playlistManager.getCurrentItem() != null) {
                        String folder = playlistManager.getCurrentItem().getBookFolder();
                        if (folder != null && !folder.isEmpty()) {
                            try {
                                sPref.edit().putInt(folder + "_songPosit", (int) playlistManager.getCurrentProgress().getPosition()).apply();
                            } catch (Exception ignored) {
                            }
                            try {
                                sPref.edit().putInt(folder + "_songList", playlistManager.getCurrentPosition()).apply();
                            } catch (Exception ignored) {
                            }
                            try {
                                sPref.edit().putInt(folder + "_songDur", (int) playlistManager.getCurrentProgress().getDuration()).apply();
                            } catch (Exception ignored) {
                            }
                        }
                    }
                    // The other book is stopped before the new list is installed.
                    playlistManager.getAudioApi().stop();

                    List<MediaItem> mediaItemList = new LinkedList<>();
                    // One MediaItem per track. Each carries the book folder, book title, track
                    // title, URL, artist, number, cover and the total track count.
                    for (Song mediImtem : songList) {
                        Samples.Sample sample = new Samples.Sample(bookFolder, title, mediImtem.getTitle(), mediImtem.getUrlBook(), mediImtem.getArtist(), mediImtem.getNumberBook(), mediImtem.getUrlImage(), songList.size());
                        mediaItemList.add(new MediaItem(sample));
                    }


                    // The saved track index and position are read only while savedTrackState and
                    // savedPositionState are both still 0, so they are applied once per load. Setting
                    // savedPositionState to 1 is what later makes the PLAYING handler seek to the saved
                    // position.
                    if (sPref != null && savedTrackState == 0 && savedPositionState == 0) {
                        if (sPref.contains(bookFolder + "_songList")) {
                            savedTrackState = 1;
                            selectedPosition = sPref.getInt(bookFolder + "_songList", selectedPosition);


                        }
                        try {
                            subtitleTextView.setText(songList.get(selectedPosition).getTitle() + " (" + (selectedPosition + 1) + " из " + songList.size() + ")");
                        } catch (Exception ignore) {
                        }
                        if (sPref.contains(bookFolder + "_songPosit")) {
                            savedPositionState = 1;
                            currentProgress = sPref.getInt(bookFolder + "_songPosit", (int) currentProgress);


                        }
                        // A load that applies saved state is a resume, so startPlayback must start
                        // at currentProgress and not at 0.
                        playlistClicked = false;
                    }

                    // In both branches the list and start index reach the manager. When a saved
                    // index was read, its state moves on to 2.
                    if (savedTrackState == 1) {
                        playlistManager.setParameters(mediaItemList, selectedPosition);
                        playlistManager.setMediaItems(mediaItemList);
                        savedTrackState = 2;
                    } else {
                        playlistManager.setParameters(mediaItemList, selectedPosition);
                        playlistManager.setMediaItems(mediaItemList);
                    }
                    // The tag lets later calls know that this screen type loaded the manager.
                    playlistManager.setId(PLAYLIST_ID);
                    // From here on this screen's book counts as loaded, so its events pass the
                    // title guard. "saved_text" keeps that across screens.
                    oldTitle = newTitle;
                    if (sPref != null) sPref.edit().putString("saved_text", newTitle).apply();
                    return true;
                } else {
                    Toast toast = Toast.makeText(content, "Плейлист не загружен!", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    try {
                        TextView v = toast.getView().findViewById(android.R.id.message);
                        if (v != null) {
                            v.setTextColor(Color.RED);
                        }
                    } catch (Exception ignored) {
                    }
                    toast.show();
                    return true;
                }
            } else {
                // This book is already loaded, so its list is kept; startPlayback then restarts
                // only if the selected track differs.
                return false;
            }

        } else {
            // The manager is untagged or unavailable, so this book is loaded directly without
            // stopping anything.
            if (songList != null && songList.size() > 0) {
                List<MediaItem> mediaItemList = new LinkedList<>();
                for (Song mediImtem : songList) {
                    try {
                        Samples.Sample sample = new Samples.Sample(bookFolder, title, mediImtem.getTitle(), mediImtem.getUrlBook(), mediImtem.getArtist(), mediImtem.getNumberBook(), mediImtem.getUrlImage(), songList.size());
                        mediaItemList.add(new MediaItem(sample));
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                }


                // Same one-time read of the saved index and position as in the tagged branch.
                if (sPref != null && savedTrackState == 0 && savedPositionState == 0) {
                    if (sPref.contains(bookFolder + "_songList")) {
                        savedTrackState = 1;
                        selectedPosition = sPref.getInt(bookFolder + "_songList", selectedPosition);

                    }
                    if (sPref.contains(bookFolder + "_songPosit")) {
                        savedPositionState = 1;
                        currentProgress = sPref.getInt(bookFolder + "_songPosit", (int) currentProgress);

                    }
                }
                if (savedTrackState == 1 && playlistManager != null) {
                    playlistManager.setParameters(mediaItemList, selectedPosition);
                    playlistManager.setMediaItems(mediaItemList);
                    savedTrackState = 2;
                } else if (playlistManager != null) {
                    playlistManager.setParameters(mediaItemList, selectedPosition);
                    playlistManager.setMediaItems(mediaItemList);
                }
                if (playlistManager != null) {
                    playlistManager.setId(PLAYLIST_ID);
                }
                oldTitle = newTitle;
                if (sPref != null) sPref.edit().putString("saved_text", newTitle).apply();
                return true;
            } else {
                Toast toast = Toast.makeText(content, "Плейлист не загружен!", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                try {
                    TextView v = toast.getView().findViewById(android.R.id.message);
                    if (v != null) {
                        v.setTextColor(Color.RED);
                    }
                } catch (Exception ignored) {
                }
                toast.show();
            }
            return false;
        }
    }

    /**
     * Takes over playback for this book. newTitle goes into oldTitle and "saved_text", and the
     * last opened title and href are stored. Playback restarts only when the manager has a current
     * item and either a list was just loaded or the selected track differs from the current one. A
     * track picked from the playlist (playlistClicked) starts at 0; otherwise it resumes at
     * currentProgress.
     */
    final void startPlayback(boolean needsSetup) {
        if (sPref != null) {
            sPref.edit().putString("saved_text", newTitle).apply();
            oldTitle = newTitle;
            sPref.edit().putString("lastreadingtitle", title).apply();
            sPref.edit().putString("lastreadinghttp", http).apply();
        }
        // Example: with the manager on track 3, selectedPosition 3 and needsSetup false, nothing
        // happens. With selectedPosition 5, the manager moves to track 5 and starts playing it.
        if (playlistManager != null && playlistManager.getCurrentItem() != null && (needsSetup || playlistManager.getCurrentPosition() != selectedPosition)) {
            playlistManager.setCurrentPosition(selectedPosition);
            if (playlistClicked) {
                playlistManager.play(0, false);
            } else {
                playlistManager.play(currentProgress, false);
            }
        }
    }

    /**
     * cancel(false) lets a tick that is already running finish instead of interrupting its thread.
     */
    private void stopSeekbarUpdate() {
        if (mScheduleFuture != null) {
            mScheduleFuture.cancel(false);
        }
    }

    /**
     * Replays the manager's present state into the listener callbacks, so the screen catches up
     * after onResume registers the listeners again. A STOPPED state is not replayed.
     */
    private void updateCurrentPlaybackInformation() {
        if (playlistManager != null) {
            final PlaylistItemChange<MediaItem> itemChangeCurrent = playlistManager.getCurrentItemChange();

            if (itemChangeCurrent != null) {
                onPlaylistItemChanged(itemChangeCurrent.getCurrentItem(), itemChangeCurrent.getHasNext(), itemChangeCurrent.getHasPrevious());
            }

            final PlaybackState playbackState = playlistManager.getCurrentPlaybackState();

            if (playbackState != PlaybackState.STOPPED) {
                onPlaybackStateChanged(playbackState);
            }

            final MediaProgress progressCurrent = playlistManager.getCurrentProgress();

            if (progressCurrent != null) {
                onProgressUpdated(progressCurrent);
            }
        }
    }

    /**
     * Rescheduling here means each change between play and pause restarts the tick. updateProgress
     * stops it again when nothing plays or no timer is set.
     */
    private void updatePlayPauseImage(boolean playing) {
        int imageId = playing ? R.drawable.ic_pause_circle_outline_white : R.drawable.ic_play_circle_outline_24px_white;
        scheduleSeekbarUpdate();
        playPauseButton.setImageResource(imageId);
    }

    /**
     * The tick stops itself when nothing is playing, no timer is set, or no item is loaded.
     * updatePlayPauseImage or a tap on the timer row starts it again.
     */
    private void updateProgress() {
        if ((!isPlaying || !timerOpen) || (playlistManager == null || playlistManager.getCurrentItem() == null)) {
            stopSeekbarUpdate();
        } else {
            // timerRemaining 0 marks a countdown that has not started or was restarted by restartTimer.
            // The player is then given the full timerLength once, and the display starts one second
            // lower. Example: 600_000 ms shows "09:59" on the first tick and reaches 0 about 600
            // ticks later.
            if (timerRemaining == 0L) {
                if (playlistManager != null && playlistManager.getAudioApi() != null) {
                    playlistManager.getAudioApi().changeTimer(timerLength);
                }

                timerRemaining = timerLength - (1000L);
                String text2 = content.getResources().getString(R.string.shutdownPlayer) + " " + formatMs(timerRemaining);
                textTimer.setText(text2);
            } else {
                timerRemaining = timerRemaining - (1_000L);
                // At expiry the step returns to 0, so the next tap begins again at 10 minutes. The
                // player is paused directly, and the position fields are saved. timerLength keeps
                // its last value.
                if (timerRemaining <= 0) {
                    time = 0;
                    timerRemaining = 0L;

                    String text2 = content.getResources().getString(R.string.shutdownPlayer);
                    textTimer.setText(text2);
                    timerOpen = false;
                    timebutton.setColorFilter(Color.WHITE);
                    if (playlistManager.getAudioApi() != null)
                        playlistManager.getAudioApi().pause();
                    if (sPref != null) {
                        // These values come from the fragment's own fields, which
                        // onProgressUpdated keeps current while this book plays.
                        sPref.edit().putInt(bookFolder + "_songList", selectedPosition).apply();
                        sPref.edit().putInt(bookFolder + "_songPosit", (int) currentProgress).apply();
                        sPref.edit().putInt(bookFolder + "_songDur", (int) currentduration).apply();
                    }
                } else {
                    String text2 = content.getResources().getString(R.string.shutdownPlayer) + " " + formatMs(timerRemaining);
                    textTimer.setText(text2);
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // In portrait the top block is shown, and in landscape it is removed from the layout.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (linertop != null) {
                linertop.setVisibility(View.VISIBLE);
            }
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (linertop != null) {
                linertop.setVisibility(View.GONE);
            }
        }
        super.onConfigurationChanged(newConfig);

    }

    @SuppressLint({"InflateParams", "SetTextI18n"})
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.audio_player_activity, container, false);

        // The adapter exists before the list view is wired up. onDownloadsChanged and onStop
        // refresh it later.
        sampleAdapter = new RecyclerAdapterDownload();
        linertop = rootView.findViewById(R.id.linernewplayertop);
        // A newly created view starts unregistered; onResume registers the listeners again.
        listenersRegistered = 0;

        content = getActivity();
        if (content != null) {
            sPref = PreferenceManager.getDefaultSharedPreferences(content);
            try {
                BackupAgent.requestBackup(content);
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
        if (sPref != null) {
            // savespeed stays false unless the preference has been written.
            if (sPref.contains("savespeed")) {
                savespeed = sPref.getBoolean("savespeed", false);
            }
        }
        downloadView = rootView.findViewById(R.id.viewDownloadBook);
        textSpeed = rootView.findViewById(R.id.bookPlayerSpeedText_new);
        RecyclerView listView = rootView.findViewById(R.id.listBookDownload);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        listView.setLayoutManager(layoutManager);
        listView.setHasFixedSize(true);
        listView.setAdapter(sampleAdapter);
        ImageButton downloadPlaylist = rootView.findViewById(R.id.imageButtonDownload);
        // The download panel opens only while it is closed and tracks exist, and it shows songList
        // itself.
        downloadPlaylist.setOnClickListener(view -> {
            if (downloadView.getVisibility() == View.GONE) {
                if (songList != null && !songList.isEmpty()) {
                    downloadView.setVisibility(View.VISIBLE);
                    sampleAdapter.setSampleGroups(songList);
                }
            }
        });

        ImageButton commentDetail = rootView.findViewById(R.id.imageButtonComment);
        commentDetail.setOnClickListener(view -> {
            if (downloadView.getVisibility() == View.VISIBLE) {
                downloadView.setVisibility(View.GONE);
            } else {
                // The comments dialog receives the book folder as "key_book_id" and the title as
                // "book_name". A failure to show it is swallowed.
                CommentDetailBook dialogFragment = new CommentDetailBook();
                Bundle args = new Bundle();
                args.putString("key_book_id", bookFolder);
                args.putString("book_name", title);
                dialogFragment.setArguments(args);
                try {
                    dialogFragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
                } catch (Exception ignored) {
                }
                try {
                    dialogFragment.show(fragmentManager, "dialogNote");
                } catch (Exception ignored) {
                }
            }
        });

        RelativeLayout mainVi = rootView.findViewById(R.id.mainViewPlayer);
        // Tapping the player background only closes the download panel.
        mainVi.setOnClickListener(view -> {
            if (downloadView.getVisibility() == View.VISIBLE) {
                downloadView.setVisibility(View.GONE);
            }
        });


        TextView buttonDownloadCancel = rootView.findViewById(R.id.buttonDownloadCancel);
        buttonDownloadCancel.setOnClickListener(view -> {
            if (downloadView.getVisibility() == View.VISIBLE) {
                downloadView.setVisibility(View.GONE);
            }
        });

        TextView buttonDownloadAll = rootView.findViewById(R.id.buttonDownloadAll);
        buttonDownloadAll.setOnClickListener(view -> {
            if (downloadView.getVisibility() == View.VISIBLE) {
                if (songList != null && songList.size() > 0 && downloadTracker != null) {
                    // Bulk download runs in the background, one track per second, and the panel
                    // closes at once.
                    new downloadAll().execute();
                    downloadView.setVisibility(View.GONE);
                }
            }
        });

        TextView buttonRemoveAll = rootView.findViewById(R.id.buttonRemoveAll);
        buttonRemoveAll.setOnClickListener(view -> {
            if (downloadView.getVisibility() == View.VISIBLE) {
                if (songList != null && songList.size() > 0 && downloadTracker != null) {
                    new removedAll().execute();
                    downloadView.setVisibility(View.GONE);
                }
            }
        });

        if (content != null) {
            downloadTracker = ((MainApp) content.getApplication()).getDownloadTracker();
            // The download service is started with its INIT action. The receiver is registered on
            // the activity, and onDestroyView unregisters it from there.
            Intent startDownloadService = new Intent(content, BookDownloadService.class).setAction("com.google.android.exoplayer.downloadService.action.INIT");
            content.startService(startDownloadService);
            content.registerReceiver(broadCastNewMessage, new IntentFilter("PlayOrPause"));

        }

        if (sPref != null) {
            // With "disable_sleep" true, the screen stays on while this view is shown.
            if (sPref.contains("disable_sleep")) {
                if (sPref.getBoolean("disable_sleep", false)) {
                    try {
                        rootView.setKeepScreenOn(true);
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        // Arguments must be read before anything below uses bookFolder, title or the author and
        // narrator fields.
        retrieveExtras();

        try {
            playlistManager = ((MainApp) getActivity().getApplication()).getPlaylistManager();
        } catch (Exception ignored) {
        }
        if (sPref != null) {
            blockbook = sPref.getString("blockbook", "");
        }

        // oldTitle comes from "saved_text" when present; otherwise this book is recorded as the
        // current one.
        if (sPref != null && sPref.contains("saved_text")) {
            oldTitle = sPref.getString("saved_text", "");
        } else {
            oldTitle = newTitle;
            if (sPref != null) sPref.edit().putString("saved_text", oldTitle).apply();
        }

        // The manager decides last: when it is empty, this book counts as loaded, and a current
        // item's title replaces oldTitle. Example: the manager plays book A and the user opens
        // book B, so oldTitle is A and newTitle is B. Skips, seeks and event handling then stay
        // idle until play loads B.
        if (playlistManager != null && playlistManager.getCurrentItem() == null) {
            oldTitle = newTitle;
            if (sPref != null) sPref.edit().putString("saved_text", oldTitle).apply();
        } else if (playlistManager != null && playlistManager.getCurrentItem() != null) {
            try {
                oldTitle = playlistManager.getCurrentItem().getTitle();
            } catch (Exception ignored) {
            }
        }


        // The book title becomes the activity title; onResume sets it again.
        if (content != null && title != null && !title.isEmpty()) {
            content.setTitle(title);
        }

        final ImageButton btnListPlay = rootView.findViewById(R.id.imageViewopenplaylist);
        final LinearLayout timerliner = rootView.findViewById(R.id.TimerLiner_new);
        final LinearLayout linerSpeed = rootView.findViewById(R.id.linerSpeed);
        forward = rootView.findViewById(R.id.bookPlayerForward_nower);
        ImageButton menuItemSound = rootView.findViewById(R.id.imageButtonEquliser);
        try {
            menuItemSound.setOnClickListener(view -> {
                if (downloadView.getVisibility() == View.VISIBLE) {
                    downloadView.setVisibility(View.GONE);
                } else {
                    // The equalizer opens only while this book is playing. With "eqanother" true
                    // and a system panel that resolves, that panel opens; otherwise
                    // EqualizerFragment gets the player's audio session id as "session".
                    if (oldTitle.equals(newTitle) && playlistManager != null && playlistManager.getCurrentItem() != null && playlistManager.getAudioApi() != null && playlistManager.getAudioApi().isPlaying()) {
                        Intent equalizerIntent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
                        if (sPref != null && sPref.contains("eqanother")) {
                            if (sPref.getBoolean("eqanother", false) && getContext() != null && getContext().getPackageManager().resolveActivity(equalizerIntent, 0) != null) {
                                equalizerIntent.putExtra(AudioEffect.EXTRA_CONTENT_TYPE, AudioEffect.CONTENT_TYPE_MUSIC);
                                startActivityForResult(equalizerIntent, 1);
                            } else {
                                EqualizerFragment dialogNote = new EqualizerFragment();
                                Bundle args = new Bundle();
                                try {
                                    args.putInt("session", playlistManager.getAudioApi().getAudioSessionId());
                                } catch (Exception ignored) {
                                }
                                dialogNote.setArguments(args);
                                try {
                                    dialogNote.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
                                } catch (Exception ignored) {
                                }
                                try {
                                    dialogNote.show(fragmentManager, "dialogNote");
                                } catch (Exception ignored) {
                                }
                            }
                        } else {
                            EqualizerFragment dialogNote = new EqualizerFragment();
                            Bundle args = new Bundle();
                            try {
                                args.putInt("session", playlistManager.getAudioApi().getAudioSessionId());
                            } catch (Exception ignored) {
                            }
                            dialogNote.setArguments(args);
                            try {
                                dialogNote.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
                            } catch (Exception ignored) {
                            }
                            try {
                                dialogNote.show(fragmentManager, "dialogNote");
                            } catch (Exception ignored) {
                            }
                        }
                    } else {
                        Toast toast = Toast.makeText(content, "Сначала необходимо нажать плей!", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        try {
                            TextView v = toast.getView().findViewById(android.R.id.message);
                            if (v != null) {
                                v.setTextColor(Color.BLUE);
                            }
                        } catch (Exception ignored) {
                        }
                        toast.show();
                    }
                }
            });
        } catch (Exception ignore) {
        }
        ImageButton menuItemGistory = rootView.findViewById(R.id.imageButtonOpneNote);
        menuItemGistory.setOnClickListener(view -> {
            if (downloadView.getVisibility() == View.VISIBLE) {
                downloadView.setVisibility(View.GONE);
            } else {
                // The notes dialog opens only while this book is loaded; otherwise a blue toast is
                // shown.
                if (oldTitle.equals(newTitle) && playlistManager != null && playlistManager.getCurrentItem() != null) {
                    DialoNote dialogNote = new DialoNote();
                    try {
                        dialogNote.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
                    } catch (Exception ignored) {
                    }
                    try {
                        dialogNote.show(fragmentManager, "dialogNote");
                    } catch (Exception ignored) {
                    }
                } else {
                    Toast toast = Toast.makeText(content, "С начала необходимо нажать плей!", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    try {
                        TextView v = toast.getView().findViewById(android.R.id.message);
                        if (v != null) {
                            v.setTextColor(Color.BLUE);
                        }
                    } catch (Exception ignored) {
                    }
                    toast.show();
                }
            }
        });

        spinnerPlaylist = rootView.findViewById(R.id.spinnerPlaylist);
        try {
            btnListPlay.setOnClickListener(view -> {
                if (downloadView.getVisibility() == View.VISIBLE) {
                    downloadView.setVisibility(View.GONE);
                } else {
                    // Marking the pick as a playlist click before the spinner opens makes the
                    // chosen track start at 0.
                    playlistClicked = true;
                    try {
                        spinnerPlaylist.performClick();
                    } catch (Exception ignore) {
                    }
                }
            });
        } catch (Exception ignored) {
        }


        spinnerSpeed = rootView.findViewById(R.id.spinnerSpeed_new);

        ImageButton imageSpeed = rootView.findViewById(R.id.bookPlayerSpeedButton_new);
        imageSpeed.setOnClickListener(view -> {

            if (downloadView.getVisibility() == View.VISIBLE) {
                downloadView.setVisibility(View.GONE);
            } else {
                clickSpeed();
            }
        });
        try {
            linerSpeed.setOnClickListener(view -> {
                if (downloadView.getVisibility() == View.VISIBLE) {
                    downloadView.setVisibility(View.GONE);
                } else {
                    clickSpeed();
                }
            });
        } catch (Exception ignored) {
        }


        artworkView = rootView.findViewById(R.id.audio_player_image);
        currentPositionView = rootView.findViewById(R.id.audio_player_position);
        durationView = rootView.findViewById(R.id.audio_player_duration);
        seekBar = rootView.findViewById(R.id.audio_player_seek);
        try {
            // The getDrawable overload that takes a Theme exists from API 21, so older devices use
            // the one-argument call.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                seekBar.setProgressDrawable(content.getResources().getDrawable(R.drawable.seek_bar_volume, content.getTheme()));
            } else {
                seekBar.setProgressDrawable(content.getResources().getDrawable(R.drawable.seek_bar_volume));
            }
        } catch (Exception ignored) {
        }

        if (sPref != null) {
            if (bookFolder != null && !bookFolder.isEmpty()) {
                // Before playback the seek bar shows this book's saved position, and both keys
                // must exist. Example: saved 125_000 of 600_000 shows "02:05" and "10:00".
                // saveSeekbar 1 makes SeekBarChanged ignore its next callback.
                if (sPref.contains(bookFolder + "_songPosit") && sPref.contains(bookFolder + "_songDur") && saveSeekbar == 0) {
                    currentProgress = sPref.getInt(bookFolder + "_songPosit", (int) currentProgress);
                    currentduration = sPref.getInt(bookFolder + "_songDur", (int) currentduration);
                    saveSeekbar = 1;
                    seekBar.setMax((int) currentduration);
                    seekBar.setProgress((int) currentProgress);
                    currentPositionView.setText(formatMs(currentProgress));
                    durationView.setText(formatMs(currentduration));
                }
            }
        }
        timebutton = rootView.findViewById(R.id.BookPlayerTimerZzzButton_new);

        subtitleTextView = rootView.findViewById(R.id.subtitle_text_view);


        bookRazdel = rootView.findViewById(R.id.bookPlayerRazdelBook_new2);
        bookDeklam1 = rootView.findViewById(R.id.decalamator_text_view);
        bookAutor1 = rootView.findViewById(R.id.autor_text_view);
        previousButton = rootView.findViewById(R.id.audio_player_previous);
        textViewLoadnewPlayer = rootView.findViewById(R.id.textViewLoadNew);
        playPauseButton = rootView.findViewById(R.id.audio_player_play_pause);
        button30secNext = rootView.findViewById(R.id.bookPlayerButtonNext30sec_new);
        button30secPrev = rootView.findViewById(R.id.bookPlayerButtonPrew30sec_new);
        nextButton = rootView.findViewById(R.id.audio_player_next);
        opisani = rootView.findViewById(R.id.textVopis3_new);
        listSeria = rootView.findViewById(R.id.list_seria_new);
        gifImageView = rootView.findViewById(R.id.animat1book_new);
        timefull = rootView.findViewById(R.id.textViewfulltime2_new);
        numberProgressBar = rootView.findViewById(R.id.progressBarJurnal_new);

        // init needs the views bound above, and it creates glide, which the cover load below uses.
        init();
        // The favorite mark is simply the presence of "<bookFolder>_favorite"; the tint and the
        // tag show it.
        if (sPref != null && sPref.contains(bookFolder + "_favorite")) {
            forward.setColorFilter(Color.BLUE, PorterDuff.Mode.MULTIPLY);
            forward.setTag("YES");
        } else {
            forward.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
            forward.setTag("NO");
        }
        // The saved speed is only displayed here; the PLAYING handler sends it to the player.
        if (savespeed) {
            if (sPref != null && bookFolder != null && !bookFolder.isEmpty()) {
                if (sPref.contains(bookFolder + "_speed")) {
                    speed = sPref.getFloat(bookFolder + "_speed", 1f);
                    try {
                        textSpeed.setText("Скорость: " + speed);
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        try {
            forward.setOnClickListener(view -> {
                if (downloadView.getVisibility() == View.VISIBLE) {
                    downloadView.setVisibility(View.GONE);
                } else {
                    // Tag "NO" adds the favorite. Any other tag removes the key, but only if it
                    // exists.
                    if (forward.getTag() != null && !forward.getTag().equals("") && forward.getTag().equals("NO")) {
                        if (sPref != null) {
                            sPref.edit().putInt(bookFolder + "_favorite", 1).apply();
                            forward.setColorFilter(Color.BLUE, android.graphics.PorterDuff.Mode.MULTIPLY);
                            forward.setTag("YES");
                            Toast toast = Toast.makeText(content, content.getResources().getString(R.string.book_add_favorite), Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            try {
                                TextView v = toast.getView().findViewById(android.R.id.message);
                                if (v != null) {
                                    v.setTextColor(Color.BLUE);
                                }
                            } catch (Exception ignored) {
                            }
                            toast.show();
                        }
                    } else {
                        if (sPref != null && sPref.contains(bookFolder + "_favorite")) {
                            sPref.edit().remove(bookFolder + "_favorite").apply();
                            forward.setColorFilter(Color.WHITE, android.graphics.PorterDuff.Mode.MULTIPLY);
                            forward.setTag("NO");
                            try {
                                Toast toast = Toast.makeText(content, getString(R.string.book_remove_favorite), Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                try {
                                    TextView v = toast.getView().findViewById(android.R.id.message);
                                    if (v != null) {
                                        v.setTextColor(Color.RED);
                                    }
                                } catch (Exception ignored) {
                                }
                                toast.show();
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
            });
        } catch (Exception ignore) {
        }


        final SeekBar seek_volume = rootView.findViewById(R.id.BookPlayerSeekBarVolume_new);


        // The volume bar uses the music stream's own volume steps as its range. Moves are written
        // back with flags 0, so no system volume UI appears.
        final AudioManager audioManager = (AudioManager) content.getSystemService(Context.AUDIO_SERVICE);
        try {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                seek_volume.setProgressDrawable(content.getResources().getDrawable(R.drawable.seek_bar_volume, content.getTheme()));
            } else {
                seek_volume.setProgressDrawable(content.getResources().getDrawable(R.drawable.seek_bar_volume));
            }
        } catch (Exception ignored) {
        }
        if (audioManager != null) {
            try {
                seek_volume.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
                seek_volume.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

                seek_volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        try {
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                        } catch (Exception ignored) {
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
            } catch (Exception ignored) {
            }
        }

        // Fresh lists on each view creation; the Realm transaction and AsyncTaskHelper fill them.
        playsongs = new RealmList<>();

        songList = new ArrayList<>();
        // The arguments may leave the series arrays null. Empty lists let the Realm and parse
        // paths add to them and test isEmpty.
        if (arrayTitle == null) arrayTitle = new ArrayList<>();
        if (arrayHref == null) arrayHref = new ArrayList<>();


        serials = new RealmList<>();


        fragmentManager = content.getSupportFragmentManager();

        // A book is blocked when blockbook, if longer than 5 characters, contains the narrator,
        // the second narrator, the author, the second author or the title; each of these counts
        // only if longer than 3 characters. Example: blockbook "xxabcdxx" with author "abcd"
        // blocks the book; author "abc" is ignored.
        if (deklamator != null && !deklamator.isEmpty() && deklamator.length() > 3) {
            if (!blockbook.isEmpty() && blockbook.length() > 5) {
                try {
                    if (blockbook.contains(deklamator)) {
                        bookBlocked = true;
                    }
                } catch (Exception ignored) {
                    bookBlocked = false;
                }
            }
        }
        if (deklamator2 != null && !deklamator2.isEmpty() && deklamator2.length() > 3) {
            if (!blockbook.isEmpty() && blockbook.length() > 5) {
                try {
                    if (blockbook.contains(deklamator2)) {
                        bookBlocked = true;
                    }
                } catch (Exception ignored) {
                    bookBlocked = false;
                }
            }
        }

        if (autor != null && !autor.isEmpty() && autor.length() > 3) {
            if (!blockbook.isEmpty() && blockbook.length() > 5) {
                try {
                    if (blockbook.contains(autor)) {
                        bookBlocked = true;
                    }
                } catch (Exception ignored) {
                    bookBlocked = false;
                }
            }
        }

        if (autor2 != null && !autor2.isEmpty() && autor2.length() > 3) {
            if (!blockbook.isEmpty() && blockbook.length() > 5) {
                try {
                    if (blockbook.contains(autor2)) {
                        bookBlocked = true;
                    }
                } catch (Exception ignored) {
                    bookBlocked = false;
                }
            }
        }

        if (title != null && !title.isEmpty() && title.length() > 3) {
            if (!blockbook.isEmpty() && blockbook.length() > 5) {
                try {
                    if (blockbook.contains(title)) {
                        bookBlocked = true;
                    }
                } catch (Exception ignored) {
                    bookBlocked = false;
                }
            }
        }


        // A narrator that has a link opens detailFragment with its href, its name and the
        // category.
        if (deklamator != null && !deklamator.isEmpty() && (deklamatorUrl != null && !deklamatorUrl.isEmpty())) {

            bookDeklam1.setVisibility(View.VISIBLE);
            bookDeklam1.setText(deklamator);
            bookDeklam1.setOnClickListener(v -> {
                if (downloadView.getVisibility() == View.VISIBLE) {
                    downloadView.setVisibility(View.GONE);
                } else {
                    final Fragment nextFrag = new detailFragment();
                    final Bundle args = new Bundle();
                    args.putString("href", deklamatorUrl);
                    args.putString("title", deklamator);
                    args.putString("razdel", razdel);
                    nextFrag.setArguments(args);
                    fragmentManager.beginTransaction().replace(R.id.fragment_first, nextFrag).addToBackStack("detail").commitAllowingStateLoss();
                }

            });
        } else {
            bookDeklam1.setVisibility(View.GONE);
        }


        // Glide loads the cover URL, or the default art when there is none.
        if (urlImage != null && !urlImage.isEmpty()) {
            glide.load(urlImage).into(artworkView);
        } else {
            glide.load(R.drawable.default_album_art).into(artworkView);
        }

        if (autor != null && !autor.isEmpty() && (autorUrl != null && !autorUrl.isEmpty())) {
            // These arguments are created once and reused on every tap, so repeated taps refill
            // the same bundle and fragment.
            final Fragment nextFrag = new detailFragment();
            final Bundle args = new Bundle();
            bookAutor1.setVisibility(View.VISIBLE);
            bookAutor1.setText(autor);
            bookAutor1.setOnClickListener(v -> {
                if (downloadView.getVisibility() == View.VISIBLE) {
                    downloadView.setVisibility(View.GONE);
                } else {

                    args.putString("href", autorUrl);
                    args.putString("title", autor);
                    args.putString("razdel", razdel);
                    nextFrag.setArguments(args);
                    fragmentManager.beginTransaction().replace(R.id.fragment_first, nextFrag).addToBackStack("detail").commitAllowingStateLoss();
                }

            });
        } else {
            bookAutor1.setVisibility(View.GONE);
        }

        // The category is always shown when set, but it is a link only when urlRazdel is known;
        // the tap reads the category text back from the view.
        if (razdel != null && !razdel.isEmpty()) {
            bookRazdel.setText(razdel);
            if (urlRazdel != null && !urlRazdel.isEmpty()) {
                bookRazdel.setOnClickListener(v -> {
                    if (downloadView.getVisibility() == View.VISIBLE) {
                        downloadView.setVisibility(View.GONE);
                    } else {
                        if (bookRazdel.getText() != null) {
                            try {
                                razdel = bookRazdel.getText().toString();
                            } catch (Exception ignored) {
                            }
                        }
                        if (!razdel.isEmpty()) {
                            final Fragment nextFrag = new detailFragment();
                            final Bundle args = new Bundle();
                            args.putString("href", urlRazdel);
                            args.putString("title", razdel);
                            args.putString("razdel", razdel);
                            nextFrag.setArguments(args);
                            fragmentManager.beginTransaction().replace(R.id.fragment_first, nextFrag).addToBackStack("detail").commitAllowingStateLoss();
                        }
                    }
                });
            }
        }
        // The list holds the label at index 0, then "0.1" to "0.9", "1.0", "1.1" to "1.9", "2.0",
        // "2.1" to "2.9" and "3.0": 31 entries. The index of an entry is its position in that
        // list.
        final ArrayList<String> speedBook = new ArrayList<>();
        for (int i = 0; i < 11; i++) {
            if (i == 0) {
                speedBook.add("Скорость:");
            } else if (i < 10) {
                speedBook.add("0." + i);
            } else {
                speedBook.add("1.0");
            }
        }
        for (int i = 1; i < 11; i++) {
            if (i < 10) {
                speedBook.add("1." + i);
            } else {
                speedBook.add("2.0");
            }
        }
        for (int i = 1; i < 21; i++) {
            if (i < 10) {
                speedBook.add("2." + i);
            } else if (i == 10) {
                speedBook.add("3.0");
            }
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(content, R.layout.spinner_item_speed, speedBook);
        spinnerSpeed.setAdapter(adapter);
        try {
            spinnerSpeed.setSelection(0);
            spinnerSpeed.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
                    // Index 0 is the label, so selecting it, as setSelection(0) does, changes
                    // nothing.
                    if (i > 0) {
                        try {
                            speed = Float.parseFloat(speedBook.get(i).trim());
                        } catch (Exception ignored) {
                        }

                        // A parse failure keeps the previous speed, which is still positive.
                        if (speed > 0) {

                            // The speed is saved for the book even when the player is not playing.
                            if (savespeed && sPref != null && bookFolder != null && !bookFolder.isEmpty()) {
                                sPref.edit().putFloat(bookFolder + "_speed", speed).apply();
                            }
                            // The speed reaches the player only while it plays; otherwise a toast
                            // is shown and the spinner returns to the label.
                            if (isPlaying && playlistManager != null && playlistManager.getAudioApi() != null) {
                                try {
                                    playlistManager.getAudioApi().changeSpeed(speed);
                                } catch (Exception ignored) {
                                }
                                try {
                                    textSpeed.setText("Скорость: " + speedBook.get(i));
                                } catch (Exception ignored) {
                                }
                            } else {
                                Toast toast = Toast.makeText(content, "Сначала нажмите плей!", Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                try {
                                    TextView v = toast.getView().findViewById(android.R.id.message);
                                    if (v != null) {
                                        v.setTextColor(Color.RED);
                                    }
                                } catch (Exception ignored) {
                                }
                                toast.show();
                                spinnerSpeed.setSelection(0);
                            }
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        textTimer = rootView.findViewById(R.id.BookPlayerTimerText_new);


        timerliner.setOnClickListener(view -> {
            if (downloadView.getVisibility() == View.VISIBLE) {
                downloadView.setVisibility(View.GONE);
            } else {
                // A running timer is restarted first, which cancels the player's timer; the new
                // span is sent on the next tick. On the last step this cancel is what turns the
                // timer off in the player.
                if (timerOpen) restartTimer();

                // Each tap on the timer row moves to the next span: 10, 20, 30 and 45 min, then 1,
                // 1.5, 2, 2.5 and 3 h, then off. time counts the steps taken (0 to 9), and timerLength
                // is the chosen span in ms.
                switch (time) {
                    case 0:
                        timerLength = 600_000L; //10m
                        time = 1;
                        timerOpen = true;

                        break;
                    case 1:
                        timerLength = 1_200_000L; //20m
                        time = 2;
                        timerOpen = true;
                        break;
                    case 2:
                        timerLength = 1_800_000L; //30m
                        time = 3;
                        timerOpen = true;
                        break;
                    case 3:
                        timerLength = 2_700_000L; //45m
                        time = 4;
                        timerOpen = true;
                        break;
                    case 4:

                        timerLength = 3_600_000L; //1h
                        time = 5;
                        timerOpen = true;
                        break;
                    case 5:
                        timerLength = 5_400_000L; //1.5h
                        time = 6;
                        timerOpen = true;
                        break;
                    case 6:

                        timerLength = 7_200_000L; //2h
                        time = 7;
                        timerOpen = true;
                        break;
                    case 7:

                        timerLength = 9_000_000L; //2.5h
                        time = 8;
                        timerOpen = true;
                        break;
                    case 8:

                        timerLength = 10_800_000L; //3h
                        time = 9;
                        timerOpen = true;
                        break;
                    case 9:
                        timerLength = 0;
                        time = 0;
                        timerOpen = false;
                        break;
                }
                // An active span is shown in full, e.g. "10:00" for 600_000 ms, and the tick is
                // started; it keeps running only while playing.
                if (timerOpen) {
                    String text2 = content.getResources().getString(R.string.shutdownPlayer) + " " + formatMs(timerLength);
                    timebutton.setColorFilter(Color.BLUE);
                    textTimer.setText(text2);
                    scheduleSeekbarUpdate();
                } else {
                    String text2 = content.getResources().getString(R.string.shutdownPlayer);
                    timebutton.setColorFilter(Color.WHITE);
                    textTimer.setText(text2);
                }
            }
        });
        // A blocked book loads nothing: neither Realm nor the network is queried, and the loading
        // indicators are hidden. bookBlocked also makes the play button refuse to start.
        if (bookBlocked) {
            if (playsongs == null || playsongs.size() == 0) {
                Toast toast = Toast.makeText(content, "Доступ к аудиокниге ограничен по просьбе правообладателя.", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                try {
                    TextView v = toast.getView().findViewById(android.R.id.message);
                    if (v != null) {
                        v.setTextColor(Color.RED);
                    }
                } catch (Exception ignored) {
                }
                toast.show();

                if (gifImageView != null && gifImageView.getVisibility() == View.VISIBLE) {
                    gifImageView.setVisibility(View.GONE);
                }
                if (numberProgressBar != null && numberProgressBar.getVisibility() == View.VISIBLE) {
                    numberProgressBar.setVisibility(View.GONE);
                }
            }
        } else {
            // Series screens always fetch the page. Other books use the cache when
            // "<bookFolder>_reading" marks them as stored.
            if (!bookSeria) {
                songList = new ArrayList<>();
                // Books marked "_reading" are read from the local Realm. Any failure, an empty
                // database or a book without tracks falls back to AsyncTaskHelper.
                if (sPref != null && sPref.contains(bookFolder + "_reading")) {
                    try {
                        // If building the configuration throws, Realm is initialised with the
                        // activity and the build is tried once more.
                        myConfig = new RealmConfiguration.Builder().name("read_list_news.realm").build();
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                        try {
                            Realm.init(content);
                            myConfig = new RealmConfiguration.Builder().name("read_list_news.realm").build();
                        } catch (Exception e2) {
                            Crashlytics.logException(e2);
                        }
                    }
                    try {
                        final Realm realm = Realm.getInstance(myConfig);
                        try {
                            // The transaction body runs on a Realm background thread and fills
                            // songList, arrayTitle and arrayHref there. The success and error
                            // callbacks run back on the calling thread, which is where views are
                            // touched and the Realm is closed.
                            realm.executeTransactionAsync(r -> {
                                if (!r.isEmpty()) {

                                    // The cached book is the first one whose urlBook begins with
                                    // this href.
                                    final book book = r.where(book.class).beginsWith("urlBook", http).findFirst();
                                    if (book != null) {

                                        urlRazdel = book.getUrlCategoryBook();
                                        kratkoe = book.getKratkoeOpisanie();
                                        // serials is replaced by the cached book's own list.
                                        serials = book.getSerilas();
                                        // Series lists from the database are used only when none
                                        // were passed in and seriesFromCaller is false.
                                        if (!seriesFromCaller) {
                                            if (arrayTitle.isEmpty() && arrayHref.isEmpty()) {
                                                for (Serial serial : serials) {
                                                    arrayTitle.add(serial.getTitleSerila());
                                                    arrayHref.add(serial.getUrlSerial() + "\n");

                                                }

                                            }
                                        }
                                    }
                                    // Cached tracks are copied into songList as Song objects, so
                                    // the rest of the screen works the same as after a page parse.
                                    if (book != null) {
                                        playsongs = book.getRealmList();
                                        for (Playsong item : playsongs) {
                                            songList.add(new Song(item.getDuration(), item.getId(), item.getNumberBook(), item.getUrlBook(), item.getTitle(), item.getArtist(), item.getUrlImage()));
                                        }

                                    }

                                }
                            }, () -> {
                                try {

                                    // An empty songList here means the cache held no tracks for
                                    // this href, so the page is fetched instead.
                                    if (songList != null && songList.size() > 0) {
                                        final ArrayList<String> trackTitles = new ArrayList<>();
                                        for (Song item2 : songList) {
                                            trackTitles.add(item2.getTitle());
                                        }
                                        if (trackTitles.size() > 0) {
                                            final SpinAdapter adapterSpin = new SpinAdapter(content, trackTitles);
                                            spinnerPlaylist.setAdapter(adapterSpin);

                                            spinnerPlaylist.setOnItemSelectedListener(new PlaylistSelectionListener(AudioPlayerTestNew.this));
                                        }
                                    } else {
                                        new AsyncTaskHelper().execute();
                                    }

                                } catch (Exception ignore) {
                                }


                                // The cached series list is shown when both arrays have entries;
                                // here seriesHasLinks is not consulted.
                                if (arrayTitle != null && (arrayTitle.size() > 0) && (arrayHref != null && arrayHref.size() > 0)) {

                                    if (listSeria.getVisibility() == View.GONE) {
                                        listSeria.setVisibility(View.VISIBLE);
                                    }


                                    SongAdapter adapterlist = new SongAdapter(http, fragmentManager, content, arrayTitle, arrayHref);
                                    listSeria.setAdapter(adapterlist);

                                }
                                // The saved track index selects the subtitle track; without one,
                                // selectedPosition keeps its current value.
                                if (sPref.contains(bookFolder + "_songList")) {

                                    selectedPosition = sPref.getInt(bookFolder + "_songList", 0);
                                }
                                // The subtitle is set when the manager is empty or holds another
                                // book; for this book the item-change callback sets it.
                                if (playlistManager != null && playlistManager.getCurrentItem() == null) {
                                    if (songList.size() > 0) {
                                        try {
                                            subtitleTextView.setText(songList.get(selectedPosition).getTitle() + " (" + (selectedPosition + 1) + " из " + songList.size() + ")");
                                        } catch (Exception ignore) {
                                        }
                                    }
                                } else {
                                    if (!oldTitle.equals(newTitle)) {
                                        if (songList.size() > 0) {
                                            try {
                                                subtitleTextView.setText(songList.get(selectedPosition).getTitle() + " (" + (selectedPosition + 1) + " из " + songList.size() + ")");
                                            } catch (Exception ignore) {
                                            }
                                        }
                                    }
                                }


                                try {

                                    // With a description known, tapping the description view opens
                                    // it in a dialog, and tapping the text closes that dialog.
                                    if (kratkoe != null && !kratkoe.isEmpty()) {
                                        opisani.setOnClickListener(view -> {
                                            // Одинарный клик
                                            if (downloadView.getVisibility() == View.VISIBLE) {
                                                downloadView.setVisibility(View.GONE);
                                            } else {
                                                dialogBuilder = new AlertDialog.Builder(content);
                                                LayoutInflater imm = (LayoutInflater) content.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                                if (imm != null) {
                                                    View dialogView = imm.inflate(R.layout.opisanie_dialog_spisok, null);
                                                    TextView descriptionView = dialogView.findViewById(R.id.textViewopisa_new);
                                                    descriptionView.setText(kratkoe);
                                                    dialogBuilder.setView(dialogView);
                                                    infoDialog = dialogBuilder.create();
                                                    infoDialog.show();
                                                    descriptionView.setOnClickListener(v -> {

                                                        if (infoDialog != null) {
                                                            infoDialog.dismiss();
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    }
                                } catch (Exception ignored) {
                                }
                                // The loading visuals are hidden once the cache read finishes.
                                if (gifImageView != null && gifImageView.getVisibility() == View.VISIBLE) {
                                    gifImageView.setVisibility(View.GONE);
                                }
                                if (numberProgressBar != null && numberProgressBar.getVisibility() == View.VISIBLE) {
                                    numberProgressBar.setVisibility(View.GONE);
                                }

                                // Each callback and catch closes the Realm, so every getInstance
                                // here is matched by one close.
                                if (!realm.isClosed()) {
                                    realm.close();
                                }
                            }, error -> {
                                //Transaction failed and was automatically canceled.
                                new AsyncTaskHelper().execute();
                                if (!realm.isClosed()) {
                                    realm.close();
                                }
                            });
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                            // A failure to start the transaction also falls back to the network.
                            new AsyncTaskHelper().execute();
                            if (!realm.isClosed()) {
                                realm.close();
                            }
                        }
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                        new AsyncTaskHelper().execute();
                    }
                } else {
                    new AsyncTaskHelper().execute();
                }
                // Non-series books show the passed play time at once; series books get it in
                // onPostExecute.
                if (fullPlayTime != null && !fullPlayTime.isEmpty()) {
                    timefull.setText(fullPlayTime);
                }
            } else {
                new AsyncTaskHelper().execute();
            }
        }
        return rootView;
    }


    @Override
    public void onDestroyView() {
        // Listener registration and the receiver end with the view. The receiver was registered
        // once in onCreateView, and this call matches it.
        super.onDestroyView();
        if (playlistManager != null) {
            playlistManager.unRegisterPlaylistListener(this);
            playlistManager.unRegisterProgressListener(this);
            listenersRegistered = 0;
        }
        if (getActivity() != null) {
            getActivity().unregisterReceiver(broadCastNewMessage);
        }
    }

    @Override
    public void onDestroy() {
        // The progress executor's thread belongs to this instance and ends with it.
        mExecutorService.shutdown();
        super.onDestroy();
    }

    @Override
    public void onDownloadsChanged() {
        // Download state changed, so the panel rebinds and each row recomputes its downloaded
        // state.
        if (sampleAdapter != null) {
            try {
                sampleAdapter.notifyDataSetChanged();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onPause() {
        // Callbacks stop while the screen is not in front; onResume registers again and replays
        // the current state.
        super.onPause();
        if (playlistManager != null) {
            playlistManager.unRegisterPlaylistListener(this);
            playlistManager.unRegisterProgressListener(this);
            listenersRegistered = 0;
        }
    }

    @Override
    public boolean onPlaybackStateChanged(@NonNull PlaybackState playbackState) {
        // Same handling as the matching broadcast statuses; every state returns true.
        switch (playbackState) {
            // As with the broadcast "error" status, this is handled whatever book is loaded, and
            // progress goes under the playing item's folder.
            case ERROR:
                try {
                    Toast toast = Toast.makeText(content, "Проверьте настройки интернета для плеера!", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    try {
                        TextView v = toast.getView().findViewById(android.R.id.message);
                        if (v != null) {
                            v.setTextColor(Color.RED);
                        }
                    } catch (Exception ignored) {
                    }
                    toast.show();
                } catch (Exception ignored) {
                }
                if (sPref != null && playlistManager != null && playlistManager.getCurrentItem() != null) {
                    String folder = playlistManager.getCurrentItem().getBookFolder();
                    if (folder != null && !folder.isEmpty()) {
                        MediaItem mediaExplorerItem = null;
                        try {
                            mediaExplorerItem = playlistManager.getCurrentItem();
                        } catch (Exception ignored) {
                        }
                        if (mediaExplorerItem != null) {
                            try {
                                sPref.edit().putString("saved_text", mediaExplorerItem.getTitle()).apply();
                            } catch (Exception ignored) {
                            }
                        }
                        long lastPosition = 0;
                        try {
                            lastPosition = playlistManager.getCurrentProgress().getPosition();
                        } catch (Exception ignored) {
                        }
                        if (lastPosition > 0) {
                            try {
                                sPref.edit().putInt(folder + "_songPosit", (int) lastPosition).apply();
                            } catch (Exception ignored) {
                            }
                        }
                        long songDuration = 0;
                        try {
                            songDuration = playlistManager.getCurrentProgress().getDuration();
                        } catch (Exception ignored) {
                        }
                        if (songDuration > 0) {
                            try {
                                sPref.edit().putInt(folder + "_songDur", (int) songDuration).apply();
                            } catch (Exception ignored) {
                            }
                        }
                        try {
                            sPref.edit().putInt(folder + "_songList", playlistManager.getCurrentPosition()).apply();
                        } catch (Exception ignored) {
                        }
                    }
                }
                break;
            case PAUSED:
                // Pause: isPlaying is cleared, progress is saved under the item's folder, and the
                // play image is shown.
                if (oldTitle.equals(newTitle)) {
                    isPlaying = false;

                    if (sPref != null && playlistManager != null && playlistManager.getCurrentItem() != null) {
                        String folder = playlistManager.getCurrentItem().getBookFolder();
                        if (folder != null && !folder.isEmpty()) {
                            MediaItem mediaExplorerItem = null;
                            try {
                                mediaExplorerItem = playlistManager.getCurrentItem();
                            } catch (Exception ignored) {
                            }
                            if (mediaExplorerItem != null) {
                                try {
                                    sPref.edit().putString("saved_text", mediaExplorerItem.getTitle()).apply();
                                } catch (Exception ignored) {
                                }
                            }
                            long lastPosition = 0;
                            try {
                                lastPosition = playlistManager.getCurrentProgress().getPosition();
                            } catch (Exception ignored) {
                            }
                            if (lastPosition > 0) {
                                try {
                                    sPref.edit().putInt(folder + "_songPosit", (int) lastPosition).apply();
                                } catch (Exception ignored) {
                                }
                            }
                            long songDuration = 0;
                            try {
                                songDuration = playlistManager.getCurrentProgress().getDuration();
                            } catch (Exception ignored) {
                            }
                            if (songDuration > 0) {
                                try {
                                    sPref.edit().putInt(folder + "_songDur", (int) songDuration).apply();
                                } catch (Exception ignored) {
                                }
                            }
                            try {
                                sPref.edit().putInt(folder + "_songList", playlistManager.getCurrentPosition()).apply();
                            } catch (Exception ignored) {
                            }
                        }
                    }

                    doneLoading(false);
                }
                break;
            case PLAYING:
                if (oldTitle.equals(newTitle)) {
                    // The saved per-book speed is sent to the player once per screen instance
                    // (tracked by savedSpeedApplied). This happens on the first PLAYING event, and
                    // only when the speed differs from 1.
                    if (savespeed && savedSpeedApplied == 0 && speed > 0f && speed != 1f) {
                        try {
                            playlistManager.getAudioApi().changeSpeed(speed);
                        } catch (Exception ignored) {
                        }
                        savedSpeedApplied = 1;
                    }
                    // The loading view ends and the pause image is set before any saved position
                    // is applied.
                    doneLoading(true);
                    // savedPositionState 1 means a saved position was read but not yet applied. It is
                    // applied on the first PLAYING event and moved to 2, so later play/pause
                    // cycles do not jump back.
                    if (savedPositionState == 1) {
                        Boolean rewind = false;
                        // Optional rewind on resume. "backsec" is read as seconds and scaled to
                        // ms, except the value 10_000, which is already the ms default. Values at
                        // or below 0 are used unscaled. Example: backsec 15 gives 15_000 ms, so a
                        // saved 125_000 ms resumes at 110_000 ms and a saved 8_000 ms resumes at
                        // 0. When currentProgress equals rewindMs exactly, neither branch runs and
                        // the position is kept.
                        int rewindMs = 10_000;
                        if (sPref != null && sPref.contains("playback")) {
                            if (sPref.getBoolean("playback", false)) {
                                rewind = true;
                                rewindMs = sPref.getInt("backsec", 10_000);

                                if (rewindMs != 10_000 && rewindMs > 0)
                                    rewindMs = rewindMs * 1_000;
                            }
                        }

                        if (rewind && currentProgress > rewindMs) {
                            currentProgress = currentProgress - rewindMs;
                        } else if (rewind && currentProgress < rewindMs) {
                            currentProgress = 0;
                        }

                        playlistManager.invokeSeekEnded(currentProgress);
                        savedPositionState = 2;
                    }

                    isPlaying = true;
                }
                break;
            // Stop is handled like pause.
            case STOPPED:
                if (oldTitle.equals(newTitle)) {
                    isPlaying = false;

                    if (sPref != null && playlistManager != null && playlistManager.getCurrentItem() != null) {
                        String folder = playlistManager.getCurrentItem().getBookFolder();
                        if (folder != null && !folder.isEmpty()) {
                            MediaItem mediaExplorerItem = null;
                            try {
                                mediaExplorerItem = playlistManager.getCurrentItem();
                            } catch (Exception ignored) {
                            }
                            if (mediaExplorerItem != null) {
                                try {
                                    sPref.edit().putString("saved_text", mediaExplorerItem.getTitle()).apply();
                                } catch (Exception ignored) {
                                }
                            }
                            long lastPosition = 0;
                            try {
                                lastPosition = playlistManager.getCurrentProgress().getPosition();
                            } catch (Exception ignored) {
                            }
                            if (lastPosition > 0) {
                                try {
                                    sPref.edit().putInt(folder + "_songPosit", (int) lastPosition).apply();
                                } catch (Exception ignored) {
                                }
                            }
                            long songDuration = 0;
                            try {
                                songDuration = playlistManager.getCurrentProgress().getDuration();
                            } catch (Exception ignored) {
                            }
                            if (songDuration > 0) {
                                try {
                                    sPref.edit().putInt(folder + "_songDur", (int) songDuration).apply();
                                } catch (Exception ignored) {
                                }
                            }
                            try {
                                sPref.edit().putInt(folder + "_songList", playlistManager.getCurrentPosition()).apply();
                            } catch (Exception ignored) {
                            }
                        }
                    }

                    doneLoading(false);
                }
                break;

            // Retrieving, preparing and seeking show the loading text until a later state or a
            // moving position ends it.
            case RETRIEVING:
                if (oldTitle.equals(newTitle)) {
                    restartLoading();
                }
                break;
            case PREPARING:
                if (oldTitle.equals(newTitle)) {
                    restartLoading();
                }
                break;
            case SEEKING:
                if (oldTitle.equals(newTitle)) {
                    restartLoading();
                }
                break;
            default:
                break;
        }

        return true;
    }

    @Override
    @SuppressLint("SetTextI18n")
    public boolean onPlaylistItemChanged(@Nullable MediaItem currentItem, boolean hasNext, boolean hasPrevious) {
        // The flags are recorded for every change, even for another book, and loadCompleted reads
        // them only for this book.
        shouldSetDuration = true;
        hasnext = hasNext;
        hasprev = hasPrevious;
        if (oldTitle.equals(newTitle) && playlistManager != null && playlistManager.getCurrentItem() != null) {
            if (currentItem != null) {
                try {
                    // The subtitle is built from the item's album, id and size fields, in the form
                    // "album (id ... size)".
                    subtitleTextView.setText(currentItem.getAlbum() + " (" + currentItem.getId() + " из " + currentItem.getSize() + ")");
                } catch (Exception ignored) {
                }
                try {
                    // setSelection here runs with playlistClicked false, so the spinner listener
                    // only records the index and does not restart playback.
                    spinnerPlaylist.setSelection(playlistManager.getCurrentPosition());
                } catch (Exception ignored) {
                }
            }
        } else {
            // When another book is loaded, the subtitle shows this screen's selected track from
            // songList.
            if (songList != null && songList.size() > 0) {
                try {
                    subtitleTextView.setText(songList.get(selectedPosition).getTitle() + " (" + (selectedPosition + 1) + " из " + songList.size() + ")");
                } catch (Exception ignore) {
                }
            }
        }
        return true;
    }

    @Override
    public boolean onProgressUpdated(@NonNull MediaProgress progress) {
        // The first update with a positive duration after an item change sets the seek bar maximum
        // and marks the player as playing.
        if (shouldSetDuration && progress.getDuration() > 0 && oldTitle.equals(newTitle)) {
            shouldSetDuration = false;
            currentduration = progress.getDuration();
            setDuration(currentduration);
            isPlaying = true;
        }

        if (!userInteracting && oldTitle.equals(newTitle)) {
            // A loading view that is still shown ends as soon as the position passes 0.
            if (loading && progress.getPosition() > 0) {
                doneLoading(true);
            }
            // Secondary progress marks the buffered part: a 600_000 ms track at 0.5 buffered gives
            // 300_000.
            seekBar.setSecondaryProgress((int) (progress.getDuration() * progress.getBufferPercentFloat()));
            currentProgress = progress.getPosition();
            seekBar.setProgress((int) currentProgress);
            currentPositionView.setText(formatMs(currentProgress));
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An empty result array means the request was cancelled; only the first permission's
        // result is checked.
        if (grantResults.length == 0) {
            return;
        }
        if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(getActivity(), "Вы не дали нужное разрешени!", Toast.LENGTH_LONG).show();
        }
    }


    @Override
    public void onResume() {

        super.onResume();
        if (content != null && title != null && !title.isEmpty()) {
            content.setTitle(title);
        }
        final MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.setColorToBars();
        }
        if (sPref != null) {
            // A theme preference that differs from the activity's current dark flag restarts the
            // app, so the new theme applies.
            if (MainActivity.darkTheme != sPref.getBoolean("dark_theme", false)) {
                Util.getInstance().restartApp(getContext());
            }
        }

        try {
            // Refetched, because the manager may not have been available when the view was
            // created.
            playlistManager = ((MainApp) getActivity().getApplication()).getPlaylistManager();
        } catch (Exception ignored) {
        }
        // Listener registration follows onResume and onPause. listenersRegistered mirrors it so
        // setupPlaylistManager does not register a second time.
        if (playlistManager != null) {
            listenersRegistered = 1;
            playlistManager.registerPlaylistListener(this);
            playlistManager.registerProgressListener(this);
        }
        // Runs after registration, so the replayed state reaches the same callbacks that live
        // events use.
        updateCurrentPlaybackInformation();

    }

    @Override
    public void onStart() {
        super.onStart();
        // Download callbacks last from onStart to onStop.
        if (downloadTracker != null) {
            downloadTracker.addListener(this);
        }
    }

    @Override
    public void onStop() {
        if (downloadTracker != null) {
            downloadTracker.removeListener(this);
        }
        // A final refresh, so the panel reflects downloads that finished while the screen was
        // visible.
        if (sampleAdapter != null) {
            try {
                sampleAdapter.notifyDataSetChanged();
            } catch (Exception ignored) {
            }
        }
        super.onStop();
    }

    /**
     * Lists tracks in the download panel. A downloaded track's title starts playback of that
     * track, while any other tap starts or removes a download.
     */
    final class RecyclerAdapterDownload extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<Song> listItems = new ArrayList<>();


        @Override
        public int getItemCount() {
            // No list yet means no rows.
            return listItems == null ? 0 : listItems.size();
        }

        @Override
        public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof UserViewHolder) {
                UserViewHolder userHolder = (UserViewHolder) holder;
                try {
                    final Song data = listItems.get(position);
                    final String sampleName = data.getTitle();
                    boolean downloaded = false;
                    userHolder.txtTitle.setText(sampleName);
                    userHolder.txtTitle.setFocusable(false);
                    userHolder.txtTitle.setTag(data);
                    userHolder.downloadButton.setFocusable(false);
                    userHolder.downloadButton.setTag(data);
                    if (downloadTracker != null) {
                        Uri url = Uri.parse(data.getUrlBook());
                        // Each bind asks the tracker whether this track's URL is downloaded, so a
                        // refresh picks up new state.
                        downloaded = downloadTracker.isDownloaded(url);
                    }

                    boolean finalDownloaded = downloaded;
                    // A downloaded track, if not already selected, becomes the selection and
                    // starts at 0, but only when this book is loaded. A track that is not
                    // downloaded starts its download instead.
                    userHolder.txtTitle.setOnClickListener(v -> {
                        if (finalDownloaded) {
                            if (selectedPosition != position) {
                                if (playlistManager != null) {
                                    playlistClicked = true;
                                    try {
                                        selectedPosition = position;
                                        if (oldTitle.equals(newTitle)) {
                                            if (playlistManager != null && playlistManager.getCurrentItem() != null) {
                                                startPlayback(true);
                                            }
                                        }
                                    } catch (Exception ignore) {
                                    }
                                }
                            }
                        } else {
                            onSampleDownloadButtonClicked((Song) v.getTag());
                        }
                    });
                    userHolder.downloadButton.setOnClickListener(v -> {
                        onSampleDownloadButtonClicked((Song) v.getTag());
                    });
                    // Tint and icon both follow the downloaded state computed above.
                    userHolder.downloadButton.setColorFilter(downloaded ? 0xff42a5f5 : 0xffbdbdbd);
                    userHolder.downloadButton.setImageResource(downloaded ? R.drawable.ic_action_remove_list : R.drawable.ic_download);

                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }
        }

        @Override
        @NonNull
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.sample_list_item, parent, false);
            return new UserViewHolder(itemView);

        }

        void setSampleGroups(ArrayList<Song> sampleGroups) {
            // listItems holds the caller's list itself, so later additions to songList appear on
            // the next refresh.
            listItems = sampleGroups;
            try {
                notifyDataSetChanged();
            } catch (Exception ignored) {

            }
        }

        /**
         * Holds the title and the download button of one row.
         */
        class UserViewHolder extends RecyclerView.ViewHolder {
            final TextView txtTitle;
            final ImageButton downloadButton;

            UserViewHolder(View view) {
                super(view);
                txtTitle = view.findViewById(R.id.sample_title);
                downloadButton = view.findViewById(R.id.download_button);
            }
        }

    }


    /**
     * Requests every track that is not yet downloaded, pausing 1 s before each request. It runs
     * off the main thread and reads songList and downloadTracker from the fragment.
     */
    @SuppressLint("StaticFieldLeak")
    class downloadAll extends AsyncTask<Void, Void, Void> {


        @Override
        protected Void doInBackground(Void... params) {
            for (Song track : songList) {
                Uri url = Uri.parse(track.getUrlBook());
                if (url != null) {
                    if (!downloadTracker.isDownloaded(url)) {
                        try {
                            Thread.sleep(1000L);
                        } catch (Exception ignored) {
                        }
                        onSampleDownloadButtonClicked(track);
                    }
                }
            }
            return null;
        }
    }


    /**
     * Removes every downloaded track, pausing 1 s before each toggle; any exception ends the loop
     * silently.
     */
    @SuppressLint("StaticFieldLeak")
    class removedAll extends AsyncTask<Void, Void, Void> {


        @Override
        protected Void doInBackground(Void... params) {
            try {
                for (Song track : songList) {
                    Uri url = Uri.parse(track.getUrlBook());
                    if (url != null) {
                        if (downloadTracker != null && downloadTracker.isDownloaded(url)) {
                            try {
                                Thread.sleep(1000L);
                            } catch (Exception ignored) {
                            }
                            // Toggling a downloaded track removes it.
                            downloadTracker.toggleDownload(title + "(" + track.getTitle() + ")", url, "mp3");
                        }
                    }
                }
            } catch (Exception ignore) {
            }
            return null;
        }
    }

    /**
     * Fetches the book page through Navigator, parses it with Jsoup and fills the fragment's
     * fields off the main thread. onPostExecute then updates the views and caches the book in
     * Realm.
     */
    @SuppressLint("StaticFieldLeak")
    class AsyncTaskHelper extends AsyncTask<Void, Void, String> {
        private Boolean bookIncomplete = false;
        private String incompleteText = "";
        private Boolean blocked = false;
        private String blocktext = "";
        private final Navigator nav = Navigator.getInstance(content);
        private Element pageBody = null;
        private String html = null;

        /**
         * Every path returns null; problems are reported by setting error, which onPostExecute
         * reads.
         */
        protected String doInBackground(Void... p1) {

            try {

                http = http.trim();

                html = nav.get(http);
                // No page text means no tracks, so the no-mp3 message is used.
                if (html == null || html.isEmpty()) {
                    error = content.getResources().getString(R.string.no_mp3);
                    return null;
                }
                try {
                    pageBody = Jsoup.parse(html).body();
                } catch (Exception ignore) {

                }

                if (pageBody == null) {
                    error = content.getResources().getString(R.string.no_mp3);
                    return null;
                }
                try {
                    // A non-empty blocked-info block marks the book as blocked by the site; its
                    // text is kept for the toast check.
                    Element info = pageBody.selectFirst("div.info_block.book_blocked_info_block");
                    if (info != null) {
                        if (info.hasText()) {

                            blocktext = info.text();
                            blocked = true;
                        }
                    }
                } catch (Exception ignore) {
                    blocked = false;
                }
                try {
                    Element info2 = pageBody.selectFirst("div.book_progress_line");


                    if (info2 != null) {
                        if (info2.hasText()) {


                            incompleteText = info2.text();
                            // A progress line whose text lacks "100" marks the book as only partly
                            // voiced, so "45%" flags it and "100%" does not.
                            if (incompleteText != null && !incompleteText.isEmpty() && !incompleteText.contains("100")) {

                                bookIncomplete = true;
                            }
                        }
                    }
                } catch (Exception ignore) {
                    bookIncomplete = false;
                }
                try {
                    // The description replaces the passed kratkoe only when the page has text; the
                    // catch repeats the same lookup once.
                    Element about = pageBody.select("div.book_about.clearfix").first();
                    if (about != null) {
                        if (about.hasText()) kratkoe = about.text();
                    }
                } catch (Exception e) {

                    try {
                        Element about = pageBody.select("div.book_about.clearfix").first();
                        if (about != null) {
                            if (about.hasText()) kratkoe = about.text();
                        }
                    } catch (Exception ignore) {
                    }
                }
                // Series screens receive few arguments, so the page supplies the authors,
                // narrators, category, duration and cover.
                if (bookSeria) {
                    try {
                        Element info = pageBody.select("div.book_actions_plays").first();
                        if (info != null) {
                            if (info.hasText()) {
                                try {
                                    // Here plus is the passed argument, and the page block only
                                    // has to exist. "12k" becomes "12000"; an empty value, or one
                                    // containing the checked word, becomes "0".
                                    if (plus != null && !plus.isEmpty() && !plus.contains("ком")) {
                                        plus = plus.replace("k", "000");
                                    } else {
                                        plus = "0";
                                    }
                                } catch (Exception e) {
                                    plus = "0";
                                }

                            }
                        }

                    } catch (Exception ignore) {
                    }

                    try {
                        // The first author link gives the name and a changeUrl-resolved href, and
                        // the second gives a name and href. No links clear all four fields, and
                        // one link clears the second author.
                        Elements info = pageBody.select("div.book_authors").first().select("a");
                        if (info.size() == 1) {
                            autor2 = "";
                            autor2Url = "";
                        }

                        if (info.size() == 0) {
                            autor = "";
                            autorUrl = "";
                            autor2 = "";
                            autor2Url = "";
                        } else {

                            int linkIndex = 0;
                            for (Element header : info) {
                                if (linkIndex == 0) {
                                    autor = header.text();
                                    try {
                                        autorUrl = changeUrl(header.attr("href"));
                                    } catch (Exception e1) {
                                        autorUrl = "";
                                    }
                                } else if (linkIndex == 1) {
                                    autor2 = header.text();
                                    try {
                                        autor2Url = header.attr("href");
                                    } catch (Exception e1) {
                                        autor2Url = "";
                                    }
                                }
                                linkIndex++;
                            }
                        }
                    } catch (Exception e1) {
                        autor = "";
                        autorUrl = "";
                        autor2 = "";
                        autor2Url = "";
                    }


                    try {
                        // Narrators come from the second info line of the info block, filled by
                        // the same rules as the authors.
                        Elements info = pageBody.select("div.info_block.book_info_block").first().select("div.book_info_line").get(1).select("a");
                        if (info.size() == 1) {
                            deklamator2 = "";
                            deklamator2Url = "";

                        }
                        if (info.size() == 0) {
                            deklamator = "";
                            deklamatorUrl = "";
                            deklamator2 = "";
                            deklamator2Url = "";
                        } else {

                            int linkIndex = 0;
                            for (Element header : info) {
                                if (linkIndex == 0) {
                                    deklamator = header.text();
                                    try {
                                        deklamatorUrl = changeUrl(header.attr("href"));
                                    } catch (Exception e) {
                                        deklamatorUrl = "";
                                    }
                                } else if (linkIndex == 1) {
                                    deklamator2 = header.text();
                                    try {
                                        deklamator2Url = header.attr("href");
                                    } catch (Exception e) {
                                        deklamator2Url = "";
                                    }
                                }
                                linkIndex++;
                            }
                        }
                    } catch (Exception e) {
                        deklamator = "";
                        deklamatorUrl = "";
                        deklamator2 = "";
                        deklamator2Url = "";
                    }


                    // The category comes from the first link of the first info line. This lookup
                    // has no local catch, so a missing block ends the parse through the outer
                    // handlers.
                    Element bookRazdel = pageBody.select("div.info_block.book_info_block").first().select("div.book_info_line").first().select("a").first();
                    if (bookRazdel != null) {
                        try {
                            razdel = bookRazdel.text();
                        } catch (Exception e) {
                            razdel = "";
                        }
                        try {
                            urlRazdel = changeUrl(bookRazdel.attr("href"));
                        } catch (Exception e) {
                            urlRazdel = "";
                        }
                    }


                    try {
                        // The duration comes from the third info line when it contains the
                        // duration label. The text after the first colon and one space is kept, so
                        // "Label: 10:20:30" gives "10:20:30".
                        Element time = pageBody.select("div.info_block.book_info_block").first().select("div.book_info_line").get(2);
                        if (time != null) {
                            String durationText = "";
                            try {
                                durationText = time.text();
                            } catch (Exception ignore) {
                            }
                            if (durationText != null && !durationText.isEmpty()) {
                                if (durationText.contains("Длительность:")) {
                                    durationText = durationText.substring(durationText.indexOf(':') + 2, durationText.length());
                                    fullPlayTime = durationText.trim();
                                }
                            }
                        }
                    } catch (Exception e) {
                    }

                    try {
                        // Any failure to find the cover leaves urlImage empty.
                        Element images = pageBody.select("div.book_about_cover").first().select("img").first();
                        urlImage = images.attr("src");
                    } catch (Exception e) {
                        urlImage = "";
                    }

                    if (urlImage != null && urlImage.startsWith("http")) {
                        // On series pages the id is always rebuilt from an absolute cover URL, in
                        // the form "book" plus the folder name.
                        id = "book" + urlImage.substring(urlImage.indexOf("/covers/") + 8, urlImage.lastIndexOf("/")).trim();
                    }

                }

                // Other books get an id from the cover only when none was passed.
                if ((id == null || id.isEmpty()) && ((urlImage != null && urlImage.startsWith("http")))) {

                    id = "book" + urlImage.substring(urlImage.indexOf("/covers/") + 8, urlImage.lastIndexOf("/")).trim();

                }
                // The series list is parsed from the page only when none was passed in and seriesFromCaller
                // is false. Otherwise serials is rebuilt from the passed arrays.
                if (!seriesFromCaller && arrayTitle.isEmpty() && arrayHref.isEmpty()) {
                    try {
                        Element serieBlock = pageBody.select("div.info_block.book_serie_block").first();
                        if (serieBlock != null) {

                            Element serieTitle = serieBlock.select("div.book_serie_title").first();

                            Elements urls = serieBlock.select("div.book_serie_item");

                            if (serieTitle != null && urls != null && urls.size() > 0) {
                                // The series title comes first, as a row with an empty href. Items
                                // with a link are passed through changeUrl; items without one are
                                // kept as plain rows. seriesHasLinks becomes true only when at
                                // least one linked item exists, and it gates showing the list in
                                // onPostExecute.
                                arrayTitle.add(serieTitle.text());
                                arrayHref.add("");
                                serials.add(new Serial(serieTitle.text(), ""));
                                for (Element header : urls) {
                                    String header1 = "";
                                    String url = "";
                                    try {
                                        header1 = header.text().trim();
                                    } catch (Exception ignore) {
                                    }
                                    try {
                                        url = header.select("a").first().attr("href").trim();
                                    } catch (Exception ignore) {
                                    }


                                    if (!url.isEmpty() && !header1.isEmpty()) {
                                        seriesHasLinks = true;
                                        arrayTitle.add(header1);
                                        arrayHref.add(changeUrl(url));
                                        serials.add(new Serial(header1, changeUrl(url)));
                                    } else if (!header1.isEmpty()) {
                                        arrayTitle.add(header1);
                                        arrayHref.add("");
                                        serials.add(new Serial(header1, ""));
                                    }
                                }
                            }
                        }
                    } catch (Exception ignore) {
                    }
                } else {
                    // Passed-in entries with an empty title or href are left out of serials but
                    // stay in arrayTitle and arrayHref.
                    int xi = 0;
                    for (String item : arrayTitle) {
                        String url = "";
                        try {
                            url = arrayHref.get(xi);
                        } catch (Exception ignore) {
                        }
                        if (item != null && !item.isEmpty() && url != null && !url.isEmpty()) {

                            serials.add(new Serial(item, changeUrl(url)));
                        }
                        xi++;
                    }
                    seriesHasLinks = true;

                }
                // The element right after the footer holds the track data. Its HTML is searched
                // for a JSON array that starts with [{"id".
                Element serieBlock = pageBody.select("div.footer").first().nextElementSibling();

                if (serieBlock != null) {
                    String contentBook = "";
                    try {

                        contentBook = serieBlock.html();
                    } catch (Exception e) {

                        Crashlytics.logException(e);
                        Crashlytics.setString("TITLE", serieBlock.html());
                        Crashlytics.setString("URL", http);
                        error = content.getResources().getString(R.string.no_mp3);
                        return null;
                    }
                    String texts = "";
                    if (contentBook.contains("[{\"id\"")) {
                        try {

                            // The array runs from the first [{"id" up to the first "}]", so
                            // x=[{"id":1,"url":"u","title":"t"}]; gives
                            // [{"id":1,"url":"u","title":"t"}].
                            texts = contentBook.substring(contentBook.indexOf("[{\"id\""), contentBook.indexOf("}]") + 2).trim();

                        } catch (Exception ignore) {
                            texts = "";

                        }
                    }
                    try {
                        // Without a narrator, the author's name, or otherwise a fixed word, is
                        // used, because it becomes each track's artist.
                        if (deklamator.isEmpty()) {
                            if (!autor.isEmpty()) {
                                deklamator = autor;
                            } else {
                                deklamator = "Чтец";
                            }
                        }
                        if (!texts.isEmpty()) {
                            try {
                                JSONArray itemsarray = new JSONArray(texts);
                                for (int j = 0; j < itemsarray.length(); j++) {
                                    // A missing duration becomes 0. Each track gets id j and
                                    // number j+1, so the first entry is id 0 and number 1.
                                    int duration = 0;
                                    try {
                                        duration = itemsarray.getJSONObject(j).getInt("duration");
                                    } catch (Exception ignore) {
                                    }
                                    try {
                                        // Song and Playsong are built from the same values. A
                                        // missing url or title throws before either add, so both
                                        // lists stay the same length.
                                        songList.add(new Song(duration, j, j + 1, itemsarray.getJSONObject(j).getString("url"), itemsarray.getJSONObject(j).getString("title"), deklamator, urlImage));
                                        playsongs.add(new Playsong(duration, j, j + 1, itemsarray.getJSONObject(j).getString("url"), itemsarray.getJSONObject(j).getString("title"), deklamator, urlImage));
                                    } catch (Exception e) {
                                        Crashlytics.logException(e);
                                    }
                                }
                            } catch (Exception e) {
                                Crashlytics.logException(e);
                                error = content.getResources().getString(R.string.no_mp3);
                                return null;
                            }
                        } else {
                            error = content.getResources().getString(R.string.no_mp3);
                            return null;
                        }

                    } catch (Exception e) {
                        Crashlytics.logException(e);
                        Crashlytics.setString("TITLE", serieBlock.html());
                        Crashlytics.setString("URL", http);
                        error = content.getResources().getString(R.string.no_mp3);
                        return null;
                    }
                } else {
                    error = content.getResources().getString(R.string.no_mp3);
                    return null;
                }


                return null;
            } catch (HttpStatusException | UnknownHostException | ConnectException | ConnectionShutdownException | MalformedURLException | RuntimeException e) {
                Crashlytics.logException(e);
                Crashlytics.setString("TITLE", http);
                error = content.getResources().getString(R.string.error_inte);
                return null;
            } catch (Exception e1) {
                Crashlytics.logException(e1);
                Crashlytics.setString("TITLE", http);
                error = content.getResources().getString(R.string.error_inte);
                return null;
            }
        }

        @SuppressLint({"InflateParams", "SetTextI18n"})
        @Override
        protected void onPostExecute(String result) {

            if (gifImageView != null && gifImageView.getVisibility() == View.VISIBLE) {
                gifImageView.setVisibility(View.GONE);
            }
            if (numberProgressBar != null && numberProgressBar.getVisibility() == View.VISIBLE) {
                numberProgressBar.setVisibility(View.GONE);
            }
            // A site-blocked book gets its own red toast.
            if (blocked && blocktext != null && !blocktext.isEmpty()) {
                Toast toast = Toast.makeText(content, "Доступ к аудиокниге ограничен по просьбе правообладателя.", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                try {
                    TextView v = toast.getView().findViewById(android.R.id.message);
                    if (v != null) {
                        v.setTextColor(Color.RED);
                    }
                } catch (Exception ignored) {
                }
                toast.show();
            }
            // A partly voiced book gets a toast that ends with the page's progress text.
            if (bookIncomplete && incompleteText != null && !incompleteText.isEmpty()) {
                Toast toast = Toast.makeText(content, "Книга озвучена не полностью." + incompleteText, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                try {
                    TextView v = toast.getView().findViewById(android.R.id.message);
                    if (v != null) {
                        v.setTextColor(Color.RED);
                    }
                } catch (Exception ignored) {
                }
                toast.show();
            }
            // The error toast is shown only when the book is neither blocked nor incomplete.
            // Without an error, an empty track list still gets the no-mp3 toast.
            if (!bookIncomplete && !blocked && !error.isEmpty()) {
                Toast toast = Toast.makeText(content, error, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                try {
                    TextView v = toast.getView().findViewById(android.R.id.message);
                    if (v != null) {
                        v.setTextColor(Color.RED);
                    }
                } catch (Exception ignored) {
                }
                toast.show();
            } else {
                if ((!bookIncomplete && !blocked && playsongs == null) || (!bookIncomplete && !blocked && playsongs.size() == 0)) {
                    if (content != null) {
                        error = content.getResources().getString(R.string.no_mp3);
                    }
                    Toast toast = Toast.makeText(content, error, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    try {
                        TextView v = toast.getView().findViewById(android.R.id.message);
                        if (v != null) {
                            v.setTextColor(Color.RED);
                        }
                    } catch (Exception ignored) {
                    }
                    toast.show();
                }
            }

            if (content != null) {

                // bookFolder is recomputed because the parse may have set id or urlImage.
                if (id != null && !id.isEmpty()) {
                    bookFolder = id;
                } else if (urlImage != null && !urlImage.isEmpty() && urlImage.startsWith("http")) {
                    id = urlImage.substring(urlImage.indexOf("/covers/") + 8, urlImage.lastIndexOf("/")).trim();
                    if (!id.isEmpty()) {
                        bookFolder = "book" + id;
                    }
                } else if (http != null && !http.isEmpty()) {
                    if (http.startsWith("https://m.knigavuhe.ru/book/")) {
                        bookFolder = http.replace("https://m.knigavuhe.ru/book/", "");
                    } else {
                        bookFolder = http;
                    }
                }
                try {
                    // The subtitle and the playlist spinner are filled from the parsed tracks.
                    if (songList != null && songList.size() > 0) {
                        try {
                            subtitleTextView.setText(songList.get(selectedPosition).getTitle() + " (" + (selectedPosition + 1) + " из " + songList.size() + ")");
                        } catch (Exception ignore) {
                        }
                        final ArrayList<String> trackTitles = new ArrayList<>();
                        for (Song item2 : songList) {
                            trackTitles.add(item2.getTitle());
                        }
                        if (trackTitles.size() > 0) {
                            final SpinAdapter adapterSpin = new SpinAdapter(content, trackTitles);
                            spinnerPlaylist.setAdapter(adapterSpin);

                            spinnerPlaylist.setOnItemSelectedListener(new PlaylistSelectionListener(AudioPlayerTestNew.this));
                        }

                    }
                } catch (Exception ignore) {
                }
                // The series list is shown only when seriesHasLinks is set, meaning at least one
                // entry has a link.
                if (arrayTitle.size() > 0 && (arrayHref.size() > 0) && seriesHasLinks) {

                    if (listSeria.getVisibility() == View.GONE) {
                        listSeria.setVisibility(View.VISIBLE);
                    }


                    SongAdapter adapterlist = new SongAdapter(http, fragmentManager, content, arrayTitle, arrayHref);
                    listSeria.setAdapter(adapterlist);

                }
                // The saved track index is used when present; otherwise the first track is
                // selected.
                if (sPref != null && sPref.contains(bookFolder + "_songList")) {
                    selectedPosition = sPref.getInt(bookFolder + "_songList", 0);
                } else {
                    selectedPosition = 0;
                }


                // Series screens set their author, narrator, category and cover views only now,
                // after the page supplied them.
                if (bookSeria) {
                    if (deklamator != null && !deklamator.isEmpty() && (deklamatorUrl != null && !deklamatorUrl.isEmpty())) {

                        bookDeklam1.setVisibility(View.VISIBLE);
                        bookDeklam1.setText(deklamator);
                        bookDeklam1.setOnClickListener(v -> {
                            // Одинарный клик
                            if (downloadView.getVisibility() == View.VISIBLE) {
                                downloadView.setVisibility(View.GONE);
                            } else {
                                final Fragment nextFrag = new detailFragment();
                                final Bundle args = new Bundle();
                                args.putString("href", deklamatorUrl);
                                args.putString("title", deklamator);
                                args.putString("razdel", razdel);
                                nextFrag.setArguments(args);
                                fragmentManager.beginTransaction().replace(R.id.fragment_first, nextFrag).addToBackStack("detail").commitAllowingStateLoss();
                            }

                        });
                    } else {
                        bookDeklam1.setVisibility(View.GONE);
                    }


                    if (autor != null && !autor.isEmpty() && (autorUrl != null && !autorUrl.isEmpty())) {
                        final Fragment nextFrag2 = new detailFragment();
                        final Bundle args2 = new Bundle();
                        bookAutor1.setVisibility(View.VISIBLE);
                        bookAutor1.setText(autor);
                        bookAutor1.setOnClickListener(v -> {
                            // Одинарный клик
                            if (downloadView.getVisibility() == View.VISIBLE) {
                                downloadView.setVisibility(View.GONE);
                            } else {
                                args2.putString("href", autorUrl);
                                args2.putString("title", autor);
                                args2.putString("razdel", razdel);
                                nextFrag2.setArguments(args2);
                                fragmentManager.beginTransaction().replace(R.id.fragment_first, nextFrag2).addToBackStack("detail").commitAllowingStateLoss();
                            }

                        });
                    } else {
                        bookAutor1.setVisibility(View.GONE);
                    }


                    if (razdel != null && !razdel.isEmpty()) {
                        bookRazdel.setText(razdel);
                        if (urlRazdel != null && !urlRazdel.isEmpty()) {
                            bookRazdel.setOnClickListener(v -> {
                                // Одинарный клик
                                if (downloadView.getVisibility() == View.VISIBLE) {
                                    downloadView.setVisibility(View.GONE);
                                } else {
                                    if (bookRazdel.getText() != null) {
                                        try {
                                            razdel = bookRazdel.getText().toString();
                                        } catch (Exception ignored) {
                                        }
                                    }
                                    if (!razdel.isEmpty()) {
                                        final Fragment nextFrag = new detailFragment();
                                        final Bundle args = new Bundle();
                                        args.putString("href", urlRazdel);
                                        args.putString("title", razdel);
                                        args.putString("razdel", razdel);
                                        nextFrag.setArguments(args);
                                        fragmentManager.beginTransaction().replace(R.id.fragment_first, nextFrag).addToBackStack("detail").commitAllowingStateLoss();
                                    }
                                }
                            });
                        }
                    }


                    // On series screens, Glide loads the cover parsed from the page.
                    if (urlImage != null && !urlImage.isEmpty()) {
                        if (urlImage.startsWith("//"))
                            urlImage = urlImage.replace("//", "https://");
                        glide.load(urlImage).into(artworkView);


                    }


                }
                // Same plus-sign stripping as in retrieveExtras, applied to values parsed from the
                // page.
                if (plus != null && !plus.isEmpty() && plus.startsWith("+")) {
                    try {
                        plus = plus.substring(1, plus.length()).trim();
                    } catch (Exception ignored) {
                    }
                }
                if (fullPlayTime != null && !fullPlayTime.isEmpty()) {
                    timefull.setText(fullPlayTime);
                }

                // A book is cached only when it is not blocked, fully voiced, has parsed tracks
                // and is not yet marked as cached.
                if (!bookBlocked && !bookIncomplete && !blocked && playsongs != null && playsongs.size() > 0
                        && sPref != null && !sPref.contains(bookFolder + "_reading")) {
                    try {
                        myConfig = new RealmConfiguration.Builder().name("read_list_news.realm").build();
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                        try {
                            Realm.init(content);
                            myConfig = new RealmConfiguration.Builder().name("read_list_news.realm").build();
                        } catch (Exception e2) {
                            Crashlytics.logException(e2);
                        }
                    }
                    try {
                        final Realm realm = Realm.getInstance(myConfig);
                        realm.executeTransactionAsync(r -> {

                            // A database with no objects gets the book at once. Otherwise it is
                            // created only when no stored book has exactly this urlBook.
                            if (!r.isEmpty()) {
                                RealmResults<book> results2 = r.where(book.class).equalTo("urlBook", http).findAll();
                                if (results2.size() == 0) {
                                    // Stores every parsed field, the track list and the series
                                    // list under this href, so the next open can read them from
                                    // Realm.
                                    book book = r.createObject(book.class);
                                    book.setId(id);
                                    book.getSerilas().addAll(serials);
                                    book.getRealmList().addAll(playsongs);
                                    book.setTitleBook(title);
                                    book.setCategoryBook(razdel);
                                    book.setUrlCategoryBook(urlRazdel);
                                    book.setCountPlus(plus);
                                    book.setTime(fullPlayTime);
                                    book.setAutor1Href(autorUrl);
                                    book.setAutor2Href(autor2Url);
                                    book.setDeklamator1Href(deklamatorUrl);
                                    book.setDeklamator2Href(deklamator2Url);
                                    book.setUrlBook(http);
                                    book.setUrlImage(urlImage);
                                    book.setAutor1(autor);
                                    book.setAutor2(autor2);
                                    book.setDeklamator1(deklamator);
                                    book.setDeklamator2(deklamator2);
                                    book.setKratkoeOpisanie(kratkoe);
                                }

                            } else {
                                book book = r.createObject(book.class);
                                book.setId(id);
                                book.getSerilas().addAll(serials);
                                book.getRealmList().addAll(playsongs);
                                book.setTitleBook(title);
                                book.setCategoryBook(razdel);
                                book.setUrlCategoryBook(urlRazdel);
                                book.setCountPlus(plus);
                                book.setTime(fullPlayTime);
                                book.setAutor1Href(autorUrl);
                                book.setAutor2Href(autor2Url);
                                book.setDeklamator1Href(deklamatorUrl);
                                book.setDeklamator2Href(deklamator2Url);
                                book.setUrlBook(http);
                                book.setUrlImage(urlImage);
                                book.setAutor1(autor);
                                book.setAutor2(autor2);
                                book.setDeklamator1(deklamator);
                                book.setDeklamator2(deklamator2);
                                book.setKratkoeOpisanie(kratkoe);

                            }
                        }, () -> {
                            // "_reading" marks the book as cached, and onCreateView then reads it
                            // from Realm instead of the network. A failed write removes the mark,
                            // so the next open fetches again. A closed Realm runs neither
                            // callback, so each callback closes it.
                            try {
                                sPref.edit().putInt(bookFolder + "_reading", 1).apply();
                            } catch (Exception ignore) {
                            }
                            if (!realm.isClosed()) {
                                realm.close();
                            }
                        }, error -> {
                            try {
                                sPref.edit().remove(bookFolder + "_reading").apply();
                            } catch (Exception ignore) {
                            }
                            if (!realm.isClosed()) {
                                realm.close();
                            }
                        });
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                        try {
                            sPref.edit().remove(bookFolder + "_reading").apply();
                        } catch (Exception ignore) {
                        }
                    }

                } else if (!bookBlocked && !blocked && !bookIncomplete) {
                    try {
                        Toast toast = Toast.makeText(content, "Плейлист не загружен!", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        try {
                            TextView v = toast.getView().findViewById(android.R.id.message);
                            if (v != null) {
                                v.setTextColor(Color.RED);
                            }
                        } catch (Exception ignored) {
                        }
                        toast.show();
                    } catch (Exception ignore) {
                    }
                }
                // The description dialog is bound here as well, so a description parsed from the
                // page becomes tappable.
                if (kratkoe != null && !kratkoe.isEmpty()) {
                    try {

                        opisani.setOnClickListener(view -> {
                            // Одинарный клик
                            if (downloadView.getVisibility() == View.VISIBLE) {
                                downloadView.setVisibility(View.GONE);
                            } else {
                                dialogBuilder = new AlertDialog.Builder(content);
                                LayoutInflater imm = (LayoutInflater) content.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                if (imm != null) {
                                    View dialogView = imm.inflate(R.layout.opisanie_dialog_spisok, null);
                                    TextView descriptionView = dialogView.findViewById(R.id.textViewopisa_new);
                                    descriptionView.setText(kratkoe);
                                    dialogBuilder.setView(dialogView);
                                    infoDialog = dialogBuilder.create();
                                    infoDialog.show();
                                    descriptionView.setOnClickListener(v -> {

                                        if (infoDialog != null) {
                                            infoDialog.dismiss();
                                        }
                                    });
                                }
                            }
                        });
                    } catch (Exception ignore) {
                    }
                }
                try {
                    BackupAgent.requestBackup(content);
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }
        }
    }

    /**
     * seekPosition is -1 between drags. It holds the position the drag will seek to.
     */
    class SeekBarChanged implements SeekBar.OnSeekBarChangeListener {
        private int seekPosition = -1;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (oldTitle.equals(newTitle)) {
                // The first callback after the seek bar was restored from saved values is skipped,
                // and the flag is cleared.
                if (saveSeekbar == 1) {
                    saveSeekbar = 0;
                    return;
                }

                // Only user drags update the position text; programmatic progress changes are
                // ignored here.
                if (!fromUser) {
                    return;
                }
                seekPosition = progress;
                currentPositionView.setText(formatMs(seekPosition));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            if (oldTitle.equals(newTitle)) {

                if (playlistManager != null && playlistManager.getCurrentItem() != null) {
                    // While userInteracting is set, onProgressUpdated stops moving the bar, and a
                    // running timer restarts its period.
                    userInteracting = true;
                    if (timerOpen) restartTimer();
                    seekPosition = seekBar.getProgress();

                }
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (oldTitle.equals(newTitle)) {

                if (playlistManager != null && playlistManager.getCurrentItem() != null) {
                    userInteracting = false;

                    // A release seeks to the last dragged position and then clears the drag state.
                    playlistManager.invokeSeekEnded(seekPosition);
                    seekPosition = -1;

                }
            }
        }


    }
}
