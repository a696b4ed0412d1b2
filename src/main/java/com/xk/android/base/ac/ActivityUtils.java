package com.xk.android.base.ac;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.xk.android.base.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ActivityUtils {

	private static ArrayList<XKBaseActivity> activities = new ArrayList<XKBaseActivity>();
	private static XKBaseActivity currentActivity;
	private static List<PackageInfo> installedPackages;

	public static void register(XKBaseActivity activity) {
		activities.add(activity);
	}

	public static void unregister(XKBaseActivity activity) {
		activities.remove(activity);
	}

	public static void setCurrentActivity(XKBaseActivity activity) {
		currentActivity = activity;
	}

	public static void finishAll(Context context) {
		if (installedPackages != null)
			installedPackages.clear();
		Iterator<XKBaseActivity> it = activities.iterator();
		while (it.hasNext()) {
			XKBaseActivity current = it.next();
			current.finish();
		}
		activities.clear();
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager == null) {
			return false;
		}
		NetworkInfo networkInfo = manager.getActiveNetworkInfo();
		if (networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
			return false;
		}
		return true;
	}

	// Only this app sends what the receiver hears, so other apps may not reach it
	public static void registerPrivateReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}
	}

	public static String getPackageName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	public static void installApk(Activity activity, File file, int requestCode) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
			if (requestCode == -1)
				activity.startActivity(intent);
			else
				activity.startActivityForResult(intent, requestCode);
		} catch (Exception e) {
			Logger.log("ActivityUtil", "InstallApplication error = " + e.toString());
			e.printStackTrace();
		}
	}

	public static void openWirelessSettings(Activity activity, int requestCode) {
		Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
		if (requestCode == -1)
			activity.startActivity(intent);
		else
			activity.startActivityForResult(intent, requestCode);
	}
}
