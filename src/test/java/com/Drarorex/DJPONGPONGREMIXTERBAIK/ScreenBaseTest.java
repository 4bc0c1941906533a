/*
 * Robolectric tests that open the Audio621190 screen with the real player and cache services'
 * binders returned for its binds, then check the action bar, row taps, the long-press context menu
 * and the row popup's groups as cache and playback state change, plus BlinkController timing and
 * TimeFormatter output. open() builds both services, registers their binders, sets up the activity
 * and idles the main looper. Every controller it makes is kept in opened and closed after the test
 * in the order added.
 */
package com.Drarorex.DJPONGPONGREMIXTERBAIK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

/** AndromoActivity, PlaylistAdapter and the small helpers, through Audio621190. */
@RunWith(RobolectricTestRunner.class)
public class ScreenBaseTest {
    /** The screen naming a parent that the app declares, counting its delayed ad loads. */
    public static class WithParent extends Audio621190 {
        /**
         * Raised once per onDelayedAdLoad call; the up test expects exactly one after setup and
         * idling.
         */
        int adLoads;

        @Override
        public String[] getParentClassNamesArray() {
            // The single parent this subclass names; the up test expects the started intent to
            // target this same class.
            return new String[] {"com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621191"};
        }

        @Override
        public void onDelayedAdLoad() {
            // Counted before delegating, so the screen's own delayed ad load still runs.
            adLoads++;
            super.onDelayedAdLoad();
        }
    }

    /** What open() made, ended after the test: LocalBroadcastManager keeps their receivers past it. */
    private final List<AutoCloseable> opened = new ArrayList<>();

    /**
     * Closes the activity, then the player, then the cache, in insertion order, and then registers
     * null under the playlist's cache file name.
     */
    @After
    public void dropCache() throws Exception {
        for (AutoCloseable component : opened) {
            component.close();
        }
        AudioCacheService.registerCache(PlaylistAdapter.CACHE_FILENAME, null);
    }

    /**
     * Robolectric hands a bound binder back only for an intent and component registered
     * beforehand, so both services are created and registered before the activity's setup binds
     * them.
     */
    private <T extends Audio621190> T open(Class<T> screen) {
        // The screen binds the player and the cache on start; they get the real services' binders.
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
        // The registration is keyed by this intent, so the player binder is returned only for a
        // bind intent carrying the same START action and component.
        serve(new Intent("com.Drarorex.DJPONGPONGREMIXTERBAIK.audio.action.START", null, RuntimeEnvironment.getApplication(), AudioService.class),
                player.get());
        serve(new Intent(RuntimeEnvironment.getApplication(), AudioCacheService.class),
                cache.get());
        ActivityController<T> activity = Robolectric.buildActivity(screen).setup();
        opened.add(activity); // closed first, so it unbinds before the services go
        opened.add(player::destroy);
        opened.add(cache::destroy);
        // Runs work posted during setup, such as the service connections, before the screen is
        // returned.
        shadowOf(getMainLooper()).idle();
        return activity.get();
    }

    /**
     * Registers the binder that the service's own onBind gives for this intent.
     */
    private static void serve(Intent intent, Service service) {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), service.onBind(intent));
    }

    private static View row(Audio621190 activity, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Returns the view of the holder bound at that adapter position in the screen's
        // RecyclerView.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static Playlist playlist(Audio621190 activity) {
        // Reads the activity's private playlist field by reflection.
        return ReflectionHelpers.getField(activity, "playlist");
    }

    /**
     * Clicks the row's menu button and collects each popup item's group id in menu order; every
     * item id must equal the row position.
     */
    private static List<Integer> popupGroups(Audio621190 activity, int position) {
        row(activity, position).findViewById(R.id.row_menu).performClick();
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            assertEquals(position, menu.getItem(i).getItemId());
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    @Test
    public void opensWithTitleRowsAndToolbarColour() {
        Audio621190 activity = open(Audio621190.class);
        ActionBar bar = activity.getSupportActionBar();
        assertEquals("Remix Playlist 1", bar.getTitle().toString());
        // No parent is declared here, so the up affordance is off.
        assertEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertEquals("Night Groove", ((TextView) row(activity, 1).findViewById(R.id.row_title)).getText().toString());
        // The swatch reached the controls inflated from the screen's ViewStub.
        View controls = activity.findViewById(R.id.music_controls);
        assertEquals(ThemeUtils.getAttrColor(activity, R.attr.colorPrimary), ((ColorDrawable) controls.getBackground()).getColor());
    }

    @Test
    public void upShowsWhenAParentIsReachableAndLeadsThere() {
        WithParent activity = open(WithParent.class);
        // The subclass saw exactly one delayed ad load during setup and idling.
        assertEquals(1, activity.adLoads);
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Selecting home returns true, starts the parent's activity and finishes this screen.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.Drarorex.DJPONGPONGREMIXTERBAIK.Audio621191", up.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tapPlaysTheRowAndMarksIt() {
        Audio621190 activity = open(Audio621190.class);
        row(activity, 1).performClick();
        assertEquals(1, playlist(activity).getCurrentIndex());
        ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().notifyDataSetChanged();
        shadowOf(getMainLooper()).idle();
        assertTrue(row(activity, 1).isActivated());
    }

    @Test
    public void longPressMenuHasTheScreensEntriesAndItsChoiceReachesTheScreen() {
        Audio621190 activity = open(Audio621190.class);
        // A long press opens an AlertDialog listing the context-menu items; groups 6, 2, 3 and 4
        // must all be present, and the position of group 4 is kept.
        assertTrue(row(activity, 0).performLongClick());
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int share = -1;
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            MenuItem item = (MenuItem) list.getAdapter().getItem(i);
            groups.add(item.getGroupId());
            if (item.getGroupId() == 4) {
                share = i;
            }
        }
        assertTrue(groups.containsAll(Arrays.asList(6, 2, 3, 4)));
        // Clicking the group-4 entry must start an ACTION_SEND activity.
        list.performItemClick(null, share, 0);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
    }

    @Test
    public void popupOffersWhatAppliesAndItsChoiceReachesTheScreen() {
        Audio621190 activity = open(Audio621190.class);
        // Cache key whose state changes below alter only row 2's popup.
        String uri = "http://localhost:8765/audio/remote1.wav";
        AudioCacheMap cache = AudioCacheService.findCache(PlaylistAdapter.CACHE_FILENAME);
        // Rows 0 and 3 offer only group 14, while row 2, uncached, offers 11, 12 and 14.
        assertEquals(Arrays.asList(14), popupGroups(activity, 0));
        assertEquals(Arrays.asList(14), popupGroups(activity, 3));
        assertEquals(Arrays.asList(11, 12, 14), popupGroups(activity, 2));
        cache.setState(uri, CacheItem.CacheState.DOWNLOADING);
        // While downloading, row 2 offers 13 and 14; once downloaded with value 5000, it offers
        // 14, 18 and 19.
        assertEquals(Arrays.asList(13, 14), popupGroups(activity, 2));
        cache.setState(uri, CacheItem.CacheState.DOWNLOADED);
        cache.setDownloaded(uri, true);
        cache.setIntValue(uri, 5000);
        assertEquals(Arrays.asList(14, 18, 19), popupGroups(activity, 2));
        playlist(activity).setCurrentIndex(2);
        playlist(activity).playerState = AudioService.PlaybackState.Playing;
        // As the current row while Playing, row 2 offers 16, 17, 18 and 19, with 14 gone.
        assertEquals(Arrays.asList(16, 17, 18, 19), popupGroups(activity, 2));
        // Set back to Stopped so row 1's popup is built without playback.
        playlist(activity).playerState = AudioService.PlaybackState.Stopped;

        List<Integer> groups = popupGroups(activity, 1);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(Arrays.asList(14), groups);
        // Invoking the listener with row 1's only item, group 14, makes row 1 the current track.
        assertTrue(shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0)));
        assertEquals(1, playlist(activity).getCurrentIndex());
    }

    @Test
    public void blinkBeatsBetweenStartAndStop() {
        // Held in an array so the anonymous Runnable can change it.
        final int[] ticks = {0};
        BlinkController blink = new BlinkController(new Runnable() {
            @Override
            public void run() {
                ticks[0]++;
            }
        });
        blink.start();
        // A second start must not add a second beat: three beats of idling give three ticks.
        blink.start();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3 * BlinkController.BEAT_MS));
        assertEquals(3, ticks[0]);
        blink.stop();
        // After stop, three more beats add no ticks.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3 * BlinkController.BEAT_MS));
        assertEquals(3, ticks[0]);
    }

    @Test
    public void formatsTimes() {
        // Negative input gives 0:00, 7999 ms truncates to 7 s, 61000 ms gives 1:01, and 4500000 ms
        // gives 75:00 with minutes not folded into hours.
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("0:07", TimeFormatter.format(7999));
        assertEquals("1:01", TimeFormatter.format(61000));
        assertEquals("75:00", TimeFormatter.format(4500000));
    }
}
