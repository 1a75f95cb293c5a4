/*
 * Robolectric tests of the pre-API-21 screen MainActivityNewView20, using a recording Camera
 * shadow. Every flash mode written through setParameters is appended to modes, so last() shows the
 * state the screen left behind. slide moves the ViewRect switch and idles 600 ms of main-looper
 * time for its motion. The strobe checks wait with real Thread.sleep, and modes is a
 * CopyOnWriteArrayList so it can be read while another thread writes it.
 */
package ixnotor.lamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;
import android.widget.SeekBar;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import view.ViewRect;

/** Job 9: the screen below Android 5.0, through lamp.Lamp and android.hardware.Camera. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = OldCameraTest.RecordingCamera.class)
public class OldCameraTest {
    /**
     * Like a device, getParameters returns a copy; setParameters records the flash mode. While
     * offStep is armed, the next off call takes 100 ms, as a slow device's would, and an interrupt
     * does not cut it short.
     */
    @Implements(Camera.class)
    public static class RecordingCamera extends ShadowCamera {
        static final List<String> modes = new CopyOnWriteArrayList<>();
        /**
         * Static and volatile, so a test thread can swap in an armed latch that the camera calls
         * on another thread then see. Count 0 leaves every off call at full speed.
         */
        static volatile CountDownLatch offStep = new CountDownLatch(0);
        @RealObject Camera real;

        @Implementation
        protected Camera.Parameters getParameters() {
            Camera.Parameters copy = ReflectionHelpers.callConstructor(Camera.Parameters.class,
                    ReflectionHelpers.ClassParameter.from(Camera.class, real));
            // Copies through flatten/unflatten, so edits to the returned object reach the camera
            // only through setParameters.
            copy.unflatten(super.getParameters().flatten());
            return copy;
        }

        @Implementation
        protected void setParameters(Camera.Parameters params) {
            // The latch is counted down before the busy wait, so a test waiting on it resumes
            // while this off write is still in progress.
            if (Camera.Parameters.FLASH_MODE_OFF.equals(params.getFlashMode()) && offStep.getCount() > 0) {
                offStep.countDown();
                for (long end = System.nanoTime() + 100_000_000L; System.nanoTime() < end; ) { }
            }
            modes.add(params.getFlashMode());
            super.setParameters(params);
        }
    }

    @Before
    public void device() {
        // modes is static and shared by every test, so it is emptied first.
        RecordingCamera.modes.clear();
        Start.device(RuntimeEnvironment.getApplication());
    }

    private static MainActivityNewView20 start() {
        MainActivityNewView20 screen = Robolectric.buildActivity(MainActivityNewView20.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static void slide(MainActivityNewView20 screen, boolean open) {
        ((ViewRect) screen.findViewById(R.id.myViewRect)).moveToDest(open);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private static String last() {
        return RecordingCamera.modes.get(RecordingCamera.modes.size() - 1);
    }

    @Test
    public void switchAndSliderDriveTheFlash() throws Exception {
        MainActivityNewView20 screen = start();
        // moveToDest(false) is expected to light the torch, and moveToDest(true) to turn it off.
        slide(screen, false);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, last());
        slide(screen, true);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, last());

        slide(screen, false);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekBar2);
        int before = RecordingCamera.modes.size();
        seekBar.setProgress(50);
        // At progress 50 the strobe is expected to write at least two torch and two off modes
        // within 500 ms.
        Thread.sleep(500);
        List<String> strobe = RecordingCamera.modes.subList(before, RecordingCamera.modes.size());
        assertTrue(strobe.toString(), Collections.frequency(strobe, Camera.Parameters.FLASH_MODE_TORCH) >= 2
                && Collections.frequency(strobe, Camera.Parameters.FLASH_MODE_OFF) >= 2);
        seekBar.setProgress(0);
        Thread.sleep(300);
        // With the switch on, returning the slider to 0 must leave torch as the last mode.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, last());
    }

    @Test
    public void steadyLightOutlastsAStrobeOffStepInProgress() throws Exception {
        MainActivityNewView20 screen = start();
        slide(screen, false);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekBar2);
        RecordingCamera.offStep = new CountDownLatch(1);
        seekBar.setProgress(50);
        // Blocks until the strobe has begun its slow off write, then asks for steady light during
        // it. Torch must end up last, not that late off.
        RecordingCamera.offStep.await();
        seekBar.setProgress(0);
        Thread.sleep(300);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, last());
    }

    @Test
    public void savedLightThemeStartsLight() {
        MainActivityNewView20 screen = start();
        screen.onOptionsItemSelected(ScreenTest.menu(screen).findItem(R.id.menu_white));
        // Picks the light theme, then builds a second screen to check that the choice was saved
        // and is applied at start.
        ScreenTest.assertTheme(start(), true);
    }
}
