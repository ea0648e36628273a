/*
 * Builds a PlaylistAdapter over the bundled Audio459293 track arrays inside
 * AndromoActivityTest.Screen, and lays out its RecyclerView at 480 by 800 so rows exist. It checks
 * one row's text, and that a click and a long click on that row report its position to the two
 * listeners. Handing the adapter a null playlist leaves zero items, and getItem(0) then returns
 * null.
 */
package com.brarodor.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    @Test
    public void showsOneRowPerTrackAndReportsTaps() {
        Activity activity = Robolectric.setupActivity(AndromoActivityTest.Screen.class);
        Playlist playlist = new Playlist.Builder(activity).fromResources(activity, R.array.Audio459293_track_files,
                R.array.Audio459293_track_titles, R.array.Audio459293_track_descriptions, R.array.Audio459293_track_types).build();
        final List<Integer> taps = new ArrayList<>();
        final List<Integer> menus = new ArrayList<>();
        PlaylistAdapter adapter = new PlaylistAdapter(activity, new PlaylistAdapter.ItemClickListener() {
            @Override
            public void onTrackSelected(int position) {
                taps.add(position);
            }
        }, new PlaylistAdapter.ContextMenuListener() {
            @Override
            public void onCreateTrackContextMenu(ContextMenu menu, int position) {
                menus.add(position);
            }
        }, playlist, R.layout.audio_list_row_audio459293);
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(adapter);
        // Nothing draws the activity here, so without this measure and layout the RecyclerView has
        // no child rows and getChildCount returns 0.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);

        // Expects the resource arrays to hold three tracks, all fitting in the 800 px height.
        assertEquals(3, recycler.getChildCount());
        View row = recycler.getChildAt(1);
        assertEquals("E Tone", ((TextView) row.findViewById(R.id.audio_row_title)).getText().toString());
        assertEquals("Another bundled track", ((TextView) row.findViewById(R.id.audio_row_description)).getText().toString());
        row.performClick();
        // The long click goes to the context-menu listener; the looper idle then runs any click
        // handling that was posted.
        row.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(1), taps);
        assertEquals(List.of(1), menus);

        // A null playlist is accepted and empties the adapter, not an error.
        adapter.setPlaylist(null);
        assertEquals(0, adapter.getItemCount());
        assertNull(adapter.getItem(0));
    }
}
