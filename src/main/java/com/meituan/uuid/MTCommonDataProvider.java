/*
 * Serves one shared identifier string through a content provider whose authority is the host
 * package name plus ".UUIDprovider". The value is kept in a private SharedPreferences file, in a
 * value-and-checksum file pair under external storage named by a derived device id, and in peer
 * apps that carry the same provider. query picks a source by URI path: the plain read paths answer
 * only from preferences, while the delegate path falls back in turn to peer providers, the
 * external-storage pair and a registration POST. update writes a given value either to this app
 * alone or to every store. onCreate must run before query or update, since it fills the shared
 * matcher and the preferences field.
 */
package com.meituan.uuid;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MTCommonDataProvider extends ContentProvider {

	/**
	 * Suffix added to a package name to form the authority; getUri, onCreate and PackageHelper's
	 * provider check all depend on this exact text.
	 */
	private static final String AUTHORITY = ".UUIDprovider";
	/**
	 * Static, so one matcher is shared by every instance; it holds no routes until onCreate adds
	 * them, and anything unmatched returns NO_MATCH, which query and update turn into
	 * IllegalArgumentException.
	 */
	private static final UriMatcher mUriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);
	/**
	 * Route codes used both by the matcher and by getUri; TYPE_SAVE_UUID is registered as "save"
	 * but has no case in query or update, so a match on it throws like an unknown URI.
	 */
	public static final int TYPE_GET_UUID = 0;
	public static final int TYPE_QUERY_UUID = 1;
	public static final int TYPE_SAVE_UUID = 2;
	public static final int TYPE_SAVE_UUID_TOSELF = 3;
	public static final int TYPE_SAVE_UUID_TOALL = 4;
	public static final int TYPE_REGISTER_UUID = 5;
	public static final int TYPE_GET_UUID_NEW = 6;
	public static final int TYPE_UUID_DELEGATE = 10;
	/**
	 * File name prefixes for the value and its MD5 checksum; the same device id is appended to
	 * both, so the pair shares a suffix.
	 */
	private static final String UUID_SDCARD_PATH = ".mtuuid_";
	private static final String UUID_PP_SDCARD_PATH = ".mtuuidpp_";
	/**
	 * Endpoint that registerFromServer posts its form to.
	 */
	private static final String REGISTER_URL = "https://api.uuid-service.example/uuid/v2/register";
	private static final String SCHEME = "content://";
	private static final String SHARE_FILE_NAME = "share_uuid";
	private static final String SHARE_KEY = "uuid";
	/**
	 * Set in onCreate; every query and update route reads or writes the value under SHARE_KEY
	 * here.
	 */
	private SharedPreferences preferences;

	public MTCommonDataProvider() {
	}

	public static final Uri getUri(String pkgname, int type) {
		StringBuilder urlBuilder = new StringBuilder(SCHEME);
		urlBuilder.append(pkgname).append(AUTHORITY).append("/");
		switch (type) {
		case TYPE_GET_UUID:
			urlBuilder.append("uuid");
			break;
		case TYPE_QUERY_UUID:
			urlBuilder.append("query");
			break;
		case TYPE_SAVE_UUID:
			urlBuilder.append("save");
			break;
		case TYPE_SAVE_UUID_TOSELF:
			urlBuilder.append("saveself");
			break;
		case TYPE_SAVE_UUID_TOALL:
			urlBuilder.append("saveall");
			break;
		case TYPE_GET_UUID_NEW:
			urlBuilder.append("uuid_new");
			break;
		case TYPE_UUID_DELEGATE:
			urlBuilder.append("delegate");
			break;
		default:
			urlBuilder.append("query");
			break;
		}
		return Uri.parse(urlBuilder.toString());
	}

	@Override
	public boolean onCreate() {
		// Opened first so later query and update calls find the field set.
		preferences = getContext().getSharedPreferences(SHARE_FILE_NAME,
				Context.MODE_PRIVATE);
		String pkgName = getContext().getPackageName();
		// Routes are added under this app's own package, so only URIs that getUri built with this
		// package name match.
		mUriMatcher.addURI(pkgName + AUTHORITY, "uuid_new", TYPE_GET_UUID_NEW);
		mUriMatcher.addURI(pkgName + AUTHORITY, "uuid", TYPE_GET_UUID);
		mUriMatcher.addURI(pkgName + AUTHORITY, "query", TYPE_QUERY_UUID);
		mUriMatcher.addURI(pkgName + AUTHORITY, "save", TYPE_SAVE_UUID);
		mUriMatcher.addURI(pkgName + AUTHORITY, "saveself",	TYPE_SAVE_UUID_TOSELF);
		mUriMatcher.addURI(pkgName + AUTHORITY, "saveall", TYPE_SAVE_UUID_TOALL);
		mUriMatcher.addURI(pkgName + AUTHORITY, "register", TYPE_REGISTER_UUID);
		mUriMatcher.addURI(pkgName + AUTHORITY, "delegate", TYPE_UUID_DELEGATE);
		return true;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		switch (mUriMatcher.match(uri)) {
		// The three read routes share one branch: they answer from preferences alone and return
		// null when nothing is stored, never asking peers or the network.
		case TYPE_GET_UUID_NEW:
		case TYPE_GET_UUID:
		case TYPE_QUERY_UUID:
			String uuidInPref = preferences.getString(SHARE_KEY, null);
			if (!TextUtils.isEmpty(uuidInPref)) {
				GetUUID manager = GetUUID.getInstance();
				// The GetUUID flag limits the external-storage check to once per setting of that
				// flag instead of every query; it is cleared right after the check.
				if(manager.isNeedVerifyUuidInSdcard) {
					verifyUuidInSdcard(uuidInPref);
					manager.isNeedVerifyUuidInSdcard = false;
				}
				return createCursor(uuidInPref);
			}
			break;
		// Resolution order is own preferences, peers by descending priority, external storage,
		// then the server; each value found is copied into preferences so the next call stops at
		// the first step.
		case TYPE_UUID_DELEGATE://这种情况下别人向我 来取
			uuidInPref = preferences.getString(SHARE_KEY, null);
			if(!TextUtils.isEmpty(uuidInPref)){
				return createCursor(uuidInPref);
			}
			List<String> lstPName = PackageHelper.getPackageNameList(getContext());
			// The sorter keeps only packages that declare uuid_priority metadata, so peers without
			// it are never asked.
			List<String> lstPrior = PackageHelper.sortPackagesByPriority(getContext(), lstPName);
			//remove myself
			String myPkgName = getContext().getPackageName();
			// Dropping this app's own package keeps the provider from querying itself through the
			// resolver.
			lstPrior.remove(myPkgName);
			//从其他app端获取
			for(String pn : lstPrior){
				// Asks the peer's "query" route, which answers only from that peer's preferences,
				// so this does not start another delegate chain on the peer.
				String uuidFromOther = getFromOtherApp(pn);
				if(!TextUtils.isEmpty(uuidFromOther)){
					saveToPreference(uuidFromOther);
					return createCursor(uuidFromOther);
				}
			}
			//从sdcard端获取
			String uuidFromSdcard = getFromSdcard();
			if(!TextUtils.isEmpty(uuidFromSdcard)){
				saveToPreference(uuidFromSdcard);
				return createCursor(uuidFromSdcard);
			}
			String uuidFromServer = registerFromServer();
			if(!TextUtils.isEmpty(uuidFromServer)){
				saveToPreference(uuidFromServer);
				// Only the server branch also writes the external-storage pair.
				saveToSdcard(uuidFromServer);
				return createCursor(uuidFromServer);
			}
			break;
		// Registers anew even if a value is already stored, overwriting preferences and the
		// external-storage pair.
		case TYPE_REGISTER_UUID:
			String result = registerFromServer();
			if(!TextUtils.isEmpty(result)){
				
				saveToPreference(result);
				saveToSdcard(result);
				return createCursor(result);
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		// Reached when a route found nothing; callers get null rather than an empty cursor.
		return null;
	}

	/**
	 * Rewrites the storage pair whenever it is missing, fails its checksum (getFromSdcard then
	 * returns null) or holds another value, so the preferences value prevails.
	 */
	private void verifyUuidInSdcard(String uuidInPref) {
		String uuidInSdcard = getFromSdcard();
		if (!TextUtils.equals(uuidInPref, uuidInSdcard)) {
			saveToSdcard(uuidInPref);
		}
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// data cannot be inserted through this provider
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		// ContentValues.getAsString returns null when SHARE_KEY is absent, and that null is stored
		// as given.
		int res = 0;
		switch(mUriMatcher.match(uri)){
		case TYPE_SAVE_UUID_TOSELF:
			String uuidTomSelf = values.getAsString(SHARE_KEY);
			saveToPreference(uuidTomSelf);
			res = 1;
			break;
		case TYPE_SAVE_UUID_TOALL:
			String uuidToAll = values.getAsString(SHARE_KEY);
			saveToAll(uuidToAll);
			res = 1;
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		return res;
	}

	/**
	 * Writes locally first, so this app keeps the value even if reaching peers fails; peers are
	 * sent the "saveself" route, so they store it without fanning out again.
	 */
	private void saveToAll(String uuidToAll) {
		// save to preference
		saveToPreference(uuidToAll);
		saveToSdcard(uuidToAll);
		try {
			// save to other app
			List<String> lstPName = PackageHelper
					.getPackageNameList(getContext());
			// The list can contain this app itself, since it matches its own signature and
			// provider, in which case it also receives a saveself through the resolver.
			for (String pn : lstPName) {
				saveToOtherApp(pn, uuidToAll);
			}
		} catch (Exception e) {
			Log.d("UUID", e.getMessage(), e);
		}
	}

	private void saveToPreference(String uuidToAll) {
		// apply persists asynchronously, but the next getString on this object already sees the
		// new value.
		preferences.edit().putString(SHARE_KEY, uuidToAll).apply();
	}

	private void saveToOtherApp(String pkgName, String uuidToAll) {
		ContentValues cvs = new ContentValues();
		cvs.put(SHARE_KEY, uuidToAll);
		getContext()
				.getContentResolver()
				.update(MTCommonDataProvider.getUri(pkgName,
						MTCommonDataProvider.TYPE_SAVE_UUID_TOSELF), cvs, null,
						null);
	}

	/**
	 * One column named "uuid" and one row; getFromOtherApp reads column 0 of such a cursor.
	 */
	private static Cursor createCursor(String result) {
		final String MATRIX_COLUMNS[] = { SHARE_KEY };
		MatrixCursor cursor = new MatrixCursor(MATRIX_COLUMNS);
		cursor.addRow(new Object[] { result });
		return cursor;
	}

	/**
	 * Writes the value and its MD5 hex side by side; getFromSdcard accepts the value only when
	 * both agree, so an edited or half-written value is rejected.
	 */
	private void saveToSdcard(String uuid) {
		if (PackageManager.PERMISSION_GRANTED == ContextCompat
				.checkSelfPermission(getContext(),
						Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			File path = new File(Environment.getExternalStorageDirectory(),
					"Android");
			// The mkdirs result is not checked; if the directory is missing, writeFile logs the
			// IOException.
			path.mkdirs();
			// The read side derives the same id to find the same names; if deviceId changes, for
			// example once READ_PHONE_STATE is granted, earlier files are no longer found.
			String devId = deviceId(getContext());
			File file = new File(path, UUID_SDCARD_PATH + devId);
			writeFile(file, uuid);
			File ppfile = new File(path, UUID_PP_SDCARD_PATH + devId);
			writeFile(ppfile, TomDigest.getStringMd5(uuid));
		}
	}

	private String getFromSdcard() {
		if (PackageManager.PERMISSION_GRANTED == ContextCompat
				.checkSelfPermission(getContext(),
						Manifest.permission.READ_EXTERNAL_STORAGE)) {
			File path = new File(Environment.getExternalStorageDirectory(),
					"Android");
			String devId = deviceId(getContext());
			File file = new File(path, UUID_SDCARD_PATH + devId);
			// readFile appends '\n' after every line, so both values are trimmed before comparing
			// and returning.
			String uuidValue = readFile(file);
			File ppfile = new File(path, UUID_PP_SDCARD_PATH + devId);
			String uuidPPValue = readFile(ppfile);
			// Null results when either file is missing or unreadable, or the checksum differs.
			if (uuidValue != null && uuidPPValue != null
					&& uuidPPValue.trim().equals(TomDigest.getStringMd5(uuidValue.trim()))) {
				return uuidValue.trim();
			}
		}
		return null;
	}

	/**
	 * Any exception from an absent or refusing peer provider is logged and yields null, so the
	 * delegate loop moves on to the next peer.
	 */
	private String getFromOtherApp(String tmpPkgName) {
		String resultUUID = null;
		try {
			Uri uri = MTCommonDataProvider.getUri(tmpPkgName,
					MTCommonDataProvider.TYPE_QUERY_UUID);
			Cursor cursor = getContext().getContentResolver().query(uri, null,
					null, null, null);
			if (null != cursor && cursor.moveToFirst()) {
				resultUUID = cursor.getString(0);
			}
			if (null != cursor) {
				cursor.close();
			}
		} catch (Exception e) {
			Log.d("UUID", e.getMessage(), e);
		}
		return resultUUID;
	}

	/**
	 * Returns the whole content with each line ending in '\n', or null on any failure; an empty
	 * file gives "".
	 */
	private static String readFile(File file) {
		BufferedReader reader = null;
		String result = null;
		try {
			StringBuilder builder = new StringBuilder();
			reader = new BufferedReader(new FileReader(file));
			for (String line; (line = reader.readLine()) != null;) {
				builder.append(line).append('\n');
			}
			result = builder.toString();
		} catch (Exception e) {
			Log.d("UUID", e.getMessage(), e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
		return result;
	}

	/**
	 * FileWriter truncates an existing file, so each write replaces the old content.
	 */
	private static void writeFile(File file, String data) {
		FileWriter writer = null;
		try {
			writer = new FileWriter(file);
			writer.write(data);
		} catch (IOException e) {
			Log.d("UUID", e.getMessage(), e);
		} finally {
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (IOException ignored) {
				// ignored
			}
		}
	}

	/**
	 * Returns the trimmed IMEI when READ_PHONE_STATE is granted and it is non-empty. Otherwise it
	 * hashes the concatenation of IMEI, build digits, ANDROID_ID, Wi-Fi MAC and Bluetooth MAC,
	 * where the nulls join in as the text "null". It returns the upper-case hex cut to 15
	 * characters, and any Throwable gives "DeviceId0".
	 */
	private static String deviceId(Context contxt) {
		String androidIMEI = null, androidUniqueID = null, androidDevIDShort = null, androidDevId = null, androidBTMac = null, androidWLanMac = null;
		try {
			if (PackageManager.PERMISSION_GRANTED == ContextCompat
					.checkSelfPermission(contxt,
							Manifest.permission.READ_PHONE_STATE)) {
				TelephonyManager TelephonyMgr = (TelephonyManager) contxt
						.getSystemService(Context.TELEPHONY_SERVICE);
				if (TelephonyMgr != null) {
					androidIMEI = TelephonyMgr.getDeviceId();
					if (!TextUtils.isEmpty(androidIMEI)) {
						return androidIMEI.trim();
					}
				}
			}
			// the IMEI is not part of the fallback id
			androidIMEI = null;
			// Each field adds its length modulo 10 as one digit; for example a BRAND of six
			// characters adds "6".
			androidDevIDShort = "35"
					+ (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10)
					+ (Build.CPU_ABI.length() % 10)
					+ (Build.DEVICE.length() % 10)
					+ (Build.DISPLAY.length() % 10)
					+ (Build.HOST.length() % 10) + (Build.ID.length() % 10)
					+ (Build.MANUFACTURER.length() % 10)
					+ (Build.MODEL.length() % 10)
					+ (Build.PRODUCT.length() % 10)
					+ (Build.TAGS.length() % 10) + (Build.TYPE.length() % 10)
					+ (Build.USER.length() % 10); // 13 digits
			androidUniqueID = Settings.Secure.getString(
					contxt.getContentResolver(), Settings.Secure.ANDROID_ID);
			WifiManager wm = (WifiManager) contxt
					.getSystemService(Context.WIFI_SERVICE);
			if (wm != null) {
				try {
					androidWLanMac = wm.getConnectionInfo().getMacAddress();
				} catch (Exception ex) {
					Log.d("UUID", ex.getMessage(), ex);
				}
			}
			String myDevIdLong = "" + androidIMEI + androidDevIDShort
					+ androidUniqueID + androidWLanMac + androidBTMac;
			MessageDigest messageDigest = null;
			try {
				messageDigest = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException ex) {
				Log.d("UUID", ex.getMessage(), ex);
			}
			// The byte count passed is length() in chars, which equals the byte length only for
			// single-byte text.
			messageDigest.update(myDevIdLong.getBytes(), 0, myDevIdLong
					.length());
			byte[] dataMD5 = messageDigest.digest();
			androidDevId = "";
			int length = dataMD5.length;
			// Pads each byte to two hex digits, so 0x0A becomes "0a"; 16 bytes give 32 characters
			// before the cut to 15.
			for (int i = 0; i < length; i++) {
				int v = dataMD5[i] & 0xFF;
				if (v <= 0xF) {
					androidDevId += "0";
				}
				androidDevId += Integer.toHexString(v);
			}
			androidDevId = androidDevId.toUpperCase();
			if (androidDevId.length() > 15) {
				androidDevId = androidDevId.substring(0, 15);
			}
			return androidDevId.trim();
		} catch (Throwable t) {
			Log.d("UUID", t.getMessage(), t);
			return "DeviceId0";
		}
	}

	/**
	 * Posts device fields plus any extra pairs from GetUUID's paramsProvider, which are appended,
	 * so duplicate keys are sent twice rather than replaced. Any network or parse failure is
	 * logged and returns null.
	 */
	private String registerFromServer() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("devid", deviceId(getContext())));
		params.add(new BasicNameValuePair("ctype", "android"));
		params.add(new BasicNameValuePair("android_id", Settings.Secure
				.getString(getContext().getContentResolver(),
						Settings.Secure.ANDROID_ID)));
		params.add(new BasicNameValuePair("serial_number", Build.SERIAL));
		params.add(new BasicNameValuePair("brand", Build.BRAND));
		params.add(new BasicNameValuePair("model", Build.MODEL));

		GetUUID manager = GetUUID.getInstance();
		if (manager.paramsProvider != null) {
			Map<String, String> additionParams = manager.paramsProvider.get();
			if (additionParams != null) {
				for (Map.Entry<String, String> entry : additionParams.entrySet()) {
					params.add(new BasicNameValuePair(entry.getKey(), entry
							.getValue()));
				}
			}
		}
		String uuid = null;
		try {
			HttpPost post = new HttpPost(REGISTER_URL);
			HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
			post.setEntity(entity);
			// Uses the HTTP client held by the GetUUID singleton; the handler below turns the
			// response into the value.
			uuid = manager.client.execute(post, UUID_RESPONSE_HANDLER);
		} catch (Exception e) {
			Log.d("UUID", e.getMessage(), e);
		}
		return uuid;
	}

	/**
	 * Returns null for a non-200 status or a missing body; optString gives "" when "uuid" is
	 * absent, which callers treat as empty. Malformed JSON becomes an IOException caught in
	 * registerFromServer.
	 */
	private static final ResponseHandler<String> UUID_RESPONSE_HANDLER = new ResponseHandler<String>() {

		@Override
		public String handleResponse(HttpResponse response)
				throws ClientProtocolException, IOException {
			String result = null;
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == 200 && response.getEntity() != null) {
				String resultContent = EntityUtils.toString(response
						.getEntity());
				JSONObject obj;
				try {
					obj = new JSONObject(resultContent);
					result = obj.optString("uuid");
				} catch (JSONException e) {
					throw new IOException(e);
				}
			}
			return result;
		}
	};

}
