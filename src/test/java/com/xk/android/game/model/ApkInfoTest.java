/*
 * Checks the two ways an ApkInfo is built in these tests. ApkInfoParser must throw JSONException
 * for update info that lacks version_code, size, download_url or download_url2, or whose size is
 * not a number. A Parcel round trip must keep all four values and the enabled flag that
 * isAvailable reports.
 */
package com.xk.android.game.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Parcel;

import com.xk.android.game.parser.ApkInfoParser;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApkInfoTest {

	@Test
	public void parserNeedsAllFourKeysWithTheirTypes() throws Exception {
		String[] keys = { "version_code", "size", "download_url", "download_url2" };
		for (String key : keys) {
			JSONObject json = new JSONObject("{\"version_code\":3,\"size\":99,\"download_url\":\"a\",\"download_url2\":\"b\"}");
			// Each pass starts from valid JSON and drops one key, giving four texts that must
			// fail.
			json.remove(key);
			assertParseFails(json.toString());
		}
		assertParseFails("{\"version_code\":3,\"size\":\"big\",\"download_url\":\"a\",\"download_url2\":\"b\"}");
	}

	private void assertParseFails(String text) {
		try {
			new ApkInfoParser().parseApkInfo(text);
			// fail runs only if parsing returned normally. Its AssertionError is not a
			// JSONException, so the catch lets it through.
			fail(text);
		} catch (JSONException expected) {
		}
	}

	@Test
	public void parcelKeepsTheInfoAndItsEnabledFlag() {
		for (boolean enabled : new boolean[] { true, false }) {
			ApkInfo info = new ApkInfo(3, 99, "", "https://host/b");
			info.setEnabled(enabled);
			Parcel parcel = Parcel.obtain();
			info.writeToParcel(parcel, 0);
			// Rewinds the parcel so createFromParcel reads from the start what writeToParcel
			// wrote.
			parcel.setDataPosition(0);
			ApkInfo copy = ApkInfo.CREATOR.createFromParcel(parcel);
			assertEquals(3, copy.getVersionCode());
			assertEquals(99, copy.getSize());
			assertEquals("", copy.getDownloadUrl());
			assertEquals("https://host/b", copy.getDownloadUrl2());
			assertEquals(enabled, copy.isAvailable());
		}
	}

}
