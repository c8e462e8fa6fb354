/*
 * Checks three widgets under Robolectric, using images written on the fly into the app's files
 * dir. BadgeView's background and size must follow its text. GifDecoderView must loop a generated
 * two-frame GIF until it is stopped or replaced by a static image. SyncImageLoader must put the
 * image named by a view's tag as that view's background.
 */
package com.lorvelin.mobile_windows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.lorvelin.cat110.ServerProcess.idleFor;
import static com.lorvelin.cat110.ServerProcess.idleUntil;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.AbsoluteLayout;

import com.lorvelin.cat110.HttpRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(HttpRunner.class)
public class WidgetsTest {
    /**
     * Robolectric's application supplies the files dir that the test images are written to.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private File png(String name) throws IOException {
        File file = new File(app.getFilesDir(), name);
        // Writes a blank 3 by 2 ARGB image; later checks use only its size, 3 wide and 2 high.
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB), "png", file);
        return file;
    }

    /** A 1x1 GIF of two frames (red, blue), delay centiseconds each, looping forever (NETSCAPE2.0 loop count 0). */
    private File twoFrameGif(int delay) throws IOException {
        int[] head = {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, 0x80, 0, 0, 0xFF, 0, 0, 0, 0, 0xFF,
                0x21, 0xFF, 11, 'N', 'E', 'T', 'S', 'C', 'A', 'P', 'E', '2', '.', '0', 3, 1, 0, 0, 0};
        File file = new File(app.getFilesDir(), "two.gif");
        FileOutputStream out = new FileOutputStream(file);
        for (int b : head) out.write(b);
        for (int colour = 0; colour < 2; colour++) {
            int[] frame = {0x21, 0xF9, 4, 0, delay, 0, 0, 0, 0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44 | colour << 3, 1, 0};
            for (int b : frame) out.write(b);
        }
        out.write(0x3B);
        out.close();
        return file;
    }

    @Test
    public void badgeFollowsItsText() {
        BadgeView badge = new BadgeView(app);
        // The params are width 0, height 0, x 30, y 40; after setText, x and y must be unchanged
        // while the width is recomputed.
        badge.setLayoutParams(new AbsoluteLayout.LayoutParams(0, 0, 30, 40));
        badge.setText("12");
        assertEquals(0xFFFF0000, ((ShapeDrawable) badge.getBackground()).getPaint().getColor());
        AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) badge.getLayoutParams();
        assertEquals(30, params.x);
        assertEquals(40, params.y);
        android.graphics.Paint paint = new android.graphics.Paint();
        paint.setTextSize(14);
        android.graphics.Rect bounds = new android.graphics.Rect();
        paint.getTextBounds("12", 0, 2, bounds);
        // The expected width is the text's bounds at size 14 plus 14 more, with each part passed
        // through dip2px.
        assertEquals(badge.dip2px(bounds.width()) + badge.dip2px(14), params.width);
        badge.setText("");
        // Empty text swaps the red ShapeDrawable for a ColorDrawable whose alpha is 0.
        assertEquals(0x00FFFFFF, ((ColorDrawable) badge.getBackground()).getColor());
    }

    @Test
    public void gifLoopsUntilStoppedAndStaticImageShows() throws Exception {
        GifDecoderView view = new GifDecoderView(app);
        view.setGifImagePath(twoFrameGif(100).getPath());
        long started = System.nanoTime();
        view.stop(); // ends the first frame's second and its pass
        // At 100 centiseconds, one second a frame, a stop returning under half a second shows it
        // did not wait out the frame's delay.
        assertTrue(System.nanoTime() - started < 500_000_000L);
        view.setGifImagePath(twoFrameGif(10).getPath());
        // Index 0 counts changes of the shown colour and index 1 holds the last colour seen; it is
        // an array so the lambda can update it.
        final int[] changesAndLast = {0, 0};
        // two frames a pass: five changes of the image mean it went on past its first pass
        idleUntil(() -> {
            if (view.getDrawable() != null) {
                // Masking with 0xFFFFFF drops alpha so only the RGB is compared.
                int pixel = ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(0, 0) & 0xFFFFFF;
                if (pixel != changesAndLast[1]) {
                    assertTrue(pixel == 0xFF0000 || pixel == 0x0000FF);
                    changesAndLast[0]++;
                    changesAndLast[1] = pixel;
                }
            }
            // The changes run red, blue, red, blue, red; the count starts at 0, so the first red
            // counts as a change, and the fourth and fifth changes come after the first pass.
            return changesAndLast[0] == 5;
        });

        view.setStaticImagePath(png("still.png").getPath()); // stops the GIF while it plays
        Bitmap still = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(3, still.getWidth());
        // 300 ms is three times the 10-centisecond frame delay, enough time for a loop that still
        // ran to swap frames.
        idleFor(300);
        // == compares identity: the very same Bitmap object must still be shown.
        assertTrue("stopped: no frame replaces the static image", still == ((BitmapDrawable) view.getDrawable()).getBitmap());
    }

    @Test
    public void imageLoaderSetsTheTaggedImageAsBackground() throws Exception {
        AbsoluteLayout layout = new AbsoluteLayout(app), twin = new AbsoluteLayout(app);
        layout.setTag(png("tagged.png").getPath());
        // Both views carry the same path, so one file is requested twice.
        twin.setTag(layout.getTag()); // one image in two views
        SyncImageLoader loader = new SyncImageLoader(app, new Handler(Looper.getMainLooper()));
        loader.loadBitmap(layout);
        loader.loadBitmap(twin);
        // The wait ends only when both views have a bitmap background, so the repeated path must
        // serve both layouts.
        idleUntil(() -> layout.getBackground() instanceof BitmapDrawable && twin.getBackground() instanceof BitmapDrawable);
        // Height 2 is the blank 3x2 PNG's height, showing the background came from the tagged
        // file.
        assertEquals(2, ((BitmapDrawable) layout.getBackground()).getBitmap().getHeight());
    }
}
