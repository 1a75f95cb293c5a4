/*
 * Keeps one camera2 device and capture session, with all shared fields guarded by this object's
 * monitor. After init, the framework calls onOpened through the main-looper handler. onOpened
 * builds an output surface and a session, and onConfigured then applies the remembered torch
 * state. The opening flag covers the gap between openCamera and onOpened, so a second init cannot
 * open twice and close() can cancel a pending open.
 */
package lamp;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.view.Surface;

import java.util.Collections;

/**
 * Camera2 torch for API 21 and up. init() opens the first camera with a flash and configures a
 * capture session; flashON and flashOff set the torch on its repeating request. Until the session
 * is ready, and after close(), they only remember the state, which the next session applies.
 */
public class MyCameraDeviceStateCallback extends CameraDevice.StateCallback {
    private final CameraManager manager;
    private final Handler handler;
    private CameraDevice device;
    private CameraCaptureSession session;
    private Surface surface;
    private boolean opening;
    private boolean torch;

    public MyCameraDeviceStateCallback(Context context) {
        // Every device and session callback is delivered through this handler, so they all run on
        // the main looper's thread.
        manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        handler = new Handler(context.getMainLooper());
    }

    /** Opens the flash camera, unless one is open or opening already (onCreate, onStart and onResume all call this). */
    public synchronized void init() throws CameraAccessException {
        if (opening || device != null) return;
        for (String id : manager.getCameraIdList()) {
            // The flash key can be null, so Boolean.TRUE.equals treats a missing value as no
            // flash. If no camera has a flash, nothing opens and opening stays false.
            if (Boolean.TRUE.equals(manager.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE))) {
                opening = true;
                manager.openCamera(id, this, handler);
                return;
            }
        }
    }

    @Override
    public synchronized void onOpened(final CameraDevice camera) {
        // close() ran while the camera was opening.
        if (!opening) {
            camera.close();
            return;
        }
        opening = false;
        device = camera;
        // A capture session needs at least one output surface; this texture serves only as that
        // target, with a 640x480 buffer.
        SurfaceTexture texture = new SurfaceTexture(0);
        texture.setDefaultBufferSize(640, 480);
        surface = new Surface(texture);
        try {
            camera.createCaptureSession(Collections.singletonList(surface), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession configured) {
                    synchronized (MyCameraDeviceStateCallback.this) {
                        // A session configured for a device that close() or a later open has since
                        // replaced is closed and dropped.
                        if (device != camera) {
                            configured.close();
                            return;
                        }
                        session = configured;
                        try {
                            // Applies whatever flashON or flashOff last stored while no session
                            // was ready.
                            setTorch(torch);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession failed) {
                }
            }, handler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public synchronized void onDisconnected(CameraDevice camera) {
        camera.close();
        // Only a disconnect of the current device, or of one that arrives while none is held,
        // tears down the shared state. A stale device's disconnect leaves the newer one alone.
        if (device == null || device == camera) close();
    }

    @Override
    public void onError(CameraDevice camera, int error) {
        onDisconnected(camera);
    }

    public void flashON() throws CameraAccessException {
        setTorch(true);
    }

    public void flashOff() throws CameraAccessException {
        setTorch(false);
    }

    private synchronized void setTorch(boolean on) throws CameraAccessException {
        torch = on;
        if (session == null) return;
        // Each call builds a fresh repeating request on the same surface; setRepeatingRequest
        // replaces the previous one, so the last call wins.
        CaptureRequest.Builder builder = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
        builder.addTarget(surface);
        builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
        builder.set(CaptureRequest.FLASH_MODE, on ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
        session.setRepeatingRequest(builder.build(), null, null);
    }

    /** Releases the session and the device, so that the next init() opens the camera again. */
    public synchronized void close() {
        // Clearing opening makes a still-pending onOpened close the camera it receives instead of
        // keeping it.
        opening = false;
        if (session != null) {
            session.close();
            session = null;
        }
        if (device != null) {
            device.close();
            device = null;
        }
    }
}
