package com.Drarorex.DJPONGPONGREMIXTERBAIK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import java.io.File;
import java.net.BindException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import stubserver.StubServer;

/**
 * Starts the screen named by -Dscreen (Audio621190 by default) from its launcher entry, as the
 * launcher does, and prints its title and its track rows:
 * mvn -q test -Dtest=StartScreenTest -Dscreen=Audio621190
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {
    @Test
    @SuppressWarnings("unchecked")
    public void opensFromItsLauncherEntry() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String screen = System.getProperty("screen", "Audio621190");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        String className = null;
        for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            if (entry.activityInfo.name.endsWith("." + screen)) {
                className = entry.activityInfo.name;
            }
        }
        assertNotNull(screen + " has a launcher entry", className);
        launcher.setClassName(app, className);
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
        ActivityController<AppCompatActivity> opened = null;
        // Remote tracks and feeds come from the stand-in server; the screen binds the player and the cache.
        StubServer server = null;
        try {
            server = StubServer.start(8765, new File("stubs/audio"));
        } catch (BindException alreadyServed) {
            // a stub server is already running on the port
        }
        try {
            serve(app, new Intent("com.Drarorex.DJPONGPONGREMIXTERBAIK.audio.action.START", null, app, AudioService.class),
                    player.get());
            serve(app, new Intent(app, AudioCacheService.class), cache.get());
            opened = Robolectric.buildActivity(
                    (Class<AppCompatActivity>) Class.forName(className), launcher).setup();
            AppCompatActivity activity = opened.get();
            runPlaylistManagers(app);
            RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recycler);
            rows.measure(0, 0);
            rows.layout(0, 0, 1080, 1920);
            String title = String.valueOf(activity.getSupportActionBar().getTitle());
            System.out.println(title);
            assertEquals(app.getString(app.getResources().getIdentifier(screen + "_activity_title", "string", app.getPackageName())), title);
            int count = rows.getAdapter().getItemCount();
            assertTrue(screen + " shows its tracks", count > 0);
            for (int i = 0; i < count; i++) {
                TextView row = (TextView) rows.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.row_title);
                System.out.println("  " + (i + 1) + ". " + row.getText());
            }
        } finally {
            if (server != null) {
                server.stop();
            }
            // LocalBroadcastManager keeps the screen's and the services' receivers past the test.
            if (opened != null) {
                opened.close();
            }
            player.destroy();
            cache.destroy();
        }
    }

    private static void serve(Application app, Intent intent, Service service) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    /** Robolectric records started services without running them: a screen whose list has a feed
     *  has its manager load and expand it, so those requests are carried out here. */
    private static void runPlaylistManagers(Application app) {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Class<?> service = Class.forName(started.getComponent().getClassName());
                if (IntentService.class.isAssignableFrom(service) && service.getSimpleName().endsWith("_PlaylistManager")) {
                    IntentService manager = Robolectric.buildService((Class<? extends IntentService>) service, started).create().get();
                    ReflectionHelpers.callInstanceMethod(manager, "onHandleIntent",
                            ReflectionHelpers.ClassParameter.from(Intent.class, started));
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
