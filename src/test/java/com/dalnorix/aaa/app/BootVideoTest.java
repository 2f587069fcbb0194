/*
 * Plays the splash's boot video ads from a cache that the test writes itself, with Robolectric's
 * shadow media player. The first video is registered with a 5 s length; the second has no media
 * info, so the player cannot open it. The test checks playback on a SurfaceView, the switch to the
 * logo in an ImageView with the player ended, and the removal of the SurfaceView once the main
 * page opens.
 */
package com.dalnorix.aaa.app;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import com.dalnorix.aaa.app.provider.ProviderCacheManager;
import com.dalnorix.aaa.app.widget.BootView;
import com.dalnorix.backend.OttBackend;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.XulBaseActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The splash's boot view in video mode: the cached boot video ads play in turn; one the player can't open gives way to the logo. */
@RunWith(RobolectricTestRunner.class)
public class BootVideoTest {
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
    public void bootVideoPlaysThenAnAdThePlayerCannotOpenGivesWayToTheLogo() {
        // Neither file exists on disk; only their paths matter to the shadow player and to the
        // cache.
        File dir = AppRunner.app().getDir("bootVideoAd", Context.MODE_PRIVATE);
        String first = new File(dir, "ad1.ts").getAbsolutePath();
        String broken = new File(dir, "ad2.ts").getAbsolutePath();
        // MediaInfo(5_000, 0) makes the first source last 5 s, with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(first), new ShadowMediaPlayer.MediaInfo(5_000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Records every MediaPlayer the app creates, in order, so the test can inspect the one
        // used by BootView.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // the boot ads an earlier run cached: two videos, shown for 8 s
        XulDataNode ads = XulDataNode.obtainDataNode("cache_boot_ad_info");
        // The cache node is built the way an earlier run would have stored it: a show time of 8
        // and two video children, each with a native_path.
        ads.appendChild("show_time", "8");
        XulDataNode videos = ads.appendChild("video_list");
        videos.appendChild("video").setAttribute("native_path", first);
        videos.appendChild("video").setAttribute("native_path", broken);
        ProviderCacheManager.persistentXulDataNode("cache_boot_ad_info", ads);

        AppRunner runner = new AppRunner(false);
        XulBaseActivity splash = (XulBaseActivity) runner.launch();
        // BootView is the native view behind the boot_view element of the splash page.
        BootView boot = (BootView) splash.xulGetRenderContext().findItemById("boot_view").getExternalView();
        // Exactly one player must exist and be playing within 2 s of app time.
        assertTrue(runner.runUntil(() -> players.size() == 1 && players.get(0).isPlaying(), 2_000));
        // The first cached path is the one being played.
        assertEquals(DataSource.toDataSource(first), shadowOf(players.get(0)).getDataSource());
        assertTrue(child(boot, SurfaceView.class) != null);

        // the first ends, the next can't be opened: the player is stopped and the logo shows
        assertTrue(runner.runUntil(() -> child(boot, ImageView.class) != null, 6_000));
        // The logo ImageView must have an image set.
        assertNotNull(child(boot, ImageView.class).getDrawable());
        // END is the state after release, so the first player was released, not just stopped.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());

        // the splash goes on to the main page and takes the player's view away
        assertTrue(runner.runUntil(() -> runner.page("page_user_center") != null, 20_000));
        // The SurfaceView is no longer a child of BootView once the main page has opened.
        assertNull(child(boot, SurfaceView.class));
    }

    /**
     * Returns the first direct child of the given type, or null; only direct children are
     * searched.
     */
    private static <T extends View> T child(BootView boot, Class<T> cls) {
        for (int i = 0; i < boot.getChildCount(); i++) {
            if (cls.isInstance(boot.getChildAt(i))) {
                return cls.cast(boot.getChildAt(i));
            }
        }
        return null;
    }
}
