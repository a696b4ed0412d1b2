/*
 * Plays a looping background track from the app assets while the service runs, and lets other
 * parts of the app pause, stop or resume it through a broadcast. Each start command rebuilds the
 * MediaPlayer, registers the receiver the first time only, then loads and starts playback
 * synchronously. The receiver remembers whether music was playing when a pause is flagged as
 * coming from onPause, so the matching resume only restarts music that was playing then. onDestroy
 * unregisters the receiver and releases the player.
 */
package com.xk.android.game.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.xk.android.base.ac.ActivityUtils;

import java.io.IOException;

/**
 * BGMを再生するサービス
 *
 */
public class MusicService extends Service implements
                    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
                    MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener,
                    MediaPlayer.OnSeekCompleteListener {
	
	private int startId = -1;
	/**
	 * Keeps repeated start commands from registering playPauseReceiver twice; cleared in
	 * onDestroy.
	 */
	private boolean receiverRegistered;
	
	public MediaPlayer mediaPlayer;
	
	/**
	 * Written only by an onPause-flagged pause and read only while pausedExternally is true.
	 */
	private  boolean wasPlayingBeforePause = true;
	/**
	 * True from an onPause-flagged pause until the next resume message; a pause without that flag
	 * clears it.
	 */
	private boolean pausedExternally = false;
	/**
	 * True only once startPlayback has reached start(); a new player or a player error sets it
	 * back to false.
	 */
	private boolean started;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Serviceが作られた時に呼ばれる
	 */
	@Override
	public void onCreate() {
	}	
	
	/**
	 * MusicServiceが呼び出された時に呼ばれる
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		this.startId = startId;
		// This also replaces mediaPlayer through prepareMediaPlayer, so the player seen below is a
		// new idle instance.
		registerPlayPauseReceiver();
	    try
	    {
	    	if (this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
	            this.mediaPlayer.stop();
	            this.mediaPlayer.release();
	    	}
            // Exceptions here are only logged, and playback is attempted regardless.
            mediaPlayer.reset();	    	
	    }
	    catch (Exception e)
	    {
	        e.printStackTrace();
	    }
		startPlayback();
		// With START_NOT_STICKY the system does not recreate the service after its process is
		// killed; it plays again only on the next explicit start.
		return Service.START_NOT_STICKY;
	}
	
	/**
	 * Runs on every start command and replaces the player each time, while the receiver is
	 * registered only on the first.
	 */
	private void registerPlayPauseReceiver() {
		
		prepareMediaPlayer();
		
		if (!receiverRegistered) {
			IntentFilter filter = new IntentFilter("vn.gmo.htcgame.ACTION_PLAYPAUSE");
			ActivityUtils.registerPrivateReceiver(this, playPauseReceiver, filter);
			receiverRegistered = true;
		}
	}
	
	/**
	 * 音楽を操作時に使用される。一時停止、再再生、止める、, etc
	 */
	private BroadcastReceiver playPauseReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			// 再生操作のブロードキャストかどうか
			if ("vn.gmo.htcgame.ACTION_PLAYPAUSE".equals(intent.getAction())) {
				// onPauseによる一時停止かどうかを調べる
				boolean pause_by_on_pause = intent.getBooleanExtra("vn.gmo.htcgame.BROADCASE_ONPAUSED_BY_PAUSED", false);
			
				// Action codes: 1 pauses, 2 stops, and any other value, including a missing extra
				// read as 0, resumes.
				switch (intent.getIntExtra("vn.gmo.htcgame.BROADCASE_PLAYPAUSE", 0)) {
				case 1:
					
					if (pause_by_on_pause) {
						// Example: paused by hand first, then an onPause-flagged pause arrives;
						// the player is not playing, so false is recorded and the next resume
						// stays silent.
						wasPlayingBeforePause = isMediaPlaying();
					}
					pausedExternally = pause_by_on_pause;
					pausePlayback();
					break;
				case 2:
					stopPlayback();
					break;
				default:
					if (pausedExternally) {
						if (wasPlayingBeforePause) {
							resumePlayback();
						}
						pausedExternally = false;
						// Both flags are cleared so the next resume message starts playback
						// unconditionally.
						wasPlayingBeforePause = false;						
					} else {
						resumePlayback();
					}
					break;
				}
			}
		}
	};
	

	@Override
	public void onDestroy() {
		
		super.onDestroy();
		
		// unregisterReceiver throws if the receiver is not registered; swallowing that lets
		// destruction go on to release the player.
		try {
			receiverRegistered = false;
			unregisterReceiver(playPauseReceiver);
		} catch (Exception e) {
			// 登録解除の失敗は無視する
		}
		
		if (this.mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			
			mediaPlayer.release();
			// Nulling the field keeps later isMediaPlaying calls returning false.
			mediaPlayer = null;
		}
	}
	
	/**
	 * MediaPlayerを作り直してリスナーを設定する
	 */
	private void prepareMediaPlayer() {
		
		// An IllegalStateException from the old player is ignored, and the field is overwritten
		// with a new player below in either case.
		if (this.mediaPlayer != null) {
			try {
				if (this.mediaPlayer.isPlaying()) {
					this.mediaPlayer.stop();
				}
				this.mediaPlayer.release();
				this.mediaPlayer = null;
			} catch (IllegalStateException e) {
				// 状態異常は無視する
			}
		}
		
		this.mediaPlayer = new MediaPlayer();
		
		// Listeners are set per MediaPlayer instance, so each new player needs them again.
		this.mediaPlayer.setOnCompletionListener(this);
		this.mediaPlayer.setOnPreparedListener(this);
		this.mediaPlayer.setOnErrorListener(this);
		this.mediaPlayer.setOnSeekCompleteListener(this);
		this.mediaPlayer.setOnInfoListener(this);
		
		this.started = false;		
	}
	
	private void startPlayback() {
	
		AssetFileDescriptor afd = null;
		try {
			// アセットから音楽ファイルを開く
			afd = getAssets().openFd("m_0.mp3");
			this.mediaPlayer.setDataSource(
		    		afd.getFileDescriptor(),
		    		afd.getStartOffset(), 
		    		afd.getLength());
			// The descriptor may be closed once setDataSource returns.
			afd.close();
			// 音楽をリソースへロードして準備する
			this.mediaPlayer.prepare();	
			// ヴォリューム設定
			this.mediaPlayer.setVolume(0.35f, 0.35f);
		    // 音楽をループ設置
			this.mediaPlayer.setLooping(true);
			// 音楽を再生する
			this.mediaPlayer.start();
			
			this.started = true;
			
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 再生中かどうか
	 */
	private boolean isMediaPlaying() {		
		// Used to record the pre-pause state when a pause is flagged as coming from onPause.
		return this.mediaPlayer != null && this.mediaPlayer.isPlaying();
	}
	
	public void stopPlayback() {
		
		
		try {
			if (this.mediaPlayer != null) {
				if (this.mediaPlayer.isPlaying()) {
					this.mediaPlayer.stop();

				}
			}
			
			// reset returns the player to idle, so a later resume message cannot play again until
			// the next start command loads the asset; every exception here is ignored.
			this.mediaPlayer.reset();
		} catch (Exception e) {
			// 停止時のエラーは無視する
		}
	}
	
	private void pausePlayback() {
		
		try {
			
			this.mediaPlayer.pause();
			
		} catch (Exception e) {
			// 一時停止時のエラーは無視する
		}
	}
	
	/** 音楽を再生（再開）する
	 */
	private void resumePlayback() {
		
		try {
			
			this.mediaPlayer.start();
			
		} catch (Exception e) {
			// 再生時のエラーは無視する
		}
	}
	
	@Override
	public void onSeekComplete(MediaPlayer mediaPlayer) {
		// Starts the player again after a seek if it is not already playing.
		if (!mediaPlayer.isPlaying()) {
			resumePlayback();
		}
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		// Returning false tells MediaPlayer that info events are not handled here.
		return false;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		this.started = false;
		// Returning false makes MediaPlayer go on to call onCompletion, which does nothing in this
		// class.
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		// Starts the player whenever it reports being prepared.
		resumePlayback();
	}

	/**
	 * With looping on, the track does not complete on its own, so this listener has nothing to do.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {

	}

}
