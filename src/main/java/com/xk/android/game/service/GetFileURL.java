/*
 * Background service that downloads update info text from a fixed URL, parses it into an ApkInfo
 * and broadcasts it inside this package. A failed download or bad JSON is reported as a failure
 * broadcast instead, so each handled message yields one result before the service stops itself for
 * that start id.
 */
package com.xk.android.game.service;

import android.content.Intent;
import android.os.Message;

import com.xk.android.base.service.BaseService;
import com.xk.android.game.model.ApkInfo;
import com.xk.android.game.parser.ApkInfoParser;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.xml.sax.SAXException;

/**
 * Dropboxから更新情報をとってくるサービス
 *
 */
public class GetFileURL extends BaseService {
	
	@Override
	public void onHandleMessage(Message msg) {
		
		String apkInfoText = null;
		
		// Dropboxから更新情報の取得を試みる
		try {
			// Any of these failures leaves apkInfoText null, which routes to the failure broadcast
			// below.
			apkInfoText = TextFetcher.fetchText("https://www.dropbox.com/s/jn16glls2o99thy/lmhb_version.txt?dl=1", null);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
		
		if (apkInfoText != null) {
			// パースを試みる
			ApkInfoParser infoParser = new ApkInfoParser();
			try {
				ApkInfo apkInfo = infoParser.parseApkInfo(apkInfoText);
				// 更新情報をブロードキャストで通知
				Intent broadcasting = new Intent("vn.gmo.htcgame");
				broadcasting.setPackage(getPackageName());
				// Result code 0 means success and carries the parsed ApkInfo as a Parcelable
				// extra; its enabled flag is false, so receivers must enable it before isAvailable
				// can return true.
				broadcasting.putExtra("vn.gmo.htcgame.INTENT_RESULT_UPDATE", 0);
				broadcasting.putExtra("bundle.apk.info", apkInfo);
				sendBroadcast(broadcasting);
			} catch (JSONException e) {
				e.printStackTrace();
				broadcastUpdateFailure();
			}
		} else {
			broadcastUpdateFailure();
		}
		
		// サービスを止める
		stopSelf(msg.arg1);
	}
	
	/**
	 * Result code 1 carries no "bundle.apk.info" extra, so receivers must not expect one here.
	 */
	private void broadcastUpdateFailure() {
		
		// 更新情報の取得失敗をブロードキャストで通知
		Intent broadcasting = new Intent("vn.gmo.htcgame");
		broadcasting.setPackage(getPackageName());
		broadcasting.putExtra("vn.gmo.htcgame.INTENT_RESULT_UPDATE", 1);
		sendBroadcast(broadcasting);
		
	}
	
}
