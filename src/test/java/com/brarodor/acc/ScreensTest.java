/*
 * Runs once per screen class: each screen is launched with the launcher intent, must list at least
 * two rows, and a tap on row 1 must start AudioService playing that row. The checks tie the screen
 * to the service. The service playlist's id is the screen's class name and its size matches the
 * list. It stands at index 1, reports the tapped title as now playing, and the screen's
 * track_title shows that title.
 */
package com.brarodor.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Arrays;
import java.util.Collection;

/** Each screen, started as the launcher starts it, shows its list and plays a tapped track. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{Audio459293.class}, {Audio459374.class}, {Audio459375.class},
                {Audio459376.class}, {Audio459379.class}, {Audio459394.class}});
    }

    private final Class<? extends Activity> screen;
    private HttpServer examples;

    public ScreensTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() {
        // A 60000 ms duration and zero preparation delay let the tapped track reach Playing within
        // the 500 ms pump below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        examples = AppHost.serveExamples();
    }

    @After
    public void tearDown() {
        if (examples != null) {
            examples.stop(0);
        }
    }

    @Test
    public void showsItsListAndPlaysATappedTrack() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<? extends Activity> controller = AppHost.launch(screen, main);
        AppHost.pump(1500);
        Activity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // At least two rows are needed because the tap targets position 1.
        assertTrue(list.getAdapter().getItemCount() >= 2);

        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(1);
        String title = ((TextView) row.itemView.findViewById(R.id.audio_row_title)).getText().toString();
        row.itemView.performClick();
        AppHost.pump(500);

        AudioService service = AppHost.service(AudioService.class);
        assertEquals(screen.getName(), service.getPlaylist().id);
        assertEquals(list.getAdapter().getItemCount(), service.getPlaylist().size());
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(title, service.getNowPlayingText());
        // Uses contains rather than equals, so track_title may show more than the bare title.
        assertTrue(((TextView) activity.findViewById(R.id.track_title)).getText().toString().contains(title));
        controller.pause().stop().destroy();
        AppHost.pump(0); // the unbound services are destroyed, so none stays registered for later tests
    }
}
