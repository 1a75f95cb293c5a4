/*
 * Robolectric tests of the camera2 torch on MainActivityNewView. RecordingSession appends each
 * repeating request's FLASH_MODE to a static list and keeps the last real session. A test can
 * therefore read the torch state from the final entry and reach the device behind it. startScreen
 * prepares the fake device, grants the camera permission and runs the screen up to resumed. slide
 * moves the ViewRect switch and idles 600 ms of looper time.
 */
package ixnotor.lamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Handler;
import android.os.Looper;
import android.widget.SeekBar;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;

import view.ViewRect;

/** Jobs 2, 3 and 7: the camera2 torch behind the switch, the strobe and leaving the screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TorchTest.RecordingSession.class)
public class TorchTest {
    /** Robolectric's session records nothing: this keeps each repeating request's flash mode. */
    @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class RecordingSession extends ShadowCameraCaptureSessionImpl {
        static final List<Integer> modes = new CopyOnWriteArrayList<>();
        static CameraCaptureSession session;
        @RealObject CameraCaptureSessionImpl real;

        @Implementation
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            modes.add(request.get(CaptureRequest.FLASH_MODE));
            session = real;
            // MyCameraDeviceStateCallback ignores the returned sequence id, so a constant 1
            // serves.
            return 1;
        }
    }

    /**
     * Boxed once, so assertEquals compares these as Integers against the values read from
     * requests.
     */
    private static final Integer TORCH = CaptureRequest.FLASH_MODE_TORCH;
    private static final Integer OFF = CaptureRequest.FLASH_MODE_OFF;
    private ActivityController<MainActivityNewView> controller;

    @Before
    public void startScreen() {
        // modes is static, so each test starts with it empty.
        RecordingSession.modes.clear();
        Start.device(RuntimeEnvironment.getApplication());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        controller = Robolectric.buildActivity(MainActivityNewView.class).setup();
        // Idling lets the queued camera open and session configuration finish before a test moves
        // the switch.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void slide(boolean open) {
        ((ViewRect) controller.get().findViewById(R.id.myViewRect)).moveToDest(open);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private static Integer last() {
        return RecordingSession.modes.get(RecordingSession.modes.size() - 1);
    }

    @Test
    public void switchLightsAndPutsOutTheTorch() {
        slide(false);
        assertEquals(TORCH, last());
        slide(true);
        assertEquals(OFF, last());
    }

    @Test
    public void sliderStrobesAndZeroGivesSteadyLight() throws Exception {
        slide(false);
        SeekBar seekBar = (SeekBar) controller.get().findViewById(R.id.seekBar2);
        int before = RecordingSession.modes.size();
        seekBar.setProgress(50);
        Thread.sleep(500);
        List<Integer> strobe = RecordingSession.modes.subList(before, RecordingSession.modes.size());
        assertTrue(strobe.toString(), Collections.frequency(strobe, TORCH) >= 2 && Collections.frequency(strobe, OFF) >= 2);

        seekBar.setProgress(0);
        Thread.sleep(300);
        // Steady light means torch is last and no further requests appear during the next 200 ms,
        // so the strobe has stopped.
        assertEquals(TORCH, last());
        int steady = RecordingSession.modes.size();
        Thread.sleep(200);
        assertEquals(steady, RecordingSession.modes.size());

        seekBar.setProgress(50);
        // Switching off while the slider is still at 50 must stop the strobe and leave off as the
        // final, unchanging mode.
        slide(true);
        Thread.sleep(300);
        assertEquals(OFF, last());
        steady = RecordingSession.modes.size();
        Thread.sleep(200);
        assertEquals(steady, RecordingSession.modes.size());
    }

    @Test
    public void leavingPutsOutAndComingBackRelights() throws Exception {
        slide(false);
        // Pause and resume with the torch on must relight it. The sleep and idle let background
        // work and main-looper callbacks finish.
        controller.pause().resume();
        Thread.sleep(800);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TORCH, last());

        controller.pause().stop();
        // Stopping the screen must leave off as the last request written.
        assertEquals(OFF, last());
        final CameraDevice device = RecordingSession.session.getDevice();
        // The device behind the last session must be closed by stop, so it refuses new capture
        // requests.
        assertThrows(IllegalStateException.class, () -> device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW));

        // Cleared so that last() can only see a torch written after the restart.
        RecordingSession.modes.clear();
        controller.start().resume();
        Thread.sleep(800);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TORCH, last());
    }
}
