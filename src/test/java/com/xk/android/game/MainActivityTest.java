package com.xk.android.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;

import com.xk.android.game.cache.ApkInfoCache;
import com.xk.android.game.model.ApkInfo;
import com.xk.android.game.service.CheckAppPolicy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

import vn.gmo.htcgame.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private MainActivity launch() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private Intent nextStartedService() {
		return shadowOf(app).getNextStartedService();
	}

	private AlertDialog dialogShowing(int messageResId) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(app.getString(messageResId), shadowOf(dialog).getMessage().toString());
		return dialog;
	}

	private void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void launchShowsTheScreenAndStartsThePolicyCheck() {
		MainActivity activity = launch();
		assertEquals(View.GONE, activity.findViewById(R.id.loading_view).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.checking_version).getVisibility());
		assertEquals(CheckAppPolicy.class.getName(), nextStartedService().getComponent().getClassName());
	}

	@Test
	public void noNetworkOffersTheWirelessSettingsOrExit() {
		ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
		NetworkInfo network = manager.getActiveNetworkInfo();
		shadowOf(manager).setActiveNetworkInfo(null);
		MainActivity activity = launch();
		assertEquals(null, nextStartedService());
		AlertDialog dialog = dialogShowing(R.string.network_not_available);

		click(dialog, AlertDialog.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, settings.intent.getAction());
		assertEquals(100, settings.requestCode);
		shadowOf(manager).setActiveNetworkInfo(network);
		shadowOf(activity).receiveResult(settings.intent, 0, null);
		assertEquals(CheckAppPolicy.class.getName(), nextStartedService().getComponent().getClassName());

		click(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backKeyWhenNotDownloadingFinishes() {
		MainActivity activity = launch();
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void apkInfoCacheReadsThePreferencesDisabled() {
		MainActivity activity = launch();
		activity.getSharedPreferences("vn.gmo.htcgame.prf", 0).edit()
				.putInt("version", 7).putLong("size", 42).putString("downloadurl2", "https://host/b").commit();
		ApkInfo info = ApkInfoCache.getInstance().loadApkInfo(activity);
		assertEquals(7, info.getVersionCode());
		assertEquals(42, info.getSize());
		assertEquals("", info.getDownloadUrl());
		assertEquals("https://host/b", info.getDownloadUrl2());
		assertFalse(info.isAvailable());
		info.setEnabled(true);
		assertTrue(info.isAvailable());
	}

}
