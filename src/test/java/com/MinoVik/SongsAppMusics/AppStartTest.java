/*
 * Launches the playlist activity under Robolectric with native graphics, so its views really draw.
 * The test lays out the song list, prints what the toolbar, rows and playback controls show, and
 * saves a rendered picture of the window. Only after that does it assert the idle state: title
 * "Songs", three list entries, no track loaded, play shown, seek bar disabled and volume keys
 * bound to the music stream.
 */
package com.MinoVik.SongsAppMusics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The start command: the launcher opens the playlist screen, which is printed and saved. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void launcherShowsThePlaylistScreen() throws Exception {
        Host host = new Host();
        Audio524962 screen = Robolectric.buildActivity(Audio524962.class).setup().get();
        // The host is pumped before any view is read, so work the screen started through it has
        // run.
        host.pump();

        String title = String.valueOf(((AppCompatActivity) screen).getSupportActionBar().getTitle());
        RecyclerView list = screen.findViewById(R.id.recycler);
        // RecyclerView creates its row views only after measure and layout, so without these calls
        // the loop below would print no rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        StringBuilder shown = new StringBuilder("Toolbar: " + title + "\n");
        // Only rows that fit in the 800-pixel height are printed; the entry count is checked
        // through the adapter instead.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            shown.append("Row ").append(i + 1).append(": ")
                    .append(((TextView) row.findViewById(R.id.title)).getText()).append(" - ")
                    .append(((TextView) row.findViewById(R.id.description)).getText()).append('\n');
        }
        TextView trackTitle = screen.findViewById(R.id.track_title);
        shown.append("Track: ").append(trackTitle.getText())
                .append("  ").append(((TextView) screen.findViewById(R.id.time_current)).getText())
                .append(" / ").append(((TextView) screen.findViewById(R.id.time_total)).getText())
                .append("  play ").append(visibility(screen, R.id.play))
                .append(", pause ").append(visibility(screen, R.id.pause))
                .append(", seek bar ").append(screen.findViewById(R.id.seekbar).isEnabled() ? "enabled" : "disabled");
        // Printing and saving come before the asserts, so the output is still there when an assert
        // fails.
        System.out.println(shown);
        savePicture(screen.getWindow().getDecorView());

        assertEquals("Songs", title);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("No track", trackTitle.getText().toString());
        assertTrue(screen.findViewById(R.id.play).getVisibility() == View.VISIBLE);
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
        // With no track loaded, the volume keys must still act on the music stream.
        assertEquals(AudioManager.STREAM_MUSIC, screen.getVolumeControlStream());
    }

    private static String visibility(Audio524962 screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }

    private static void savePicture(View root) throws Exception {
        // The whole window is laid out at the same 480 by 800 size as the list, so the picture
        // matches what was printed.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // or this constructor throws.
        FileOutputStream out = new FileOutputStream("target/screen.png");
        try {
            // PNG is lossless, so the quality value 100 has no effect on the saved file.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }
}
