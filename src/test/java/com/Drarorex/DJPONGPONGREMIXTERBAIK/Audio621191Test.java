package com.Drarorex.DJPONGPONGREMIXTERBAIK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Audio621191's jobs, through the same steps as Audio621190Test, on this screen's own code. */
public class Audio621191Test extends Audio621190Test {
    @Override
    Class<? extends AndromoActivity> screen() { return Audio621191.class; }
    @Override
    String title() { return "Remix Playlist 2"; }
    @Override
    String[] rows() { return new String[] {"Night Groove", "Opening Beat", "Remote Remix Two", "Live Remix Radio"}; }
    @Override
    String remote() { return "http://localhost:8765/audio/remote2.wav"; }
    @Override
    String infoTaskField() { return "trackInfoTask"; }

    /** Audio621191$17 fills the artist, album and year the fetch found. */
    @Override
    String shownArtist() { return "Band"; }

    /** The asset cannot be opened: the info dialog opens with what the item itself holds. */
    @Override
    void assertAssetFailure() {
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals(rows()[1], dialogText(R.id.title_text));
    }
}
