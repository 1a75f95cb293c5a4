/*
 * Drives two custom views with synthetic touch events under Robolectric and checks the listener
 * callbacks they record into calls, in order. The switch test also runs the main looper, since one
 * callback comes only after posted work, and samples a redraw for the pilot light's colour.
 */
package ixnotor.lamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import view.Ekvalayzer;
import view.ViewRect;

/** Jobs 10 and 11: the slide switch and the horizontal slider, driven by touches. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance per test, so each test starts with an empty list.
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * Matches the switch's 320 by 300 layout, so the pixel at (160, 223) lies inside it.
     */
    private final Bitmap bitmap = Bitmap.createBitmap(320, 300, Bitmap.Config.ARGB_8888);

    private static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static void layout(View view, int width, int height) {
        // Exact specs force the size and layout sets the bounds, so width and height are real
        // before any touch.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    /** Draws the switch, as the screen does after each change, and gives its pilot light's colour. */
    private int light(ViewRect viewRect) {
        // Cleared first so an earlier frame can't pass the check; parsed colours are opaque, so
        // the pixel must be too.
        bitmap.eraseColor(Color.TRANSPARENT);
        viewRect.draw(new Canvas(bitmap));
        return bitmap.getPixel(160, 223);
    }

    @Test
    public void switchSlidesOpenAndTapToggles() {
        ViewRect viewRect = new ViewRect(context, null);
        viewRect.setSlideListener(new ViewRect.SlideListenerRect() {
            public void open() { calls.add("open"); }
            public void close() { calls.add("close"); }
            public void alphaListener(int alpha) { }
        });
        layout(viewRect, 320, 300);
        viewRect.setState(false);
        assertEquals(Color.parseColor("#FFD54F"), light(viewRect));

        touch(viewRect, MotionEvent.ACTION_DOWN, 160, 60);
        touch(viewRect, MotionEvent.ACTION_MOVE, 160, 300);
        // Dragging from y 60 to the bottom edge reports close at once; open waits for the looper.
        touch(viewRect, MotionEvent.ACTION_UP, 160, 300);
        assertEquals(Arrays.asList("close"), calls);
        // In Robolectric's paused looper mode, idleFor advances the clock 1600 ms and runs what
        // was posted in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(Arrays.asList("close", "open"), calls);
        assertTrue(viewRect.getOpen());
        assertEquals(Color.parseColor("#5A5A5E"), light(viewRect));

        touch(viewRect, MotionEvent.ACTION_DOWN, 160, 150);
        // Down and up 1 px apart act as a tap and toggle the switch closed.
        touch(viewRect, MotionEvent.ACTION_UP, 160, 151);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(Arrays.asList("close", "open", "close"), calls);
        assertFalse(viewRect.getOpen());
        assertEquals(Color.parseColor("#FFD54F"), light(viewRect));
    }

    @Test
    public void sliderReportsClampedProgress() {
        Ekvalayzer slider = new Ekvalayzer(context);
        slider.setListener(new Ekvalayzer.TrackingListener() {
            public void OnTouch() { calls.add("touch"); }
            public void OnUp() { calls.add("up"); }
            public void OnMove(int progress) { calls.add(String.valueOf(progress)); }
        });
        layout(slider, 360, 180);

        // A gesture starting at x 200 of 360 gives no callback at all, not even touch.
        touch(slider, MotionEvent.ACTION_DOWN, 200, 120);
        touch(slider, MotionEvent.ACTION_MOVE, 300, 120);
        touch(slider, MotionEvent.ACTION_UP, 300, 120);
        assertTrue(calls.isEmpty());

        touch(slider, MotionEvent.ACTION_DOWN, 30, 120);
        // x 180 is half of the 360 px width, giving 50; 1000 and -500 lie past the edges and clamp
        // to 100 and 0.
        touch(slider, MotionEvent.ACTION_MOVE, 180, 120);
        touch(slider, MotionEvent.ACTION_MOVE, 1000, 120);
        touch(slider, MotionEvent.ACTION_MOVE, -500, 120);
        touch(slider, MotionEvent.ACTION_UP, -500, 120);
        assertEquals(Arrays.asList("touch", "50", "100", "0", "up"), calls);
    }
}
