/*
 * Turns DRM on through static flags, starts the app, and checks the agent calls recorded in
 * ShadowLibUDRMPlayer's static calls list, first at start-up and then when DrmPlayer opens a
 * unitend URL. The play check registers the proxied URL with ShadowMediaPlayer, captures the
 * MediaPlayer that gets created, and compares its data source with the proxy form of the URL.
 */
package com.dalnorix.aaa.app;

import android.media.MediaPlayer;
import android.widget.FrameLayout;

import com.dalnorix.aaa.app.config.AppFunction;
import com.dalnorix.aaa.app.helper.UnitendDrmHelper;
import com.dalnorix.aaa.app.player.impl.DrmPlayer;
import com.dalnorix.aaa.app.provider.DataModelUtils;
import com.dalnorix.aaa.app.utils.DeviceInfo;
import com.dalnorix.backend.OttBackend;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import static com.dalnorix.aaa.app.ShadowLibUDRMPlayer.calls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** With DRM on (config option FUNCTION_ENABLE_DRM) and a DRM URL set: the UDRM agent starts with the splash, and DRM play URLs go through its local proxy. */
@RunWith(RobolectricTestRunner.class)
public class DrmTest {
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
    public void drmAgentStartsWithTheSplashAndDrmPlayUrlsGoThroughItsProxy() throws Exception {
        // Both flags are set before the AppRunner is created, so start-up already sees DRM on and
        // the DRM URL set.
        AppFunction.FUNCTION_ENABLE_DRM = true;
        UnitendDrmHelper.DRM_URL = "http://127.0.0.1:18090/drm";
        AppRunner runner = new AppRunner(false);
        TemplatePages.userCenter(runner);

        String files = AppRunner.app().getFilesDir().toString();
        // The list is compared whole, so start-up must make exactly these calls in this order; the
        // log and local paths sit under the app's files directory.
        assertEquals(List.of("nativeInit true", "UDRMAgentInit", "UDRMAgentInitLog 3,3," + files + "/udrmagent.log",
                "UDRMAgentDeviceLocalPath " + files + "/.UDRM", "setOnUDRMNotifyListener",
                "UDRMAgentSetEnv aaa,bbb," + DeviceInfo.getMac() + "," + DeviceInfo.getDeviceId() + ",http://127.0.0.1:18090/drm",
                "UDRMAgentCheckBindStatus"), calls);

        // a play url marked for unitend DRM is handed to the agent and played from its local proxy
        calls.clear();
        // calls was cleared just above, so indexes 0 and 1 below are the first calls the play
        // makes.
        String url = "http://127.0.0.1:18090/media/v1002.m3u8";
        // The proxied form is the local proxy on port 8098 with the original URL, minus its
        // scheme, appended after /proxy/.
        String proxied = "http://127.0.0.1:8098/proxy/127.0.0.1:18090/media/v1002.m3u8";
        // MediaInfo gives a duration of 7,800,000 ms and no preparation delay, so the shadow
        // player accepts this source and prepares at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(proxied), new ShadowMediaPlayer.MediaInfo(7_800_000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        DrmPlayer player = new DrmPlayer(true, true);
        player.init(AppRunner.app(), new FrameLayout(AppRunner.app()));
        player.open(DataModelUtils.buildPlayInfo(url, "1", "unitend", "v1002", "vod", ""));
        player.play();
        assertTrue(runner.runUntil(player::isPlaying, 1_000));
        assertEquals(DataSource.toDataSource(proxied), shadowOf(players.get(0)).getDataSource());

        // The first call carries the authorization JSON after its fixed prefix; cutting the prefix
        // leaves JSON in which the "vod" given to buildPlayInfo shows up as nns_video_type 0.
        String auth = calls.get(0).substring("BackgroundAgentSetAuthorizationURL 0,1,".length());
        assertEquals("BackgroundAgentInit 0," + url + ",8098", calls.get(1));
        JSONObject authInfo = new JSONObject(auth);
        assertEquals("v1002", authInfo.getString("nns_video_id"));
        assertEquals("0", authInfo.getString("nns_video_type"));
        assertEquals(DeviceInfo.getDeviceId(), authInfo.getString("nns_device_id"));
    }
}
