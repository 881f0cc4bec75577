/*
 * Plays one video item that a portal selects, in a fullscreen ExoPlayer screen with touch gestures
 * and its own VTT subtitle overlay. onCreate prepares the window and views, then starts
 * retryFetchSelectedJson on a worker thread. That method asks the portal for the item, probes a
 * link with HEAD requests, and retries every 3 s for at most 10 attempts before handing the result
 * to onSelectedJsonLoaded and initializePlayer on the UI thread. Subtitles are parsed on another
 * thread into a copy-on-write list, which a 300 ms main-thread loop matches against the playback
 * position. Watch time is summed in lastPlayTime and totalWatchDuration, and it is persisted to
 * SharedPreferences along with brightness, quality, title and per-URL positions.
 */
package com.evsato;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.OptIn;
import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * View fields stay null until bindViews runs in onCreate. player stays null until a portal fetch
 * succeeds, so the lifecycle methods check it before use.
 */
public class PlayerActivity extends AppCompatActivity {

    // UI Components
    private PlayerView playerView;
    /**
     * Shown by showTimeIndicator during seeks and hidden again 2 s after each call.
     */
    private TextView timeIndicator; // Time indicator for seek
    /**
     * Faded in and out by showDoubleTapGraphic and showPlayPauseGraphic after a double tap.
     */
    private ImageView leftDoubleTapGraphic, rightDoubleTapGraphic, centerDoubleTapGraphic;
    private TextView leftDoubleTapText, rightDoubleTapText;
    /**
     * Only one of these panels shows at a time: adjustVolume hides the brightness panel and
     * adjustBrightness hides the volume panel.
     */
    private RelativeLayout volumeLayout, brightnessLayout;
    private ProgressBar volumeBar, brightnessBar;
    private TextView volumePercentageTextView, brightnessPercentageTextView;
    private ImageView volumeIcon, brightnessIcon;
    private AudioManager audioManager;
    /**
     * Window brightness at creation, restored in onStop. A negative value means the window follows
     * the system brightness.
     */
    private float originalBrightness;
    private GestureDetector gestureDetector;
    /**
     * Shared by the volume and brightness panels. Each adjust call removes every pending message,
     * so a new swipe also cancels the other panel's hide timer.
     */
    private Handler hideHandler = new Handler(Looper.getMainLooper());

    // State Variables
    private boolean isHorizontalScroll = false;
    /**
     * Axis lock for the current drag. It is cleared on finger down, and at most one of the two
     * flags is set per gesture.
     */
    private boolean isVerticalScroll = false;
    /**
     * Tracks the player's resize mode (fit or fill), not the window's fullscreen flag, which is
     * always set.
     */
    private boolean isFullscreen = false;
    /**
     * Zero means no watch interval is open; any other value is the wall-clock start of the open
     * one.
     */
    private long lastPlayTime = 0; // Stores the last time playback started
    /**
     * Sum of closed watch intervals in milliseconds. It is reported on back and saved on stop and
     * destroy.
     */
    private long totalWatchDuration = 0; // Stores the total watch duration
    /**
     * Rebuilt on each initializePlayer call; it keeps the player's text renderer switched off.
     */
    private DefaultTrackSelector trackSelector;
    private FrameLayout loadingOverlay;
    private FrameLayout tutorialOverlay;

    // Player Instance
    private ExoPlayer player;

    // Constants
    private static final String PREFS_NAME = "evsato_prefs";
    /**
     * Prefix for per-video position keys: the full key is this prefix, an underscore, and the
     * URL's hashCode.
     */
    private static final String VIDEO_URL_KEY = "video_url_key";
    private static final String DEFAULT_VIDEO_URL = "https://cdn-files.example/Animation/2018/S/SSTAS/S01/Subway.Surfers.The.Animated.Series.S01E01.1080p.Farsi.Dubbed.mkv";

    /**
     * The order of steps matters here. requestWindowFeature must come before setContentView, and
     * bindViews must run before setupGestureDetector because that method attaches a listener to
     * playerView.
     */
    @OptIn(markerClass = UnstableApi.class)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Done before any worker thread opens a connection, so HTTPS requests made by the fetch
        // use this socket factory.
        installDefaultSslSocketFactory();

        // Android only accepts window features requested before content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        setContentView(R.layout.activity_player);

        // Enable full screen rendering window (Android 9 Pie+)
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // The cutout mode field exists only from API 28. Short-edge mode lets the video draw into
        // a display cutout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        getWindow().setAttributes(lp);

        // Sets immersive flags now. initializePlayer and toggleFullScreen apply them again.
        hideSystemUI();

        bindViews();
        setupGestureDetector();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Captured before loadSavedBrightness or a brightness swipe can change it, so onStop can
        // restore the window's own value.
        originalBrightness = getWindow().getAttributes().screenBrightness;
        // Routes every touch on the player view to the gesture detector.
        playerView.setOnTouchListener((v, event) -> gestureDetector.onTouchEvent(event));

        ImageButton btnShowTutorial = findViewById(R.id.btn_show_tutorial);
        btnShowTutorial.setOnClickListener(v -> showTutorialOverlay(true));

        // On the first launch the tutorial appears by itself and is marked as shown. Later it
        // appears only from the button.
        showTutorialOverlay(false);

        // First attempt. Each later attempt is scheduled by the previous one, so only one attempt
        // runs at a time.
        retryFetchSelectedJson(0);
    }

    /**
     * On the first start the fetch is still running, so nothing happens here. Setting lastPlayTime
     * opens a new watch interval for updateWatchDuration, and the subtitle loop that onStop
     * stopped runs again once cues have been parsed.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (player != null) {
            player.play();
            lastPlayTime = System.currentTimeMillis();
            loadSavedBrightness();
            if (!subtitles.isEmpty()) startSubtitleLoop();
        }
    }

    /**
     * Closes the watch interval and stores the position under the URL that is playing. When
     * initializePlayer later loads the same URL, it resumes from that point.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (player != null) {
            updateWatchDuration();
            long currentPosition = player.getCurrentPosition();
            // This is the URI actually loaded. After a quality switch it is the other link, so
            // each quality keeps its own saved position.
            String currentVideoUrl = player.getCurrentMediaItem().localConfiguration.uri.toString();
            saveVideoPosition(currentVideoUrl, currentPosition);
        }
    }

    /**
     * Closes the watch interval, saves the summary and pauses. The subtitle loop is stopped even
     * if no player exists yet.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (player != null) {
            updateWatchDuration();
            savePlaybackDataToPreferences();
            player.pause();
        }

        // Stop subtitle syncing
        stopSubtitleLoop();

        // Gives the window back its starting brightness. onStart applies the saved swipe
        // brightness again when playback resumes.
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.screenBrightness = originalBrightness;
        getWindow().setAttributes(layoutParams);
    }

    /**
     * Releases the player. If onStop already ran, lastPlayTime is 0 and updateWatchDuration adds
     * nothing.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (player != null) {
            updateWatchDuration();
            savePlaybackDataToPreferences();
            player.release();
        }
        // Stop subtitle syncing
        stopSubtitleLoop();
    }

    @Override
    public void onBackPressed() {
        // Closes any open interval so viewed_duration includes the stretch that is playing now.
        updateWatchDuration();

        Intent intent = new Intent();
        intent.putExtra("video_title", getSavedTitle());
        // Both times are in milliseconds. If the player was never built, 0 is reported for each.
        intent.putExtra("start_time", player != null ? player.getCurrentPosition() : 0);
        intent.putExtra("end_time", player != null ? player.getDuration() : 0);
        intent.putExtra("viewed_duration", totalWatchDuration);

        // Activity.finish hands on the result it holds at that moment, so super (which may finish)
        // runs after setResult.
        setResult(RESULT_OK, intent);
        super.onBackPressed();
        finish();
    }
    /**
     * Each attempt runs on a new thread. Any failure (non-2xx status, bad JSON, an unreachable
     * link or an exception) posts the next attempt to the main looper 3000 ms later. Attempts 0 to
     * 9 run, so at most ten requests are made before the toast appears.
     */
    private void retryFetchSelectedJson(int attempt) {
        // Reached only after ten attempts have failed.
        if (attempt >= 10) {
            runOnUiThread(() -> Toast.makeText(this, "❌ پخش امکان‌پذیر نیست. لطفاً مجدد تلاش کنید.", Toast.LENGTH_LONG).show());
            return;
        }

        new Thread(() -> {
            try {
                // The portal base URL and session cookies come from the "UserInfo" preferences
                // file.
                SharedPreferences prefs = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
                String portalUrl = prefs.getString("portal_url", "https://media-portal.example");
                URL url = new URL(portalUrl + "/tv-links/selected");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");

                // تنظیم User-Agent
                String defaultUserAgent = System.getProperty("http.agent");
                // Appends a fixed token to the system http.agent value.
                connection.setRequestProperty("User-Agent", defaultUserAgent + " YOUR_USER_AGENT_TOKEN");

                // اضافه کردن Cookie اگر موجود بود
                String cookies = prefs.getString("cookies", null);
                // Cookies are sent exactly as stored; none are sent when the key is absent.
                if (cookies != null) {
                    connection.setRequestProperty("Cookie", cookies);
                }

                int responseCode = connection.getResponseCode();
                if (responseCode >= 200 && responseCode < 300) {
                    // The "\A" delimiter makes the whole body a single token. An empty body gives
                    // "", which JSONObject rejects, so the attempt falls into the catch and
                    // retries.
                    Scanner scanner = new Scanner(connection.getInputStream()).useDelimiter("\\A");
                    String response = scanner.hasNext() ? scanner.next() : "";
                    scanner.close();

                    JSONObject json = new JSONObject(response);

                    // optString gives "" for a missing key, so missing links show up as empty
                    // strings.
                    String link1080 = json.optString("link");     // کیفیت بالا
                    String link720 = json.optString("link720");   // کیفیت پایین
                    String title = json.optString("title");
                    String type = json.optString("type");
                    // The item counts as dubbed only when the value is exactly 1; a missing key
                    // counts as 0.
                    boolean dubbed = json.optInt("dubbed", 0) == 1;

                    // Only one link is probed, and the 1080 link is preferred. If both are empty,
                    // the probe of "" fails and the attempt retries.
                    String testLink = (link1080 != null && !link1080.isEmpty()) ? link1080 : link720;
                    if (testLink == null || !isUrlAvailable(testLink)) {
                        new Handler(getMainLooper()).postDelayed(() -> retryFetchSelectedJson(attempt + 1), 3000);
                        return;
                    }

                    // Example: title "Big Hero", type "animation", dubbed 0 gives
                    // portalUrl/sub/animation/asl/Big%20Hero.vtt. Any type other than series or
                    // animation maps to movies.
                    String subLangPath = dubbed ? "fa" : "asl";
                    String typePath = type.equals("series") ? "series" : type.equals("animation") ? "animation" : "movies";

                    // Only spaces are escaped; all other characters of the title go into the path
                    // unchanged.
                    String encodedTitle = title.replace(" ", "%20");
                    String subtitleUrl = portalUrl + "/sub/" + typePath + "/" + subLangPath + "/" + encodedTitle + ".vtt";

                    // Probed on the worker thread. The result decides whether initializePlayer
                    // parses subtitles or hides the overlay.
                    boolean subtitleAvailable = isUrlAvailable(subtitleUrl);
                    // Views and the player are touched only on the UI thread, so the rest runs
                    // there.
                    runOnUiThread(() -> onSelectedJsonLoaded(title, link1080, link720, subtitleAvailable, subtitleUrl));
                } else {
                    new Handler(getMainLooper()).postDelayed(() -> retryFetchSelectedJson(attempt + 1), 3000);
                }

            } catch (Exception e) {
                e.printStackTrace();
                new Handler(getMainLooper()).postDelayed(() -> retryFetchSelectedJson(attempt + 1), 3000);
            }
        }).start();
    }

    @OptIn(markerClass = UnstableApi.class)
     void onSelectedJsonLoaded(String title, String link1080, String link720, boolean subtitleAvailable, String subtitleUrl) {
        // The user may have left while the item was loading: no player is built for a closed screen.
        if (isFinishing() || isDestroyed()) return;
        // Stored so that onBackPressed and savePlaybackDataToPreferences can read the title later.
        saveTitleToPreferences(title);

        // A one-element array lets the click lambda below flip the flag. With no saved preference,
        // the choice defaults to "1080"; when the chosen quality has no link, the other one plays.
        final boolean[] isHD = {getPreferredQuality().equals("1080")};
        // Example: the saved preference is "1080" but link1080 is empty, so isHD becomes false and
        // the 720 link plays.
        if ((isHD[0] ? link1080 : link720).isEmpty()) isHD[0] = !isHD[0];
        ImageButton qualityToggle = findViewById(R.id.btn_quality_toggle);
        // The icon shows the quality that is currently playing.
        qualityToggle.setImageResource(isHD[0] ? R.drawable.fhd : R.drawable.hd);

        TextView titleView = findViewById(R.id.video_title);
        titleView.setText(title);

        String selectedLink = isHD[0] ? link1080 : link720;
        initializePlayer(selectedLink, title, subtitleAvailable, subtitleUrl);

        qualityToggle.setOnClickListener(v -> {
            // The target is the other link. If it is empty the tap does nothing, and both the flag
            // and the icon stay as they are.
            String newUrl = isHD[0] ? link720 : link1080;
            if (newUrl == null || newUrl.isEmpty()) return;

            isHD[0] = !isHD[0];
            qualityToggle.setImageResource(isHD[0] ? R.drawable.fhd : R.drawable.hd);
            // Persisted so that the next item starts in the quality the user chose last.
            savePreferredQuality(isHD[0] ? "1080" : "720");

            // The position is read before setMediaItem replaces the item. Seeking back after
            // prepare keeps the viewer at the same spot in the new stream.
            long currentPosition = player.getCurrentPosition();
            player.setMediaItem(MediaItem.fromUri(Uri.parse(newUrl)));
            player.prepare();
            player.seekTo(currentPosition);
            player.play();
        });
    }


    /**
     * Sends a HEAD request with 3 s connect and read timeouts. 2xx and 3xx count as available, and
     * any exception gives false. It does network I/O, so it is called only from worker threads.
     */
    private boolean isUrlAvailable(String urlString) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urlString).openConnection();
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            int responseCode = connection.getResponseCode();
            return responseCode >= 200 && responseCode < 400;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The text renderer is disabled so the player renders no subtitles of its own; the custom
     * overlay shows them instead.
     */
    @OptIn(markerClass = UnstableApi.class)
    private void initializePlayer(String videoUrl, String title, boolean subtitleAvailable, String subtitleUrl) {
        trackSelector = new DefaultTrackSelector(this);
        trackSelector.setParameters(
                trackSelector.buildUponParameters()
                        .setRendererDisabled(C.TRACK_TYPE_TEXT, true)
        );

        player = new ExoPlayer.Builder(this)
                .setTrackSelector(trackSelector)
                .build();

        playerView.setPlayer(player);

        MediaItem mediaItem = new MediaItem.Builder()
                .setUri(Uri.parse(videoUrl))
                .build();

        // Resumes from the position saved for this exact URL, or from 0 if none is saved.
        long savedPosition = getSavedVideoPosition(videoUrl);
        player.setMediaItem(mediaItem);
        // The seek is recorded before prepare and takes effect once the media has loaded.
        player.seekTo(savedPosition);
        player.prepare();
        player.play();
        // Opens a watch interval that updateWatchDuration will close.
        lastPlayTime = System.currentTimeMillis();

        loadingOverlay.setVisibility(View.GONE);

        ImageButton btnFullscreenToggle = findViewById(R.id.btn_fullscreen_toggle);
        btnFullscreenToggle.setOnClickListener(v -> toggleFullScreen());

        ImageButton btnSubtitleToggle = findViewById(R.id.exo_subtitle);
        // Starts enabled and fully opaque. Its alpha then tracks subtitleEnabled: 1 when on, 0.3
        // when off.
        btnSubtitleToggle.setAlpha(1f);
        btnSubtitleToggle.setEnabled(true);

        btnSubtitleToggle.setOnClickListener(v -> {
            // The loop skips updates while this is false, and the overlay is hidden immediately.
            subtitleEnabled = !subtitleEnabled;
            customSubtitleView.setVisibility(subtitleEnabled ? View.VISIBLE : View.GONE);
            btnSubtitleToggle.setAlpha(subtitleEnabled ? 1f : 0.3f);
            Toast.makeText(this,
                    subtitleEnabled ? "زیرنویس روشن شد" : "زیرنویس خاموش شد",
                    Toast.LENGTH_SHORT).show();
        });

        // Also hides the view's built-in subtitle layer, so only customSubtitleView shows text.
        androidx.media3.ui.SubtitleView subtitleView = playerView.getSubtitleView();
        if (subtitleView != null) {
            subtitleView.setVisibility(View.GONE);
        }

        hideSystemUI();

        // Custom VTT subtitle sync
        if (subtitleAvailable) {
            parseVttFileAsync(subtitleUrl);
        } else {
            // With no subtitle file, no loop runs and the overlay stays hidden.
            stopSubtitleLoop();
            customSubtitleView.setVisibility(View.GONE);
        }
    }
    // ------------------------------------------------------------------------
//  Subtitle Logic (Asynchronously parses subtitle VTT file)
// ------------------------------------------------------------------------

    // Subtitle data class
    private static class SubtitleItem {
        /**
         * Both times are in milliseconds from the start of the media. The loop treats the end time
         * as inclusive.
         */
        long startTime; // In milliseconds
        long endTime;   // In milliseconds
        String text;
    }

    // List of subtitles. onStart may restart the loop while a parse is still adding cues, so the
    // loop reads a copy-on-write list.
    private List<SubtitleItem> subtitles = new CopyOnWriteArrayList<>();
    /**
     * Posts to the main thread, so the loop's runnable can change views directly.
     */
    private Handler subtitleHandler = new Handler(Looper.getMainLooper());
    /**
     * Null while no loop is scheduled.
     */
    private Runnable subtitleRunnable;

    /**
     * Starts true and is flipped by the subtitle button in initializePlayer.
     */
    private boolean subtitleEnabled = true;

    /**
     * Asynchronously reads and parses the VTT file in a background thread.
     */
    private void parseVttFileAsync(String fileUrl) {
        // Cleared on the calling thread before the worker starts, so cues from an earlier file are
        // gone before new ones arrive.
        subtitles.clear();
        new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(fileUrl).openStream()))) {


                // VTT parsing logic
                String line;
                SubtitleItem currentItem = null;
                StringBuilder sb = new StringBuilder();
                // Accepts hh:mm:ss.mmm or mm:ss.mmm on either side of the arrow. find() tolerates
                // cue settings that follow the end time.
                Pattern timePattern = Pattern.compile("(\\d{2}:\\d{2}:\\d{2}\\.\\d{3}|\\d{2}:\\d{2}\\.\\d{3})\\s*--\\>\\s*(\\d{2}:\\d{2}:\\d{2}\\.\\d{3}|\\d{2}:\\d{2}\\.\\d{3})");
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    // A blank line ends the current cue. Text gathered so far becomes its text,
                    // even if that text is empty.
                    if (line.isEmpty()) {
                        if (currentItem != null) {
                            currentItem.text = sb.toString().trim();
                            subtitles.add(currentItem);
                            currentItem = null;
                            sb.setLength(0);
                        }
                        continue;
                    }
                    // Try to read time line (00:00:01.000 --> 00:00:03.000)
                    Matcher matcher = timePattern.matcher(line);
                    // A timing line also closes a pending cue that had no blank line before it.
                    if (matcher.find()) {
                        if (currentItem != null) {
                            currentItem.text = sb.toString().trim();
                            subtitles.add(currentItem);
                            sb.setLength(0);
                        }
                        currentItem = new SubtitleItem();
                        currentItem.startTime = parseVttTime(matcher.group(1));
                        currentItem.endTime = parseVttTime(matcher.group(2));
                    } else {
                        // Subtitle text lines (could be single line or multiline)
                        if (currentItem != null) {
                            if (sb.length() > 0) sb.append("\n");
                            sb.append(line);
                        }
                    }
                }
                // Add the last subtitle line if present
                if (currentItem != null) {
                    currentItem.text = sb.toString().trim();
                    subtitles.add(currentItem);
                }
                // The loop starts only after the whole file has been read.
                runOnUiThread(this::startSubtitleLoop);
            } catch (Exception e) {
                // On failure the list keeps whatever cues were parsed, but the loop is not started
                // here.
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Converts "00:00:01.000" or "00:01.000" to milliseconds.
     */
    private long parseVttTime(String timeStr) {
        // Splits on both ":" and ".". Example: "01:02:03.004" has four parts, so 1*3600000 +
        // 2*60000 + 3*1000 + 4 = 3723004. "02:03.500" has three parts and gives 123500.
        String[] parts = timeStr.split(":|\\.");
        long hours = 0, minutes, seconds, millis;
        if (parts.length == 4) {
            hours = Long.parseLong(parts[0]);
            minutes = Long.parseLong(parts[1]);
            seconds = Long.parseLong(parts[2]);
            millis = Long.parseLong(parts[3]);
        } else {
            minutes = Long.parseLong(parts[0]);
            seconds = Long.parseLong(parts[1]);
            millis = Long.parseLong(parts[2]);
        }
        return hours * 3600_000 + minutes * 60_000 + seconds * 1000 + millis;
    }

    /**
     * Subtitle loop: checks and updates subtitle text every 300ms based on video time.
     */
    private void startSubtitleLoop() {
        // Removing the old runnable first keeps repeated calls (from onStart and after a parse)
        // from stacking parallel loops.
        if (subtitleRunnable != null) subtitleHandler.removeCallbacks(subtitleRunnable);

        subtitleRunnable = new Runnable() {
            @Override
            public void run() {

                // Updates only while playing. When paused, the last shown text stays on screen.
                if (player != null && player.isPlaying() && subtitleEnabled) {
                    long nowMs = player.getCurrentPosition();
                    String currentSubtitle = null;
                    // Linear scan in file order: when cues overlap, only the first match is shown.
                    for (SubtitleItem item : subtitles) {
                        if (nowMs >= item.startTime && nowMs <= item.endTime) {
                            currentSubtitle = item.text;
                            break;
                        }
                    }
                    // Null when no cue covers the position, which hides the overlay.
                    setSubtitleText(currentSubtitle);
                }
                // Reschedules unconditionally, so the loop runs until stopSubtitleLoop removes it.
                subtitleHandler.postDelayed(this, 300); // Update every 300ms
            }
        };
        subtitleHandler.post(subtitleRunnable);
    }

    private void stopSubtitleLoop() {
        // Removing the callbacks and nulling the field lets a later startSubtitleLoop begin from a
        // clean state.
        if (subtitleRunnable != null) {
            subtitleHandler.removeCallbacks(subtitleRunnable);
            subtitleRunnable = null;
        }
    }

    // ------------------------------------------------------------------------
    // Custom subtitle TextView
    // ------------------------------------------------------------------------
    private TextView customSubtitleView;

    /**
     * Reset to "" when the overlay is hidden, so the same line appearing again is shown again.
     */
    private String lastSubtitleText = "";

    /**
     * Styled display for subtitle text
     */
    private void setSubtitleText(String text) {
        // Hides the overlay for null or blank text.
        if ((text == null) || (text.trim().isEmpty())) {
            customSubtitleView.setVisibility(View.GONE);
            lastSubtitleText = "";
            return;
        }
        // Prevent flickering (only update if text truly changed)
        if (text.equals(lastSubtitleText)) return;
        customSubtitleView.setText(text);
        customSubtitleView.setVisibility(View.VISIBLE);
        lastSubtitleText = text;
    }

    // -----------------------------
//  Gestures & Seek/Brightness/Volume
// -----------------------------

    /**
     * Sets up the gesture detector for controlling playback,
     * brightness and volume via swipe.
     */
    private void setupGestureDetector() {
        // Double-tap seeks grow with repeated taps. Example: a second double tap on the right
        // within 1 s jumps 20 s.
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            private final int baseSeekIncrement = 10000; // 10 seconds
            private int doubleTapCount = 0;
            private long lastDoubleTapTime = 0;

            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true here makes GestureDetector deliver the scroll and tap events that
                // follow.
                isHorizontalScroll = false;
                isVerticalScroll = false;
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                int screenWidth = getResources().getDisplayMetrics().widthPixels;

                // The axis is chosen from the first scroll event and stays fixed until the next
                // finger down.
                if (!isHorizontalScroll && !isVerticalScroll) {
                    if (Math.abs(distanceX) > Math.abs(distanceY)) {
                        isHorizontalScroll = true;
                    } else {
                        isVerticalScroll = true;
                    }
                }

                if (isHorizontalScroll) {
                    // Horizontal scroll → video seek (continuous scroll)
                    seekVideoScroll(distanceX);
                }

                if (isVerticalScroll) {
                    // Vertical scroll → volume/brightness adjustments
                    if (e1.getX() < screenWidth / 3.0f) {
                        // Brightness
                        adjustBrightness(-distanceY);
                    } else if (e1.getX() > (2.0f * screenWidth) / 3.0f) {
                        // Volume
                        adjustVolume(-distanceY);
                    }
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                float x = e.getX();
                float screenWidth = getWindowManager().getDefaultDisplay().getWidth();

                // Detect double taps within a 1-second window
                long currentTime = System.currentTimeMillis();
                // A gap of more than 1000 ms since the previous double tap starts the count again
                // at 1.
                if (currentTime - lastDoubleTapTime > 1000) {
                    doubleTapCount = 0;
                }
                lastDoubleTapTime = currentTime;
                doubleTapCount++;

                // Left side double tap
                if (x < screenWidth * 0.3f) {
                    // Example: the third double tap in a row on the left gives 3 * 10000 = 30000
                    // ms back.
                    int totalSeek = doubleTapCount * baseSeekIncrement;
                    seekVideo(-totalSeek);
                    showDoubleTapGraphic(leftDoubleTapGraphic, leftDoubleTapText, -totalSeek);
                }
                // Right side double tap
                else if (x > screenWidth * 0.7f) {
                    int totalSeek = doubleTapCount * baseSeekIncrement;
                    seekVideo(totalSeek);
                    showDoubleTapGraphic(rightDoubleTapGraphic, rightDoubleTapText, totalSeek);
                }
                // Center double tap
                else {
                    togglePlayPause();
                    showPlayPauseGraphic();
                    // A play/pause toggle breaks a seek streak, so the next side tap seeks 10 s
                    // again.
                    doubleTapCount = 0; // reset after toggling
                }

                return super.onDoubleTap(e);
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // No horizontal or vertical scroll detected = single tap
                isHorizontalScroll = false;
                isVerticalScroll = false;

                // Toggle the visibility of the PlayerView controller on single tap
                if (playerView.isControllerFullyVisible()) {
                    playerView.hideController();
                } else {
                    playerView.showController();
                }
                return super.onSingleTapUp(e);
            }
        });

        // Attach GestureDetector to PlayerView
        playerView.setOnTouchListener((v, event) -> {
            // Clears the axis lock when the finger lifts.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                isHorizontalScroll = false;
                isVerticalScroll = false;
            }
            playerView.showController();
            return gestureDetector.onTouchEvent(event);
        });
    }

    /**
     * Seek by a fixed offset in milliseconds (double tap).
     */
    private void seekVideo(int seekOffset) {
        if (player == null) return;
        long currentPosition = player.getCurrentPosition();
        long newPosition = Math.max(0, Math.min(currentPosition + seekOffset, player.getDuration()));
        player.seekTo(newPosition);
        showTimeIndicator(newPosition, player.getDuration());
    }


    /**
     * Continuous scroll seek with a factor of 1000.
     */
    private void seekVideoScroll(float distanceX) {
        if (player == null) return;
        long currentPosition = player.getCurrentPosition();
        // Each pixel of scroll distance seeks by 1000 ms
        long seekOffset = (long) (1000 * distanceX);
        long newPosition = Math.max(0, Math.min(currentPosition - seekOffset, player.getDuration()));

        player.seekTo(newPosition);
        showTimeIndicator(newPosition, player.getDuration());
    }


    /**
     * Shows a quick "Time: current / total" overlay when seeking.
     */
    private void showTimeIndicator(long currentPosition, long totalDuration) {
        String currentTime = formatTime(currentPosition);
        String totalTime = formatTime(totalDuration);
        String timeText = "Time: " + currentTime + " / " + totalTime;

        timeIndicator.setText(timeText);
        timeIndicator.setVisibility(View.VISIBLE);

        // Hide after 2 seconds
        timeIndicator.postDelayed(() -> timeIndicator.setVisibility(View.GONE), 2000);
    }

    /**
     * Returns time in HH:MM:SS format.
     */
    private String formatTime(long timeMs) {
        long totalSeconds = timeMs / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;

        return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * Toggles play/pause on a center double tap.
     */
    private void togglePlayPause() {
        if (player == null) return;
        if (player.isPlaying()) {
            player.pause();
            updateWatchDuration();
        } else {
            player.play();
            lastPlayTime = System.currentTimeMillis();
        }
    }

    /**
     * Shows either play or pause icon momentarily after toggling.
     */
    private void showPlayPauseGraphic() {
        if (player == null) return;
        if (player.isPlaying()) {
            centerDoubleTapGraphic.setImageResource(R.drawable.ic_pause);
        } else {
            centerDoubleTapGraphic.setImageResource(R.drawable.ic_play);
        }

        centerDoubleTapGraphic.setVisibility(View.VISIBLE);
        centerDoubleTapGraphic.animate()
                .alpha(1f)
                .setDuration(300)
                .withEndAction(() -> centerDoubleTapGraphic.animate()
                        .alpha(0f)
                        .setDuration(300)
                        .withEndAction(() ->
                                centerDoubleTapGraphic.setVisibility(View.GONE)));
    }

    /**
     * Displays seek seconds with an animated icon.
     */
    private void showDoubleTapGraphic(ImageView graphic, TextView textView, int seekOffset) {
        int seconds = Math.abs(seekOffset) / 1000;
        textView.setText(seconds + " ثانیه");

        graphic.setVisibility(View.VISIBLE);
        textView.setVisibility(View.VISIBLE);

        graphic.animate()
                .alpha(1f)
                .setDuration(300)
                .withEndAction(() -> {
                    graphic.animate()
                            .alpha(0f)
                            .setDuration(300)
                            .withEndAction(() -> graphic.setVisibility(View.GONE));
                });

        textView.animate()
                .alpha(1f)
                .setDuration(300)
                .withEndAction(() -> {
                    textView.animate()
                            .alpha(0f)
                            .setDuration(300)
                            .withEndAction(() -> textView.setVisibility(View.GONE));
                });
    }

    /**
     * Adjust device volume based on vertical swipe.
     */
    private void adjustVolume(float distanceY) {
        if (brightnessLayout.getVisibility() == View.VISIBLE) {
            brightnessLayout.setVisibility(View.GONE);
        }

        int direction = distanceY > 0 ? AudioManager.ADJUST_LOWER : AudioManager.ADJUST_RAISE;
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, 0);

        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        volumeBar.setMax(maxVolume);
        volumeBar.setProgress(currentVolume);

        // Example: volume 7 of 15 gives 46.
        int volumePercentage = (int) (((float) currentVolume / maxVolume) * 100);
        volumePercentageTextView.setText(volumePercentage + "%");

        float iconPosition = (((float) currentVolume / maxVolume) * volumeBar.getWidth());
        // Centers the icon on the filled part of the bar. The bar's width is 0 until it has been
        // laid out.
        volumeIcon.setTranslationX(iconPosition - volumeIcon.getWidth() / 2f);

        volumeLayout.setVisibility(View.VISIBLE);

        hideHandler.removeCallbacksAndMessages(null);
        // The panel hides 300 ms after the last change.
        hideHandler.postDelayed(() -> {
            volumeLayout.setVisibility(View.GONE);
        }, 300);
    }

    /**
     * Adjusts brightness by vertical swipe.
     */
    private void adjustBrightness(float distanceY) {
        if (volumeLayout.getVisibility() == View.VISIBLE) {
            volumeLayout.setVisibility(View.GONE);
        }

        float adjFactor = 0.001f;
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // A negative value means the window follows the system, so 0.5 is used as the starting
        // point.
        float currentBrightness = layoutParams.screenBrightness < 0 ? 0.5f : layoutParams.screenBrightness;

        // Example: at 0.5, a 40 px drag upward arrives here as -40 and gives 0.5 + 40 * 0.001 =
        // 0.54.
        float newBrightness = currentBrightness + (-distanceY * adjFactor);
        // Clamp between 0.1 (min) and 1.0 (max)
        newBrightness = Math.max(0.1f, Math.min(newBrightness, 1.0f));

        layoutParams.screenBrightness = newBrightness;
        getWindow().setAttributes(layoutParams);

        brightnessBar.setMax(100);
        brightnessBar.setProgress((int) (newBrightness * 100));

        brightnessPercentageTextView.setText((int) (newBrightness * 100) + "%");
        float iconPosition = brightnessBar.getWidth() * newBrightness;
        brightnessIcon.setTranslationX(iconPosition - (brightnessIcon.getWidth() / 2f));

        // Save brightness
        saveBrightnessToPreferences(newBrightness);

        brightnessLayout.setVisibility(View.VISIBLE);
        hideHandler.removeCallbacksAndMessages(null);
        // The brightness panel stays up 1500 ms, longer than the volume panel.
        hideHandler.postDelayed(() -> brightnessLayout.setVisibility(View.GONE), 1500);
    }

    // -----------------------------
//  Fullscreen & System UI
// -----------------------------

    /**
     * Toggles fullscreen mode.
     */
    @OptIn(markerClass = UnstableApi.class)
    private void toggleFullScreen() {
        ImageButton btnFullscreenToggle = findViewById(R.id.btn_fullscreen_toggle);
        if (isFullscreen) {
            // Switch to regular mode
            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
            btnFullscreenToggle.setImageResource(R.drawable.ic_fullscreen_exo);
        } else {
            // Switch to fill mode
            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
            btnFullscreenToggle.setImageResource(R.drawable.ic_fullscreen_exit_exo);
        }
        isFullscreen = !isFullscreen;
        hideSystemUI();
    }

    /**
     * Hides system UI for immersive fullscreen.
     */
    private void hideSystemUI() {
        // Sticky immersive mode: a swipe shows the bars for a while, then they hide again.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );
    }

    // -----------------------------
//  Preferred Quality
// -----------------------------

    /**
     * Save video quality preference ("1080" or "720") to SharedPreferences.
     */
    private void savePreferredQuality(String quality) {
        // Quality is stored in its own "player_prefs" file, separate from PREFS_NAME.
        SharedPreferences prefs = getSharedPreferences("player_prefs", MODE_PRIVATE);
        prefs.edit().putString("preferred_quality", quality).apply();
    }

    /**
     * Retrieve saved quality preference or default to "1080".
     */
    private String getPreferredQuality() {
        return getSharedPreferences("player_prefs", MODE_PRIVATE)
                .getString("preferred_quality", "1080");
    }

    // -----------------------------
//  Saving & Retrieving Data
// -----------------------------

    private void saveBrightnessToPreferences(float brightness) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        prefs.edit().putFloat("saved_brightness", brightness).apply();
    }

    private void loadSavedBrightness() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // 0.5 is used when nothing has been saved yet.
        float savedBrightness = prefs.getFloat("saved_brightness", 0.5f);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = savedBrightness;
        getWindow().setAttributes(lp);
    }

    private void saveVideoPosition(String videoUrl, long position) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Example key: "video_url_key_" followed by the URL's hashCode.
        prefs.edit().putLong(VIDEO_URL_KEY + "_" + videoUrl.hashCode(), position).apply();
    }

    private long getSavedVideoPosition(String videoUrl) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        return prefs.getLong(VIDEO_URL_KEY + "_" + videoUrl.hashCode(), 0);
    }

    private void saveTitleToPreferences(String title) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        prefs.edit().putString("title_key", title).apply();
    }

    private String getSavedTitle() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // "Unknown Title" is returned until an item has been loaded once.
        return prefs.getString("title_key", "Unknown Title");
    }

    /**
     * Snapshot of the last session. last_end_time stores the media duration, not a clock time.
     */
    private void savePlaybackDataToPreferences() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("last_video_title", getSavedTitle());
        editor.putLong("last_start_time", player != null ? player.getCurrentPosition() : 0);
        editor.putLong("last_end_time", player != null ? player.getDuration() : 0);
        editor.putLong("last_viewed_duration", totalWatchDuration);
        editor.apply();
    }

    private void updateWatchDuration() {
        // Adds the open interval and sets lastPlayTime to 0, so back-to-back calls (onPause, then
        // onStop) count it once. Example: playback started 10000 ms ago adds 10000.
        if (lastPlayTime != 0) {
            long currentTime = System.currentTimeMillis();
            totalWatchDuration += (currentTime - lastPlayTime);
            lastPlayTime = 0;
        }
    }

    // -----------------------------
//  Tutorial Overlay
// -----------------------------
    private void showTutorialOverlay(boolean forceShow) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        boolean isShown = preferences.getBoolean("tutorial_shown", false);

        // A forced show from the button leaves the flag alone. The automatic first show sets it at
        // once, not when the overlay is closed.
        if (!isShown || forceShow) {
            tutorialOverlay.setVisibility(View.VISIBLE);
            Button btnCloseTutorial = findViewById(R.id.btn_close_tutorial);
            btnCloseTutorial.setOnClickListener(v -> tutorialOverlay.setVisibility(View.GONE));
            if (!forceShow) {
                preferences.edit().putBoolean("tutorial_shown", true).apply();
            }
        }
    }

    /**
     * Passing null managers to init selects the platform defaults. The resulting factory becomes
     * the process-wide default for HttpsURLConnection, and any failure is only logged.
     */
    private void installDefaultSslSocketFactory() {
        try {
            // Use the platform's default trust managers for certificate validation
            final SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, null, new java.security.SecureRandom());

            // Create an SSL socket factory with the default TrustManagers
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void bindViews() {
        playerView = findViewById(R.id.player_view);
        timeIndicator = findViewById(R.id.time_indicator);
        leftDoubleTapGraphic = findViewById(R.id.left_double_tap_graphic);
        rightDoubleTapGraphic = findViewById(R.id.right_double_tap_graphic);
        centerDoubleTapGraphic = findViewById(R.id.center_double_tap_graphic);
        leftDoubleTapText = findViewById(R.id.left_double_tap_text);
        rightDoubleTapText = findViewById(R.id.right_double_tap_text);
        volumeLayout = findViewById(R.id.volume_layout);
        brightnessLayout = findViewById(R.id.brightness_layout);
        volumeBar = findViewById(R.id.volume_bar);
        brightnessBar = findViewById(R.id.brightness_bar);
        volumePercentageTextView = findViewById(R.id.volume_percentage);
        brightnessPercentageTextView = findViewById(R.id.brightness_percentage);
        volumeIcon = findViewById(R.id.volume_icon);
        brightnessIcon = findViewById(R.id.brightness_icon);
        loadingOverlay = findViewById(R.id.loading_overlay);
        tutorialOverlay = findViewById(R.id.tutorial_overlay);
        customSubtitleView = findViewById(R.id.custom_subtitle_view);
        Button btnExit = findViewById(R.id.btn_exit);
        // The exit button goes through onBackPressed, so it returns the same result intent as the
        // back key.
        btnExit.setOnClickListener(v -> onBackPressed());
    }
}
