/*
 * Runs PlayerActivity under Robolectric against local HTTP servers that serve portal files, and
 * checks which link it opens, how it retries, and how its buttons, gestures, lifecycle and saved
 * preferences behave. StartPlayer's class-wide server listens on PORTAL for every test. Tests that
 * need a different selected item start a second server with portalWith and stop it once the
 * activity has read the item. Each test opens the screen through open or openReady, which first
 * write the portal URL into the UserInfo preferences. It then moves main-looper time forward with
 * idle or idleUntil and sends touches through swipe and doubleTap. Later opens in the same test
 * see what earlier ones saved.
 */
package com.evsato;

import static com.evsato.StartPlayer.PORTAL;
import static com.evsato.StartPlayer.doubleTap;
import static com.evsato.StartPlayer.idle;
import static com.evsato.StartPlayer.idleUntil;
import static com.evsato.StartPlayer.open;
import static com.evsato.StartPlayer.openReady;
import static com.evsato.StartPlayer.player;
import static com.evsato.StartPlayer.playing;
import static com.evsato.StartPlayer.swipe;
import static com.evsato.StartPlayer.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import portal.PortalStandIn;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    @BeforeClass
    public static void startPortal() throws Exception {
        // Starts the server on PortalStandIn.PORT over PortalStandIn.FILES once per class; every
        // test that opens PORTAL relies on it being up.
        StartPlayer.startPortal();
    }

    @AfterClass
    public static void stopPortal() {
        StartPlayer.stopPortal();
    }

    /**
     * Returns the resource id Robolectric's shadow recorded when the ImageView's drawable was
     * created, so icons can be compared with R.drawable ids.
     */
    private static int icon(PlayerActivity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Serves json, if any, as the selected item from a folder of its own. */
    private static HttpServer portalWith(String json) throws Exception {
        // A fresh temp folder per call keeps each server's selected item apart from the others.
        Path folder = Files.createTempDirectory("portal");
        // With null json no tv-links/selected file exists, so the server answers 404 for the item;
        // the retry test uses this as its no-item case.
        if (json != null) {
            Files.createDirectories(folder.resolve("tv-links"));
            Files.writeString(folder.resolve("tv-links/selected"), json);
        }
        // Port 0 lets the system pick a free port; callers read it back through
        // getAddress().getPort().
        return PortalStandIn.start(0, folder);
    }

    @Test
    public void opensSelectedTitleAtPreferredQuality() throws Exception {
        // PORTAL's item offers both links and the 1080 one is expected when nothing is saved; the
        // 6000 ms duration is that of the sample file.
        PlayerActivity activity = openReady(PORTAL);
        assertEquals("Sample Show", text(activity, R.id.video_title));
        assertEquals(PORTAL + "/media/sample.1080.mkv", playing(activity));
        assertEquals(6000, player(activity).getDuration());
        assertEquals(View.GONE, activity.findViewById(R.id.loading_overlay).getVisibility());

        // The item has only link720, so the activity must fall back to it and show the hd icon.
        HttpServer only720 = portalWith("{\"link720\": \"" + PORTAL + "/media/sample.720.mkv\", \"title\": \"Low\"}");
        PlayerActivity low = openReady("http://127.0.0.1:" + only720.getAddress().getPort());
        // Only the item is served here; the media URLs point at PORTAL, so playback goes on after
        // this server stops.
        only720.stop(0);
        assertEquals(PORTAL + "/media/sample.720.mkv", playing(low));
        assertEquals(R.drawable.hd, icon(low, R.id.btn_quality_toggle));
    }

    @Test
    public void retriesEveryThreeSecondsAndGivesUpAtTheTenthAttempt() throws Exception {
        // No item, a body that is not JSON, and an item whose link fails its probe.
        String[] answers = {null, "not json", "{\"link\": \"" + PORTAL + "/media/missing.mkv\", \"title\": \"x\"}"};
        for (String answer : answers) {
            HttpServer server = portalWith(answer);
            ShadowToast.reset();
            // uptimeMillis follows Robolectric's looper clock, which idle advances, so the long
            // wait passes in looper time.
            long start = SystemClock.uptimeMillis();
            PlayerActivity activity = open("http://127.0.0.1:" + server.getAddress().getPort()).get();
            // idleUntil allows up to 1000 rounds of 50 ms, about 50 s of looper time, which covers
            // ten attempts 3 s apart.
            idleUntil(() -> ShadowToast.getLatestToast() != null);
            server.stop(0);
            assertEquals("❌ پخش امکان‌پذیر نیست. لطفاً مجدد تلاش کنید.", ShadowToast.getTextOfLatestToast());
            // Ten attempts 3000 ms apart leave nine gaps, so at least 9 * 3000 = 27000 ms pass
            // before the failure toast.
            assertTrue(SystemClock.uptimeMillis() - start >= 9 * 3000);
            // On failure no player is attached and the loading overlay stays up.
            assertNull(player(activity));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.loading_overlay).getVisibility());
        }
    }

    @Test
    public void qualityToggleSwapsLinksKeepsPositionAndIsRemembered() throws Exception {
        HttpServer only1080 = portalWith("{\"link\": \"" + PORTAL + "/media/sample.1080.mkv\", \"title\": \"One\"}");
        PlayerActivity single = openReady("http://127.0.0.1:" + only1080.getAddress().getPort());
        only1080.stop(0);
        // With only one link the toggle keeps the same URL and shows the fhd icon.
        single.findViewById(R.id.btn_quality_toggle).performClick();
        assertEquals(PORTAL + "/media/sample.1080.mkv", playing(single));
        assertEquals(R.drawable.fhd, icon(single, R.id.btn_quality_toggle));

        PlayerActivity activity = openReady(PORTAL);
        // Lets playback move past zero, so the position check after the switch shows that the
        // position really carried over.
        idle(1000);
        long position = player(activity).getCurrentPosition();
        activity.findViewById(R.id.btn_quality_toggle).performClick();
        assertEquals(PORTAL + "/media/sample.720.mkv", playing(activity));
        assertEquals(position, player(activity).getCurrentPosition(), 100);
        assertEquals(R.drawable.hd, icon(activity, R.id.btn_quality_toggle));

        // A new open in the same test starts on 720, which shows the choice was stored.
        PlayerActivity next = openReady(PORTAL);
        assertEquals(PORTAL + "/media/sample.720.mkv", playing(next));
        assertEquals(R.drawable.hd, icon(next, R.id.btn_quality_toggle));
    }

    @Test
    public void exitAndBackKeyReturnTitlePositionDurationAndWatchedTime() throws Exception {
        // Runs both exit paths, the exit button and a back key press, through the same checks.
        for (boolean backKey : new boolean[] {false, true}) {
            // Wall-clock time, because the watched time is checked against
            // System.currentTimeMillis.
            long opened = System.currentTimeMillis();
            PlayerActivity activity = openReady(PORTAL);
            idle(2000);
            // idle only moves looper time; this real 500 ms sleep is what the lower bound of 500
            // for the watched time rests on.
            Thread.sleep(500);
            long position = player(activity).getCurrentPosition();
            if (backKey) {
                // A down then an up, as a real key press sends.
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            } else {
                activity.findViewById(R.id.btn_exit).performClick();
            }
            assertTrue(activity.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            Intent result = shadowOf(activity).getResultIntent();
            assertEquals("Sample Show", result.getStringExtra("video_title"));
            // start_time carries the current position within 100 ms, and end_time carries the 6000
            // ms duration.
            assertEquals(position, result.getLongExtra("start_time", -1), 100);
            assertEquals(6000, result.getLongExtra("end_time", -1));
            long watched = result.getLongExtra("viewed_duration", -1);
            assertTrue("watched " + watched, watched >= 500 && watched <= System.currentTimeMillis() - opened);
        }
    }

    @Test
    public void gesturesWhileLoadingAreHarmlessAndAnItemArrivingAfterExitBuildsNoPlayer() throws Exception {
        int port;
        // Binding port 0 and closing the socket yields a port nobody listens on, so the activity's
        // fetches fail and it stays loading.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        PlayerActivity activity = open("http://127.0.0.1:" + port).get();
        View view = activity.findViewById(R.id.player_view);
        // A swipe and double taps on the right and center while no player exists must not throw.
        swipe(view, 150, 300, 130, 300);
        doubleTap(view, 300, 300);
        idle(500);
        doubleTap(view, 160, 300);
        // Leaves the screen before any item can arrive.
        activity.findViewById(R.id.btn_exit).performClick();
        // A server now answers on that same port, so a later retry could succeed.
        HttpServer late = PortalStandIn.start(port, PortalStandIn.FILES);
        // The condition is expected to stay false, so this runs out all its rounds; the assertion
        // then confirms no player was built.
        idleUntil(() -> player(activity) != null);
        late.stop(0);
        assertNull(player(activity));
    }

    @Test
    public void stopPausesStartPlaysOnAndPausedPositionIsWhereTheNextOpenStarts() throws Exception {
        // The controller is kept so the test can step the lifecycle itself.
        ActivityController<PlayerActivity> controller = open(PORTAL);
        PlayerActivity activity = controller.get();
        idleUntil(() -> player(activity) != null && player(activity).isPlaying());
        idle(1000);
        Player player = player(activity);
        // A left-edge upward swipe of 100 px sets window brightness to 0.6, which start must
        // restore later.
        swipe(activity.findViewById(R.id.player_view), 50, 300, 50, 200);
        controller.pause().stop();
        long position = player.getCurrentPosition();
        idle(1000);
        assertFalse(player.isPlaying());
        // -1 is BRIGHTNESS_OVERRIDE_NONE, so after stop the window no longer overrides system
        // brightness.
        assertEquals(-1f, activity.getWindow().getAttributes().screenBrightness, 0);
        assertEquals(position, player.getCurrentPosition());
        // evsato_prefs holds the last title, position and duration written on stop.
        SharedPreferences prefs = activity.getSharedPreferences("evsato_prefs", Context.MODE_PRIVATE);
        assertEquals("Sample Show", prefs.getString("last_video_title", null));
        assertEquals(position, prefs.getLong("last_start_time", -1));
        assertEquals(6000, prefs.getLong("last_end_time", -1));

        controller.start().resume();
        // Resuming applies the 0.6 brightness from the swipe again.
        assertEquals(0.6f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        idle(500);
        assertTrue(player.isPlaying());
        assertTrue(player.getCurrentPosition() > position);
        // By 3500 ms the second subtitle cue is on screen.
        idleUntil(() -> player.getCurrentPosition() >= 3500);
        assertEquals("سلام", text(activity, R.id.custom_subtitle_view));

        controller.pause();
        // Read after pause and before destroy, so saved is the position the next open should
        // resume from.
        long saved = player.getCurrentPosition();
        controller.stop().destroy();
        // Destroy leaves the player object held here in STATE_IDLE.
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());

        PlayerActivity next = openReady(PORTAL);
        long resumed = player(next).getCurrentPosition();
        // The resumed position may run ahead of saved by less than 1000 ms, since playback moves
        // while openReady waits.
        assertTrue(resumed + " from " + saved, resumed >= saved && resumed < saved + 1000);
    }

    @Test
    public void vttCuesShowAtTheirTimesAndTheSubtitleButtonTurnsThemOffAndOn() throws Exception {
        PlayerActivity activity = openReady(PORTAL);
        Player player = player(activity);
        TextView subtitle = activity.findViewById(R.id.custom_subtitle_view);
        // The first cue spans two lines and is gone by 2500 ms; the second is on screen by 3500
        // ms.
        idleUntil(() -> player.getCurrentPosition() >= 1000);
        assertEquals("Hello\nsecond line", subtitle.getText().toString());
        assertEquals(View.VISIBLE, subtitle.getVisibility());
        idleUntil(() -> player.getCurrentPosition() >= 2500);
        assertEquals(View.GONE, subtitle.getVisibility());
        idleUntil(() -> player.getCurrentPosition() >= 3500);
        assertEquals("سلام", subtitle.getText().toString());
        assertEquals(View.VISIBLE, subtitle.getVisibility());

        View button = activity.findViewById(R.id.exo_subtitle);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertTrue(button.isEnabled());
        button.performClick();
        // Each press flips the subtitles and shows a toast with the matching text.
        assertEquals("زیرنویس خاموش شد", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, subtitle.getVisibility());
        button.performClick();
        assertEquals("زیرنویس روشن شد", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, subtitle.getVisibility());

        // An item with no subtitle file: past the cue times, the subtitle view stays hidden.
        HttpServer noVtt = portalWith("{\"link\": \"" + PORTAL + "/media/sample.1080.mkv\", \"title\": \"No Subtitles\"}");
        PlayerActivity plain = openReady("http://127.0.0.1:" + noVtt.getAddress().getPort());
        noVtt.stop(0);
        idle(2000);
        assertEquals(View.GONE, plain.findViewById(R.id.custom_subtitle_view).getVisibility());
    }

    @Test
    public void swipesSeekAndSetBrightnessAndVolume() throws Exception {
        PlayerActivity activity = openReady(PORTAL);
        View view = activity.findViewById(R.id.player_view);
        Player player = player(activity);
        // A move left by 20 then back by 2 px must land exactly on 2000 ms; the indicator shows
        // HH:MM:SS over the 6 s duration.
        swipe(view, 150, 300, 130, 300, 132, 300);
        assertEquals(2000, player.getCurrentPosition());
        assertEquals("Time: 00:00:02 / 00:00:06", text(activity, R.id.time_indicator));
        // A long swipe right stops at the 6000 ms duration, and a long swipe left stops at 0.
        swipe(view, 150, 300, 200, 300);
        assertEquals(6000, player.getCurrentPosition(), 1);
        swipe(view, 150, 300, 100, 300);
        assertEquals(0, player.getCurrentPosition());
        assertEquals("Time: 00:00:00 / 00:00:06", text(activity, R.id.time_indicator));

        // On the left edge, 100 px upward gives 0.6, shown as a bar at 60 and "60%".
        swipe(view, 50, 300, 50, 200);
        assertEquals(0.6f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.brightness_layout).getVisibility());
        assertEquals(60, ((ProgressBar) activity.findViewById(R.id.brightness_bar)).getProgress());
        assertEquals("60%", text(activity, R.id.brightness_percentage));
        // Swipes far past the screen stop at 1.0 going up and at 0.1 going down, and the last
        // value is saved as saved_brightness.
        swipe(view, 50, 300, 50, -1000);
        assertEquals(1.0f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        swipe(view, 50, 100, 50, 2000);
        assertEquals(0.1f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        assertEquals(0.1f, activity.getSharedPreferences("evsato_prefs", Context.MODE_PRIVATE).getFloat("saved_brightness", 0), 0.001f);

        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Starting at half volume leaves room for one step either way.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max / 2, 0);
        // On the right side, 50 px upward raises the music stream by one step, and 50 px down
        // lowers it back.
        swipe(view, 300, 350, 300, 300);
        assertEquals(max / 2 + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.volume_layout).getVisibility());
        assertEquals(max / 2 + 1, ((ProgressBar) activity.findViewById(R.id.volume_bar)).getProgress());
        // Integer division: if max were 15, then (7 + 1) * 100 / 15 = 53 and the label reads
        // "53%".
        assertEquals((max / 2 + 1) * 100 / max + "%", text(activity, R.id.volume_percentage));
        swipe(view, 300, 300, 300, 350);
        assertEquals(max / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void doubleTapsSeekByTenSecondsATapOrPlayAndPauseAndSingleTapsToggleControls() throws Exception {
        PlayerActivity activity = openReady(PORTAL);
        PlayerView view = activity.findViewById(R.id.player_view);
        Player player = player(activity);
        idle(1000);
        // A right-side double tap at about 1000 ms seeks ahead 10 s and stops at 6000.
        doubleTap(view, 300, 300);
        assertEquals(6000, player.getCurrentPosition(), 1);
        assertEquals("10 ثانیه", text(activity, R.id.right_double_tap_text));
        idle(500);
        // A left tap 500 ms later counts as the second in a run, so the label reads 20 s while the
        // position stops at 0.
        doubleTap(view, 10, 300);
        assertEquals(0, player.getCurrentPosition());
        assertEquals("20 ثانیه", text(activity, R.id.left_double_tap_text));
        // Real time, not looper time, passes here, so the run starts over and the label goes back
        // to 10 s.
        Thread.sleep(1100);
        doubleTap(view, 10, 300);
        assertEquals("10 ثانیه", text(activity, R.id.left_double_tap_text));

        idleUntil(player::isPlaying);
        // A center double tap flips playWhenReady and shows the icon of the new state.
        doubleTap(view, 160, 300);
        assertFalse(player.getPlayWhenReady());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.center_double_tap_graphic).getVisibility());
        assertEquals(R.drawable.ic_play, icon(activity, R.id.center_double_tap_graphic));
        doubleTap(view, 160, 300);
        assertTrue(player.getPlayWhenReady());
        assertEquals(R.drawable.ic_pause, icon(activity, R.id.center_double_tap_graphic));

        // Waiting 1000 ms first keeps the next touch from counting as part of a double tap.
        idle(1000);
        boolean shown = view.isControllerFullyVisible();
        // Two points only give a down and an up in place, so this is a single tap; each one flips
        // controller visibility.
        swipe(view, 160, 300);
        idle(1000);
        assertEquals(!shown, view.isControllerFullyVisible());
        swipe(view, 160, 300);
        idle(1000);
        assertEquals(shown, view.isControllerFullyVisible());
    }

    @Test
    public void fullscreenButtonSwitchesBetweenFitAndFill() throws Exception {
        PlayerActivity activity = openReady(PORTAL);
        PlayerView view = activity.findViewById(R.id.player_view);
        // Each press switches between FIT and FILL and swaps the icon to match.
        activity.findViewById(R.id.btn_fullscreen_toggle).performClick();
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, view.getResizeMode());
        assertEquals(R.drawable.ic_fullscreen_exit_exo, icon(activity, R.id.btn_fullscreen_toggle));
        activity.findViewById(R.id.btn_fullscreen_toggle).performClick();
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, view.getResizeMode());
        assertEquals(R.drawable.ic_fullscreen_exo, icon(activity, R.id.btn_fullscreen_toggle));
    }

    @Test
    public void tutorialShowsOnFirstOpenOnlyAndAgainOnHelp() {
        // The first open shows the tutorial at once, with no idle needed.
        PlayerActivity first = open(PORTAL).get();
        assertEquals(View.VISIBLE, first.findViewById(R.id.tutorial_overlay).getVisibility());
        first.findViewById(R.id.btn_close_tutorial).performClick();
        assertEquals(View.GONE, first.findViewById(R.id.tutorial_overlay).getVisibility());

        // A second open in the same test keeps the tutorial hidden, but the help button can still
        // bring it back.
        PlayerActivity second = open(PORTAL).get();
        View overlay = second.findViewById(R.id.tutorial_overlay);
        assertEquals(View.GONE, overlay.getVisibility());
        second.findViewById(R.id.btn_show_tutorial).performClick();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        second.findViewById(R.id.btn_close_tutorial).performClick();
        assertEquals(View.GONE, overlay.getVisibility());
    }
}
