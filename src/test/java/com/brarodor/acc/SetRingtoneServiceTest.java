/*
 * Drives SetRingtoneService with an asset track and checks both its answer broadcast and the
 * default sound it leaves behind. setRingtone registers a local receiver for the success and error
 * actions and starts the service with the item, folder and type extras. It then idles the main
 * looper every 20 ms for up to 10 s until an action arrives. A bundled asset becomes the
 * notification sound under MediaStore's external audio URI while the alarm sound stays unset. A
 * missing asset yields the error action and sets nothing.
 */
package com.brarodor.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Starts the service as the screens do and waits for its answer. */
    private String setRingtone(String file, int type) throws InterruptedException {
        final List<String> answers = new ArrayList<String>();
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                answers.add(intent.getAction());
            }
        }, filter);
        Intent intent = new Intent(context, SetRingtoneService.class);
        // The item is marked TrackType.ASSET, and only its file name differs between the two
        // tests.
        intent.putExtra("com.brarodor.acc.SetRingtoneService.AUDIO_ITEM", new AudioItem(file, "Bell", "", TrackType.ASSET));
        intent.putExtra("com.brarodor.acc.SetRingtoneService.AUDIO_FOLDER", "");
        intent.putExtra("com.brarodor.acc.SetRingtoneService.RINGTONE_TYPE", type);
        // startCommand(0, 1) delivers the intent with no flags and start id 1; the answer arrives
        // later, hence the wait below.
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        long end = SystemClock.uptimeMillis() + 10000;
        // Sleeping gives the service's own work time to run, and idling the main looper delivers
        // the local broadcasts queued there.
        while (answers.isEmpty() && SystemClock.uptimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Only the first answer counts; null means nothing arrived within 10 s, which fails the
        // equality check in either test.
        return answers.isEmpty() ? null : answers.get(0);
    }

    @Test
    public void assetBecomesTheDefaultNotificationSound() throws InterruptedException {
        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, setRingtone("track1.ogg", RingtoneManager.TYPE_NOTIFICATION));

        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        assertNotNull(uri);
        // The new default must point into MediaStore's external audio table.
        assertTrue(uri.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()));
        // Setting the notification type must leave the alarm default unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void missingAssetEndsInError() throws InterruptedException {
        assertEquals(SetRingtoneService.BROADCAST_ERROR, setRingtone("missing.ogg", RingtoneManager.TYPE_ALARM));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }
}
