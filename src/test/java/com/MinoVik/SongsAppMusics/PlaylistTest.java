/*
 * Checks how Playlist decides that a list entry is a remote playlist file, and how
 * PlaylistExpander replaces such entries with the tracks they list. The first test checks the
 * detection rule on sample URLs and file types, and confirms the bundled asset playlist is not
 * expandable. The second test serves one M3U and one PLS file from a JDK HttpServer on loopback,
 * expands a three-entry list and compares one summary line per resulting track. The server field
 * is set only by that second test, and the @After hook stops it whenever a test created one.
 */
package com.MinoVik.SongsAppMusics;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Refresh: which entries make a playlist expandable, and how the expander reads them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Stays null in tests that never start a server, which is why stopServer checks it first.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            // A delay of 0 closes the server at once instead of waiting for open exchanges to
            // finish.
            server.stop(0);
        }
    }

    @Test
    public void onlyARemoteM3uOrPlsEntryMakesThePlaylistExpandable() {
        // The extension check ignores case and the query string, so "Mix.M3U?user=1" still counts,
        // and both the "url" and "stream" types qualify.
        assertTrue(Playlist.isRemotePlaylistFile("http://127.0.0.1/Mix.M3U?user=1", "url"));
        assertTrue(Playlist.isRemotePlaylistFile("http://127.0.0.1/radio.pls", "stream"));
        // A bare asset name is not remote, even when it ends in .m3u.
        assertFalse(Playlist.isRemotePlaylistFile("mix.m3u", "asset"));
        // "m3u" in a directory segment is not enough; only the file's own extension counts.
        assertFalse(Playlist.isRemotePlaylistFile("http://127.0.0.1/m3u/song.mp3", "url"));
        assertFalse(Playlist.isExpandable(RuntimeEnvironment.getApplication(),
                R.array.Audio524962_track_types, R.array.Audio524962_track_files));
    }

    @Test
    public void expanderReplacesEachPlaylistFileByItsTracks() throws Exception {
        // Port 0 lets the system choose a free port, so base has to be read back from the bound
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // a UTF-8 byte order mark, a title from #EXTINF, a path relative to the file, an untitled URL
        serve("/music/mix.m3u", "\uFEFF#EXTM3U\n#EXTINF:61,First Song\nfirst.mp3\n\n" + base + "/other.mp3\n");
        // Title2 without Title1
        serve("/radio.pls", "[playlist]\nNumberOfEntries=2\nFile1=" + base + "/live\nFile2=" + base + "/live2\n"
                + "Title2=Station Two\nLength2=-1\nVersion=2\n");
        server.start();

        // The expected lines trace the naming rules. The asset entry passes through unchanged. The
        // #EXTINF title names "First Song", and its relative path resolves against /music/. The
        // untitled second M3U entry becomes "Mix 2", the parent title plus its position. The PLS
        // File1 has no Title1, so it becomes "Radio 1". Every expanded track keeps its parent's
        // description, and its type prints as the upper-case enum name.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list", "Songs");
        expander.artist = "Various";
        Playlist playlist = expander.addTracks(
                new String[] {"track1.wav", base + "/music/mix.m3u", base + "/radio.pls"},
                new String[] {"Low Tone", "Mix", "Radio"},
                new String[] {"tone", "mixed", "live"},
                new String[] {"asset", "url", "stream"}).build();

        assertEquals("list Songs Various", playlist.id + " " + playlist.title + " " + playlist.artist);
        StringBuilder tracks = new StringBuilder();
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            tracks.append(item.title).append(' ').append(item.type).append(' ')
                    .append(item.url.replace(base, "")).append(' ').append(item.description).append('\n');
        }
        assertEquals("Low Tone ASSET track1.wav tone\n"
                + "First Song URL /music/first.mp3 mixed\n"
                + "Mix 2 URL /other.mp3 mixed\n"
                + "Radio 1 STREAM /live live\n"
                + "Station Two STREAM /live2 live\n", tracks.toString());

        // a playlist file that can't be read fails the whole expansion
        assertNull(new Playlist.PlaylistExpander("list", "Songs").addTracks(
                new String[] {"track1.wav", base + "/gone.m3u"}, null, null, new String[] {"asset", "url"}).build());
    }

    private void serve(String path, String text) {
        server.createContext(path, exchange -> {
            // The content length must be the UTF-8 byte count, because the byte order mark takes
            // one char but three bytes.
            byte[] body = text.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
    }
}
