/*
 * Turns a string into the lower-case, 32-character hex MD5 of its UTF-8 bytes, used as the
 * checksum of the stored identifier. Null or empty input returns "", not a digest, and null comes
 * back only if MD5 or UTF-8 is unavailable.
 */
package com.meituan.uuid;

import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class TomDigest {
	
	public static String getStringMd5(String orignalStr){
		if(TextUtils.isEmpty(orignalStr)){
			return "";
		}
		MessageDigest md5;
		try {
			md5 = MessageDigest.getInstance("MD5");
			byte[] mdBytes = md5.digest(orignalStr.getBytes("UTF-8"));
			StringBuilder sbHexVal = new StringBuilder(mdBytes.length * 2);
			for(byte hex : mdBytes){
				// Pads bytes below 0x10 with a leading zero, so every byte adds exactly two
				// characters.
				if((hex & 0xFF) < 0x10){ // 0x0 -- 0xF
					sbHexVal.append("0");
				}
				sbHexVal.append(Integer.toHexString(hex & 0xFF));
			}
			return sbHexVal.toString();
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			Log.d("UUID", e.getMessage(), e);
		}
		return null;
	}
}
