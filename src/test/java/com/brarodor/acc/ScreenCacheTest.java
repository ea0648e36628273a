/*
 * Parameterized Robolectric test over six screen activities, each paired with one of its bundled
 * track names. Each run seeds a cache map that marks the track downloaded under a file name,
 * registers it with AudioCacheService and creates that file in the cache directory. It then
 * launches the screen, stops it to check that the service is unbound, restarts it, and polls until
 * the service reports the track cached. tearDown clears the registered cache and stops the example
 * server, so later runs start clean.
 */
package com.brarodor.acc;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;

/** Each screen binds AudioCacheService while started, and its sync task flags a downloaded track whose file exists. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenCacheTest {
    /**
     * "{0}" names each run after its screen class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{Audio459293.class, "track3.ogg"}, {Audio459374.class, "track1.ogg"},
                {Audio459375.class, "track3.ogg"}, {Audio459376.class, "track4.ogg"},
                {Audio459379.class, "track3.ogg"}, {Audio459394.class, "track3.ogg"}});
    }

    private final Class<? extends Activity> screen;
    private final String track;
    private HttpServer examples;

    public ScreenCacheTest(Class<? extends Activity> screen, String track) {
        this.screen = screen;
        this.track = track;
    }

    @Before
    public void setUp() {
        examples = AppHost.serveExamples(); // 376's podcast feed
    }

    @After
    public void tearDown() {
        // Registering null under the same name drops the map this test registered.
        AudioCacheService.registerCache("audio_cache.dat", null);
        if (examples != null) {
            examples.stop(0);
        }
    }

    @Test
    public void syncFlagsDownloadedTrackAndStopUnbinds() throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setFileName(track, "tone.ogg");
        map.setStatus(track, CacheItem.Status.DOWNLOADED);
        AudioCacheService.registerCache("audio_cache.dat", map);
        File file = new File(CacheSettings.getDirectory(), "tone.ogg");
        // The cache directory may not exist yet in a fresh test environment, and createNewFile
        // would throw without its parent. An empty file is enough here.
        file.getParentFile().mkdirs();
        file.createNewFile();

        ActivityController<? extends Activity> controller = AppHost.launch(screen, new Intent(Intent.ACTION_MAIN));
        AppHost.awaitList(controller.get());
        // 376 gets its playlist from its manager after the first connection, so the next start syncs it.
        controller.stop();
        // Running pending work lets the unbind take effect before the null check.
        AppHost.pump(0);
        assertNull(AppHost.service(AudioCacheService.class));
        controller.start();
        // Polls up to 50 times, 100 ms of pumped time each, because the sync finishes
        // asynchronously after the restart.
        for (int i = 0; i < 50 && !cached(); i++) {
            AppHost.pump(100);
        }
        assertTrue(cached());
        controller.pause().stop().destroy();
        AppHost.pump(0); // the unbound services are destroyed, so none stays registered for later tests
    }

    private boolean cached() {
        AudioCacheService service = AppHost.service(AudioCacheService.class);
        // False while no AudioCacheService is running, for example just after the restart.
        return service != null && service.getItem(track).cached;
    }
}
