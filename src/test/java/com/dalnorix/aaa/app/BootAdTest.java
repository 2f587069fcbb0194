/*
 * Launches the app and checks that, once the main page is up, the ads for the next boot were
 * requested from the backend and persisted under cache_boot_ad_info.
 */
package com.dalnorix.aaa.app;

import com.dalnorix.aaa.app.provider.ProviderCacheManager;
import com.dalnorix.backend.OttBackend;
import com.dalnorix.xul.XulDataNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Once the splash's boot ad is over, the ads for the next start are fetched and cached for BootView. */
@RunWith(RobolectricTestRunner.class)
public class BootAdTest {
    private OttBackend backend;

    @Before
    public void setUp() {
        backend = new OttBackend(18090);
        backend.start();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void theNextBootsAdsAreCachedAfterTheSplash() {
        AppRunner runner = new AppRunner(false);
        runner.launch();
        // The user centre showing means the splash has finished.
        assertTrue(runner.runUntil(() -> runner.page("page_user_center") != null, 30_000));
        // The cache is written after the splash, so the test waits for it separately, up to 30 s
        // more.
        assertTrue(runner.runUntil(() -> ProviderCacheManager.loadPersistentXulDataNode("cache_boot_ad_info") != null, 30_000));
        XulDataNode cached = ProviderCacheManager.loadPersistentXulDataNode("cache_boot_ad_info");
        // The backend must have received the n7_a_4 request.
        assertFalse(backend.requests("n7_a_4").isEmpty());
        // The cached node must carry an ad_position_id.
        assertTrue(cached.getChildNodeValue("ad_position_id") != null);
    }
}
