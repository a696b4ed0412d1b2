/*
 * Robolectric tests that drive MainActivity through the policy check, the update info, the game
 * data download and the installer, against the HTTPS server serving the SERVED folder. Each test
 * writes the files it needs with serve or serveVersion, launches with start or launchAllowed, and
 * then runs each service the activity started, in order, with runNextService. Results are posted
 * to the main looper, so the helpers idle it after every step, and waitUntil polls while
 * background work goes on. tearDown closes every launched activity and releases the pipes made by
 * serveStalled.
 */
package com.xk.android.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;

import com.xk.android.base.service.BaseService;
import com.xk.android.game.cache.ApkInfoCache;
import com.xk.android.game.model.ApkInfo;
import com.xk.android.game.service.CheckAppPolicy;
import com.xk.android.game.service.GetFileURL;
import com.xk.android.game.service.MusicService;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import vn.gmo.htcgame.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/** The folder that the stand-in for www.dropbox.com serves (stubs/DropboxStandIn.java). */
	private static final File SERVED = new File(System.getProperty("dropbox.root"));
	/**
	 * Paths under SERVED of the policy and update-info files the app fetches. DATA is the URL
	 * prefix that serveVersion puts before each download name.
	 */
	private static final String POLICY = "s/btwhaxzn01b2hph/lmhb_policy.txt";
	private static final String VERSION = "s/jn16glls2o99thy/lmhb_version.txt";
	private static final String DATA = "https://www.dropbox.com/data/";
	/**
	 * "game data " is 10 characters repeated 1000 times, giving the 10000 bytes that every test
	 * announces as the size.
	 */
	private static final byte[] GAME_DATA = "game data ".repeat(1000).getBytes();

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Pipes made by serveStalled. Each must get a writer when the test ends, or the server thread
	 * reading it stays blocked.
	 */
	private final List<File> pipes = new ArrayList<File>();
	/**
	 * Every controller returned by start, so closeActivities can close them before the next launch
	 * and after each test.
	 */
	private final List<ActivityController<MainActivity>> launched = new ArrayList<ActivityController<MainActivity>>();

	@Before
	public void setUp() {
		// Every media source gets a 1000 ms duration and no preparation delay, so MusicService's
		// player can prepare and play without a real file.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	@After
	public void tearDown() throws Exception {
		closeActivities();
		// Opening a pipe for writing and closing it ends the stand-in's read of it.
		for (File pipe : pipes) {
			new RandomAccessFile(pipe, "rw").close();
		}
	}

	/** Launches MainActivity, as Android would once the earlier one has closed. */
	private ActivityController<MainActivity> start() {
		closeActivities();
		// Clearing the queue means nextStartedService sees only what this launch starts, not
		// services left queued by an earlier launch in the same test.
		shadowOf(app).clearStartedServices();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		launched.add(controller);
		return controller;
	}

	private MainActivity launch() {
		return start().get();
	}

	private void closeActivities() {
		for (ActivityController<MainActivity> controller : launched) {
			controller.close();
		}
		launched.clear();
	}

	private void serve(String path, byte[] content) throws Exception {
		File file = new File(SERVED, path);
		file.getParentFile().mkdirs();
		// Deleting first lets a path that was a file or a pipe be replaced. With null content the
		// path stays missing, and the server answers it with 404.
		file.delete();
		if (content != null) {
			Files.write(file.toPath(), content);
		}
	}

	private void serveVersion(int versionCode, long size, String url, String url2) throws Exception {
		serve(VERSION, ("{\"version_code\":" + versionCode + ",\"size\":" + size
				+ ",\"download_url\":\"" + DATA + url + "\",\"download_url2\":\"" + DATA + url2 + "\"}").getBytes());
	}

	/** Serves a pipe that sends nothing until the test ends, so that its download stays in progress. */
	private void serveStalled(String url) throws Exception {
		File pipe = new File(SERVED, "data/" + url);
		serve("data/" + url, null);
		// The test fails unless mkfifo exits with 0. The earlier serve call removed anything at
		// the path so mkfifo can create it.
		assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
		pipes.add(pipe);
	}

	private File gameData(int versionCode) {
		// The path the download writes to and the installer receives. For example, version 5 gives
		// <cache dir>/vn.gmo.htcgame_5.gamedata.
		return new File(app.getCacheDir(), "vn.gmo.htcgame_" + versionCode + ".gamedata");
	}

	/** Launches with the policy allowing the download and runs the policy check and the update info. */
	private ActivityController<MainActivity> launchAllowed() throws Exception {
		serve(POLICY, "{\"policy\":1}".getBytes());
		ActivityController<MainActivity> controller = start();
		// Policy 1 makes the activity start GetFileURL next, so both services must run in this
		// order before the update info reaches the activity.
		runNextService(CheckAppPolicy.class);
		runNextService(GetFileURL.class);
		return controller;
	}

	/** Runs the service that the app started last, as Android would, and delivers what it sends. */
	private <T extends Service> T runNextService(Class<T> serviceClass) throws Exception {
		// assertStarted takes the intent off the started-service queue, so each call uses up one
		// start.
		Intent intent = assertStarted(serviceClass);
		T service = Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1).get();
		if (service instanceof BaseService) {
			// A BaseService stops itself once its work is done, so the test waits for that before
			// idling. Other services, such as MusicService, are done when startCommand returns.
			waitUntil(() -> shadowOf(service).isStoppedBySelf());
		}
		idle();
		return service;
	}

	private void waitUntil(BooleanSupplier done) throws Exception {
		// Checks every 20 ms, idling the main looper between checks so posted results arrive. It
		// fails with "timed out" after 500 waits, about 10 seconds.
		for (int i = 0; !done.getAsBoolean(); i++) {
			assertTrue("timed out", i < 500);
			Thread.sleep(20);
			idle();
		}
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void assertInstallerStarted(MainActivity activity, File file) {
		// getNextStartedActivity also removes the intent it returns, so a later call sees the next
		// start.
		Intent installer = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals(Uri.fromFile(file), installer.getData());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertTrue(activity.isFinishing());
	}

	/** Waits for the download to end and checks that the served game data went to the installer. */
	private void assertGameDataInstalled(MainActivity activity, int versionCode) throws Exception {
		// The activity is finishing once it has started the installer, so this marks the end of
		// the download.
		waitUntil(activity::isFinishing);
		assertArrayEquals(GAME_DATA, Files.readAllBytes(gameData(versionCode).toPath()));
		assertInstallerStarted(activity, gameData(versionCode));
	}

	private void pressBack(MainActivity activity) {
		// Calls onKeyDown directly, so only the activity's own back-key handling runs.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	private Intent nextStartedService() {
		return shadowOf(app).getNextStartedService();
	}

	private Intent assertStarted(Class<? extends Service> serviceClass) {
		Intent intent = nextStartedService();
		assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private AlertDialog dialogShowing(int messageResId) {
		// Robolectric keeps the latest AlertDialog that was shown. The message is compared with
		// the text of the string resource.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(app.getString(messageResId), shadowOf(dialog).getMessage().toString());
		return dialog;
	}

	private void click(AlertDialog dialog, int which) {
		// performClick runs the button's listener at once, and idling then delivers whatever the
		// listener posted.
		dialog.getButton(which).performClick();
		idle();
	}

	@Test
	public void launchShowsTheScreenAndStartsThePolicyCheck() {
		// Before any service reports back, both progress views are hidden and only CheckAppPolicy
		// has been started.
		MainActivity activity = launch();
		assertEquals(View.GONE, activity.findViewById(R.id.loading_view).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.checking_version).getVisibility());
		assertStarted(CheckAppPolicy.class);
	}

	@Test
	public void noNetworkOffersTheWirelessSettingsOrExit() {
		ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
		// The original network info is kept so it can be restored before the settings result
		// arrives.
		NetworkInfo network = manager.getActiveNetworkInfo();
		shadowOf(manager).setActiveNetworkInfo(null);
		MainActivity activity = launch();
		assertEquals(null, nextStartedService());
		AlertDialog dialog = dialogShowing(R.string.network_not_available);

		click(dialog, AlertDialog.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, settings.intent.getAction());
		// Settings is started for a result with request code 100. A result for that code, whatever
		// its result code (0 here), makes the activity check the network again and start the
		// policy check.
		assertEquals(100, settings.requestCode);
		shadowOf(manager).setActiveNetworkInfo(network);
		shadowOf(activity).receiveResult(settings.intent, 0, null);
		assertStarted(CheckAppPolicy.class);

		// The same dialog's negative button finishes the activity.
		click(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backKeyWhenNotDownloadingFinishes() {
		MainActivity activity = launch();
		// With no download running, back finishes at once with no dialog.
		pressBack(activity);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void apkInfoCacheReadsThePreferencesDisabled() {
		MainActivity activity = launch();
		// "downloadurl" is not stored, so the cache returns it as "". Info loaded from the
		// preferences starts disabled, and isAvailable follows setEnabled.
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

	@Test
	public void policyOneGoesOnToTheUpdateInfo() throws Exception {
		serve(POLICY, "{\"policy\":1}".getBytes());
		MainActivity activity = launch();
		runNextService(CheckAppPolicy.class);
		assertStarted(GetFileURL.class);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.checking_version).getVisibility());

		// Restarted with no intent, a service keeps its one worker thread, which ends with it
		ServiceController<GetFileURL> service = Robolectric.buildService(GetFileURL.class).create();
		service.get().onStartCommand(null, 0, 71);
		service.get().onStartCommand(null, 0, 72);
		service.destroy();
		// Passes only when no thread whose name starts with ServiceStartArguments7 is left. A
		// worker that outlives destroy therefore times the test out.
		waitUntil(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(thread -> thread.getName().startsWith("ServiceStartArguments7")));
	}

	@Test
	public void policyOtherThanOneShowsTheServerError() throws Exception {
		// Covers other numbers, a negative value, cut-off JSON, a missing key and a missing file
		// (null makes serve delete the file, so the request gets 404). Each must give the same
		// error.
		String[] policies = { "{\"policy\":0}", "{\"policy\":2}", "{\"policy\":-1}", "{\"policy\":", "{}", null };
		for (String policy : policies) {
			serve(POLICY, policy == null ? null : policy.getBytes());
			MainActivity activity = launch();
			runNextService(CheckAppPolicy.class);
			click(dialogShowing(R.string.server_data_error_msg), AlertDialog.BUTTON_POSITIVE);
			assertTrue(policy, activity.isFinishing());
			// After the dialog is confirmed the activity finishes and GetFileURL is never started.
			assertEquals(null, nextStartedService());
		}
	}

	@Test
	public void brokenUpdateInfoOffersTryAgainOrExit() throws Exception {
		// The update info lacks download_url2, so parsing fails. The dialog's positive button
		// starts GetFileURL again and its negative button finishes the activity.
		serve(VERSION, "{\"version_code\":1,\"size\":10,\"download_url\":\"x\"}".getBytes());
		MainActivity activity = launchAllowed().get();
		AlertDialog dialog = dialogShowing(R.string.download_error);
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertStarted(GetFileURL.class);
		click(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void downloadWritesTheGameDataAndStartsTheInstaller() throws Exception {
		serve("data/game5", GAME_DATA);
		// The second URL is never served, so this passes only if the first URL is used.
		serveVersion(5, GAME_DATA.length, "game5", "none");
		MainActivity activity = launchAllowed().get();
		runNextService(MusicService.class);
		assertGameDataInstalled(activity, 5);
		ProgressBar progressBar = (ProgressBar) activity.findViewById(R.id.loading);
		// The bar's maximum is the announced size and its progress ends at the bytes written,
		// 10000 for both.
		assertEquals(GAME_DATA.length, progressBar.getMax());
		assertEquals(GAME_DATA.length, progressBar.getProgress());
		// MusicService is stopped once the download is done.
		assertEquals(MusicService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void downloadedFileGoesToTheInstallerOnlyAtTheAnnouncedSize() throws Exception {
		// A cached file of exactly the announced size, all zeros here, goes straight to the
		// installer. No download or MusicService runs, and both URLs would get 404.
		Files.write(gameData(7).toPath(), new byte[GAME_DATA.length]);
		serveVersion(7, GAME_DATA.length, "none", "none");
		MainActivity activity = launchAllowed().get();
		assertEquals(null, nextStartedService());
		assertInstallerStarted(activity, gameData(7));

		// At 10 of the 10000 announced bytes, the cached file no longer matches, so the download
		// runs again and overwrites it.
		Files.write(gameData(7).toPath(), new byte[10]);
		serve("data/game7", GAME_DATA);
		serveVersion(7, GAME_DATA.length, "game7", "none");
		activity = launchAllowed().get();
		assertStarted(MusicService.class);
		assertGameDataInstalled(activity, 7);
	}

	@Test
	public void musicPlaysWhileDownloadingAndFollowsPauseAndResume() throws Exception {
		// The pipe never ends, so the download, and the music with it, runs for the whole test.
		serveStalled("game8");
		serveVersion(8, GAME_DATA.length, "game8", "none");
		ActivityController<MainActivity> controller = launchAllowed();
		MainActivity activity = controller.get();
		MusicService service = runNextService(MusicService.class);
		// The field is read straight from the service, so the same player object is followed
		// across pause and resume.
		MediaPlayer player = service.mediaPlayer;
		// Waiting for the file makes sure the download has begun before the player is checked.
		waitUntil(gameData(8)::exists);
		assertTrue(player.isPlaying());
		assertTrue(player.isLooping());
		// Only the left channel's volume is checked.
		assertEquals(0.35f, shadowOf(player).getLeftVolume(), 0);

		// Paused by the music view, it stays paused over the activity's pause and resume
		activity.findViewById(R.id.ic_music_on).performClick();
		idle();
		assertFalse(player.isPlaying());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ic_music_off).getVisibility());
		controller.pause().resume();
		idle();
		assertFalse(player.isPlaying());
		activity.findViewById(R.id.ic_music_off).performClick();
		idle();
		assertTrue(player.isPlaying());

		// Playing, it pauses with the activity and comes back with it
		controller.pause();
		idle();
		assertFalse(player.isPlaying());
		controller.resume();
		idle();
		assertTrue(player.isPlaying());

		// The extra value 2 on this action takes the player from playing to IDLE.
		app.sendBroadcast(new Intent("vn.gmo.htcgame.ACTION_PLAYPAUSE").putExtra("vn.gmo.htcgame.BROADCASE_PLAYPAUSE", 2));
		idle();
		assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(player).getState());

		// Started again, it releases the stopped player and plays a new one
		service.onStartCommand(new Intent(app, MusicService.class), 0, 2);
		// The old player is in END, the state after release, and the service now holds a new
		// player that is playing.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		assertTrue(service.mediaPlayer.isPlaying());
	}

	@Test
	public void recreationKeepsTheUpdateInfoAndThePolicy() throws Exception {
		serveStalled("game10");
		serveVersion(10, GAME_DATA.length, "game10", "none");
		serve(POLICY, "{\"policy\":1}".getBytes());
		ActivityController<MainActivity> controller = start();
		// Recreated during the policy check, it asks again and hears the answer
		controller.recreate();
		assertStarted(CheckAppPolicy.class);
		runNextService(CheckAppPolicy.class);
		runNextService(GetFileURL.class);
		runNextService(MusicService.class);
		waitUntil(gameData(10)::exists);

		controller.recreate();
		// The download starts again from the saved update info, without the policy check
		assertStarted(MusicService.class);
		// Only MusicService is started on recreation; neither CheckAppPolicy nor GetFileURL
		// follows.
		assertEquals(null, nextStartedService());
		// The new download has reached the stand-in before the pipe is released
		waitUntil(gameData(10)::exists);
	}

	@Test
	public void backKeyWhileDownloadingAsksBeforeDeletingThePartialFile() throws Exception {
		serveStalled("game9");
		serveVersion(9, GAME_DATA.length, "game9", "none");
		MainActivity activity = launchAllowed().get();
		waitUntil(gameData(9)::exists);
		// Back during a download shows a warning instead of finishing. Its positive button keeps
		// the download and the activity going.
		pressBack(activity);
		click(dialogShowing(R.string.exit_on_loading_warning), AlertDialog.BUTTON_POSITIVE);
		assertFalse(activity.isFinishing());

		pressBack(activity);
		click(dialogShowing(R.string.exit_on_loading_warning), AlertDialog.BUTTON_NEGATIVE);
		// The negative button deletes the partly written file before finishing.
		assertFalse(gameData(9).exists());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void failedDownloadUrlFallsBackToTheSecond() throws Exception {
		// The first URL gets 404, so the download must move on to the second.
		serve("data/gone", null);
		serve("data/second", GAME_DATA);
		serveVersion(6, GAME_DATA.length, "gone", "second");
		MainActivity activity = launchAllowed().get();
		assertGameDataInstalled(activity, 6);
	}

	@Test
	public void bothDownloadUrlsFailingOfferTryAgainFromTheFirstOrCancel() throws Exception {
		serve("data/gone", null);
		serve("data/gone2", null);
		serveVersion(6, GAME_DATA.length, "gone", "gone2");
		MainActivity activity = launchAllowed().get();
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// After both URLs get 404, no game data file is left behind.
		assertFalse(gameData(6).exists());
		click(dialogShowing(R.string.download_error), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());

		activity = launchAllowed().get();
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// The first URL is served only now, while the second still gets 404, so the install proves
		// that the positive button retries from the first URL.
		serve("data/gone", GAME_DATA);
		click(dialogShowing(R.string.download_error), AlertDialog.BUTTON_POSITIVE);
		assertGameDataInstalled(activity, 6);
	}

}
