/*
 * Reads previously saved app update info from a SharedPreferences file named after the package
 * name plus ".prf", through a lazily created singleton; the file name is computed once and kept in
 * a static field shared by every call.
 */
package com.xk.android.game.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.xk.android.base.util.StringUtils;
import com.xk.android.base.ac.ActivityUtils;
import com.xk.android.game.model.ApkInfo;

/**
 * 保存済みのアプリ更新情報を読み込むクラス
 *
 */
public class ApkInfoCache {
	
	/**
	 * Set on the first loadApkInfo call and reused afterwards, so a later call with a different
	 * Context still reads the first file name.
	 */
	private static String prefsName;
	
	private static ApkInfoCache instance;
	
	public static ApkInfoCache getInstance() {
		
		if (instance == null) {
			instance = new ApkInfoCache();
		}
		return instance;
		
	}
	
	private void initPrefsName(Context context) {
		
		// プレファレンス名が未設定なら設定する
		if (StringUtils.isEmpty(ApkInfoCache.prefsName)) {
			ApkInfoCache.prefsName = new StringBuilder()
					        .append(ActivityUtils.getPackageName(context))
			                .append(".prf")
			                .toString();
		}
		
	}
	
	/**
	 * Missing keys fall back to version 0, size 0 and empty URLs, and the returned ApkInfo is
	 * always disabled, so isAvailable stays false until setEnabled(true).
	 */
	public ApkInfo loadApkInfo(Context context) {
		
		// プレファレンス名の設定
		initPrefsName(context);
		
		// SharedPreferencesの取得
		SharedPreferences pref = context.getSharedPreferences(ApkInfoCache.prefsName,
				Context.MODE_PRIVATE);
		// 設定情報の取得
		return new ApkInfo(
				pref.getInt("version", 0),
				pref.getLong("size", 0),
				pref.getString("downloadurl", ""),
				pref.getString("downloadurl2", ""));
		
	}
	
}
