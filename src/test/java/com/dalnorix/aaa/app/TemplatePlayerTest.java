/*
 * Opens the player_zone template page on a launched app and checks its u_player items against the
 * local backend. The free film plays the URL the backend returned, inside the item's frame. The
 * unpaid film shows its pay view instead. Pausing and stopping the page releases the player.
 * ShadowMediaPlayer's create listener gathers every MediaPlayer the app makes, so the test can
 * find the one that is playing and count them all.
 */
package com.dalnorix.aaa.app;

import android.app.Instrumentation;
import android.media.MediaPlayer;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.dalnorix.backend.OttBackend;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulBaseActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The player component (u_player) of a template page: it plays what media-play-auth allows and stops with the page. */
@RunWith(RobolectricTestRunner.class)
public class TemplatePlayerTest {
    private static final String FREE_URL = "http://127.0.0.1:18090/media/v1001.m3u8";
    private OttBackend backend;

    @Before
    public void startBackend() {
        backend = new OttBackend(18090);
        backend.start();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void playerPlaysTheAuthorisedUrlShowsPayForTheOtherAndStopsWithThePage() {
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Registers the free URL with Robolectric's media player shadow, with a 6,300,000 ms
        // duration and no preparation delay, so the shadow knows this source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FREE_URL), new ShadowMediaPlayer.MediaInfo(6_300_000, 0));
        AppRunner runner = new AppRunner(false);
        // Only launches the app and waits for the user centre; the page it returns is not needed,
        // because the template page is opened directly below.
        TemplatePages.userCenter(runner);

        XulDataNode ext = XulDataNode.obtainDataNode("ext_info");
        ext.appendChild("template_id", "player_zone");
        ext.appendChild("template_instance_id", "player_zone_home");
        ext.appendChild("from", "m_open_template_data_page");
        // Opens page_template straight through UiManager, with ext_info naming the template and
        // the instance, instead of clicking an entry.
        UiManager.openUiPage("page_template", ext);
        assertTrue(runner.runUntil(() -> players.stream().anyMatch(p -> p.isPlaying()), 20_000));
        XulBaseActivity page = runner.page("page_template");

        // the free film plays the url the backend gave for it, in the player's frame
        XulView free = player(page, "免费影片");
        assertEquals("none", child(free, "item_pay").getStyleString("display"));
        ViewGroup frame = (ViewGroup) child(free, "item_player").getExternalView();
        assertTrue(frame.getChildAt(0) instanceof SurfaceView);
        MediaPlayer playing = players.stream().filter(MediaPlayer::isPlaying).findFirst().get();
        assertEquals(DataSource.toDataSource(FREE_URL), shadowOf(playing).getDataSource());
        // Exactly one MediaPlayer was created in the whole run: the free film's.
        assertEquals(1, players.size());
        // the film the user has not bought shows the pay view instead
        XulView paid = player(page, "会员影片");
        assertEquals("block", child(paid, "item_pay").getStyleString("display"));
        assertEquals("none", child(paid, "item_player").getStyleString("display"));
        // Both videos were asked of n51_a_8; sorting makes the check independent of the order of
        // the requests.
        assertEquals(List.of("v1001", "v1003"), backend.requests("n51_a_8").stream().map(r -> r.get("nns_video_id")).sorted().collect(java.util.stream.Collectors.toList()));
        // DRM is off: nothing of it ran
        assertTrue(ShadowLibUDRMPlayer.calls.toString(), ShadowLibUDRMPlayer.calls.isEmpty());

        // leaving the page stops and releases the player
        new Instrumentation().callActivityOnPause(page);
        new Instrumentation().callActivityOnStop(page);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing).getState());
        assertEquals(0, frame.getChildCount());
    }

    /**
     * Matches on the item's data name, not its text, and throws instead of returning null, so the
     * failure names the missing player.
     */
    private static XulView player(XulBaseActivity page, String name) {
        for (XulView v : page.xulGetRenderContext().findItemsByClass("custom-player")) {
            if (name.equals(v.getDataString("name"))) {
                return v;
            }
        }
        throw new AssertionError("no player " + name);
    }

    private static XulView child(XulView area, String id) {
        XulView v = ((com.dalnorix.xul.XulArea) area).findItemById(id);
        assertNotNull(id, v);
        return v;
    }
}
