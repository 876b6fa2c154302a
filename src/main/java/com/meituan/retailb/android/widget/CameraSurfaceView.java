/*
 * Shows a live preview from the back camera on this SurfaceView and captures JPEG stills from it.
 * The camera's life follows two drivers: the surface callbacks and the host's onResume and onPause
 * calls, which all end in startCamera or stopCamera. openCamera keeps one Camera in mCamera until
 * stopCamera releases it, and startPreview only runs once mSurfaceCreated is true, so whichever of
 * onResume or surfaceCreated arrives second actually starts the preview. Failures go to the
 * optional ErrorCallback as integer codes and are also recorded in mCameraOpenSuccess, which later
 * open and stop calls consult.
 */
package com.meituan.retailb.android.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.meituan.retailb.android.util.CameraUtil;

import java.util.List;

public class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Degrees passed to setDisplayOrientation, rotating the preview a quarter turn clockwise.
     */
    private static final int ORIENTATION_ANGLE = 90;
    /**
     * Third argument to CameraUtil.getPropSize for both the preview and the picture size choice.
     */
    private static final int MIN_WIDTH_SIZE = 1000;
    /**
     * True only between surfaceCreated and surfaceDestroyed; while false, startCamera opens the
     * camera but does not start the preview.
     */
    private boolean mSurfaceCreated;
    private boolean mFlashOpened;
    /**
     * Starts true and turns false after a failed camera id, open or preview setup; while mCamera
     * is non-null, openCamera returns this cached value instead of retrying.
     */
    private boolean mCameraOpenSuccess = true;
    /**
     * Refreshed on every fresh open attempt; stays 0 before the first one.
     */
    private int mCameraId;
    private Camera mCamera;
    private ErrorCallback mErrorCallback;

    public CameraSurfaceView(Context context) {
        super(context);
        init();
    }

    public CameraSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CameraSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(21)
    public CameraSurfaceView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Registering this view as the holder callback is what ties the camera to the surface
     * lifecycle below.
     */
    private void init() {
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * Returns whether a usable camera is held. A second call with mCamera already set does nothing
     * new, so onResume followed by surfaceCreated opens the camera once.
     */
    private boolean openCamera() {
        if (mCamera != null) {
            return mCameraOpenSuccess;
        }
        mCameraId = CameraUtil.getBackCameraId();
        //摄像头id无效时当作摄像头没有打开，标示机器不具备相机功能
        if (!CameraUtil.isCameraIdValid(mCameraId)) {
            onErrorCallback(ErrorCallback.ERROR_GET_CAMERA_ID);
            mCameraOpenSuccess = false;
            return mCameraOpenSuccess;
        }
        try {
            //1.open
            mCamera = Camera.open(mCameraId);
            //2.read parameters to check the camera is usable
            Camera.Parameters parameters = mCamera.getParameters();
            mCameraOpenSuccess = true;
        } catch (RuntimeException e) {
            onErrorCallback(ErrorCallback.ERROR_UNKNOWN);
            mCameraOpenSuccess = false;
        }
        return mCameraOpenSuccess;
    }

    /**
     * Reads, edits and writes back the parameters in one setParameters call; it runs on every
     * preview start, so sizes follow the view's current dimensions.
     */
    private void initCameraParam() {
        Camera.Parameters parameters = mCamera.getParameters();
        fullOriginCameraParam(parameters);
        mCamera.setDisplayOrientation(ORIENTATION_ANGLE);
        mCamera.cancelAutoFocus();
        mCamera.setParameters(parameters);
    }

    private void fullOriginCameraParam(Camera.Parameters parameters) {
        // A mode the camera lacks would make setParameters throw, and the preview would not start.
        if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);//自动对焦
        }
        parameters.setPictureFormat(ImageFormat.JPEG);//设置图片格式

        // The view's own width and height drive the size choice, so the same rate is used for
        // preview and picture below.
        double rate = CameraUtil.calRate(getWidth(), getHeight());

        Camera.Size previewPropSize = CameraUtil.getPropSize(parameters.getSupportedPreviewSizes(), rate, MIN_WIDTH_SIZE);
        // A null result leaves the camera's current preview size unchanged; the picture size below
        // follows the same rule.
        if (previewPropSize != null) {
            parameters.setPreviewSize(previewPropSize.width, previewPropSize.height);
        }
        Camera.Size propSize = CameraUtil.getPropSize(parameters.getSupportedPictureSizes(), rate, MIN_WIDTH_SIZE);
        if (propSize != null) {
            parameters.setPictureSize(propSize.width, propSize.height);
        }
    }

    private void startCamera() {
        if (!openCamera()) {
            return;
        }
        startPreview();
    }

    /**
     * Stops the preview before releasing, and clears mCamera so the next openCamera performs a
     * fresh open.
     */
    private void stopCamera() {
        if (mCamera != null) {
            stopPreView();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * The order matters: parameters, then the display holder, then startPreview, since a preview
     * needs a display surface set first. Any failure is reported as ERROR_UNKNOWN and marks the
     * camera unusable, which makes stopPreView skip the stop calls.
     */
    private void startPreview() {
        if (!mSurfaceCreated) {
            return;
        }
        try {
            initCameraParam();
            mCamera.setPreviewDisplay(getHolder());
            mCamera.startPreview();
        } catch (Exception e) {
            onErrorCallback(ErrorCallback.ERROR_UNKNOWN);
            mCameraOpenSuccess = false;
        }
    }

    private void stopPreView() {
        if (!mCameraOpenSuccess) {
            return;
        }
        // Drops any frame callback before stopping so no frames are delivered afterwards.
        mCamera.setPreviewCallback(null);
        mCamera.stopPreview();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The flag is set before startCamera so that startPreview does not return early.
        mSurfaceCreated = true;
        startCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The surface is going away, so the camera is released here as well as in onPause.
        mSurfaceCreated = false;
        stopCamera();
    }

    public void onResume() {
        startCamera();
    }

    public void onPause() {
        stopCamera();
    }

    /**
     * Detaches the surface callbacks and the error listener; the camera itself is released only
     * through onPause or surfaceDestroyed.
     */
    public void release() {
        SurfaceHolder holder = getHolder();
        if (holder != null) {
            holder.removeCallback(this);
        }
        mErrorCallback = null;
    }


    public interface ErrorCallback {
        int ERROR_UNKNOWN = 1;
        int ERROR_GET_CAMERA_ID = 2;
        int ERROR_TAKE_PICTURE = 3;
        void onError(int errorCode);
    }

    public void setErrorCallback(ErrorCallback errorCallback) {
        mErrorCallback = errorCallback;
    }

    /**
     * Codes are dropped silently when no listener is set or after release.
     */
    private void onErrorCallback(int errorCode) {
        if (mErrorCallback != null) {
            mErrorCallback.onError(errorCode);
        }
    }


    public int getCameraId() {
        return mCameraId;
    }

    public boolean isFlashOpened() {
        return mFlashOpened;
    }

    /**
     * Returns false with no open camera, no parameters, or a null flash mode, which the Android
     * camera API reports when the camera has no flash. Otherwise it returns true and records the
     * request in mFlashOpened, even when the wanted mode is not in the supported list and the
     * parameters stay unchanged.
     */
    public boolean setFlashStatus(boolean open) {
        if (mCamera == null) {
            return false;
        }
        Camera.Parameters parameters = mCamera.getParameters();
        if (parameters == null) {
            return false;
        }
        List<String> supportedFlashModes = parameters.getSupportedFlashModes();
        // 判断是否支持闪光灯模式
        if (parameters.getFlashMode() == null) {
            return false;
        }
        mFlashOpened = open;
        if (open) {
            // Torch mode keeps the light on continuously rather than firing only at capture.
            if (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                mCamera.setParameters(parameters);
            }
        } else {
            if (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                mCamera.setParameters(parameters);
            }
        }
        return true;
    }

    public interface PictureCallback {
        void onPictureTaken(byte[] data);
    }

    public void takePicture(final PictureCallback pictureCallback) {
        // With no open camera the request is reported as a capture error, and a null
        // pictureCallback makes the whole call a no-op.
        if (mCamera == null) {
            onErrorCallback(ErrorCallback.ERROR_TAKE_PICTURE);
            return;
        }
        if (pictureCallback != null) {
            // The third argument receives JPEG data, the format set in fullOriginCameraParam. The
            // framework leaves preview stopped after capture, and onResume restarts it. A capture
            // while one runs, or with no preview, throws and is reported as a capture error.
            try {
                mCamera.takePicture(null, null, new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] data, Camera camera) {
                        if (pictureCallback != null) {
                            pictureCallback.onPictureTaken(data);
                        }
                    }
                });
            } catch (RuntimeException e) {
                onErrorCallback(ErrorCallback.ERROR_TAKE_PICTURE);
            }
        }
    }
}
