/*
 * Inflates a SlidingPanel from a layout, opens it and checks its 500 ms fade, then saves its
 * hierarchy state through a Parcel into a second panel to check that the open state comes back.
 * Closing the restored panel hides it once its animation end is delivered.
 */
package com.mivorio.dev283381.app337041;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SlidingPanelTest {
    @Test
    public void panelFadesForItsDurationAndKeepsItsStateOverARestore() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LayoutInflater inflater = LayoutInflater.from(activity);
        SlidingPanel panel = (SlidingPanel) inflater.inflate(R.layout.sliding_panel_example, null);
        // A freshly inflated panel starts hidden.
        assertEquals(View.GONE, panel.getVisibility());

        panel.toggle();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(500, panel.getAnimation().getDuration());

        SparseArray<Parcelable> state = new SparseArray<Parcelable>();
        panel.saveHierarchyState(state);
        // Writing the state into a Parcel and reading it back checks that the saved state survives
        // marshalling and not only an in-memory handoff; the class loader lets Parcel rebuild the
        // app's Parcelable classes.
        Parcel parcel = Parcel.obtain();
        parcel.writeSparseArray(state);
        parcel.setDataPosition(0);
        state = parcel.readSparseArray(getClass().getClassLoader());
        // A new panel from the same layout has the same id, which restoreHierarchyState uses to
        // find the saved entry.
        SlidingPanel restored = (SlidingPanel) inflater.inflate(R.layout.sliding_panel_example, null);
        restored.restoreHierarchyState(state);
        assertEquals(View.VISIBLE, restored.getVisibility());

        // Closing fades it out, then hides it.
        restored.toggle();
        // The animation's end is delivered by hand through the panel's listener; the panel turns
        // GONE only then.
        restored.animationListener.onAnimationEnd(restored.getAnimation());
        assertEquals(View.GONE, restored.getVisibility());
    }
}
