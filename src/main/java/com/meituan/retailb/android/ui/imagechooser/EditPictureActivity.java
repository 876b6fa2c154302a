/*
 * Lets the user fit a picture inside a fixed 4:3 frame, rotate it, zoom it and brighten it, then
 * returns the framed part to the caller as a file Uri. Callers start it through
 * showActivityForResult with the picture Uri and a source flag. onCreate looks up the views, then
 * reads the extras, and a runnable posted to the image view measures it and does the first decode,
 * because both the frame size and the zoom depend on that measurement. Retake and re-choose open a
 * camera or gallery screen and feed the returned Uri back into setBitmap. On finish, clip cuts the
 * frame band out of the image view's drawing cache, and finishClip stores it in the disk cache.
 */
package com.meituan.retailb.android.ui.imagechooser;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.meituan.retailb.android.R;
import com.meituan.retailb.android.cache.LruDiskCache;
import com.meituan.retailb.android.util.DisplayUtils;
import com.meituan.retailb.android.util.MediaUtils;
import com.meituan.retailb.android.widget.CropView;

import java.io.File;
import java.io.IOException;

import uk.co.senab.photoview.PhotoViewAttacher;

public class EditPictureActivity extends Activity {

    //区别是从相机还是相册来编辑图片
    private static final String FROM = "from";

    //从相机拍摄来编辑
    public static final int FROM_CAMERA = 0;

    //从相册获取编辑
    public static final int FROM_GALLERY = 1;

    //选择图片请求码
    private static final int REQUEST_GALLERY = 1001;

    //拍照请求码
    private static final int REQUEST_CAMERA = 1002;

    private ImageView mPictureIv;

    private CropView mCropView;

    private RelativeLayout mBottomBar;

    private RelativeLayout mBrightnessPanel;

    private SeekBar mSetBrightnessSeekBar;

    private TextView mRetakePhotoTv;

    private TextView mAgainChooseTv;

    //旧的图片亮度
    private int mOldBrightness = 0;

    //当前图片亮度
    private int mCurrentBrightness = 0;

    //编辑图片
    private PhotoViewAttacher mPhotoViewAttacher;

    //最大的亮度值
    private static final int MAX_BRIGHTNESS = 100;

    //裁剪View的宽度
    private int mCropWidth;

    //裁剪View的高度
    private int mCropHeight;

    //裁剪View的长宽比为4:3
    private static final float ASPECT_RATIO = 4f / 3f;

    //图片View的宽高比
    private float mPictureAspectRatio;

    //硬盘缓存
    private LruDiskCache mDiskCache;

    //图片文件名前缀
    private static final String PICTURE_NAME_PREFIX = "picture_";

    //保存获取图片的Uri
    private Uri mImgUri;

    /**
     * Chooses which of the retake and re-choose buttons are shown, and defaults to FROM_CAMERA
     * when the extra is missing.
     */
    private int mFrom;

    /**
     * The picture Uri travels as the intent data and the source flag as an extra. On success, the
     * result intent's data holds the Uri of the saved crop.
     */
    public static void showActivityForResult(Activity context, int requestCode, int from, Uri imgUri) {
        Intent intent = new Intent(context, EditPictureActivity.class);
        intent.setData(imgUri);
        intent.putExtra(FROM, from);
        context.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actiivty_edit_picture);
        // initView must run before initData, because initData toggles buttons that initView looks
        // up. The first setBitmap waits in a posted runnable, so it runs after initData has stored
        // the picture Uri.
        initView();
        initData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both camera and gallery results carry the new picture as intent data. A cancelled result
        // or null data leaves the current picture in place.
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                case REQUEST_CAMERA:
                case REQUEST_GALLERY:
                    mImgUri = data.getData();
                    setBitmap();
                    break;
                default:
                    break;
            }
        }
    }

    private void initView() {
        mPictureIv = (ImageView) findViewById(R.id.iv_picture);
        mCropView = (CropView) findViewById(R.id.view_crop);
        mBottomBar = (RelativeLayout) findViewById(R.id.bottom_bar);
        mBrightnessPanel = (RelativeLayout) findViewById(R.id.panel_brightness);
        mSetBrightnessSeekBar = (SeekBar) findViewById(R.id.skBar_set_brightness);
        mRetakePhotoTv = (TextView) findViewById(R.id.tv_re_take);
        mAgainChooseTv = (TextView) findViewById(R.id.tv_re_choose);

        // Narrows the image view by half the frame's coarse border width on each side. The crop
        // width measured below is taken after this inset.
        int margin = mCropView.getBorderCoarseWidth() / 2;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mPictureIv.getLayoutParams();
        params.setMargins(margin, 0, margin, 0);
        mPictureIv.setLayoutParams(params);

        // Runs after layout, when measured sizes are known. Example: a 1080 by 1440 view gives a
        // crop of 1080 by 810 and a view aspect of 0.75.
        mPictureIv.post(new Runnable() {
            @Override
            public void run() {
                mCropWidth = mPictureIv.getMeasuredWidth();
                mPictureAspectRatio = mCropWidth / (float) mPictureIv.getMeasuredHeight();
                mCropHeight = (int) (mCropWidth / ASPECT_RATIO);

                //动态计算CropView的高度，始终保持在宽度固定的情况下长宽比为 4:3
                ViewGroup.LayoutParams params = mCropView.getLayoutParams();
                // The frame spans the full screen width, which is wider than the inset image view,
                // while its height equals the crop height.
                params.width = DisplayUtils.getScreenWidth();
                params.height = mCropHeight;
                mCropView.setLayoutParams(params);
                setBitmap();
            }
        });

        // Adds pinch zoom, up to five times, and rotation to the image view.
        mPhotoViewAttacher = new PhotoViewAttacher(mPictureIv);
        mPhotoViewAttacher.setMaximumScale(5f);

        mSetBrightnessSeekBar.setMax(MAX_BRIGHTNESS);
        mSetBrightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // Brightness is applied only when the finger lifts, not on every progress step. The
            // value stays provisional until confirm or cancel.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int brightness = seekBar.getProgress();
                setBrightness(mPictureIv, brightness);
            }
        });
    }

    private void initData() {
        try {
            // If creation fails, mDiskCache stays null and finishClip tries again before saving.
            mDiskCache = LruDiskCache.createLruDiskCache(this);
        } catch (IOException e) {
            //nothing
        }
        getExtras();
        setTopButtonVisibleState();
    }

    /**
     * 获取从其他页面传递过来的参数
     */
    private void getExtras() {
        Intent intent = getIntent();
        if (intent != null) {
            mFrom = intent.getIntExtra(FROM, FROM_CAMERA);
            mImgUri = intent.getData();
        }
    }

    /**
     * Handles every button on the screen by view id; unknown ids do nothing.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                finish();
                break;
            case R.id.tv_finish:
                finishClip();
                break;
            case R.id.iv_rotation:
                rotate();
                break;
            case R.id.iv_brightness:
                setBrightnessPanelVisibility(View.VISIBLE);
                break;
            case R.id.iv_cancel_set_brightness:
                cancelSetBrightness();
                break;
            case R.id.iv_confirm_set_brightness:
                confirmSetBrightness();
                break;
            case R.id.tv_re_take:
                openCamera();
                break;
            case R.id.tv_re_choose:
                openGallery();
                break;
            default:
                break;
        }
    }

    /**
     * 重置图片处理效果
     */
    private void resetBrightness() {
        // Runs before each new picture is shown, so the picture starts at offset 0 with the panel
        // closed and the bottom bar visible.
        mOldBrightness = 0;
        mCurrentBrightness = 0;
        setBrightness(mPictureIv, 0);
        mSetBrightnessSeekBar.setProgress(0);
        setBrightnessPanelVisibility(View.INVISIBLE);
    }

    /**
     * 确认调整亮度操作
     */
    private void confirmSetBrightness() {
        // Makes the slider value the baseline that a later cancel returns to. The filter is
        // already on the view from the last slider release.
        mCurrentBrightness = mSetBrightnessSeekBar.getProgress();
        mOldBrightness = mCurrentBrightness;
        setBrightnessPanelVisibility(View.INVISIBLE);
    }

    /**
     * 取消调整亮度操作
     */
    private void cancelSetBrightness() {
        // Puts both the slider and the filter back to the last confirmed value.
        mCurrentBrightness = mOldBrightness;
        mSetBrightnessSeekBar.setProgress(mOldBrightness);
        setBrightness(mPictureIv, mOldBrightness);
        setBrightnessPanelVisibility(View.INVISIBLE);
    }

    /**
     * 旋转图片
     */
    private void rotate() {
        mPhotoViewAttacher.setRotationBy(90);
    }

    /**
     * 选取CropView部分的Bitmap
     */
    private Bitmap clip() {
        // Cuts a crop-sized band from the vertical middle of what the image view currently draws,
        // including zoom, rotation and brightness. Example: a 1440-high view with an 810-high crop
        // gives y = 315, so rows 315 to 1124 are kept.
        Bitmap resultBitmap = null;
        if (!mPictureIv.isDrawingCacheEnabled()) {
            mPictureIv.setDrawingCacheEnabled(true);
        }
        // Rebuilding the cache makes it match the current matrix and filter rather than an older
        // snapshot.
        mPictureIv.destroyDrawingCache();
        mPictureIv.buildDrawingCache();
        Bitmap originBitmap = mPictureIv.getDrawingCache();
        int x = 0;
        int y = (mPictureIv.getMeasuredHeight() - mCropHeight) / 2;
        // If the cache is missing or smaller than the band, a toast shows and null is returned, so
        // finishClip does nothing.
        if (originBitmap != null && (x + mCropWidth <= originBitmap.getWidth()) && (y + mCropHeight <= originBitmap.getHeight())) {
            resultBitmap = Bitmap.createBitmap(originBitmap, x, y, mCropWidth, mCropHeight, null, false);
        } else {
            Toast.makeText(this, R.string.clip_error, Toast.LENGTH_SHORT).show();
        }

        return resultBitmap;
    }

    /**
     * 图片裁剪完毕后的处理
     */
    private void finishClip() {
        Bitmap resultBitmap = clip();
        if (resultBitmap != null) {
            String bitmapName;
            Uri bitmapUri = null;
            try {
                // Retries cache creation that failed in initData.
                if (mDiskCache == null) {
                    mDiskCache = LruDiskCache.createLruDiskCache(this);
                }
                bitmapName = generateBitmapName();

                // The stored file's Uri is used only when save reports success.
                if (mDiskCache.save(bitmapName, resultBitmap)) {
                    File bitmapFile = mDiskCache.get(bitmapName);
                    bitmapUri = Uri.fromFile(bitmapFile);
                }
            } catch (IOException e) {
                //nothing
            }

            // When saving failed there is no Uri: the screen stays, so the user can try again.
            if (bitmapUri == null) {
                Toast.makeText(this, R.string.clip_error, Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent();
            intent.setData(bitmapUri);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Resolves the Uri to a file path, decodes it at full size, then sets the zoom to the view
     * aspect divided by the picture aspect. Example: a 0.75 view and a 4000 by 3000 photo (aspect
     * 1.333) give a scale of 0.5625.
     */
    private void setBitmap() {
        String path = MediaUtils.getRealPathFromURI(this, mImgUri);
        // When the Uri resolves to no path, nothing changes, including brightness.
        if (!TextUtils.isEmpty(path)) {
            // The reset runs before decoding, so a file that fails to decode still clears the
            // brightness of the picture on screen.
            resetBrightness();
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            // A file that does not decode, such as one that is not an image, shows nothing new.
            if (bitmap == null) {
                Toast.makeText(this, R.string.choose_image_error, Toast.LENGTH_SHORT).show();
                return;
            }
            float bitmapAspectRatio = bitmap.getWidth() / (float) bitmap.getHeight();
            mPictureIv.setImageBitmap(bitmap);
            // update comes before setScale so that the attacher works from the new drawable's
            // size.
            mPhotoViewAttacher.update();
            mPhotoViewAttacher.setScale(mPictureAspectRatio / bitmapAspectRatio);
        }
    }

    private void openGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, REQUEST_GALLERY);
    }

    private void openCamera() {
        Intent intent = new Intent(this, CameraActivity.class);
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    /**
     * Adds the same offset to red, green and blue of every pixel and leaves alpha alone. With the
     * slider's 0 to 100 range this only brightens, and channels clamp at 255. Each call replaces
     * the previous filter, so offsets do not add up.
     */
    private void setBrightness(ImageView iv, int brightness) {
        ColorMatrix cMatrix = new ColorMatrix();
        cMatrix.set(new float[]{
                1, 0, 0, 0, brightness,
                0, 1, 0, 0, brightness,
                0, 0, 1, 0, brightness,
                0, 0, 0, 1, 0});
        iv.setColorFilter(new ColorMatrixColorFilter(cMatrix));
    }

    /**
     * The brightness panel and the bottom bar are always shown one at a time.
     */
    private void setBrightnessPanelVisibility(int visibility) {
        mBrightnessPanel.setVisibility(visibility);
        mBottomBar.setVisibility(visibility == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
    }

    private String generateBitmapName() {
        // Yields names such as picture_ followed by the current time in milliseconds.
        return String.format(PICTURE_NAME_PREFIX + "%d", System.currentTimeMillis());
    }

    /**
     * Any flag other than the two known ones shows both buttons.
     */
    private void setTopButtonVisibleState() {
        switch (mFrom) {
            case FROM_CAMERA:
                mRetakePhotoTv.setVisibility(View.VISIBLE);
                mAgainChooseTv.setVisibility(View.GONE);
                break;
            case FROM_GALLERY:
                mRetakePhotoTv.setVisibility(View.GONE);
                mAgainChooseTv.setVisibility(View.VISIBLE);
                break;
            default:
                mRetakePhotoTv.setVisibility(View.VISIBLE);
                mAgainChooseTv.setVisibility(View.VISIBLE);
                break;
        }
    }
}
