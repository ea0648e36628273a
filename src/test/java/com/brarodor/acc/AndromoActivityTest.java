package com.brarodor.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewStub;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {

    /** A screen in miniature: the hook inflates audio_main, onCreate inflates the controls stub. */
    public static class Screen extends AndromoActivity {
        int swatchColor;
        boolean adLoaded;
        String[] parents = new String[0];

        @Override
        protected void setContentView() {
            setContentView(R.layout.audio_main);
        }

        @Override
        public void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setToolbarTitle(R.string.Audio459293_activity_title);
            ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            stub.inflate();
        }

        @Override
        protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
            this.swatchColor = swatchColor;
            assertNotNull((LinearLayout) findViewById(R.id.music_controls));
        }

        @Override
        public void onDelayedAdLoad() {
            adLoaded = true;
        }

        @Override
        public String[] getParentClassNamesArray() {
            return parents;
        }
    }

    @Test
    public void onCreateCallsTheContentHookAndPostCreateTheScreenHooks() {
        ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class).create();
        Screen screen = controller.get();
        assertNotNull(screen.findViewById(R.id.recycler));
        assertEquals("Audio 459293", String.valueOf(screen.getSupportActionBar().getTitle()));

        controller.start().postCreate(null).resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, screen.swatchColor);
        assertTrue(screen.adLoaded);
    }

    @Test
    public void parentIsReachableOnlyThroughAnotherLoadableClass() {
        Screen screen = Robolectric.buildActivity(Screen.class).create().get();
        AndromoActivity.ParentChecker checker = new AndromoActivity.ParentChecker();
        assertFalse(checker.isReachable(screen, "material"));
        screen.parents = new String[] { "", Screen.class.getName(), "com.brarodor.acc.NoSuchScreen" };
        assertFalse(checker.isReachable(screen, "material"));
        screen.parents = new String[] { "com.brarodor.acc.NoSuchScreen", AndromoActivity.class.getName() };
        assertTrue(checker.isReachable(screen, "material"));
    }
}
