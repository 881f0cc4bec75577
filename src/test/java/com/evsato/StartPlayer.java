package com.evsato;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import portal.PortalStandIn;

/**
 * The start: Robolectric, the host here, creates, starts and resumes PlayerActivity against the
 * portal stand-in, lets the fetch finish and prints what the screen holds.
 * Run: mvn test -Dtest=StartPlayer
 */
@RunWith(RobolectricTestRunner.class)
public class StartPlayer {
    static final String PORTAL = "http://127.0.0.1:" + PortalStandIn.PORT;
    static HttpServer portal;

    @BeforeClass
    public static void startPortal() throws Exception {
        portal = PortalStandIn.start(PortalStandIn.PORT, PortalStandIn.FILES);
    }

    @AfterClass
    public static void stopPortal() {
        portal.stop(0);
    }

    /** Opens the screen as Android does, with the portal setting pointing at portalUrl. */
    static ActivityController<PlayerActivity> open(String portalUrl) {
        RuntimeEnvironment.getApplication().getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit()
                .putString("portal_url", portalUrl).commit();
        return Robolectric.buildActivity(PlayerActivity.class).setup();
    }

    /** Lets main-looper time pass in small steps, and the network threads run, until done holds. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            idle(50);
            Thread.sleep(5);
        }
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A down at the first point, a move to each next one and an up at the last, as a finger does. */
    static void swipe(View view, float... xy) {
        long t = SystemClock.uptimeMillis();
        int n = xy.length;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        for (int i = 2; i < n; i += 2) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * n, MotionEvent.ACTION_UP, xy[n - 2], xy[n - 1], 0));
    }

    static void doubleTap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        for (long down : new long[] {t, t + 150}) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        }
    }

    static Player player(PlayerActivity activity) {
        return ((PlayerView) activity.findViewById(R.id.player_view)).getPlayer();
    }

    static String playing(PlayerActivity activity) {
        return player(activity).getCurrentMediaItem().localConfiguration.uri.toString();
    }

    static String text(PlayerActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens the screen and waits until its player is ready. */
    static PlayerActivity openReady(String portalUrl) throws InterruptedException {
        PlayerActivity activity = open(portalUrl).get();
        idleUntil(() -> player(activity) != null && player(activity).getPlaybackState() == Player.STATE_READY);
        return activity;
    }

    @Test
    public void start() throws Exception {
        PlayerActivity activity = openReady(PORTAL);
        Player player = player(activity);
        idle(1000);
        System.out.println("Title shown: " + text(activity, R.id.video_title));
        System.out.println("Playing: " + playing(activity) + (player.isPlaying() ? " (playing)" : " (not playing)"));
        System.out.println("Position: " + player.getCurrentPosition() + " ms of " + player.getDuration() + " ms");
        System.out.println("Loading overlay: "
                + (activity.findViewById(R.id.loading_overlay).getVisibility() == View.GONE ? "gone" : "shown"));
    }
}
