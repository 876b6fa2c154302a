package com.meituan.retailb.android.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class MediaUtils {

    private MediaUtils() {
    }

    /**
     * 获取Uri对应文件的绝对路径
     *
     * A content uri (a gallery pick) is looked up in MediaStore's data column, a file uri gives its
     * path, and a uri without a scheme is taken as the plain absolute path it was parsed from (what
     * CameraActivity returns). Returns null when there is no uri or no path can be found.
     */
    public static String getRealPathFromURI(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        if (scheme == null) {
            return uri.toString();
        }
        if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            return uri.getPath();
        }
        if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            String path = null;
            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {
                try {
                    int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    if (index != -1 && cursor.moveToFirst()) {
                        path = cursor.getString(index);
                    }
                } finally {
                    cursor.close();
                }
            }
            return path;
        }
        return null;
    }
}
