package com.xk.android.game;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ProgressBar;

import com.xk.android.base.util.DialogConfig;
import com.xk.android.base.ac.ActivityUtils;
import com.xk.android.game.model.ApkInfo;
import com.xk.android.game.cache.ApkInfoCache;
import com.xk.android.game.service.CheckAppPolicy;
import com.xk.android.game.service.GetFileURL;
import com.xk.android.game.service.MusicService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import vn.gmo.htcgame.R;

public class MainActivity extends BaseActivity {

	private ApkInfo apkInfo;
	private String packageName;
	private boolean downloading;
	private View loadingView;
	private View checkingView;
	private ProgressBar progressBar;
	private String cacheRoot;
	private File apkFile;
	private ApkDownloadTask downloadTask;

	private boolean policyAllowed;
	private boolean receiverRegistered = false;
	private UpdateReceiver updateReceiver = null;

	private View musicOnView;
	private View musicOffView;

	@Override
	public boolean isFullscreen() {
		return true;
	}

	@Override
	public void onBackKeyPressed() {
		if (downloading)
			showDialog(new DialogConfig(-1, R.string.exit_on_loading_warning, R.string.close, R.string.exit, new DialogConfig.ButtonListener() {
				@Override
				public void onPositiveClick() {
					// close
				}

				@Override
				public void onNegativeClick() {
					deleteApkFile();
					ActivityUtils.finishAll(getActivityContext());
				}
			}));
		else
			ActivityUtils.finishAll(getActivityContext());
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_main;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			apkInfo = savedInstanceState.getParcelable("aPKInfo");
			receiverRegistered = savedInstanceState.getBoolean("bIsReceiverRegister");
			policyAllowed = savedInstanceState.getBoolean("isDownloadable");
		}
		packageName = ActivityUtils.getPackageName(getApplication());
		cacheRoot = Environment.getExternalStorageDirectory() + "/" + packageName + "/gamedata/";
		if (apkInfo == null) {
			apkInfo = ApkInfoCache.getInstance().loadApkInfo(getActivityContext());
		} else {
			prepareApkFile();
		}
		// A recreated activity has none of the old one's receiver, whatever the saved flag says
		if (updateReceiver == null) {
			IntentFilter filter = new IntentFilter("vn.gmo.htcgame");
			updateReceiver = new UpdateReceiver();
			ActivityUtils.registerPrivateReceiver(this, updateReceiver, filter);
			receiverRegistered = true;
		}

		musicOnView = findViewById(R.id.ic_music_on);
		musicOffView = findViewById(R.id.ic_music_off);

		loadingView = findViewById(R.id.loading_view);
		progressBar = (ProgressBar) loadingView.findViewById(R.id.loading);
		setMaxProgress(100);
		setDownloadProgress(0);
		checkingView = findViewById(R.id.checking_version);
		loadingView.setVisibility(View.GONE);
		checkingView.setVisibility(View.GONE);
		if (isNetworkReady()) {
			checkAppPolicy();
		}
	}

	// =========================================================
	// ACTIVITY METHOD
	// =========================================================

	@Override
	protected void onPause() {
		super.onPause();
		Intent intent = new Intent("vn.gmo.htcgame.ACTION_PLAYPAUSE");
		// 1 = pause
		intent.putExtra("vn.gmo.htcgame.BROADCASE_PLAYPAUSE", 1);
		intent.putExtra("vn.gmo.htcgame.BROADCASE_ONPAUSED_BY_PAUSED", true);
		sendBroadcast(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();

		Intent intent = new Intent("vn.gmo.htcgame.ACTION_PLAYPAUSE");
		// 0 = play
		intent.putExtra("vn.gmo.htcgame.BROADCASE_PLAYPAUSE", 0);
		sendBroadcast(intent);
	}

	// =========================================================
	// EVENT HANDLER
	// =========================================================

	public void OnMusicButtonClick(View view) {
		if (downloading) {
			if (view.getId() == R.id.ic_music_on) {
				musicOnView.setVisibility(View.GONE);
				musicOffView.setVisibility(View.VISIBLE);
				Intent intent = new Intent("vn.gmo.htcgame.ACTION_PLAYPAUSE");
				intent.putExtra("vn.gmo.htcgame.BROADCASE_PLAYPAUSE", 1);
				sendBroadcast(intent);
			} else {
				musicOnView.setVisibility(View.VISIBLE);
				musicOffView.setVisibility(View.GONE);
				Intent intent = new Intent("vn.gmo.htcgame.ACTION_PLAYPAUSE");
				intent.putExtra("vn.gmo.htcgame.BROADCASE_PLAYPAUSE", 0);
				sendBroadcast(intent);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putParcelable("aPKInfo", apkInfo);
		outState.putBoolean("bIsReceiverRegister", receiverRegistered);
		outState.putBoolean("isDownloadable", policyAllowed);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 100 = returned from the wireless settings screen
		if (requestCode == 100) {
			if (isNetworkReady()) {
				checkAppPolicy();
			}
		}
	}

	@Override
	protected void onDestroy() {
		Context context = getActivityContext();
		context.stopService(new Intent(context, MusicService.class));
		if (downloadTask != null) {
			if (!downloadTask.isCancelled()) {
				downloadTask.cancel(true);
			}
			downloadTask = null;
		}
		try {
			unregisterReceiver(updateReceiver);
			receiverRegistered = false;
		} catch (Exception e) {

		}
		super.onDestroy();
	}

	// =========================================================
	// PROCESSING METHOD
	// =========================================================

	protected void handleResult(int resultCode, Bundle bundle) {
		// 2 = policy result, 0 = apk info received, 1 = error
		if (resultCode == 2) {
			policyAllowed = bundle.getInt("bundle.policy") == 1;
			if (!policyAllowed) {
				showDialog(new DialogConfig(R.string.server_data_error_title, R.string.server_data_error_msg, R.string.action_close, -1,
						new DialogConfig.ButtonListener() {
							@Override
							public void onPositiveClick() {
								ActivityUtils.finishAll(getActivityContext());
							}

							@Override
							public void onNegativeClick() {

							}
						}));
			} else {
				prepareApk();
			}
		} else if (resultCode == 0) {
			apkInfo = bundle.getParcelable("bundle.apk.info");
			apkInfo.setEnabled(true);
			// The file is named after this version, not after info saved before a recreation
			apkFile = null;
			prepareApkFile();
			if (isApkDownloaded()) {
				installApk();
			} else {
				startDownload(apkInfo.getDownloadUrl());
			}
		} else if (resultCode == 1) {
			// show error dialog
			showDialog(new DialogConfig(-1, R.string.download_error, R.string.try_again, R.string.exit, new DialogConfig.ButtonListener() {
				@Override
				public void onPositiveClick() {
					startFileDownload();
				}

				@Override
				public void onNegativeClick() {
					ActivityUtils.finishAll(getActivityContext());
				}
			}));
		}
	}

	private boolean isNetworkReady() {
		// check network
		boolean networkAvailable = ActivityUtils.isNetworkAvailable(getActivityContext());
		if (!networkAvailable) {
			// show network dialog
			showDialog(new DialogConfig(-1, R.string.network_not_available, R.string.wifi_3g, R.string.exit, new DialogConfig.ButtonListener() {
				@Override
				public void onPositiveClick() {
					// open wireless settings
					ActivityUtils.openWirelessSettings(MainActivity.this, 100);
				}

				@Override
				public void onNegativeClick() {
					ActivityUtils.finishAll(getActivityContext());
				}
			}), false);
			return false;
		}
		return true;
	}

	private void checkAppPolicy() {
		if (!policyAllowed) {
			startService(new Intent(this, CheckAppPolicy.class));
		} else {
			prepareApk();
		}

	}

	private void prepareApk() {
		if (apkInfo == null || !apkInfo.isAvailable()) {
			startFileDownload();
		} else {
			if (isApkDownloaded()) {
				installApk();
			} else {
				startDownload(apkInfo.getDownloadUrl());
			}
		}
	}

	private void startFileDownload() {
		startService(new Intent(this, GetFileURL.class));
		checkingView.setVisibility(View.VISIBLE);
	}

	private boolean isApkDownloaded() {
		boolean result = false;
		// Check if apk downloaded
		if (apkFile.exists()) {
			if (apkInfo.getSize() > 0 && apkFile.length() == apkInfo.getSize()) {
				result = true;
			} else {
				apkFile.delete();
			}
		}
		return result;
	}

	private void prepareApkFile() {
		if (apkFile == null) {
			File parent = null;
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				parent = new File(cacheRoot);
			} else {
				parent = getActivityContext().getCacheDir();
			}
			if (!parent.exists()) {
				parent.mkdirs();
			}
			apkFile = new File(parent, packageName + "_" + apkInfo.getVersionCode() + ".gamedata");
		}
	}

	// =========================================================
	// DOWNLOAD APK
	// =========================================================

	@SuppressLint("NewApi")
	private void startDownload(String url) {
		startService(new Intent(this, MusicService.class));
		musicOnView.setVisibility(View.VISIBLE);
		musicOffView.setVisibility(View.GONE);
		if (downloadTask != null) {
			if (downloading) {
				downloadTask.cancel(true);
				downloading = false;
			}
			downloadTask = null;
		}
		downloadTask = new ApkDownloadTask(url);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] { null });
		} else {
			downloadTask.execute(new Void[] { null });
		}
	}

	class ApkDownloadTask extends AsyncTask<Void, Integer, Void> {
		private int totalSize;
		private int downloadedSize;
		private boolean complete;
		private String url;

		public ApkDownloadTask(String url) {
			this.url = url;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingView.setVisibility(View.VISIBLE);
			checkingView.setVisibility(View.GONE);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			if (values.length > 1) {
				totalSize = values[1];
				setMaxProgress(totalSize);
			}
			downloadedSize += values[0];
			setDownloadProgress(downloadedSize);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			loadingView.setVisibility(View.GONE);
			if (complete) {
				setDownloadProgress(totalSize);
				installApk();
			} else {
				if (url != null && url.equals(apkInfo.getDownloadUrl())) {
					startDownload(apkInfo.getDownloadUrl2());
				} else {
					showDownloadError();
				}
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			InputStream is = null;
			FileOutputStream fs = null;
			HttpURLConnection connect = null;
			try {
				URL url = new URL(this.url);
				if ("https".equals(url.getProtocol())) {
					connect = (HttpsURLConnection) url.openConnection();
				} else {
					connect = (HttpURLConnection) url.openConnection();
				}
				connect.setRequestMethod("GET");
				connect.setDoInput(true);
				// Starts the query
				connect.connect();
				is = new BufferedInputStream(connect.getInputStream());
				downloading = true;
				String contentEncoding = connect.getContentEncoding();
				if (is != null) {
					if ("gzip".equals(contentEncoding)) {
						is = new GZIPInputStream(is);
					}
					int contentLength = connect.getContentLength();
					publishProgress(0, contentLength);
					prepareApkFile();
					fs = new FileOutputStream(apkFile);
					byte[] buffer = new byte[4096];
					int readSize = 0;
					while ((readSize = is.read(buffer)) != -1) {
						fs.write(buffer, 0, readSize);
						publishProgress(readSize);
					}
					fs.flush();
					fs.close();
					is.close();
					complete = true;
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (FileNotFoundException fe) {
				fe.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (fs != null)
						fs.close();
					if (is != null)
						is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (connect != null)
					connect.disconnect();
			}
			return null;
		}
	}

	private void installApk() {
		// Stop service
		stopService(new Intent(this, MusicService.class));
		downloading = false;
		// Start installer
		ActivityUtils.installApk(this, apkFile, -1);
		// Close the app
		ActivityUtils.finishAll(getActivityContext());
	}

	private void showDownloadError() {
		downloading = false;
		deleteApkFile();
		showDialog(new DialogConfig(-1, R.string.download_error, R.string.try_again, R.string.cancel, new DialogConfig.ButtonListener() {
			@Override
			public void onPositiveClick() {
				startDownload(apkInfo.getDownloadUrl());
			}

			@Override
			public void onNegativeClick() {
				ActivityUtils.finishAll(getActivityContext());
			}
		}));
	}

	private void deleteApkFile() {
		// delete file
		if (apkFile != null && apkFile.exists()) {
			apkFile.delete();
		}
		downloading = false;

	}

	// =========================================================
	// HELPER METHOD
	// =========================================================

	private void setMaxProgress(int max) {
		progressBar.setMax(max);
	}

	private void setDownloadProgress(int progress) {
		progressBar.setProgress(progress);
	}

	// =========================================================
	// INTERNAL CLASS
	// =========================================================

	/**
	 * Broadcastreceiver in main Activity
	 */
	class UpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null || intent.getExtras() == null) {
				return;
			}
			Bundle b = intent.getExtras();
			int resultCode = b.getInt("vn.gmo.htcgame.INTENT_RESULT_UPDATE");
			handleResult(resultCode, b);
		}
	}

}
