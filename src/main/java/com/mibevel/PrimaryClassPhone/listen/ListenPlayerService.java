/*
 * Runs one MediaPlayer as a started service controlled by intents whose cmd extra selects an
 * action. Audio paths come from the ListenSession singleton. After a load, onPrepared marks the
 * player ready, starts playback and starts a one-second timer. The timer broadcasts progress and
 * counts down the sleep timer. Every state change is sent back as an ACTION_PLAY_UPDATE broadcast.
 */
package com.mibevel.PrimaryClassPhone.listen;

import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.utils.StringUtils;

import app.log.Log;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class ListenPlayerService extends Service implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

	public static final String ACTION_PLAY_UPDATE = "listen.playUpdate";
	private String tag;
	// 播放器
	private MediaPlayer player;

	// 播放控制
	private boolean prepared = false;
	private boolean playing = false;
	private boolean looping = false;
	/**
	 * Set by timing tag 0 and cleared by every startPlayback, so it covers only the play-through
	 * that is running until playback starts again.
	 */
	private boolean stopAtEnd;

	// 定时控制（10分钟）
	private boolean timingEnabled;
	private int timingLimit;
	/**
	 * Counts timer ticks, one per second. With a limit of 600, the check first passes on tick 601,
	 * about ten minutes after counting began.
	 */
	private int timingElapsed;

	// 进度计时器
	private TimerTask progressTask;
	private Timer progressTimer;

	// 周期性任务
	protected void startProgressTimer() {
		// A cancelled TimerTask or Timer cannot be scheduled again, so stopProgressTimer sets both
		// to null and this method builds new ones. While a timer exists, later calls do nothing.
		if (progressTask == null) {
			progressTask = new ProgressTimerTask();
		}
		if (progressTimer == null) {
			progressTimer = new Timer();
			progressTimer.schedule(progressTask, 1000, 1000);
		}
	}

	private class ProgressTimerTask extends TimerTask {
		@Override
		public void run() {
			// Runs on the Timer thread and takes the same lock as releasePlayer, so the player is
			// not released while it is being read here.
			synchronized (ListenPlayerService.this) {
				if(playing && player!=null && player.isPlaying()){
					sendProgress(player.getCurrentPosition(),player.getDuration());
				}
				if(timingEnabled){
					timingElapsed++;
						if(timingElapsed > timingLimit){
							// 定时到：只暂停，不停止服务
							timingEnabled=false;
							timingElapsed=0;
							pausePlayback();
						}
				}
			}
		}
	}

	// 停止进度计时
	protected void stopProgressTimer() {
		if (progressTask != null) {
			progressTask.cancel();
			progressTask = null;
		}
		if (progressTimer != null) {
			progressTimer.purge();
			progressTimer.cancel();
			progressTimer = null;
		}
	}

	/**
	 * Registers this service for all four player callbacks. The player is created only in
	 * onCreate.
	 */
	private void initPlayer() {
		if (player == null) {
			player = new MediaPlayer();
			AudioAttributes.Builder ab = new AudioAttributes.Builder();
			ab.setLegacyStreamType(AudioManager.STREAM_MUSIC);
			player.setAudioAttributes(ab.build());

			player.setOnCompletionListener(this);
			player.setOnSeekCompleteListener(this);
			player.setOnErrorListener(this);
			player.setOnPreparedListener(this);
		}
	}

	/**
	 * After this, player stays null until onCreate runs again.
	 */
	private synchronized void releasePlayer() {
		if (player != null) {
			player.stop();
			player.reset();
			player.release();
			player = null;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is refused, so clients reach the service only through startService intents.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		tag=this.getClass().getName();
		initPlayer();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			int cmd = intent.getIntExtra("cmd", 0);
			switch (cmd) {
			case ListenConstants.CMD_DEFAULT_TOGGLE:
				if (playing) {
					pausePlayback();
				} else {
					startPlayback();
				}
				break;
			case ListenConstants.CMD_RESUME:
				// With the same unit, getAudioPath returns an empty path and loadAndPrepare would
				// do nothing. If the player is not prepared, sameUnit is cleared first so a real
				// path is loaded.
				if (ListenSession.getInstance().sameUnit) {
					if (prepared) {
						if (!playing) {
							startPlayback();
						}
					} else {
						ListenSession.getInstance().sameUnit = false;
						loadAndPrepare();
					}
				} else {
					loadAndPrepare();
				}
				break;
			case ListenConstants.CMD_TOGGLE: {
				if (prepared) {
					if (playing) {
						pausePlayback();
					} else {
						startPlayback();
					}

				} else {
					loadAndPrepare();
				}

			}
				break;
			case ListenConstants.CMD_LOAD:
				loadAndPrepare();
				break;
			case ListenConstants.CMD_SEEK: {
				int position = intent.getIntExtra("position", 0);
				seekPlayer(position);
			}
				break;
			// Pauses first so a paused broadcast goes out. It then saves and resets the session
			// and stops the service, which leads to onDestroy.
			case ListenConstants.CMD_STOP:
				pausePlayback();
				releasePlayer();
				ListenSession.getInstance().saveLastPlayed();//停止并记录播放的文件
				stopSelf();
				break;
			case ListenConstants.CMD_LOOP:
				looping = intent.getBooleanExtra("loop", false);
				break;
			case ListenConstants.CMD_TIMING:
				int timeTag = intent.getIntExtra("timeTag", 0);
				// 0 stops at the end of the current track, 1 pauses after ten minutes, and any
				// other value cancels both. Setting one mode does not clear the other.
				switch (timeTag) {
				case 0 :
					stopAtEnd = true;
					break;
				case 1 :
					timingEnabled = true;
					timingElapsed = 0;
					timingLimit = 10 * 60;
					break;
				default :
					stopAtEnd = false;
					timingEnabled = false;
					break;
				}
				break;
			default:
				break;
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void seekPlayer(int position) {
		// Positions at or past the end are ignored. For example, with a duration of 60000 ms, a
		// seek to 60000 does nothing.
		if (player != null && position < player.getDuration()) {
			player.seekTo(position);//调用了这个方法会回调系统onSeekComplete方法，再次调用startPlayback
		}
	}

	/**
	 * An empty path leaves playback untouched. A missing file still pauses, but nothing is loaded.
	 * prepare() blocks, and playback starts from onPrepared, not here.
	 */
	private void loadAndPrepare() {
		String path = ListenSession.getInstance().getAudioPath();
		if (StringUtils.isEmpty(path)){
			return;
		}
		pausePlayback();
		if(new File(path).exists()){
			//  是否有音频文件
			Log.info(tag,"音频地址："+path);
			try{
				player.reset();
				player.setDataSource(path);
				player.prepare();
			}catch(Exception e){
				prepared = false;
				e.printStackTrace();
			}
		}
	}

	private void pausePlayback() {
		// Checking both the flag and the player means a repeated pause sends no second paused
		// broadcast.
		if (playing && player != null && player.isPlaying()) {
			player.pause();
			playing = false;
			sendPaused();
		}
	}

	private void startPlayback() {
		// Does nothing until onPrepared has set prepared.
		if (player != null && prepared) {
			player.start();
			playing = true;
			stopAtEnd = false;
			sendStarted();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		playing = false;
		stopProgressTimer();
		releasePlayer();
		Log.info(tag,"onDestroy");
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// With stopAtEnd set, it only reports a pause. Otherwise, looping moves to the next unit,
		// wrapping after the last one, and loads it. With looping off, it seeks to 0, and
		// onSeekComplete replays the same track.
		playing = false;
        if (stopAtEnd) {
        	sendPaused();
        } else {
            if (looping) {// 循环：切换到下一个单元并加载
            	if (ListenSession.getInstance().nextUnit()) {
            		loadAndPrepare();
            	}
            } else {
            	seekPlayer(0);
            }
        }
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
       // Each successful load reaches here and starts playback. startProgressTimer keeps any timer
       // that already exists.
       prepared = true;
       sendPrepared();
       startPlayback();
	   startProgressTimer();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		prepared = false;
		playing = false;
		sendError();
		// Returning false makes MediaPlayer call onCompletion after the error, so the completion
		// branches above also run.
		return false;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		startPlayback();
	}

	/**
	 * Only receivers that hold this permission get these broadcasts.
	 */
	private void sendError() {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAY_UPDATE);
		intent.putExtra("cmd", ListenConstants.CMD_ERROR);
		sendBroadcast(intent, "primaryclass.permission.privatepermission");
	}

	private void sendPrepared() {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAY_UPDATE);
		intent.putExtra("cmd", ListenConstants.CMD_PREPARED);
		sendBroadcast(intent, "primaryclass.permission.privatepermission");
	}

	private void sendPaused() {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAY_UPDATE);
		intent.putExtra("cmd", ListenConstants.CMD_PAUSED);
		sendBroadcast(intent, "primaryclass.permission.privatepermission");
	}

	private void sendStarted() {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAY_UPDATE);
		intent.putExtra("cmd", ListenConstants.CMD_STARTED);
		sendBroadcast(intent, "primaryclass.permission.privatepermission");
	}

	private void sendProgress(int position, int duration) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAY_UPDATE);
		intent.putExtra("cmd", ListenConstants.CMD_PROGRESS);
		intent.putExtra("duration", duration);
		intent.putExtra("position", position);
		sendBroadcast(intent, "primaryclass.permission.privatepermission");
	}
}
