/*
 * Lets JavaScript pick an image from the gallery or the camera and receive it as Base64 text with
 * its size. chooseImage shows a two-item dialog that calls openGallery or openCamera; those start
 * an activity for result, and onActivityResult passes a camera or gallery result on to
 * EditPictureActivity, whose own result is resolved to a file path, measured and encoded.
 * mCallback holds the one pending JavaScript callback: each answer invokes it once and sets it to
 * null.
 */
package com.meituan.retailb.android.module;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.ArrayAdapter;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.meituan.retailb.android.R;
import com.meituan.retailb.android.ui.imagechooser.CameraActivity;
import com.meituan.retailb.android.ui.imagechooser.EditPictureActivity;
import com.meituan.retailb.android.util.MediaUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ImageChooserModule extends ReactContextBaseJavaModule implements ActivityEventListener {

  private static final String ERROR = "error";
  private static final String HEIGHT = "image-height";
  private static final String WIDTH = "image-width";
  private static final String DATA = "data";
  private static final String CODE = "code";
  /**
   * Request codes tell onActivityResult which screen returned; REQUEST_EDIT marks the edit screen
   * launched from a camera or gallery result.
   */
  private static final int REQUEST_CAMERA = 0;
  private static final int REQUEST_EDIT = 1;
  private static final int REQUEST_GALLERY = 2;

  private Activity mCurrentActivity;
  private Callback mCallback;
  /**
   * Non-null only while the options dialog exists; chooseImage does nothing while it is set.
   */
  private Dialog mOptionsDialog;
  private Context mContext;

  public ImageChooserModule(ReactApplicationContext reactContext) {
    super(reactContext);
    mContext = reactContext.getApplicationContext();
    // Registering here routes the React host's activity results to onActivityResult below.
    reactContext.addActivityEventListener(this);
  }

  @Override
  public String getName() {
    return "ImageChooserModule";
  }

  @ReactMethod
  public void chooseImage(final Callback callback) {
    // A call made while the dialog is open is ignored, and its callback is never invoked.
    if (null == mOptionsDialog) {
      mCallback = callback;
      mCurrentActivity = getCurrentActivity();
      if (! checkActivityNotNull()) {
        onImageChooseFail();
      } else {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(mCurrentActivity, android.R.layout.select_dialog_item, new String[]{"\u6253\u5f00\u76f8\u518c", "\u62cd\u6444\u7167\u7247"});
        AlertDialog.Builder dialog = new AlertDialog.Builder(mCurrentActivity);
        dialog.setAdapter(adapter, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case 0:
                openGallery(callback);
                break;
              case 1:
              // Item 0 opens the gallery and any other index the camera; both pass the original
              // callback, which the open method stores again in mCallback.
              default:
                openCamera(callback);
            }
          }
        });

        mOptionsDialog = dialog.create();
        // Cancel answers with code 3 and clears the callback; choosing an item only dismisses the
        // dialog, so the chosen open method answers instead.
        mOptionsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            WritableMap response = Arguments.createMap();
            response.putInt(CODE, ResultCode.DIALOG_DISMISS.getValue());
            mCallback.invoke(response);
            mCallback = null;
          }
        });

        mOptionsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
          @Override
          public void onDismiss(DialogInterface dialog) {
            ImageChooserModule.this.mOptionsDialog = null;
          }
        });

        mOptionsDialog.show();
      }
    }
  }

  /**
   * 开启相机
   * @param callback: react native caller
   */
  @ReactMethod
  public void openCamera(final Callback callback) {
    // JavaScript may call this directly; a callback still pending is replaced without being
    // answered.
    mCurrentActivity = getCurrentActivity();
    mCallback = callback;
    if (! checkActivityNotNull()) {
      onImageChooseFail();
    } else {
      Intent intent = new Intent(mCurrentActivity, CameraActivity.class);
      mCurrentActivity.startActivityForResult(intent, REQUEST_CAMERA);
    }
  }

  /**
   * 去图库选择
   * @param callback: react native caller
   */
  @ReactMethod
  public void openGallery(final Callback callback) {
    mCurrentActivity = getCurrentActivity();
    mCallback = callback;
    if (! checkActivityNotNull()) {
      onImageChooseFail();
    } else {
      Intent intent = new Intent(Intent.ACTION_PICK);
      intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
      mCurrentActivity.startActivityForResult(intent, REQUEST_GALLERY);
    }
  }

  /**
   * deliver image data to react native caller when image chooser is success to choose image
   * @param filePath file absolute path
   */
  private void onImageChooseSuccess(String filePath) {
    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
    // Only the header is decoded, filling outWidth and outHeight without loading pixels; a file
    // that cannot be decoded leaves them at -1.
    bitmapOptions.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(filePath, bitmapOptions);
    WritableMap response = Arguments.createMap();
    response.putInt(WIDTH, bitmapOptions.outWidth);
    response.putInt(HEIGHT, bitmapOptions.outHeight);
    // The whole file is read into memory and Base64 grows it by a third, so a 3,000,000-byte image
    // becomes a 4,000,000-character string.
    String rawContent = getBase64StringFromFile(filePath);
    response.putString(DATA, rawContent);
    response.putInt(CODE, ResultCode.SUCCESS.getValue());
    mCallback.invoke(response);
    mCallback = null;
  }

  /**
   * tell react native caller that image chooser is fail to choosing image
   */
  private void onImageChooseFail() {
    String errorDescription = mContext.getResources().getString(R.string.choose_image_error);
    WritableMap response = Arguments.createMap();
    response.putString(ERROR, errorDescription);
    response.putInt(CODE, ResultCode.FAIL.getValue());
    mCallback.invoke(response);
    mCallback = null;
  }

  @Override
  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    // Results of other screens, before a choice or after its answer, find no callback and are
    // left alone: a JS callback is answered once.
    if (mCallback == null) {
      return;
    }
    // A cancelled camera, gallery or edit screen answers with code 1 whatever the request was.
    if (resultCode == Activity.RESULT_CANCELED) {
      WritableMap response = Arguments.createMap();
      response.putInt(CODE, ResultCode.CANCEL.getValue());
      mCallback.invoke(response);
      mCallback = null;
    } else if (resultCode == Activity.RESULT_OK && null != data) {
      // Camera and gallery results do not answer yet: the image URI goes to the edit screen, and
      // the callback stays pending for its result.
      switch (requestCode) {
        case REQUEST_CAMERA:
          EditPictureActivity.showActivityForResult(mCurrentActivity, REQUEST_EDIT, EditPictureActivity.FROM_CAMERA, data.getData());
          break;
        case REQUEST_GALLERY:
          EditPictureActivity.showActivityForResult(mCurrentActivity, REQUEST_EDIT, EditPictureActivity.FROM_GALLERY, data.getData());
          break;
        case REQUEST_EDIT:
          // Only the edit screen's result is turned into a file path and delivered as success.
          String filePath = MediaUtils.getRealPathFromURI(mContext, data.getData());
          onImageChooseSuccess(filePath);
          break;
        // An OK result with an unknown request code leaves the callback pending.
        default:
      }
    } else {
      // Any other result code, or OK with no data intent, is reported as failure.
      onImageChooseFail();
    }
  }

  @Override
  public void onNewIntent(Intent intent) {

  }

  /**
   * 如果当前activity不为空，则返回true，否则返回false
   * @return 当前activity是否不为空
   */
  private boolean checkActivityNotNull() {
    return null != mCurrentActivity;
  }

  private String getBase64StringFromFile(String absoluteFilePath) {
    InputStream in = null;

    // If the file cannot be opened the stream stays null, the read then throws a
    // NullPointerException that is caught, and the encoding of zero bytes is returned.
    try {
      in = new FileInputStream(absoluteFilePath);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    }

    byte[] buffer = new byte[1024 * 8];
    int length;
    ByteArrayOutputStream bos = new ByteArrayOutputStream();

    try {
      while ((length = in.read(buffer)) != -1) {
        bos.write(buffer, 0, length);
      }
    } catch (IOException | NullPointerException e) {
      e.printStackTrace();
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

    byte[] bytes = bos.toByteArray();

    // NO_WRAP keeps the Base64 text on one line.
    return Base64.encodeToString(bytes, Base64.NO_WRAP);
  }

  private enum ResultCode {
    /**
     * JavaScript receives these numbers, not the declaration order: success 0, cancel 1, fail 2,
     * dialog dismissed 3.
     */
    SUCCESS(0), FAIL(2), CANCEL(1), DIALOG_DISMISS(3);

    private final int value;

    ResultCode(int value) {
      this.value = value;
    }

    public int getValue() {
      return value;
    }
  }
}
