/*
 * Lazily created singleton that drives the camera flash as a torch through the legacy Camera API,
 * holding the application context and, once created, the open camera and its parameters. The call
 * order is create, start preview, set torch or off, stop preview, then release. startFlash and
 * onFlash create or start the camera as needed.
 */
package com.belvivo.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;

public class FlashUtil {
    private static FlashUtil mInstance;
    private Context mContext = null;
    private Camera mCamera;
    private Parameters mParameters;
    private boolean mIsStart = false;

    /**
     * The constructor throws when the device reports no flash, so no instance is stored and the
     * next call tries again.
     */
    public static FlashUtil getInstance(Context context) throws Exception {
        if (mInstance == null) {
            mInstance = new FlashUtil(context);
        }

        return mInstance;
    }

    private FlashUtil(Context context) throws Exception {
        mContext = context.getApplicationContext();

        if (!isFlash()) {
            throw new Exception("The flash can not be used.");
        }
    }

    public boolean isCreate() {
        return mCamera != null;
    }

    public boolean isStart() {
        return isCreate() ? mIsStart : false;
    }

    public boolean isFlash() {
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    public void createFlash() {
        mCamera = Camera.open();
        mParameters = mCamera.getParameters();
    }

    public void startFlash() {
        if (!isCreate()) {
            createFlash();
        }

        // Torch mode is applied on a running preview, so onFlash starts it first.
        mCamera.startPreview();
        mIsStart = true;
    }

    public boolean isFlashOn() {
        if (!isCreate()) {
            createFlash();
        }

        return !mParameters.getFlashMode().equals(Parameters.FLASH_MODE_OFF);
    }

    public void onFlash() {
        if (!isStart()) {
            startFlash();
        }

        mParameters.setFlashMode(Parameters.FLASH_MODE_TORCH);
        mCamera.setParameters(mParameters);
    }

    /**
     * Needs a created camera; before createFlash or after releaseFlash mParameters is null and
     * this throws.
     */
    public void offFlash() {
        mParameters.setFlashMode(Parameters.FLASH_MODE_OFF);
        mCamera.setParameters(mParameters);
    }

    public void stopFlash() {
        offFlash();

        mCamera.stopPreview();
        mIsStart = false;
    }

    /**
     * Returns at once when no camera is open; otherwise it turns the torch off, stops preview and
     * frees the camera for others to open.
     */
    public void releaseFlash() {
        if (!isCreate()) {
            return;
        }

        stopFlash();

        mCamera.release();
        mCamera = null;

        mParameters = null;
    }
}
