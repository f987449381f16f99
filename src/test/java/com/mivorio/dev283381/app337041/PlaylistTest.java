/*
 * Unit tests for Playlist's index movement and for its static isExpandable check, run under
 * Robolectric so the app's resource arrays resolve. The movement test chains every step on one
 * three-track playlist, so each assertion depends on the index and modes that the step before it
 * left behind.
 */
package com.mivorio.dev283381.app337041;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The four arrays are parallel, so element i of each describes track i: three asset tracks
     * titled A, B and C with empty descriptions.
     */
    private static Playlist threeTracks() {
        return new PlaylistBuilder("Radio56344/radio_playlist", "Radio56344")
            .addTracks(new String[] {"a.wav", "b.wav", "c.wav"}, new String[] {"A", "B", "C"},
                new String[] {"", "", ""}, new String[] {"asset", "asset", "asset"}).build();
    }

    @Test
    public void nextAndPreviousFollowRepeatModeAndShuffle() {
        Playlist p = threeTracks();
        p.setCurrentIndex(2);
        // With repeat off, a completed last track runs off the end and leaves index -1, meaning no
        // current track, while a manual next from 2 wraps round to 0.
        p.next(AdvanceReason.COMPLETED);
        assertEquals(-1, p.getCurrentIndex());
        p.setCurrentIndex(2);
        p.next(AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        // Previous from index 0 wraps back to the last index, 2.
        p.previous();
        assertEquals(2, p.getCurrentIndex());

        // With repeat all, a completed track at index 2 wraps to 0; with repeat one, completion
        // keeps index 0, but a manual next still moves on to 1.
        p.setRepeatMode(RepeatMode.ALL_TRACKS);
        p.next(AdvanceReason.COMPLETED);
        assertEquals(0, p.getCurrentIndex());
        p.setRepeatMode(RepeatMode.ONE_TRACK);
        p.next(AdvanceReason.COMPLETED);
        assertEquals(0, p.getCurrentIndex());
        p.next(AdvanceReason.MANUAL);
        assertEquals(1, p.getCurrentIndex());

        // In shuffle, a manual next never picks the current track again, and from no current track
        // each of the three tracks must come up within 60 draws; a uniform pick misses one with
        // odds near 3·(2/3)^60, so chance failures are very unlikely.
        p.setPlaylistMode(PlaylistMode.SHUFFLE);
        Set<Integer> firsts = new HashSet<Integer>();
        for (int i = 0; i < 60; i++) {
            p.setCurrentIndex(1);
            p.next(AdvanceReason.MANUAL);
            assertNotEquals(1, p.getCurrentIndex());
            p.setCurrentIndex(-1);
            p.next(AdvanceReason.MANUAL);
            firsts.add(p.getCurrentIndex());
        }
        assertEquals(3, firsts.size());
    }

    @Test
    public void onlyAPlaylistEntryMakesTracksExpandable() {
        // isExpandable is given the station's type and file array ids; the Radio56345 arrays must
        // count as expandable and the Radio56344 arrays must not.
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(Playlist.isExpandable(app, R.array.Radio56345_track_types,
            R.array.Radio56345_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Radio56344_track_types,
            R.array.Radio56344_track_files));
    }
}
