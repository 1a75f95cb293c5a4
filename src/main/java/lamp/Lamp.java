/*
 * Wraps one android.hardware.Camera for the flash. getCamera opens it once, and cameraOff releases
 * it and clears the on flag. The steady-light calls change the flash mode by reading the camera
 * parameters, editing them and writing them back. isFlashOn mirrors the mode last set by those
 * calls, so a repeated on or off is skipped. A device without a flash or a null camera makes every
 * steady-light call a no-op.
 */
package lamp;

import android.hardware.Camera;

/**
 * Flash through android.hardware.Camera, for devices below API 21. The strobe sets paramsON and
 * paramsOFF through setCameraParam; the steady light goes through turnOnFlash, turnOffFlash and
 * oN.
 */
public class Lamp {
    public Camera.Parameters paramsON;
    public Camera.Parameters paramsOFF;
    private final boolean hasFlash;
    private Camera camera;
    private boolean isFlashOn;

    public Lamp(boolean hasFlash) {
        this.hasFlash = hasFlash;
    }

    public void getCamera() {
        if (camera == null) {
            try {
                // Camera.open throws a RuntimeException when the camera cannot be opened; the
                // trace is printed and camera stays null, so later calls do nothing.
                camera = Camera.open();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    public void cameraOff() {
        if (camera != null) {
            camera.release();
            camera = null;
            isFlashOn = false;
        }
    }

    public void turnOnFlash() {
        if (!hasFlash || camera == null || isFlashOn) return;
        setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        // The preview runs for as long as the torch is on; turnOffFlash stops it again.
        camera.startPreview();
        isFlashOn = true;
    }

    public void turnOffFlash() {
        if (!hasFlash || camera == null || !isFlashOn) return;
        setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        camera.stopPreview();
        isFlashOn = false;
    }

    /** Lights the flash even when the strobe left isFlashOn out of step with the camera. */
    public void oN() {
        isFlashOn = false;
        turnOnFlash();
    }

    /** Prepares the strobe's torch and off parameters from the held camera and starts the preview. */
    public void getCameraOnOff() {
        if (camera == null) return;
        paramsON = camera.getParameters();
        paramsON.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        paramsOFF = camera.getParameters();
        paramsOFF.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        camera.startPreview();
    }

    public void setCameraParam(Camera.Parameters params) {
        if (camera != null) camera.setParameters(params);
    }

    private void setFlashMode(String mode) {
        Camera.Parameters params = camera.getParameters();
        params.setFlashMode(mode);
        camera.setParameters(params);
    }
}
