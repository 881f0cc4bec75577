package com.evsato;

import static com.evsato.StartPlayer.PORTAL;
import static com.evsato.StartPlayer.idleUntil;
import static com.evsato.StartPlayer.open;
import static com.evsato.StartPlayer.openReady;
import static com.evsato.StartPlayer.player;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import portal.PortalStandIn;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    @BeforeClass
    public static void startPortal() throws Exception {
        StartPlayer.startPortal();
    }

    @AfterClass
    public static void stopPortal() {
        StartPlayer.stopPortal();
    }

    @Test
    public void opensSelectedTitleAtPreferredQuality() throws Exception {
        PlayerActivity activity = openReady(PORTAL);
        assertEquals("Sample Show", ((TextView) activity.findViewById(R.id.video_title)).getText().toString());
        assertEquals(PORTAL + "/media/sample.1080.mkv", player(activity).getCurrentMediaItem().localConfiguration.uri.toString());
        assertEquals(6000, player(activity).getDuration());
        assertEquals(View.GONE, activity.findViewById(R.id.loading_overlay).getVisibility());
    }

    @Test
    public void retriesEveryThreeSecondsAndGivesUpAtTheTenthAttempt() throws Exception {
        // No item, a body that is not JSON, and an item whose link fails its probe.
        String[] answers = {null, "not json", "{\"link\": \"" + PORTAL + "/media/missing.mkv\", \"title\": \"x\"}"};
        for (String answer : answers) {
            Path folder = Files.createTempDirectory("portal");
            if (answer != null) {
                Files.createDirectories(folder.resolve("tv-links"));
                Files.writeString(folder.resolve("tv-links/selected"), answer);
            }
            HttpServer server = PortalStandIn.start(0, folder);
            ShadowToast.reset();
            long start = SystemClock.uptimeMillis();
            PlayerActivity activity = open("http://127.0.0.1:" + server.getAddress().getPort()).get();
            idleUntil(() -> ShadowToast.getLatestToast() != null);
            server.stop(0);
            assertEquals("❌ پخش امکان‌پذیر نیست. لطفاً مجدد تلاش کنید.", ShadowToast.getTextOfLatestToast());
            assertTrue(SystemClock.uptimeMillis() - start >= 9 * 3000);
            assertNull(player(activity));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.loading_overlay).getVisibility());
        }
    }

    @Test
    public void tutorialShowsOnFirstOpenOnlyAndAgainOnHelp() {
        PlayerActivity first = open(PORTAL).get();
        assertEquals(View.VISIBLE, first.findViewById(R.id.tutorial_overlay).getVisibility());
        first.findViewById(R.id.btn_close_tutorial).performClick();
        assertEquals(View.GONE, first.findViewById(R.id.tutorial_overlay).getVisibility());

        PlayerActivity second = open(PORTAL).get();
        View overlay = second.findViewById(R.id.tutorial_overlay);
        assertEquals(View.GONE, overlay.getVisibility());
        second.findViewById(R.id.btn_show_tutorial).performClick();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        second.findViewById(R.id.btn_close_tutorial).performClick();
        assertEquals(View.GONE, overlay.getVisibility());
    }
}
