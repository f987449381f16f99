package com.mivorio.dev283381.app337041;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void controlsAndTrackArraysResolve() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View controls = LayoutInflater.from(activity).inflate(R.layout.radio_controls, null);
        for (int id : new int[] {R.id.play, R.id.pause, R.id.stop, R.id.prev, R.id.next,
                R.id.track_title, R.id.time_current, R.id.seekbar,
                R.id.indicator_shuffle_box, R.id.indicator_repeat_box})
            assertNotNull(controls.findViewById(id));
        String[] files = activity.getResources().getStringArray(R.array.Radio56344_track_files);
        assertEquals(files.length, activity.getResources().getStringArray(R.array.Radio56344_track_types).length);
    }
}
