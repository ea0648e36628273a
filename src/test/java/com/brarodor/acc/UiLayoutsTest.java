/*
 * Inflates the app's layouts and options menu under AppTheme and checks that each id the screens
 * look up exists with the class they cast it to. has asserts both presence and type for a list of
 * ids and names the id's resource entry in any failure message. The menu test also formats two
 * strings with arguments to fix their placeholders.
 */
package com.brarodor.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The layouts and the menu carry the ids the screens look up, as the classes they cast to. */
@RunWith(RobolectricTestRunner.class)
public class UiLayoutsTest {

    /**
     * Wrapping the application in AppTheme lets layouts that use theme attributes inflate.
     */
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    private View inflate(int layout) {
        // With a null parent the layout is inflated as its own root, so findViewById on the result
        // searches the whole tree.
        return LayoutInflater.from(context).inflate(layout, null);
    }

    /**
     * type.isInstance also accepts subclasses, and View.class accepts any view, so ids checked
     * with View.class are checked for presence only.
     */
    private static void has(View root, Class<?> type, int... ids) {
        for (int id : ids) {
            View v = root.findViewById(id);
            assertNotNull(root.getResources().getResourceEntryName(id), v);
            assertTrue(root.getResources().getResourceEntryName(id), type.isInstance(v));
        }
    }

    @Test
    public void layoutsHaveTheScreensIds() {
        View main = inflate(R.layout.audio_main);
        has(main, RecyclerView.class, R.id.recycler);
        // In audio_main the controls are a ViewStub; the music_controls layout that the stub
        // refers to is checked on its own below.
        has(main, ViewStub.class, R.id.music_controls);
        has(main, LinearLayout.class, R.id.contentAdLayout);

        View controls = inflate(R.layout.music_controls);
        // The controls layout's root must carry the same music_controls id as the stub in
        // audio_main.
        assertEquals(R.id.music_controls, controls.getId());
        assertTrue(controls instanceof LinearLayout);
        has(controls, ImageButton.class, R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat);
        has(controls, SeekBar.class, R.id.seekbar);
        has(controls, TextView.class, R.id.time_current, R.id.time_total, R.id.track_title);

        View info = inflate(R.layout.audio_track_info);
        has(info, ScrollView.class, R.id.scrollview);
        has(info, TextView.class, R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text);
        has(info, View.class, R.id.artist_heading, R.id.artist_line, R.id.album_heading, R.id.album_line, R.id.year_heading, R.id.year_line,
                R.id.shoutcast_heading, R.id.shoutcast_line, R.id.description_heading, R.id.description_line);

        int[] rows = { R.layout.audio_list_row_audio459293, R.layout.audio_list_row_audio459374, R.layout.audio_list_row_audio459375,
                R.layout.audio_list_row_audio459376, R.layout.audio_list_row_audio459379, R.layout.audio_list_row_audio459394 };
        // Each screen has its own row layout, and every one must offer both row text views.
        for (int row : rows) {
            has(inflate(row), TextView.class, R.id.audio_row_title, R.id.audio_row_description);
        }
    }

    @Test
    public void optionsMenuHasTheScreensItems() {
        // A PopupMenu supplies a real Menu to inflate into without an activity.
        Menu menu = new PopupMenu(context, new View(context)).getMenu();
        new android.view.MenuInflater(context).inflate(R.menu.audio_list_options_menu, menu);
        int[] ids = { R.id.share, R.id.refresh, R.id.shuffle_mode, R.id.shuffle_mode_off, R.id.shuffle_mode_on, R.id.repeat_mode,
                R.id.repeat_mode_off, R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.goto_current_track, R.id.stop };
        for (int id : ids) {
            assertNotNull(context.getResources().getResourceEntryName(id), menu.findItem(id));
        }
        // Formatting fixes the placeholders: "x" fills listening_to, and 3 and 2 fill the listener
        // counts in that order.
        assertEquals("Listening to x", context.getString(R.string.listening_to, "x"));
        assertEquals("Listeners: 3 (2 unique)", context.getString(R.string.metadata_current_listeners, 3, 2));
    }
}
