/*
 * Opens the device's messaging app with recipient and text already filled in, optionally attaching
 * a local image; sendMessage is the same call with no image path. This code sends nothing itself,
 * and the intent is started only when a current activity exists.
 */
package com.meituan.retailb.android.module;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.File;

/**
 * Sms信息的Module，和js交互API
 */
public class SmsModule extends ReactContextBaseJavaModule {

	public SmsModule(ReactApplicationContext reactContext) {
		super(reactContext);
	}

	@Override
	public String getName() {
		return "SmsModule";
	}

	/**
	 * 向某个号码发送短信
	 *
	 * @param phone   : 电话号码
	 * @param content ： 发送的内容
	 */
	@ReactMethod
	public void sendMessage(String phone, String content) {
		sendMediaMessage(phone, content, null);
	}

	/**
	 * 向某个号码发送图片短信
	 *
	 * @param phone      : 电话号码
	 * @param content    ： 发送的内容
	 * @param bitmapPath : 图片本地存储路径
	 */
	@ReactMethod
	public void sendMediaMessage(String phone, String content, String bitmapPath) {
		Uri uri = Uri.parse("smsto:" + phone);
		Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
		intent.putExtra("sms_body", content);
		if (!TextUtils.isEmpty(bitmapPath)) {
			File file = new File(bitmapPath);
			Uri fileUri = Uri.fromFile(file);
			intent.putExtra(Intent.EXTRA_STREAM, fileUri);
			// The MIME type comes from the file name's extension: photo.png gives png and so
			// image/png, while a missing or unknown extension falls back to image/jpeg.
			String ext = MimeTypeMap.getFileExtensionFromUrl(file.getName());
			String type = null;
			if (!"".equals(ext)) {
				type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
			}

			if (type == null) {
				type = "image/jpeg";
			}
			// The smsto URI stays the data, now paired with the image type.
			intent.setDataAndType(uri, type);
		}
		Activity currentActivity = getCurrentActivity();
		if (currentActivity != null) {
			currentActivity.startActivity(intent);
		}
	}
}
