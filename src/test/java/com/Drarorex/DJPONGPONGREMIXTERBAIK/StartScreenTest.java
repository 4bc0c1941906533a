package com.Drarorex.DJPONGPONGREMIXTERBAIK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the screen named by -Dscreen (Audio621190 by default) from its launcher entry, as the
 * launcher does, and prints its title and its track rows:
 * mvn -q test -Dtest=StartScreenTest -Dscreen=Audio621190
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreenTest extends ScreenHarness<AndromoActivity> {
    private static final String SCREEN = System.getProperty("screen", "Audio621190");

    @SuppressWarnings("unchecked")
    public StartScreenTest() throws ClassNotFoundException {
        super((Class<AndromoActivity>) Class.forName(P + SCREEN), null);
    }

    @Test
    public void opensFromItsLauncherEntry() {
        open();
        String title = String.valueOf(activity.getSupportActionBar().getTitle());
        System.out.println(title);
        assertEquals(app.getString(app.getResources().getIdentifier(SCREEN + "_activity_title", "string", app.getPackageName())), title);
        assertTrue(SCREEN + " shows its tracks", rowCount() > 0);
        for (int i = 0; i < rowCount(); i++) {
            System.out.println("  " + (i + 1) + ". " + rowTitle(i));
        }
    }
}
