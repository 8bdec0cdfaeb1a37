/*
 * Playback service that owns one MediaPlayer for the FMListenPlayManager's current track. It takes
 * "cmd" intents in onStartCommand, and reports state back as ACTION_PLAY_UPDATE broadcasts sent
 * with a permission. A track whose local file exists is prepared from disk; otherwise its URL is
 * streamed with prepareAsync while a background thread downloads it to the local path. Once the
 * player reports prepared, the service records the duration, starts playback and starts a
 * one-second timer. That timer broadcasts progress and counts down the ten-minute sleep timer.
 */
package com.mibevel.PrimaryClassPhone.tool.fm;

import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import app.log.Log;

import com.utils.FileUtils;
import com.utils.StringUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Timer;
import java.util.TimerTask;

public class FMListenPlayerService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    private static final String TAG = "FMListenPlayerService";

    private MediaPlayer mediaPlayer;

    /**
     * Set only by startPlayback; cleared by pausing, completion, error and destroy.
     */
    private boolean playing = false;

    /**
     * The timer and its task are created once in startProgressTimer and cancelled only in
     * onDestroy.
     */
    private Timer progressTimer;

    private TimerTask progressTimerTask;

    /**
     * Local path of the current track, taken from the manager on each load.
     */
    private String filePath;

    /**
     * In milliseconds, set in onPrepared; seekPlayer ignores any position at or beyond it.
     */
    private int duration;

    /**
     * True after onPrepared; cleared on error and before a stream is reset.
     */
    private boolean prepared = false;

    private boolean sleepTimerEnabled;

    /**
     * When set, completion pauses instead of moving on. It stays set until timeTag 2 clears it.
     */
    private boolean stopAfterTrack;

    /**
     * Limit in timer ticks, one per second; 600 gives ten minutes.
     */
    private int sleepTimerLimit;

    private int sleepTimerElapsed;

    /**
     * Volatile because the download thread clears it in finally and the main thread reads it. It
     * allows one download at a time.
     */
    private volatile boolean downloading = false;

    private boolean loopAll = false;

    /**
     * 开始播放本地音频
     */
    private void playLocalFile() {
        // Pausing first sends a paused broadcast, so the screen shows the play icon while the new
        // track loads. If the file is missing, nothing else happens.
        if (StringUtils.isEmpty(filePath) || mediaPlayer == null) {
            return;
        }

        pausePlayback();

        File dataFile = new File(filePath);
        if (dataFile.exists()) {
            Log.info(TAG, "音频地址：" + filePath);
            try {
                mediaPlayer.reset();
                mediaPlayer.setDataSource(filePath);
                // A synchronous prepare; on failure, prepared is cleared and an error is
                // broadcast.
                mediaPlayer.prepare();
            } catch (Exception e) {
                e.printStackTrace();
                prepared = false;
                broadcastError();
            }
        }
    }

    /**
     * 开始播放流媒体音频
     */
    private void prepareStream() {
        pausePlayback();
        try {
            // The stream address is read from the manager's bookTitle field; an empty value leaves
            // the player paused and unchanged.
            String url = FMListenPlayManager.getInstance().bookTitle;
            if (StringUtils.isNotEmpty(url)) {
                Log.info(TAG, "音频地址：" + url);
                mediaPlayer.reset();
                prepared = false;
                mediaPlayer.setDataSource(url);
                // Returns at once; onPrepared starts playback when the stream is ready.
                mediaPlayer.prepareAsync();
            }
        } catch (Exception e) {
            e.printStackTrace();
            prepared = false;
            broadcastError();
        }
    }

    /**
     * 下载音频到本地
     */
    private void downloadToFile() {
        // The track's address and file are taken now, so a skip meanwhile can't mix two tracks.
        final String audioUrl = FMListenPlayManager.getInstance().bookTitle, path = filePath;
        // 下载文件
        Thread t = new Thread(new Runnable() {
            // Runs off the main thread, so network and file I/O do not block the service.
            public void run() {
                InputStream is = null;
                OutputStream os = null;
                try {
                    URL url = new URL(audioUrl);
                    URLConnection urlConnection = url.openConnection();
                    // Asks the server not to compress the body, so the bytes written are the audio
                    // file itself.
                    urlConnection.setRequestProperty("Accept-Encoding", "identity");
                    //打开连接
                    is = urlConnection.getInputStream();
                    if (is == null) {
                        Log.error(TAG, "stream is null");
                        return;
                    }
                    byte[] buf = new byte[1024];
                    //写入到文件中
                    // Written beside the file and renamed when complete, so a broken copy is never
                    // played as the whole track.
                    os = new FileOutputStream(path + ".part");
                    int ch = 0;
                    while ((ch = is.read(buf)) != -1) {
                        os.write(buf, 0, ch);
                    }
                    //关闭文件流
                    os.close();
                    //关闭输入流
                    is.close();
                    // The rename happens only after both streams are closed. Any exception skips
                    // it and leaves only the .part file, so the next load streams and downloads
                    // again.
                    new File(path + ".part").renameTo(new File(path));
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    closeQuietly(os);
                    closeQuietly(is);
                    // Cleared on success and failure alike, so a later loadCurrentTrack can start
                    // a new download.
                    downloading = false;
                }
            }
        });
        t.start();
    }

    private static void closeQuietly(Closeable c) {
        // Null-safe, and a failed close is only logged, so both streams get a close attempt in
        // finally.
        if (c != null) {
            try {
                c.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 初始化播放器
     */
    private void initPlayer() {
        if (mediaPlayer == null) {
            // Created once in onCreate. All four listeners are this service, so prepare, seek,
            // error and completion all come back here.
            mediaPlayer = new MediaPlayer();

            AudioAttributes.Builder builder = new AudioAttributes.Builder();
            builder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setAudioAttributes(builder.build());

            mediaPlayer.setOnCompletionListener(this);// 设置播放器完成监听
            mediaPlayer.setOnSeekCompleteListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnPreparedListener(this);
        }
    }

    /**
     * 读取当前歌曲
     */
    private void loadCurrentTrack() {
        filePath = FMListenPlayManager.getInstance().localPath();
        // No local path means no track, so nothing is loaded.
        if (StringUtils.isEmpty(filePath)) {
            return;
        }
        File localFile = new File(filePath);
        if (localFile.exists()) {
            playLocalFile();
        } else {
            prepareStream();
            // If a download for an earlier track is still running, this track streams but is not
            // downloaded this time.
            if (!downloading) {
                // The parent directory is created before the thread writes into it.
                String dir = localFile.getParentFile().getAbsolutePath();
                FileUtils.createDirectory(dir);
                downloading = true;
                downloadToFile();
            }
        }
    }

    /**
     * 暂停播放
     */
    private void pausePlayback() {
        // Acts only while playing, so the paused broadcast is sent once per pause.
        if (playing) {
            mediaPlayer.pause();
            this.playing = false;
            broadcastPaused();
        }
    }

    /**
     * 彻底关闭播放器
     */
    private void releasePlayer() {
        if (mediaPlayer != null) {
            // After this, mediaPlayer is null: playLocalFile and seekPlayer return early, and
            // startPlayback does nothing.
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * 跳转播放位置
     *
     * @param seekTo
     */
    private void seekPlayer(int seekTo) {
        if (mediaPlayer == null)
            return;

        // Before the first onPrepared, duration is 0, so every seek is dropped. With a duration of
        // 180000, seeking to 180000 is also dropped.
        if (seekTo < duration) {
            mediaPlayer.seekTo(seekTo);
        }
    }
    // 广播状态

    /**
     * 广播报错媒体信息
     */
    private void broadcastError() {
        Intent intent = new Intent();
        // All state broadcasts share this action and permission, and differ only in the "cmd"
        // extra.
        intent.setAction(ACTION_PLAY_UPDATE);
        intent.putExtra("cmd", FMConstants.CMD_ERROR);
        sendBroadcast(intent, "primaryclass.permission.privatepermission");
    }

    /**
     * 音频暂停
     */
    private void broadcastPaused() {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAY_UPDATE);
        intent.putExtra("cmd", FMConstants.CMD_PAUSED);
        sendBroadcast(intent, "primaryclass.permission.privatepermission");
    }

    /**
     * 音频进行中
     */
    private void broadcastStarted() {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAY_UPDATE);
        intent.putExtra("cmd", FMConstants.CMD_STARTED);
        sendBroadcast(intent, "primaryclass.permission.privatepermission");
    }

    /**
     * 播放进度
     */
    private void broadcastProgress(int position, int duration) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAY_UPDATE);
        // Position and duration are both in milliseconds, as the screen expects.
        intent.putExtra("cmd", FMConstants.CMD_PROGRESS);
        intent.putExtra("duration", duration);
        intent.putExtra("position", position);
        sendBroadcast(intent, "primaryclass.permission.privatepermission");
    }

    /**
     * 准备好播放音频
     */
    private void broadcastPrepared() {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAY_UPDATE);
        intent.putExtra("cmd", FMConstants.CMD_PREPARED);
        sendBroadcast(intent, "primaryclass.permission.privatepermission");
    }

    /**
     * 开始播放
     */
    private void startPlayback() {
        if (mediaPlayer != null) {
            // This method does not check prepared; the callers check it where needed.
            mediaPlayer.start();
            this.playing = true;
            broadcastStarted();
        }
    }

    /**
     * 取消定时计时器
     */
    protected void cancelProgressTimer() {
        if (progressTimerTask != null) {
            // Both are nulled, so a later startProgressTimer would build a new task and timer.
            progressTimerTask.cancel();
            progressTimerTask = null;
        }
        if (progressTimer != null) {
            progressTimer.purge();
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    /**
     * 播放完成
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // stopAfterTrack only pauses the screen state, so it applies to every later completion
        // too. With loopAll, the manager moves to the next track, and nothing happens at the end
        // of the list. Otherwise the track rewinds to 0, and onSeekComplete plays it again.
        this.playing = false;
        if (stopAfterTrack) {
            broadcastPaused();
        } else {
            if (loopAll) {
                if (FMListenPlayManager.getInstance().playNext()) {
                    loadCurrentTrack();
                }
            } else {
                seekPlayer(0);
            }
        }
    }

    /**
     * 服务创建
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // The player exists from creation until CMD_STOP_SERVICE or onDestroy releases it.
        initPlayer();
    }

    /**
     * 系统销毁
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // The timer is stopped before the player is released, so no tick reads a released player.
        this.playing = false;
        cancelProgressTimer();
        releasePlayer();
        Log.info(TAG, "onDestroy");
    }

    /**
     * 播放器错误
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        this.prepared = false;
        this.playing = false;
        broadcastError();
        // Returning false makes MediaPlayer also call onCompletion, which may rewind the track or
        // move to the next one.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.info(TAG, "onPrepared");
        this.prepared = true;
        // Stored for seek bounds and for each progress broadcast.
        this.duration = mp.getDuration();
        broadcastPrepared();
        startPlayback();
        // Does nothing if a timer already exists, so every later track reuses the first one.
        startProgressTimer();
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // Every completed seek resumes playback, including one made while paused.
        startPlayback();
    }


    /**
     * 服务命令
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Null intents are ignored. A missing "cmd" reads as 0, which matches no case.
            int cmd = intent.getIntExtra("cmd", 0);
            switch (cmd) {
                case FMConstants.CMD_PLAY:
                    // Unlike CMD_TOGGLE_PAUSE, an unprepared player is left alone here.
                    if (playing) {
                        pausePlayback();
                    } else if (prepared) {
                        startPlayback();
                    }
                    break;
                case FMConstants.CMD_REFRESH_PLAYLIST:
                    // 播放列表刷新，停止或播放
                    if (FMListenPlayManager.getInstance().idle) {
                        if (prepared) {
                            if (!playing)
                                startPlayback();
                        } else {
                            loadCurrentTrack();
                        }
                    } else {
                        loadCurrentTrack();
                    }
                    break;
                case FMConstants.CMD_TOGGLE_PAUSE:
                    if (prepared) {
                        if (playing) {
                            pausePlayback();
                        } else {
                            startPlayback();
                        }
                    } else {
                        // An unprepared player loads the current track instead of doing nothing.
                        loadCurrentTrack();
                    }
                    break;
                case FMConstants.CMD_SKIP:
                    loadCurrentTrack();
                    break;
                case FMConstants.CMD_SET_SLEEP_TIMER:
                    int timeTag = intent.getIntExtra("timeTag", 0);
                    // 0 stops after the current track; 1 starts a 600-tick timer; any other value
                    // cancels both. 0 and 1 don't clear each other, so both can be active at once.
                    if (timeTag == 0) {
                        stopAfterTrack = true;
                    } else if (timeTag == 1) {
                        sleepTimerEnabled = true;
                        sleepTimerElapsed = 0;
                        sleepTimerLimit = 600;// 10分钟
                    } else {
                        stopAfterTrack = false;
                        sleepTimerEnabled = false;
                    }
                    break;
                case FMConstants.CMD_STOP_SERVICE:
                    // Pausing before release sends the paused broadcast while the player still
                    // exists; stopSelf ends the service after the last play is saved.
                    pausePlayback();
                    releasePlayer();
                    FMListenPlayManager.getInstance().saveLastPlay();
                    stopSelf();
                    break;
                case FMConstants.CMD_SEEK:
                    int position = intent.getIntExtra("position", 0);
                    seekPlayer(position);
                    break;
                case FMConstants.CMD_SET_LOOP:
                    // A missing extra reads as false, which means single-track repeat.
                    loopAll = intent.getBooleanExtra("loop", false);
                    break;
                default:
                    break;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    protected void startProgressTimer() {
        // The first tick comes after one second, then one every second.
        if (progressTimerTask == null) {
            progressTimerTask = new ProgressTask();
        }
        if (progressTimer == null) {
            progressTimer = new Timer();
            progressTimer.schedule(progressTimerTask, 1000, 1000);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Action shared by every state broadcast; the screen's receiver filters on it.
     */
    public static final String ACTION_PLAY_UPDATE = "fm.listen.playUpdate";

    private class ProgressTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer's own thread, and reports progress only while the player is
            // actually playing.
            if (FMListenPlayerService.this.playing && mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    broadcastProgress(mediaPlayer.getCurrentPosition(), duration);
                }
            }

            if (sleepTimerEnabled) {
                sleepTimerElapsed++;
                // The count ticks even while paused. With a limit of 600, the 601st tick passes
                // it, about ten minutes after setting.
                if (sleepTimerElapsed > sleepTimerLimit) {
                    sleepTimerEnabled = false;
                    sleepTimerElapsed = 0;
                    // The pause is posted to the main thread, where commands and player callbacks
                    // are handled.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            pausePlayback();
                        }
                    });
                }
            }
        }
    }
}
