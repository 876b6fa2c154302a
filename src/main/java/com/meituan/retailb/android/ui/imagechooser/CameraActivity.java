/*
 * Full-screen camera screen that takes one photo and returns its saved file path to the caller.
 * The CameraSurfaceView captures and reports back through onPictureTaken and onError. The shutter
 * disables the buttons and shows a progress overlay, then a background task decodes, rotates and
 * saves the JPEG. The main thread then finishes with RESULT_OK and the path, or with a toast and
 * RESULT_CANCELED. mTakePictureErrorStringID carries the failure message from the background step
 * to that finishing step.
 */
package com.meituan.retailb.android.ui.imagechooser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.meituan.retailb.android.R;
import com.meituan.retailb.android.cache.LruDiskCache;
import com.meituan.retailb.android.util.CameraUtil;
import com.meituan.retailb.android.widget.CameraSurfaceView;

import java.io.File;
import java.io.IOException;

/**
 * 拍照界面
 */
public class CameraActivity extends Activity implements View.OnClickListener,
        CameraSurfaceView.ErrorCallback, CameraSurfaceView.PictureCallback {

    private ImageView mFlashSwitch;
    private Button mTakePicture;
    private TextView mCancel;
    private CameraSurfaceView mCameraView;

    private RelativeLayout mProgressContainer;

    /**
     * String resource for the latest capture failure; it is set before a null path is produced,
     * then read by onPictureTakeFinished to pick the toast.
     */
    private int mTakePictureErrorStringID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        mFlashSwitch = (ImageView) findViewById(R.id.iv_flash_switch);
        mTakePicture = (Button) findViewById(R.id.btn_take_picture);
        mCancel = (TextView) findViewById(R.id.tv_cancel);
        mCameraView = (CameraSurfaceView) findViewById(R.id.camera_surface_view);
        mProgressContainer = (RelativeLayout) findViewById(R.id.rl_progress_container);

        mCameraView.setErrorCallback(this);
        mFlashSwitch.setOnClickListener(this);
        mTakePicture.setOnClickListener(this);
        mCancel.setOnClickListener(this);

        // Posted so it runs after layout, when the focus frame's width is known; read directly in
        // onCreate it would still be 0.
        mCameraView.post(new Runnable() {
            @Override
            public void run() {
                initFocusRectangleView();
            }
        });

        // Draws the flash icon from the view's current flash state before any toggle.
        refreshFlashView(mCameraView.isFlashOpened());
    }

    @Override
    protected void onResume() {
        super.onResume();
        mCameraView.onResume();
    }

    @Override
    protected void onPause() {
        mCameraView.onPause();
        super.onPause();
    }

    /**
    * 初始化聚焦框尺寸
    */
    private void initFocusRectangleView() {
        final ViewGroup focusRectangleView = (ViewGroup) findViewById(R.id.rl_focus_rectangle);
        int width = focusRectangleView.getWidth();
        // Integer math: width 1080 gives 810, and width 1001 gives 750 because 3003 / 4 truncates.
        int height = width * 3 / 4;//高为宽的 3/4
        ViewGroup.LayoutParams params = focusRectangleView.getLayoutParams();
        params.height = height;
        focusRectangleView.setLayoutParams(params);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mCameraView.release();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        switch (id) {
            case R.id.tv_cancel:
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.iv_flash_switch:
                setFlashStatus(!mCameraView.isFlashOpened());
                break;
            case R.id.btn_take_picture:
                takePicture();
                break;
            default:
                break;
        }
    }

    /**
    * 点击拍照按钮
    */
    private void takePicture() {
        // The buttons stay disabled for the rest of the capture. Both outcomes of
        // onPictureTakeFinished finish the activity, so no second shot or cancel can overlap the
        // pending one.
        mCancel.setEnabled(false);
        mFlashSwitch.setEnabled(false);
        mTakePicture.setEnabled(false);

        openProgressDialog();
        mCameraView.takePicture(this);
    }

    public void openProgressDialog() {
        mProgressContainer.setVisibility(View.VISIBLE);
    }

    private void closeProgressDialog() {
        mProgressContainer.setVisibility(View.GONE);
    }

    @Override
    public void onPictureTaken(final byte[] data) {
        // The camera delivered no bytes, so this is reported as a memory failure straight away,
        // without starting the background task.
        if (data == null) {
            mTakePictureErrorStringID = R.string.camera_take_picture_failed_memory;
            onPictureTakeFinished(null);
            return;
        }

        // Decoding, rotating and writing run in doInBackground; onPostExecute runs on the main
        // thread, where the views and finish are touched.
        new AsyncTask<String, Integer, String>() {
            protected String doInBackground(String... params) {
                return handlePicture(data);
            }

            public void onPostExecute(String filePath) {
                onPictureTakeFinished(filePath);
            }
        }.execute("");
    }

    /**
    * 处理拍照照片
    */
    public String handlePicture(byte[] data) {
        /**
         * 1、byte[]转换成Bitmap，进行旋转操作；
         * 2、对旋转后的Bitmap压缩，存储到Jpeg；
         * 3、进行OOM保护；
         */
        String filePath = null;
        Bitmap bitmap = null;
        try {
            // An OutOfMemoryError while decoding leaves bitmap null, which becomes the
            // memory-failure message below.
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (OutOfMemoryError oom) {

        }

        if (bitmap == null) {
            mTakePictureErrorStringID = R.string.camera_take_picture_failed_memory;
        } else {
            Bitmap temp = null;
            try {
                temp = CameraUtil.setTakePictureOrientation(mCameraView.getCameraId(), bitmap);
            } catch (OutOfMemoryError e) {
                //do nothing
            }

            // Rotation may hand back the same bitmap. The source is recycled only when a new one
            // was made, so the image about to be saved is not freed.
            if (!bitmap.isRecycled() && bitmap != temp) {
                bitmap.recycle();
            }

            if (temp == null) {
                mTakePictureErrorStringID = R.string.camera_take_picture_failed_memory;
            } else {
                bitmap = temp;

                filePath = saveToFile(bitmap);
                // Once the JPEG is written the bitmap is no longer needed, and it is recycled
                // whether or not the save worked.
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }

                // A null path after a good bitmap means the cache save failed, which is reported
                // as a storage-space failure.
                if (filePath == null) {
                    mTakePictureErrorStringID = R.string.camera_take_picture_failed_space;
                }
            }
        }

        return filePath;
    }

    private void onPictureTakeFinished(String path) {
        closeProgressDialog();

        if (path == null) {
            handleTakePictureError(mTakePictureErrorStringID);
            
        } else {
            Intent intent = new Intent();
            // The absolute file path is parsed as a Uri, so the returned data has a path but no
            // scheme.
            intent.setData(Uri.parse(path));
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
    * 存储为本地图片文件
    */
    private String saveToFile(Bitmap bitmap) {
        String filePath = null;
        // The name is the current time in milliseconds plus .jpeg. The file is saved through the
        // disk cache and read back to get its absolute path; an IOException or a missing file
        // gives null.
        String fileName = System.currentTimeMillis() + ".jpeg";
        try {
            LruDiskCache cache = LruDiskCache.createLruDiskCache(this);
            cache.save(fileName, bitmap);
            File file = cache.get(fileName);
            if (file != null) {
                filePath = file.getAbsolutePath();
            }
        } catch (IOException e) {
            //do nothing
        }

        return filePath;
    }

    private void setFlashStatus(boolean enable) {
        // The icon changes only when the camera view reports success; on failure a toast appears
        // and the icon keeps its old state.
        boolean result = mCameraView.setFlashStatus(enable);
        if (result) {
            refreshFlashView(enable);

        } else {
            handleOpenFlashError();
        }
    }

    private void refreshFlashView(boolean enable) {
        if (enable) {
            mFlashSwitch.setBackgroundResource(R.drawable.ic_camera_flash_on);

        } else {
            mFlashSwitch.setBackgroundResource(R.drawable.ic_camera_flash_off);
        }
    }

    /**
    * 闪光灯打开失败提示
    */
    private void handleOpenFlashError() {
        Toast.makeText(this, R.string.camera_flash_open_failed_tips, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onError(int errorCode) {
        // ERROR_UNKNOWN and ERROR_GET_CAMERA_ID show the blocking dialog, ERROR_TAKE_PICTURE closes
        // the activity with a permission toast, and other codes are ignored.
        switch (errorCode) {
            case ERROR_UNKNOWN:
            case ERROR_GET_CAMERA_ID:
                handleUnKnownError();
                break;
            case ERROR_TAKE_PICTURE:
                handleTakePictureError(R.string.camera_take_picture_failed_permission);
                break;
            default:
                break;
        }
    }

    /**
     * Shared by capture failures and the camera permission error: it shows the toast, sets the
     * cancelled result and closes the screen.
     */
    private void handleTakePictureError(int errorID) {
        Toast.makeText(this, errorID, Toast.LENGTH_SHORT).show();
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
    * 处理相机未知异常
    */
    private void handleUnKnownError() {
        // The dialog can't be cancelled, so its one button is the only way out. That button
        // finishes without calling setResult, leaving the activity's default RESULT_CANCELED.
        new AlertDialog.Builder(this)
                .setTitle(R.string.prompt)
                .setCancelable(false)
                .setMessage(R.string.camera_unknown_failed_description)
                .setNegativeButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
    }


}
