/*
 * Background service that fetches a policy text from a fixed URL, reads its "policy" number and
 * broadcasts it to this app's package only. A failed fetch or bad JSON still produces a broadcast,
 * with policy 0, so each handled message yields one policy result before the service stops itself
 * for that start id.
 */
package com.xk.android.game.service;

import android.content.Intent;
import android.os.Message;

import com.xk.android.base.service.BaseService;
import com.xk.android.game.parser.ApkInfoParser;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.xml.sax.SAXException;

/**
 * アプリのポリシーチェックをするサービス
 *
 */
public class CheckAppPolicy extends BaseService {
	
	@Override
	public void onHandleMessage(Message msg) {
		
		String policyInfo = null;
		
		// Dropboxからポリシー情報の取得を試みる
		try {
			// Any of these failures leaves policyInfo null, which routes to the default broadcast
			// below.
			policyInfo = TextFetcher.fetchText("https://www.dropbox.com/s/btwhaxzn01b2hph/lmhb_policy.txt?dl=1", null);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
		
		if (policyInfo != null) {
			// パースを試みる
			ApkInfoParser infoParser = new ApkInfoParser();
			try {
				// ポリシを設定
				int policy = infoParser.parsePolicy(policyInfo);
				// ポリシーをブロードキャストで通知（1以外は0とする）
				Intent broadcasting = new Intent("vn.gmo.htcgame");
				broadcasting.setPackage(getPackageName());
				// Result code 2 marks a policy result, distinct from the codes 0 and 1 that
				// GetFileURL sends on the same action.
				broadcasting.putExtra("vn.gmo.htcgame.INTENT_RESULT_UPDATE", 2);
				// Collapses the value to 0 or 1: a policy of 1 stays 1, while 2 or -1 become 0.
				broadcasting.putExtra("bundle.policy", policy==1 
						    ? 1 
						  : 0);
				sendBroadcast(broadcasting);
			} catch (JSONException e) {
				e.printStackTrace();
				broadcastDefaultPolicy();
			}
		} else {
			broadcastDefaultPolicy();
		}
		
		// サービスを止める
		stopSelf(msg.arg1);
	}
	
	/**
	 * Same broadcast as the success path but with the policy fixed at 0, used for both fetch and
	 * parse failures.
	 */
	private void broadcastDefaultPolicy() {
		
		// デフォルトで0を入れる
		// ポリシーをブロードキャストで通知
		Intent broadcasting = new Intent("vn.gmo.htcgame");
		broadcasting.setPackage(getPackageName());
		broadcasting.putExtra("vn.gmo.htcgame.INTENT_RESULT_UPDATE", 2);
		broadcasting.putExtra("bundle.policy", 0);
		sendBroadcast(broadcasting);
		
	}
	
}
