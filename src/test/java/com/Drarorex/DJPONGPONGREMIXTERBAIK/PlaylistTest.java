/*
 * Exercises Playlist and AudioItem without a service: index moves under each repeat and shuffle
 * mode, and the three ways of comparing lists. It also covers track types read from resource
 * arrays, a save and load round trip through an app file, and passing an item through a parcel. A
 * last test covers a feed that cannot be fetched. Lists come either from tracks(), a run of asset
 * files, or from one screen's resource arrays.
 */
package com.Drarorex.DJPONGPONGREMIXTERBAIK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.os.Parcel;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubserver.StubServer;

/** The model rules the playlist managers and screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds count asset tracks named track0.wav, track1.wav and so on, each file name also
     * serving as its title and description.
     */
    private static Playlist tracks(String id, int count) {
        String[] files = new String[count], types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "track" + i + ".wav";
            types[i] = "asset";
        }
        return new Playlist.PlaylistBuilder(id, "Title").addTracks(files, files, files, types).build();
    }

    /** Screen 621190's list: two assets, a remote file and the live stream. */
    private Playlist screenPlaylist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.name = "Audio621190/playlist_1";
        return builder.fromResources(app, R.array.Audio621190_track_files, R.array.Audio621190_track_titles,
                R.array.Audio621190_track_descriptions, R.array.Audio621190_track_types).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = tracks("p", 3);
        assertEquals(0, playlist.getCurrentIndex());
        // Under the default repeat mode, previous at index 0 stays at 0, and three next calls from
        // 0 stop at the last index, 2, instead of wrapping.
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceReason.MANUAL);
        playlist.next(Playlist.AdvanceReason.MANUAL);
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: next from 2 goes to 0, and previous from 0 goes back to 2.
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps the index at 2 for both next and previous.
        playlist.next(Playlist.AdvanceReason.MANUAL);
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleVisitsEachTrackOnceStartingFromTheCurrentOne() {
        Playlist playlist = tracks("p", 10);
        // Index 3 is set before shuffle(), which must keep it as the start of the order; ten next
        // calls under ALL_TRACKS then visit all ten indexes once and come back to 3, and previous
        // from there goes to the last one visited.
        playlist.setCurrentIndex(3);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffle();
        Set<Integer> visited = new LinkedHashSet<>();
        for (int i = 0; i < 10; i++) {
            visited.add(playlist.getCurrentIndex());
            playlist.next(Playlist.AdvanceReason.MANUAL);
        }
        assertEquals(10, visited.size());
        assertEquals(3, visited.iterator().next().intValue());
        assertEquals(3, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(visited.toArray()[9], playlist.getCurrentIndex());
    }

    @Test
    public void sameListEqualListAndSameInstanceDiffer() {
        Playlist a = tracks("p", 3);
        Playlist b = tracks("p", 3);
        Playlist shorter = tracks("p", 2);
        // isSamePlaylist also accepts a shorter list with the same id, matches rejects that list
        // and a list with another id, and isSameInstance holds only for the very same object.
        assertTrue(a.isSamePlaylist(b) && a.matches(b) && !a.isSameInstance(b) && a.isSameInstance(a));
        assertTrue(a.isSamePlaylist(shorter));
        assertFalse(a.matches(shorter) || a.isSamePlaylist(null) || a.matches(tracks("q", 3)));
    }

    @Test
    public void trackTypesComeFromTheTypesArray() {
        Playlist playlist = screenPlaylist();
        // Indexes follow the screen's arrays: 0 is an asset, 2 a remote file and 3 the live
        // stream.
        AudioItem asset = playlist.getItem(0), file = playlist.getItem(2), stream = playlist.getItem(3);
        assertTrue(asset.isAsset() && !asset.isRemote() && !asset.hasShareableUri() && !asset.type.isLiveStream());
        assertTrue(file.isRemote() && file.hasShareableUri() && !file.type.isLiveStream());
        assertTrue(stream.type.isLiveStream() && stream.hasShareableUri() && !stream.isRemote());
        assertEquals("audio", playlist.folder);
        assertFalse(Playlist.isExpandable(app, R.array.Audio621190_track_types, R.array.Audio621190_track_files));
        assertTrue(Playlist.isExpandable(app, R.array.Audio621192_track_types, R.array.Audio621192_track_files));
    }

    @Test
    public void savedPlaylistReadsBackEqual() throws Exception {
        Playlist playlist = screenPlaylist();
        playlist.author = "DJ";
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(2);
        long before = System.currentTimeMillis();
        // The time is taken before the save so the stored timestamp can be bounded between it and
        // the time after reading.
        new Playlist.PlaylistLoader(playlist).save(app, "p.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "p.json");
        Playlist read = loader.readPlaylist(app);
        assertTrue(read.matches(playlist));
        assertEquals(2, read.getCurrentIndex());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, read.shuffleMode);
        assertEquals("DJ", read.author);
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        // Replacing the file with an empty JSON array makes load throw IOException and leaves the
        // loader marked failed.
        try (FileOutputStream out = app.openFileOutput("p.json", Context.MODE_PRIVATE)) {
            out.write("[]".getBytes("UTF-8"));
        }
        try {
            loader.load(app, "p.json");
            fail();
        } catch (IOException expected) {
            assertTrue(loader.isFailed());
        }
    }

    @Test
    public void audioItemGoesThroughAParcel() {
        AudioItem item = screenPlaylist().getItem(3);
        item.artist = "Artist";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds the parcel so createFromParcel reads from the start of what was written.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(copy.matches(item));
        assertEquals("Artist", copy.artist);
        assertEquals("Live stream", copy.description);
        assertTrue(copy.type.isLiveStream());
        // Two empty items do not match each other, and areSame with null is false.
        assertFalse(AudioItem.empty().matches(AudioItem.empty()) || AudioItem.areSame(null, item));
    }

    @Test
    public void feedThatCannotBeFetchedFailsTheExpansion() throws Exception {
        StubServer server = StubServer.start(0, new File("stubs/audio"));
        try {
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("p", "Title");
            // The URL uses the port the server reports, and no file of that name is served.
            String missing = "http://localhost:" + server.port() + "/missing.xml";
            // A feed track whose URL yields no feed makes build() return null, and the builder is
            // left neither running nor pending.
            assertNull(builder.addTracks(new String[]{missing}, new String[]{"t"}, new String[]{"d"}, new String[]{"feed"}).build());
            assertFalse(builder.isRunning() || builder.isPending());
        } finally {
            server.stop();
        }
    }
}
