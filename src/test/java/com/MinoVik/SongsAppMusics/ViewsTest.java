/*
 * Robolectric tests for views and the Glide setup. They check that AspectRatioImageView sizes
 * itself from its attributes, with or without a limiting ancestor. They check that the playlist
 * list drops its adapter when removed from its parent. They check that the one Glide module
 * registered in the manifest asks for ARGB_8888 decoding.
 */
package com.MinoVik.SongsAppMusics;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The views of audio_main and the app's Glide module. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each view gets a 100x50 bitmap, a 2:1 shape that every expected size below relies on. The
     * ratioView attribute always points at the recycler id, so only an ancestor with that id can
     * limit the space.
     */
    private AspectRatioImageView imageView(String adjust, String widthRatio, String heightRatio) {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, adjust)
                .addAttribute(R.attr.ratioView, "@id/recycler")
                .addAttribute(R.attr.widthRatio, widthRatio)
                .addAttribute(R.attr.heightRatio, heightRatio)
                .build();
        AspectRatioImageView view = new AspectRatioImageView(app, attrs);
        view.setImageDrawable(new BitmapDrawable(app.getResources(), Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
        return view;
    }

    /**
     * EXACTLY specs offer the view precisely the given width and height, so any difference in the
     * result comes from the view's own onMeasure.
     */
    private static void measure(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    }

    @Test
    public void aspectRatioImageViewMeasuresByItsAttributes() {
        AspectRatioImageView byWidth = imageView("width", "1", "1");
        measure(byWidth, 280, 400);
        assertEquals(280, byWidth.getMeasuredWidth());
        // Width mode keeps the offered 280 and derives the height from the bitmap: 280 * 50 / 100
        // = 140.
        assertEquals(140, byWidth.getMeasuredHeight());

        AspectRatioImageView byHeight = imageView("height", "1", "1");
        measure(byHeight, 280, 100);
        // Height mode keeps the offered 100 and derives the width: 100 * 100 / 50 = 200.
        assertEquals(200, byHeight.getMeasuredWidth());

        // Both ratios of 0.5 of a 200x400 ancestor limit the space to 100x200 before fitting.
        FrameLayout ancestor = new FrameLayout(app);
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(200, 400));
        AspectRatioImageView limited = imageView("width|height", "0.5", "0.5");
        ancestor.addView(limited);
        measure(limited, 300, 300);
        // Fitting 2:1 into 100x200, the width bound wins: 100 wide gives 50 high, which fits under
        // 200.
        assertEquals(100, limited.getMeasuredWidth());
        assertEquals(50, limited.getMeasuredHeight());

        // In a window with no ancestor of that id, the walk ends at the root and nothing limits
        AspectRatioImageView unmatched = imageView("width", "0.5", "0.5");
        // Attaching to an activity window gives the view a root to walk up to, so the search for
        // the id ends there without a match.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(unmatched);
        measure(unmatched, 280, 400);
        // The height matches the unlimited width-mode case, 280 / 2.
        assertEquals(140, unmatched.getMeasuredHeight());
    }

    @Test
    public void playlistListDropsItsAdapterWhenDetached() {
        new Host();
        Audio524962 screen = Robolectric.buildActivity(Audio524962.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertTrue(list instanceof DetachingRecyclerView);
        assertNotNull(list.getAdapter());
        ((ViewGroup) list.getParent()).removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void glideConfigurationIsTheRegisteredModule() throws Exception {
        // ManifestParser builds the GlideModule instances declared in the manifest metadata.
        List<GlideModule> modules = new ManifestParser(app).parse();
        assertEquals(1, modules.size());
        GlideBuilder builder = new GlideBuilder(app);
        modules.get(0).applyOptions(app, builder);
        // decodeFormat is a private field, so it is read by reflection after applyOptions has set
        // it on the builder.
        Field format = GlideBuilder.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(builder));
    }
}
