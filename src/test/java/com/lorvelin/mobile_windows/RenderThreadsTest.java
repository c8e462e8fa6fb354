/*
 * Drives both render-thread kinds of MobileWindowsActivity through StandInEngine, which puts each
 * view into the activity's layout and starts its thread. The test then checks the bitmap the view
 * shows. The OpenGL case checks that removing the view ends the thread and clears the image. The
 * surface case checks that setBitmapSize reuses or replaces its IntBuffer by size, and that a
 * committed buffer is stretched over the whole view.
 */
package com.lorvelin.mobile_windows;

import static com.lorvelin.cat110.ServerProcess.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;

import com.lorvelin.cat110.HttpRunner;
import com.lorvelin.mobile_windows.engine.StandInEngine;

import java.nio.IntBuffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(HttpRunner.class)
public class RenderThreadsTest {
    private MobileWindowsActivity activity;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so its content view exists
        // before StandInEngine adds views into the content's first child.
        activity = Robolectric.buildActivity(MobileWindowsActivity.class).setup().get();
    }

    private static Bitmap shownBy(android.widget.ImageView view) {
        // Gives null while the view has no drawable; otherwise the drawable must be a
        // BitmapDrawable, or the cast throws.
        return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void openGLThreadRendersFramesUntilTheViewIsGone() throws Exception {
        MobileWindowsActivity.MobileGLSurfaceView view = new MobileWindowsActivity.MobileGLSurfaceView(activity);
        Thread thread = StandInEngine.startOpenGL(activity, view, 30, 20, 0xFF336699);
        idleUntil(() -> shownBy(view) != null);
        assertEquals(30, shownBy(view).getWidth());
        assertEquals(20, shownBy(view).getHeight());
        // 29,19 is the bottom-right pixel of the 30x20 frame, so the colour reaches the far
        // corner.
        assertEquals(0xFF336699, shownBy(view).getPixel(29, 19));

        ((ViewGroup) view.getParent()).removeView(view);
        // join gives up after five seconds, so the state check is what tells a finished thread
        // from a timeout.
        thread.join(5000);
        assertEquals(Thread.State.TERMINATED, thread.getState());
        idleUntil(() -> shownBy(view) == null); // quitRender released the frame
    }

    @Test
    public void surfaceThreadCommitsItsBufferScaledToTheView() throws Exception {
        MobileWindowsActivity.MobileSurfaceView view = new MobileWindowsActivity.MobileSurfaceView(activity);
        MobileWindowsSurfaceViewRenderThread render = StandInEngine.startSurface(activity, view, 40, 20, 0xFF336699);
        idleUntil(() -> shownBy(view) != null); // the engine's 4x4 frame
        assertEquals(40, shownBy(view).getWidth());
        assertEquals(20, shownBy(view).getHeight());
        final int engineColour = shownBy(view).getPixel(39, 19);
        assertEquals(0xFF336699, engineColour); // opaque: the legacy graphics of Robolectric alter translucent pixels

        IntBuffer buffer = render.setBitmapSize(4, 4);
        // Asking again for the same 4x4 size gives back the same buffer, while a new 2x1 size
        // gives a new one with capacity 2 (width times height).
        assertSame(buffer, render.setBitmapSize(4, 4));
        IntBuffer wide = render.setBitmapSize(2, 1);
        assertNotSame(buffer, wide);
        assertEquals(2, wide.capacity());
        // These colours are one and two above the engine's, so both differ from what is shown and
        // the wait below can see the commit.
        wide.put(0, engineColour + 1);
        wide.put(1, engineColour + 2);
        render.commitBitmap();
        idleUntil(() -> shownBy(view).getPixel(0, 0) != engineColour);
        // Stretching 2x1 over 40x20 makes each buffer pixel a 20x20 block: x 0 to 19 shows index 0
        // and x 20 to 39 shows index 1, so 19,19 and 20,0 sit on either side of the split.
        assertEquals(engineColour + 1, shownBy(view).getPixel(19, 19));
        assertEquals(engineColour + 2, shownBy(view).getPixel(20, 0));
    }
}
