/*
 * Turns fetched JSON text into either an ApkInfo or an integer policy value; a missing key or a
 * value of the wrong type makes org.json throw JSONException, which the calling services catch.
 */
package com.xk.android.game.parser;

import com.xk.android.game.model.ApkInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dropboxに上がっている更新情報を解析するクラス
 *
 */
public class ApkInfoParser {
	
	/**
	 * All four keys version_code, size, download_url and download_url2 are required; the result
	 * starts disabled like any constructed ApkInfo.
	 */
	public ApkInfo parseApkInfo(String info) throws JSONException {
		// JSONオブジェクトとして取得
		JSONObject json = new JSONObject(info);
		// 項目を取り出してオブジェクト化
		ApkInfo apkInfo = new ApkInfo(
				json.getInt("version_code"),
				json.getLong("size"),
				json.getString("download_url"),
				json.getString("download_url2"));
		return apkInfo;
	}
	
	public int parsePolicy(String info) throws JSONException {
		JSONObject json = new JSONObject(info);
		return json.getInt("policy");
	}
	
}
