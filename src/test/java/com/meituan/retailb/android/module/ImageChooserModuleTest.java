/*
 * Runs ImageChooserModule through the React context of a real MainActivity and answers its
 * startActivityForResult requests by hand, collecting each callback map in js. The camera and
 * editor screens are built as separate Robolectric activities from the intents that were started,
 * and their results go back to MainActivity through answer. setUp registers a back camera at
 * orientation 90 and makes AsyncTasks run inline, so image work ends within idle(). The codes
 * checked are 0 for a returned picture, 1 for a cancelled camera, 2 when there is no activity and
 * 3 for a cancelled dialog.
 */
package com.meituan.retailb.android.module;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SeekBar;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.meituan.retailb.android.MainActivity;
import com.meituan.retailb.android.MainApplication;
import com.meituan.retailb.android.R;
import com.meituan.retailb.android.cache.LruDiskCache;
import com.meituan.retailb.android.ui.imagechooser.CameraActivity;
import com.meituan.retailb.android.ui.imagechooser.EditPictureActivity;
import com.meituan.retailb.android.widget.CameraSurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** ImageChooserModule as JS calls it from MainActivity, with its camera and editor screens. */
@RunWith(RobolectricTestRunner.class)
public class ImageChooserModuleTest {
    private ActivityController<MainActivity> main;
    private ReactContext react;
    /**
     * One entry per callback, holding that answer's first argument as a map.
     */
    private final List<WritableMap> js = new ArrayList<>();
    private final Callback callback = args -> js.add((WritableMap) args[0]);

    /** The gallery: MediaStore's provider, answering the data column with a file's path. */
    public static class Gallery extends ContentProvider {
        /**
         * Static so the test can set it before the provider is registered. query answers it as the
         * only row whatever the URI, in a one-value row that fits a one-column projection.
         */
        static String path;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{path});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Orientation 90 is why the 40x30 shot in the camera test is saved as 30x40.
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        // Runs each AsyncTask on the calling thread, so its result is posted before the next
        // idle() returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Drains work posted during start-up before the React context is read.
        idle();
        react = ((MainApplication) RuntimeEnvironment.getApplication()).getReactNativeHost()
                .getReactInstanceManager().getCurrentReactContext();
    }

    /** Ends MainActivity, as leaving the app does, so that nothing of it runs on into a later test. */
    @After
    public void tearDown() {
        // Some tests destroy MainActivity themselves; this avoids taking it through destroy a
        // second time.
        if (!main.get().isDestroyed()) {
            main.pause().stop().destroy();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The module's methods take only the callback. idle() lets dialogs and started activities
     * appear before the test checks them.
     */
    private void call(String method) {
        react.callNativeModule("ImageChooserModule", method, callback);
        idle();
    }

    private static IntentForResult next(Activity activity) {
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /**
     * Delivers the result to MainActivity, which made the requests, matched to the request by its
     * intent.
     */
    private void answer(IntentForResult request, int resultCode, Intent data) {
        shadowOf(main.get()).receiveResult(request.intent, resultCode, data);
        idle();
    }

    private static int code(WritableMap map) {
        return map.getInt("code");
    }

    private static File jpeg(String name, int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(40, 120, 200));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), out.toByteArray());
        return file;
    }

    /**
     * Decodes only the header, so it gets width and height without loading pixels.
     */
    private static int[] bounds(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return new int[]{options.outWidth, options.outHeight};
    }

    /**
     * Index 4 of the 4x5 colour matrix is the red row's added offset; the brightness set on the
     * seek bar is expected there.
     */
    private static float brightness(ImageView view) {
        ColorMatrix matrix = new ColorMatrix();
        ((ColorMatrixColorFilter) view.getColorFilter()).getColorMatrix(matrix);
        return matrix.getArray()[4];
    }

    /**
     * The resource id the switch's background was created from shows which flash icon is
     * displayed.
     */
    private static int flashIcon(Activity camera) {
        return shadowOf(camera.findViewById(R.id.iv_flash_switch).getBackground()).getCreatedFromResId();
    }

    /** A tap at the view's centre, through the window as a finger's, so that a view laid over it would take it. */
    private static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Window coordinates of the view's centre, e.g. a view at (0, 100) that is 200x80 gives
        // (100, 140).
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View window = activity.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** A result for another screen of the app, which the React host hands to every module. */
    private void otherScreenAnswers() {
        // Request code 7 belongs to no module request. Cancelling it must neither answer JS nor
        // use up the module's pending callback.
        main.get().startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("retailb://other")), 7);
        answer(next(main.get()), Activity.RESULT_CANCELED, null);
    }

    @Test
    public void chooseImageOffersGalleryOrCameraAndItsCancelReports3() {
        // A foreign result comes before the call and another after the cancel; js must still hold
        // exactly the one answer with code 3.
        otherScreenAnswers();
        call("chooseImage");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = dialog.getListView().getAdapter();
        assertEquals(2, items.getCount());
        assertEquals("打开相册", items.getItem(0));
        assertEquals("拍摄照片", items.getItem(1));
        dialog.cancel();
        idle();
        assertEquals(3, code(js.get(0)));
        otherScreenAnswers();
        assertEquals(1, js.size());

        call("chooseImage");
        // Item 1 starts CameraActivity for a result and sends JS nothing yet.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        assertEquals(CameraActivity.class.getName(), next(main.get()).intent.getComponent().getClassName());
        assertEquals(1, js.size());
    }

    @Test
    public void galleryPictureIsEditedAndReturnedAsBase64() throws IOException {
        Gallery.path = jpeg("picked.jpeg", 400, 300).getPath();
        // Registered under the MediaStore authority, so the module's query of the picked URI
        // returns the JPEG's path.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        call("openGallery");
        IntentForResult pick = next(main.get());
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The picked URI is the pick intent's data with "7" appended; the provider ignores the id.
        answer(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(pick.intent.getData(), "7")));

        IntentForResult edit = next(main.get());
        EditPictureActivity editor = Robolectric.buildActivity(EditPictureActivity.class, edit.intent).setup().get();
        idle();
        ImageView picture = editor.findViewById(R.id.iv_picture);
        // Intrinsic width 400 shows the full picture was decoded. The retake button is hidden for
        // a gallery picture.
        assertEquals(400, picture.getDrawable().getIntrinsicWidth());
        assertEquals(View.GONE, editor.findViewById(R.id.tv_re_take).getVisibility());
        click(editor, R.id.tv_re_choose);
        // Re-choose starts a new pick from the editor itself. It is left unanswered, so the editor
        // keeps the first picture.
        assertEquals(Intent.ACTION_PICK, next(editor).intent.getAction());

        click(editor, R.id.tv_finish);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        answer(edit, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        WritableMap result = js.get(0);
        assertEquals(0, code(result));
        // data is Base64 without line breaks. The crop is the view's width by three quarters of
        // it; a view 400 wide gives 400x300.
        byte[] bytes = Base64.decode(result.getString("data"), Base64.NO_WRAP);
        Bitmap cropped = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals(picture.getWidth(), result.getInt("image-width"));
        assertEquals(picture.getWidth() * 3 / 4, result.getInt("image-height"));
        assertEquals(result.getInt("image-width"), cropped.getWidth());
        assertEquals(result.getInt("image-height"), cropped.getHeight());
    }

    @Test
    public void cameraPictureIsRotatedSavedAndHandedToTheEditor() throws IOException {
        LruDiskCache.createLruDiskCache(main.get()).close(); // closed before: the camera's save opens it anew
        call("openCamera");
        IntentForResult take = next(main.get());
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class, take.intent).setup();
        idle();
        CameraActivity camera = controller.get();
        CameraSurfaceView preview = camera.findViewById(R.id.camera_surface_view);
        preview.surfaceCreated(preview.getHolder()); // the window gives it its surface; the preview starts
        // Opening camera 0 again reads the parameters the preview left; its focus mode must be one
        // the camera lists.
        Camera device = Camera.open(0);
        Camera.Parameters parameters = device.getParameters();
        device.release();
        assertTrue(parameters.getSupportedFocusModes().contains(parameters.getFocusMode()));
        View focus = camera.findViewById(R.id.rl_focus_rectangle);
        // The focus rectangle has the same 4:3 shape as the editor's crop.
        assertEquals(focus.getWidth() * 3 / 4, focus.getHeight());
        assertEquals(View.GONE, camera.findViewById(R.id.rl_progress_container).getVisibility());

        click(camera, R.id.iv_flash_switch);
        // With flash supported, one tap switches the icon to the flash-on drawable.
        assertEquals(R.drawable.ic_camera_flash_on, flashIcon(camera));

        // The camera callback is called directly with a 40x30 JPEG. With orientation 90 the saved
        // file is 30x40, as bounds checks.
        camera.onPictureTaken(Files.readAllBytes(jpeg("shot.jpeg", 40, 30).toPath()));
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        Uri shot = shadowOf(camera).getResultIntent().getData();
        // The result is a bare file path with no scheme, in the app's image folder.
        assertNull(shot.getScheme());
        assertTrue(shot.getPath(), shot.getPath().contains("/com.meituan.retailb.android/image/"));
        assertArrayEquals(new int[]{30, 40}, bounds(shot.getPath()));

        answer(take, Activity.RESULT_OK, shadowOf(camera).getResultIntent());
        Intent edit = next(main.get()).intent;
        assertEquals(EditPictureActivity.class.getName(), edit.getComponent().getClassName());
        // MainActivity passes the saved path to the editor unchanged and marks it as coming from
        // the camera.
        assertEquals(shot, edit.getData());
        assertEquals(EditPictureActivity.FROM_CAMERA, edit.getIntExtra("from", -1));
    }

    @Test
    public void cameraCancelReports1AndAMissingFlashShowsItsToast() {
        // a device whose camera has no flash mode
        Camera device = Camera.open(0);
        Camera.Parameters parameters = device.getParameters();
        // Removed before CameraActivity opens the camera, so the activity sees no flash mode.
        parameters.remove("flash-mode");
        device.release();

        call("openCamera");
        IntentForResult take = next(main.get());
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, take.intent).setup().get();
        click(camera, R.id.iv_flash_switch);
        assertEquals(camera.getString(R.string.camera_flash_open_failed_tips), ShadowToast.getTextOfLatestToast());
        // Without flash, the tap shows the failure toast and the icon stays off.
        assertEquals(R.drawable.ic_camera_flash_off, flashIcon(camera));

        click(camera, R.id.tv_cancel);
        assertTrue(camera.isFinishing());
        // The cancelled camera's own result code and intent go back to MainActivity, which must
        // answer JS with code 1.
        answer(take, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        assertEquals(1, code(js.get(0)));
    }

    @Test
    public void withNoCurrentActivityTheChoiceFails() {
        // With MainActivity destroyed the module has no current activity, so it answers at once
        // with code 2 and the error string.
        main.pause().stop().destroy();
        call("openGallery");
        assertEquals(2, code(js.get(0)));
        assertEquals(main.get().getString(R.string.choose_image_error), js.get(0).getString("error"));
    }

    @Test
    public void editorRotatesSetsBrightnessAndRetakes() throws IOException {
        // Opens the editor as if from the camera, with a plain path URI and request code 1.
        EditPictureActivity.showActivityForResult(main.get(), 1, EditPictureActivity.FROM_CAMERA,
                Uri.parse(jpeg("first.jpeg", 400, 300).getPath()));
        EditPictureActivity editor = Robolectric.buildActivity(EditPictureActivity.class, next(main.get()).intent)
                .setup().get();
        idle();
        ImageView picture = editor.findViewById(R.id.iv_picture);
        // For a camera picture re-choose is hidden and retake is offered.
        assertEquals(View.GONE, editor.findViewById(R.id.tv_re_choose).getVisibility());

        float[] values = new float[9];
        click(editor, R.id.iv_rotation);
        new Matrix(picture.getImageMatrix()).getValues(values);
        // After one turn the x scale is zero and the skew is non-zero, as a quarter turn of the
        // image matrix gives.
        assertEquals(0f, values[Matrix.MSCALE_X], 1e-4f);
        assertTrue(values[Matrix.MSKEW_X] != 0f);

        SeekBar seekBar = editor.findViewById(R.id.skBar_set_brightness);
        View panel = editor.findViewById(R.id.panel_brightness);
        View bottomBar = editor.findViewById(R.id.bottom_bar);
        click(editor, R.id.iv_brightness);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.INVISIBLE, bottomBar.getVisibility());
        seekBar.setProgress(40);
        // setProgress does not call onStopTrackingTouch, so the listener is called directly; the
        // filter is applied there.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertEquals(40f, brightness(picture), 0f);
        // Confirm keeps 40 and brings the bottom bar back.
        click(editor, R.id.iv_confirm_set_brightness);
        assertEquals(View.VISIBLE, bottomBar.getVisibility());
        click(editor, R.id.iv_brightness);
        seekBar.setProgress(70);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        // Cancel after moving to 70 restores 40 in both the filter and the seek bar, and hides the
        // panel.
        click(editor, R.id.iv_cancel_set_brightness);
        assertEquals(40f, brightness(picture), 0f);
        assertEquals(40, seekBar.getProgress());
        assertEquals(View.INVISIBLE, panel.getVisibility());

        click(editor, R.id.tv_re_take);
        IntentForResult retake = next(editor);
        assertEquals(CameraActivity.class.getName(), retake.intent.getComponent().getClassName());
        // The retake result goes to the editor, which started the camera, and not to MainActivity.
        shadowOf(editor).receiveResult(retake.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse(jpeg("second.jpeg", 300, 400).getPath())));
        idle();
        assertEquals(300, picture.getDrawable().getIntrinsicWidth());
        // The new 300-wide picture replaces the old one and resets brightness to 0.
        assertEquals(0f, brightness(picture), 0f);

        File text = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.txt");
        Files.write(text.toPath(), "not a picture".getBytes("UTF-8"));
        ShadowBitmapFactory.setAllowInvalidImageData(false); // it decodes to null, as on a phone
        shadowOf(editor).receiveResult(retake.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(text.getPath())));
        idle();
        assertEquals(editor.getString(R.string.choose_image_error), ShadowToast.getTextOfLatestToast());
        // A file that does not decode shows the error toast and leaves the previous picture in
        // place.
        assertEquals(300, picture.getDrawable().getIntrinsicWidth());
    }
}
