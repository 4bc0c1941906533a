/*
 * Tests the three MetadataTask subclasses. AssetInfoTask and StreamMetadataTask read tags through
 * MediaMetadataRetriever, which Robolectric's shadow answers from metadata registered beforehand
 * for a data source. HtmlMetadataTask fetches a status page and reports through TrackListener.
 * Every callback appends to the shared results list. Each test reads results by index after
 * finish() has waited for the background work and delivered onPostExecute on the main looper.
 */
package com.Drarorex.DJPONGPONGREMIXTERBAIK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * JUnit makes a new instance for each test, so this list starts empty in every test.
     */
    private final List<Object> results = new ArrayList<>();

    private final TrackInfoCallback tags = new TrackInfoCallback() {
        @Override
        public void onTrackInfo(TrackInfo info) {
            results.add(info);
        }
    };

    private final HtmlMetadataTask.TrackListener status = new HtmlMetadataTask.TrackListener() {
        @Override
        public void onShoutcastInfo(ShoutcastInfo info) {
            results.add(info);
        }

        @Override
        public void onHtmlResult(String html, int code) {
            // Stores the text and code joined by one space, so a test can compare a single string.
            results.add(html + " " + code);
        }
    };

    /** Waits for the background work, then runs onPostExecute on the main looper. */
    private void finish(MetadataTask task) throws Exception {
        // get() blocks until doInBackground ends and rethrows its failure. Idling the looper then
        // delivers the result that AsyncTask posts to the main thread.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assetTrackTagsComeFromItsFileDescriptor() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("audio/track1.wav");
        // The shadow keys metadata by this data source, so it is built from the same descriptor,
        // offset and length the task receives.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        MetadataTask task = new AssetInfoTask(tags);
        task.execute(new AssetFileDescriptor[]{afd});
        finish(task);
        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals("Artist Album 1999", info.artist + " " + info.album + " " + info.year);
    }

    @Test
    public void remoteFileTagsComeFromItsUrl() throws Exception {
        // Nothing needs to listen on 8765, because the shadow answers from metadata registered
        // under this exact URL string.
        String url = "http://localhost:8765/audio/remote1.wav";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Remote");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        MetadataTask task = new StreamMetadataTask(tags);
        task.execute(new String[]{url});
        finish(task);
        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals("Remote Band", info.title + " " + info.artist);
        // A key never registered comes back null.
        assertNull(info.album);
    }

    @Test
    public void liveStreamStatusComesFromItsSevenHtml() throws Exception {
        // Port 0 takes any free port. The audio folder path is relative to the working directory,
        // and 50 and 64 become the max listeners and bitrate in the status line.
        StubServer stub = StubServer.start(0, new File("stubs/audio"), 50, 64);
        try {
            MetadataTask task = new HtmlMetadataTask(status);
            task.execute(new String[]{"http://localhost:" + stub.port() + "/live"});
            finish(task);
        } finally {
            stub.stop();
        }
        ShoutcastInfo info = (ShoutcastInfo) results.get(0);
        // No /live client connected, so current, unique and peak listeners are 0. The title is the
        // first sorted file's name without its extension.
        assertEquals("1 0 0 0 50 64 remote1", info.status + " " + info.currentListeners + " " + info.uniqueListeners
                + " " + info.peakListeners + " " + info.maxListeners + " " + info.bitrate + " " + info.getTitle());
    }

    @Test
    public void unreachableStatusPageReachesOnHtmlResult() throws Exception {
        int port;
        // Binds a free port and closes it at once, so the task's connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String url = "http://localhost:" + port + "/live";
        MetadataTask task = new HtmlMetadataTask(status);
        task.execute(new String[]{url});
        finish(task);
        // An unreachable page gives onHtmlResult first, with the URL as its text and code -1, then
        // onShoutcastInfo with null.
        assertEquals(url + " -1", results.get(0));
        assertNull(results.get(1));
        // A page without the seven values is unparsable (-3).
        assertNull(HtmlMetadataTask.parse("<html><body>Server is busy</body></html>"));
    }
}
