/*
 * Finds sibling apps that can exchange the identifier: installed packages whose signing set equals
 * this app's and that declare a provider authority containing their package name plus
 * ".UUIDprovider". getPackageNameList does the scan using getSignature and isSignaturesSame.
 * sortPackagesByPriority then orders such a list by a "uuid_priority" metadata float, highest
 * first, dropping packages without that key. Errors are logged and yield shorter or empty lists.
 */
package com.meituan.uuid;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class PackageHelper {

	private static final String UUID_PRIORITY = "uuid_priority";

	static List<String> sortPackagesByPriority(Context context,
			List<String> lstPName) {
		List<String> resLst = new ArrayList<String>();
		if (null != lstPName && lstPName.size() > 0) {
			List<Pair<String, Float>> tmpLstPair = new ArrayList<Pair<String, Float>>();
			// The catch wraps both loop and sort, and results are copied only after sorting, so
			// one unknown package name returns an empty list.
			try {
				PackageManager pm = context.getPackageManager();
				for (String pn : lstPName) {
					Bundle metaInf = pm.getApplicationInfo(pn,
							PackageManager.GET_META_DATA).metaData;
					if (null != metaInf && metaInf.containsKey(UUID_PRIORITY)) {
						Float priority = metaInf.getFloat(UUID_PRIORITY);
						tmpLstPair.add(new Pair<String, Float>(pn, priority));
					}
				}
				Collections.sort(tmpLstPair,
						new Comparator<Pair<String, Float>>() {

							@Override
							public int compare(Pair<String, Float> lhs,
									Pair<String, Float> rhs) {
								// rhs against lhs gives descending order: priorities 1.0, 3.5, 2.0
								// become 3.5, 2.0, 1.0; Collections.sort is stable, so equal
								// priorities keep input order.
								return rhs.second.compareTo(lhs.second);
							}
						});
				for(Pair<String, Float> pair : tmpLstPair){
					resLst.add(pair.first);
				}
			} catch (Exception e) {
				Log.d("UUID", e.getMessage(), e);
			}
		}

		return resLst;
	}

	/**
	 * Compares as sets, so order and duplicates are ignored; null on either side counts as
	 * different, which excludes packages whose signatures cannot be read.
	 */
	static boolean isSignaturesSame(Signature[] s1, Signature[] s2) {
		if (s1 == null || s2 == null)
			return false;
		Set<Signature> set1 = new HashSet<Signature>();
		for (Signature sig : s1) {
			set1.add(sig);
		}
		Set<Signature> set2 = new HashSet<Signature>();
		for (Signature sig : s2) {
			set2.add(sig);
		}
		return set1.equals(set2);
	}

	/**
	 * Lists installed packages signed like this app that declare a UUID
	 * provider.
	 * 
	 * @param context
	 * @return
	 */
	static List<String> getPackageNameList(Context context) {
		List<String> lstPkgName = new ArrayList<String>();
		try {
			PackageManager pm = context.getPackageManager();
			List<PackageInfo> packageinfos = pm.getInstalledPackages(0);
			// If this app's own signatures cannot be read, mySigs is null and no package
			// qualifies.
			Signature[] mySigs = getSignature(pm, context.getPackageName());
			for (PackageInfo packageinfo : packageinfos) {
				String pname = packageinfo.packageName;
				Signature[] sigs = getSignature(pm, pname);
				if (isSignaturesSame(mySigs, sigs)) {
					PackageInfo piProvider = pm.getPackageInfo(pname,
							PackageManager.GET_PROVIDERS);
					if (isUUIDProviderExist(piProvider, pname)) {
						lstPkgName.add(pname);
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return lstPkgName;
	}

	private static boolean isUUIDProviderExist(PackageInfo packageInfo,
			String pkgName) {
		if (null != packageInfo) {
			ProviderInfo[] providers = packageInfo.providers;
			if (null != providers) {
				for (ProviderInfo provider : providers) {
					// Uses contains rather than equals, so an authority with extra text, such as
					// several authorities joined by ';', still matches.
					if (!TextUtils.isEmpty(provider.authority)
							&& provider.authority.contains(pkgName
									+ ".UUIDprovider")) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Returns null when the package is not found.
	 */
	static Signature[] getSignature(PackageManager pm, String packname) {
		PackageInfo packageInfo;
		Signature[] signatures = null;
		try {
			packageInfo = pm.getPackageInfo(packname,
					PackageManager.GET_SIGNATURES);
			signatures = packageInfo.signatures;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return signatures;
	}

}
