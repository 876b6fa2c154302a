/*
 * Helpers for the android.hardware.Camera API: finding the first back-facing camera, rotating a
 * taken picture by that camera's orientation, and picking a picture size near a target aspect
 * ratio. getPropSize compares ratios from calRate, short side over long side, so portrait and
 * landscape sizes compare alike.
 */
package com.meituan.retailb.android.util;

import android.graphics.Bitmap;
import android.hardware.Camera;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraUtil {

    /**
     * Orders by width only, widest first. Sizes of equal width compare as equal whatever their
     * heights.
     */
    static class CameraDescSizeComparator implements Comparator<Camera.Size> {

        @Override
        public int compare(Camera.Size lhs, Camera.Size rhs) {
            // inverse comparison to sort from high to low
            return lhs.width == rhs.width ? 0 : (lhs.width > rhs.width ? -1 : 1);
        }
    }

    private static final int INVALID_CAMERA_ID = -1;
    public static final double EPS = 1e-5;
    public static final double MIN_DIFFER = 0.03;//容许的比例差，算法中的根据宽高比例适配用到的

    private static final CameraDescSizeComparator mDescSizeComparator = new CameraDescSizeComparator();

    /**
     * Returns the index of the first back-facing camera, or INVALID_CAMERA_ID if there is none.
     */
    public static int getBackCameraId() {
        int cameraCount = Camera.getNumberOfCameras();
        int cameraId = INVALID_CAMERA_ID;

        for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(camIdx, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = camIdx;
                break;
            }
        }
        return cameraId;
    }

    public static boolean isCameraIdValid(int id) {
        return id != INVALID_CAMERA_ID;
    }

    public static Bitmap setTakePictureOrientation(int id, Bitmap bitmap) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(id, info);
        return BitmapUtils.rotatingImageView(info.orientation, bitmap);
    }

    /**
     * 选取合适的拍摄照片尺寸
     */
    public static Camera.Size getPropSize(List<Camera.Size> sizes, double rate, int minSize) {
        Camera.Size result = null;
        if (null == sizes || sizes.isEmpty()) {
            return result;
        }
        // Sorts the caller's list in place, widest first. Every size at least minSize wide is
        // examined; below minSize the walk goes on only while no ratio within MIN_DIFFER has been
        // seen. Example: with rate 0.75 and minSize 1000, 1920x1080 is taken, then 1280x960
        // replaces it, and the walk stops at 640x480.
        Collections.sort(sizes, mDescSizeComparator);
        double differ = 1D;
        result = sizes.get(0);
        Camera.Size compromise = result;
        for (Camera.Size size : sizes) {
            if (size.width >= minSize || differ > MIN_DIFFER) {
                double curRate = calRate(size.width, size.height);
                double curDiffer = Math.abs(curRate - rate);
                // A size is taken if its ratio is within tolerance or no farther off than the best
                // so far. Because later sizes overwrite earlier ones, the narrowest qualifying
                // size wins.
                if (curDiffer <= MIN_DIFFER || curDiffer - differ <= EPS) {
                    result = size;
                    differ = curDiffer;
                }
                if (size.width >= minSize) {
                    compromise = result;
                }
            } else {
                break;
            }
        }
        // compromise holds the last pick made among sizes at least minSize wide. It is used when
        // no ratio came within tolerance.
        if (differ > MIN_DIFFER) {
            result = compromise;
        }
        return result;
    }

    /**
     * Example: 1920 by 1080 gives 0.5625, and 1080 by 1920 gives the same value.
     */
    public static double calRate(int width, int height) {
        return (double) Math.min(width, height) / Math.max(width, height);
    }
}
