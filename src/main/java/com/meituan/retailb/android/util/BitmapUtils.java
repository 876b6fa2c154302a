package com.meituan.retailb.android.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class BitmapUtils {

    private BitmapUtils() {
    }

    /**
     * 旋转图片
     *
     * @param angle 顺时针旋转的角度
     * @return the rotated bitmap. The source is left as it is; for an angle of 0 the source itself
     * may come back, so a caller frees the source only when the result is another bitmap.
     */
    public static Bitmap rotatingImageView(int angle, Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
