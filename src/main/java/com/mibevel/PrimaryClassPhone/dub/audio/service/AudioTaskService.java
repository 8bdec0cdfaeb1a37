/*
 * Runs a queued background job that turns a user's per-subtitle dubbing recordings into one MP3
 * and submits it with the scores. onHandleIntent runs on the IntentService worker thread and takes
 * the steps in order: joinRecordings places each i.wav into record_joint.pcm at its subtitle's
 * start time, decodeBackground turns bg.mp3 into bg.pcm, mixBackgroundAndRecord writes
 * record_compose_bg.pcm, and encodeComposeToMp3 produces record_compose_bg.mp3. uploadAudio then
 * uploads the MP3, and addDubUser sends the returned record_url with the scores and signed request
 * fields; its callback marks the video complete and stops the service for that start ID. Progress
 * and failure go out as UPDATE_ACTION broadcasts, and a cmd 2 broadcast on the same action sets
 * the shared volatile cancelled flag, which the steps check between and during their work.
 */
package com.mibevel.PrimaryClassPhone.dub.audio.service;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.text.TextUtils;

import com.base.AppConfig;
import com.jiangdg.lametomp3.LameMp3;
import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.dub.DubConstants;
import com.mibevel.PrimaryClassPhone.dub.audio.util.AudioUtil;
import com.mibevel.PrimaryClassPhone.main.MyApplication;
import com.belbeza.okhttp.HttpHelper;
import com.belbeza.okhttp.RequestParams;
import com.belbeza.okhttp.ResponseCallback;
import com.utils.DateUtils;
import com.utils.FileUtils;
import com.utils.StringUtils;
import app.dubbing.DownloadedVideoDao;
import app.dubbing.UserDraftDao;
import app.log.Log;
import app.subtitle.Subtitle;
import crypto.Crypto;
import codec.AudioDecoder;
import okhttp3.Call;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

/**
 * 后台配音音频处理任务
 */
public class AudioTaskService extends IntentService {

	private static final String TAG = "AudioTaskService";
	
	/**
	 * 音频数据编解码服务更新广播
	 */
	public static final String UPDATE_ACTION = "com.audioTaskUpdate";
	
	/**
	 * 任务编解码ID
	 */
	private String bookId;
	/**
	 * Together with bookId, these ids are overwritten by each handled intent, which is why
	 * addDubUser copies them into finals before its asynchronous callback reads them.
	 */
	private String chapterId;
	private String videoId;
	
	/**
	 * 任务取消状态
	 */
	private volatile boolean cancelled =  false;
	
	/**
	 * 已收到但尚未处理的启动ID，以及当前任务的启动ID
	 */
	private final Queue<Integer> startIds = new ConcurrentLinkedQueue<Integer>();
	/**
	 * Start ID of the intent being handled, polled from startIds at the start of onHandleIntent
	 * and passed to stopSelf once the submission callback finishes; it is 0 when the queue was
	 * empty.
	 */
	private int taskStartId;
	
	/**
	 * 任务广播接收者
	 */
	private CommandReceiver receiver;
	
	/**
	 * 任务广播接收者
	 */
	final class CommandReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			 // onReceive runs on the main thread while the task runs on the worker thread, hence
			 // the volatile flag. Any cmd other than 2 is ignored: a missing extra (read as -1),
			 // and the 1 and 4 this service itself broadcasts on the same action.
			 if (intent != null && intent.getAction() != null ) {
				 int cmd = intent.getIntExtra("cmd", -1);
				 // 2：取消编码任务
				 if (cmd == 2){
					 cancelled = true;
				 }
			 }   
		}
	}
	
	/**
	 * construction method
	 */
	public AudioTaskService() {
		// IntentService uses this name for its worker thread.
		super("AudioTaskService");
	}

	/**
	 * 解码视频音频背景
	 * @param encodeResultPath
	 * @return
	 */
	private boolean decodeBackground(String encodeResultPath) {		
		// Returns true without doing any work when bg.mp3 is absent, so a dub with no background
		// passes this step and the mix step falls back to copying the joined recording.
		Log.i(TAG, "开始解码背景");
		String src = encodeResultPath + File.separator + "bg.mp3";
		File file = new File(src);
		if(!file.exists()){
			return true;
		}
		String dst = encodeResultPath + File.separator + "bg.pcm";	
		file = new File(dst);
		if(file.exists()){
			file.delete();
		}
		MediaExtractor mediaExtractor = new MediaExtractor();
		try {
			mediaExtractor.setDataSource(src);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "设置解码音频文件路径错误");
			return false;
		}
		
		// Only track 0 is read. When the format omits a value, sample rate falls back to 16000 Hz,
		// channel count to mono and duration to 0.
		MediaFormat mediaFormat = mediaExtractor.getTrackFormat(0);			
		int sampleRate = 16000;
		if(mediaFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE)){		
			sampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);	
		}
		
		int channelCount = 1;
		if(mediaFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)){		
			channelCount = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
		}
		
		/**
		 * 时长，单位微秒
		 */
		long duration = 0;
		if(mediaFormat.containsKey(MediaFormat.KEY_DURATION)){		
			duration = mediaFormat.getLong(MediaFormat.KEY_DURATION);
		}
		
		String mime = "";
		if(mediaFormat.containsKey(MediaFormat.KEY_MIME)){
			mime = mediaFormat.getString(MediaFormat.KEY_MIME);				
		}
		Log.i(TAG, "mime:" + mime);
		
		// A missing or non-audio mime stops here. The extractor is released on this path and on
		// the codec-creation failure path below.
		if(TextUtils.isEmpty(mime) || !mime.startsWith("audio/")){		
			Log.e(TAG, "解码文件不是音频文件mime:" + mime);
			mediaExtractor.release();
			return false;
		}
		
		// The mime is rewritten so the decoder is both looked up and configured as audio/mpeg.
		if(mime.equals("audio/ffmpeg")){
			mime = "audio/mpeg";
			mediaFormat.setString(MediaFormat.KEY_MIME, "audio/mpeg");
		}
	
		MediaCodec mediaCodec = null;
		try {
			mediaCodec = MediaCodec.createDecoderByType(mime);
			mediaCodec.configure(mediaFormat, null, null, 0);
		} catch (Exception e) {				
			e.printStackTrace();
			mediaExtractor.release();
			return false;
		}		
		// AudioDecoder.decodeToPcm does the decoding and writes bg.pcm over the range 0 to
		// duration in microseconds, and its result becomes this step's result.
		return AudioDecoder.decodeToPcm(mediaExtractor, mediaCodec, dst, sampleRate, channelCount, 0L, duration);
	}	
	
	/**
	 * 编码播放合成数据
	 * @param encodeResultPath
	 */
	private boolean encodeComposeToMp3(String encodeResultPath){	
		// maxBytes sizes the MP3 output buffer that each lameEncode and lameFlush call writes
		// into.
		int maxBytes = 1024;
		Log.i(TAG, "开始编码音频");
		// Needs the mixed PCM written by mixBackgroundAndRecord; any stale MP3 is deleted before a
		// fresh one is created.
		String src = encodeResultPath + File.separator + "record_compose_bg.pcm";
		File file = new File(src);
		if(!file.exists()){
			return false;
		}	
		String dst = encodeResultPath + File.separator + "record_compose_bg.mp3";
		file = new File(dst);
		if(file.exists()){
			file.delete();
		}
		File srcFile = new File(src);
		if(!srcFile.exists() || !srcFile.isFile()){
			return false;
		}
		FileOutputStream fos = null;
		try {
			file.createNewFile();
			fos = new FileOutputStream(file);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}	
		FileInputStream fis = null;		
        // Sets the encoder up with 16000 Hz, two channels and 16000 Hz output plus two further
        // arguments. lameClose in the finally block pairs with this call on every path after it.
        LameMp3.lameInit(16000, 2, 16000, 16, 7);	
		byte[] buff = new byte[1024];
		byte[] buffRes = new byte[maxBytes];
		boolean state = false;
		try{
			fis = new FileInputStream(srcFile);
			int count;			
			short[] pcmShort = null;
			int write = 0;
			// Each chunk of up to 1024 bytes is converted by AudioUtil.bytesToShorts and passed as
			// both the left and the right input. A cancel stops the loop between chunks.
			while((count = fis.read(buff)) > 0 && !cancelled){					
				pcmShort = AudioUtil.bytesToShorts(buff, count);	
				write = LameMp3.lameEncode(pcmShort, pcmShort, pcmShort.length, buffRes);			
				if(write > 0 && fos != null){
					fos.write(buffRes, 0, write);
				}
			}
			
			// Flushing happens only when not cancelled. A cancel therefore leaves a partial file
			// and returns false, which the caller reports as a failure (cmd 4) before reaching its
			// own cancelled check.
			if(!cancelled){
				write = LameMp3.lameFlush(buffRes);
				if(write > 0 && fos != null){
					fos.write(buffRes, 0, write);
				}
				state = true;
				Log.i(TAG, "lame编码成功");
			}			
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			try {	
				if(fis != null){
					fis.close();
				}
				if(fos != null){
					fos.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			LameMp3.lameClose();
		}
		return state;
	}

	/**
	 * 总分数
	 * @param srts
	 * @return
	 */
	private float sumScores(List<Subtitle> srts){
		// Null entries add nothing, and an empty list gives 0.0. The total is sent as the score
		// field.
		float sum = 0.0f;
		Subtitle subtitle;
		for(int i = 0; i < srts.size(); i++){
			subtitle = srts.get(i);
			if(subtitle != null){	
				sum += subtitle.score;
			}
		}
		return sum;
	}
	
	/**
	 * 分数列表
	 * @param srts
	 * @return
	 */
	private String joinScores(List<Subtitle> srts){
		// Builds the summary field from the scores in list order, separated by '|'; for example,
		// scores 80 and 90.5 give "80.0|90.5".
		StringBuilder data = new StringBuilder();
		Subtitle subtitle;
		for(int i = 0; i < srts.size(); i++){
			subtitle = srts.get(i);
			if(subtitle != null){
				if(i == 0){
					data = new StringBuilder(String.valueOf(subtitle.score));
				}else{
					data.append("|");
					data.append(subtitle.score);
				}		
			}				
		}
		return data.toString();
	}
	
	/**
	 * 拼接录音
	 * @return
	 */
	private boolean joinRecordings(List<Subtitle> srts, String encodeResultPath, int fileDuration){		

		Log.i(TAG, "开始拼接录音");
		// Rejects a null or empty list, or a duration below one second, before any file is
		// touched. This also catches the negative durations that the caller's zero check lets
		// through, and those are then reported as a failure.
		if(srts == null || srts.size() < 1 || fileDuration < 1){
			return false;
		}
		RandomAccessFile userPcmRandomAccessFile = null;		
		// The output is recreated and sized to the full dub length, so each recording can be
		// written at its own position in any order. For example, 60 seconds at the 32000 bytes per
		// second noted below gives 1,920,000 bytes.
		String userPcmFilePath = encodeResultPath + File.separator + "record_joint.pcm";
		File userPcmFile = new File(userPcmFilePath);
		if(userPcmFile.exists()){
			userPcmFile.delete();
		}
		try{
			userPcmRandomAccessFile = new RandomAccessFile(userPcmFilePath, "rw");
			// 16000Hz、单声道、16位：每秒32000字节
			userPcmRandomAccessFile.setLength(fileDuration * DubConstants.BYTES_PER_SECOND);
			
			RandomAccessFile randomAccessFile;			
			Subtitle sub;
			String filePath;
			long offset;
			for(int i = 0; i < srts.size(); i++){
				sub = srts.get(i);			
				if(sub != null){
					// File names follow list position, so a null subtitle still uses up its index
					// and the i-th file always pairs with the i-th subtitle.
					filePath = encodeResultPath + File.separator + i + ".wav";				
					if (new File(filePath).exists()) {
						randomAccessFile = new RandomAccessFile(filePath, "rw");							
						// 跳过wav文件头
						randomAccessFile.seek(44);
						// beginTime is divided by 1000 as milliseconds (for example, 2500 becomes
						// 2.5 s), and pcmOffset turns that into the byte position where this
						// recording begins in the joined file.
						offset = AudioUtil.pcmOffset(sub.beginTime / 1000f, 
								DubConstants.SAMPLE_RATE, DubConstants.AUDIO_CHANNEL_MONO, DubConstants.BITS_PER_SAMPLE);							
						userPcmRandomAccessFile.seek(offset);
						AudioUtil.copyPcm(randomAccessFile, userPcmRandomAccessFile, (int)randomAccessFile.length());
						try {
							randomAccessFile.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}else{
						// A missing recording is logged and skipped, which leaves that span of the
						// joined file unwritten rather than failing the step.
						Log.e(TAG, "没有找到第" + i + "个拼接的录音文件");
					}
				}				
			}
			
		}catch(Exception e){
			// Any I/O error fails the whole step; the joined file is closed in finally either way.
			e.printStackTrace();
			return false;
		}finally{
			if(userPcmRandomAccessFile != null){
				try {
					userPcmRandomAccessFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}		
		}		
		return true;
	}
	
	/**
	 * 合成播放背景和用户录音
	 * @param encodeResultPath
	 * @return
	 */
	private boolean mixBackgroundAndRecord(String encodeResultPath){		
		Log.i(TAG, "开始合成背景和录音");
		
		String dst = encodeResultPath + File.separator + "record_compose_bg.pcm";
		String src = encodeResultPath + File.separator + "record_joint.pcm";		
		String bgPath = encodeResultPath + File.separator + "bg.pcm";		
		// The joined recording must exist. If bg.pcm is missing, which happens when bg.mp3 was
		// absent, the joined PCM is copied unchanged as the mix result and the step succeeds.
		File file = new File(src);
		if(!file.exists()){
			return false;
		}
		file = new File(bgPath);
		if(!file.exists()){
			FileUtils.copyFile(new File(src), new File(dst));
			return true;		
		}
		file = new File(dst);
		if(file.exists()){
			file.delete();
		}
		// Otherwise the old result is removed, and AudioUtil.mixPcm combines recording and
		// background into dst and returns whether it succeeded.
		return AudioUtil.mixPcm(src, bgPath, dst);
	}
	
	/**
	 * 分数上传至服务器
	 * @param options
	 */
	private void addDubUser(Map<String, String> options){	
		   		
		String domain = this.getResources().getString(R.string.PRODUCTION_DOMAIN_URL);
		// The ids and the start ID are copied into finals because the callback fires later,
		// possibly after onHandleIntent has returned and the next queued intent has replaced the
		// fields.
		final String taskBookId = bookId;
		final String taskChapterId = chapterId;
		final String taskVideoId = videoId;
		final int startId = taskStartId;
		// Both outcomes end with stopSelf(startId), which stops the service only if no newer start
		// ID has arrived since.
		HttpHelper.post(domain + "/dub/adduser", options, TAG, new ResponseCallback.StringCallback() {
			@Override
			public void onFailure(Call call, Exception ex) {				
				Log.i(TAG, "音频处理服务已完成并停止");
				stopSelf(startId);
			}			
			@Override
			public void onSuccess(String value, Call call) {		
				try {
					// Only a JSON code of "200" marks the downloaded video complete (tag 1) and
					// deletes the user's draft for this book, chapter and video. Any other code,
					// or a parse error, only logs and still stops.
					JSONObject jo = new JSONObject(value);
					String code = jo.optString("code");
					if(code.equals("200")){
						String uid = AppConfig.getInstance().getString("uid");
						DownloadedVideoDao.updateCompleteTag(taskBookId, 
								taskChapterId, taskVideoId, 1);
						UserDraftDao.deleteDraft(uid, 
								taskBookId, taskChapterId, taskVideoId);
						Log.i(TAG, "上传音频数据成功");
					}				
				} catch (Exception e) {
					e.printStackTrace();
				}	
				Log.i(TAG, "音频处理服务已完成并停止");
				stopSelf(startId);
			}
		});
	}
		
	/**
	 * 上传录音文件一个日期和用户名称参数
	 * @param filePath file path
	 * @return record url
	 */
	private String uploadAudio(String userName, String filePath) {
		String serverUrl;
		HttpURLConnection con;	
		String BOUNDARY = "---------------------------239738083042818571953359096";  
        String MULTIPART_FORM_DATA = "multipart/form-data";  
        String HYPHENS = "--";
        String LINE_END = "\r\n";
        String suffix = ".mp3";  
		// Timeouts are 10000 ms to connect and 10000 * 2 + 10000 / 2 = 25000 ms to read.
		int TIME_OUT = 10 * 1000;
        String result = null;
        con = null;
        DataOutputStream ds = null;
        FileInputStream fStream = null;
        BufferedReader input = null;
        try {
        	serverUrl = getResources().getString(R.string.PRODUCTION_DOMAIN_URL) + "/dub/upload";
        	URL url = new URL(serverUrl);  
            con = (HttpURLConnection) url.openConnection();     
            /** 允许Input、Output，不使用Cache */  
            con.setDoInput(true);  
            con.setDoOutput(true);    
            con.setUseCaches(false);     
            con.setConnectTimeout(TIME_OUT);  
            con.setReadTimeout(TIME_OUT * 2 + TIME_OUT / 2);  
            /** 设置传送的method=POST */  
            con.setRequestMethod("POST");                
            con.setRequestProperty("Connection", "Keep-Alive");
            con.setRequestProperty("Charset", "UTF-8");
            con.setRequestProperty("Content-Type", MULTIPART_FORM_DATA + "; boundary=" + BOUNDARY);  
            /**设置DataOutputStream*/  
            ds = new DataOutputStream(con.getOutputStream());  
            // The body is a single multipart part named file whose filename is userName plus .mp3.
            // The same BOUNDARY string must match the Content-Type header, or the server cannot
            // split the body into parts.
            ds.writeBytes(HYPHENS + BOUNDARY + LINE_END);  
            ds.writeBytes("Content-Disposition: form-data; " + "name=\"file\"; filename=\"" + userName + suffix + "\"" + LINE_END);  
            ds.writeBytes("Content-Type:application/octet-stream" + LINE_END + LINE_END);  
            /** 取得文件的FileInputStream */  
            fStream = new FileInputStream(filePath);  
            /** 设置每次写入1024bytes */  
            int bufferSize = 1024;  
            byte[] buffer = new byte[bufferSize];  
            int length = -1;
            /** 从文件读取数据至缓冲区 */  
            while ((length = fStream.read(buffer)) != -1) {  
	           /** 将资料写入DataOutputStream中 */  
                Log.i(TAG, "上传音频文件大小" + length);
            	ds.write(buffer, 0, length);     
            }     
            // A CRLF ends the file bytes, then the boundary followed by two hyphens closes the
            // multipart body.
            ds.writeBytes(LINE_END);
            ds.writeBytes(HYPHENS + BOUNDARY + HYPHENS + LINE_END);     
            /** close streams */  
            fStream.close();     
            ds.flush();     
            /** 
             *  取得Response内容 
            */  
            int code = con.getResponseCode();
            Log.i(TAG, "上传音频文件响应码:" + code);
            // Only HTTP 200 combined with a JSON code of "200" yields record_url; every other case
            // leaves the result null.
            if(code == HttpURLConnection.HTTP_OK){
            	Log.i(TAG, "上传音频文件成功");
            	 StringBuilder response = new StringBuilder();
                 input = new BufferedReader(new InputStreamReader(con.getInputStream()));
                 String line; 
                 while ((line = input.readLine()) != null) {  
                    response.append(line);  
                 }
                 if(StringUtils.isNotEmpty(response.toString())){
                	 JSONObject jo = new JSONObject(response.toString());
     				 String state_code = jo.optString("code");
         			 if(state_code.equals("200")){
         				 result = jo.optString("record_url");
         			 }
                 }             
            }
        } catch (Exception e) {  
            // Exceptions are swallowed, so the caller can only tell a failed upload by its null or
            // empty result.
            e.printStackTrace();
        } finally {
            try {
                if (fStream != null) {
                    fStream.close();
                }
                if (ds != null) {
                    ds.close();
                }
                if (input != null) {
                    input.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (con != null) {
                con.disconnect();
            }
        }
		return result;
	}

	/**
	 * 注册任务更新广播接收器
	 */
	private void registerUpdateReceiver(){
		// Does nothing until onCreate has built the receiver. Registering with the permission
		// string limits senders to apps holding it, and the service's own sendBroadcast calls
		// require that same permission of their receivers.
		if(receiver != null){
			IntentFilter filter = new IntentFilter(); 
			filter.addAction(UPDATE_ACTION);	     
			registerReceiver(receiver, filter, "primaryclass.permission.privatepermission", null);
		}
	}
	
	/**
	 * 创建Service
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// The receiver has to exist before registerUpdateReceiver runs, because that method skips
		// registration when the field is null.
		receiver = new CommandReceiver();
		registerUpdateReceiver();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Start IDs are queued here on the main thread in arrival order, which matches the order
		// the worker handles intents, so onHandleIntent can poll the ID that belongs to its
		// intent.
		startIds.add(startId);
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * onDestroy
	 */
    @Override  
    public void onDestroy() {
    	// Setting cancelled makes the MP3 loop and the checks between steps of the running task
    	// stop.
    	cancelled = true;
    	if(receiver != null){
    		unregisterReceiver(receiver);  
    	}   	
		receiver = null;
		Log.i(TAG, "AudioTaskService onDestroy");
	    super.onDestroy();  
    } 
     
	@Override
	protected void onHandleIntent(Intent intent) {	
		// Polled before any early return, so every handled intent consumes exactly its own start
		// ID and later intents stay paired with theirs.
		taskStartId = startIds.isEmpty() ? 0 : startIds.poll();
		// A cancel stops only the task it reached; each queued task starts uncancelled.
		cancelled = false;
		
		// Only the compose-and-encode action is handled; any other intent is dropped.
		if (intent == null || intent.getAction() == null || 
				!"audio_action_compose_encode".equals(intent.getAction())) {
			return;
		}
		
		// The extras supply the book, chapter and video ids, the working directory holding i.wav
		// and bg.mp3, the dub duration in seconds, and the serialized subtitle list.
		bookId = intent.getStringExtra("bookID");
		chapterId = intent.getStringExtra("chapterID");
		videoId = intent.getStringExtra("videoID");
		String encodePath = intent.getStringExtra("videoIDPath");
		int duration = intent.getIntExtra("duration", 0);
		List<Subtitle> srts = (List<Subtitle>) intent.getSerializableExtra("srts");	
		if(srts == null || duration == 0){
			return;
		}
		
		/**
		 * 开始执行音频编码任务流程
		 */
		if(cancelled){
			return;
		}
		
		/**
		 * 1.拼接录音
		 */
		if(!joinRecordings(srts, encodePath, duration)){
			Log.e(TAG, "1.拼接失败");
			// Each failing step broadcasts cmd 4 on UPDATE_ACTION with the private permission and
			// ends the task. The steps must run in this order because each one reads the file the
			// previous one wrote.
			Intent intentFailure = new Intent();
			intentFailure.setAction(UPDATE_ACTION);
			intentFailure.putExtra("cmd", 4);			
			sendBroadcast(intentFailure, "primaryclass.permission.privatepermission");
			return;
		}
		
		// A cancel found between steps returns silently without any broadcast, unlike a failure.
		if(cancelled){
			return;
		}
		
		/**
		 * 2.解码背景
		 */
		if(!decodeBackground(encodePath)){	
			Log.e(TAG, "2.背景失败");
			Intent intentFailure = new Intent();
			intentFailure.setAction(UPDATE_ACTION);
			intentFailure.putExtra("cmd", 4);			
			sendBroadcast(intentFailure, "primaryclass.permission.privatepermission");
			return;			
		}
		
		if(cancelled){
			return;
		}
			
		/**
		 * 3.合成背景和用户音频数据流
		 */
		if(!mixBackgroundAndRecord(encodePath)){
			Log.e(TAG, "3.合成失败");
			Intent intentFailure = new Intent();
			intentFailure.setAction(UPDATE_ACTION);
			intentFailure.putExtra("cmd", 4);			
			sendBroadcast(intentFailure, "primaryclass.permission.privatepermission");
			return;			
		}
		
		if(cancelled){
			return;
		}	
		
		
		/**
		 * 4.编码播放合成数据
		 */
		if(!encodeComposeToMp3(encodePath)){
			Log.e(TAG, "4.转码失败");
			Intent intentFailure = new Intent();
			intentFailure.setAction(UPDATE_ACTION);
			intentFailure.putExtra("cmd", 4);			
			sendBroadcast(intentFailure, "primaryclass.permission.privatepermission");
			return;			
		}
		
		if(cancelled){
			return;
		}

		/**
		 * 5.更新服务编码状态和等待上传状态
		 */
		Intent intentStart = new Intent();
		// cmd 1 reports that encoding has finished and the upload comes next. It is sent even if
		// the upload below is then skipped.
		intentStart.setAction(UPDATE_ACTION);
		intentStart.putExtra("cmd", 1);			
		sendBroadcast(intentStart, "primaryclass.permission.privatepermission");
		
		String userMp3Path = encodePath + File.separator + "record_compose_bg.mp3";
		
		// Uploading needs the application to be initialised and the encoded MP3 to exist;
		// otherwise the task ends after the cmd 1 broadcast.
		if(!MyApplication.isInitialized || !new File(userMp3Path).exists()){
			return ;
		}

		String uid = AppConfig.getInstance().getString("uid");	
		String userEmail = AppConfig.getInstance().getString("username");	
		// The upload name is the uid, an underscore and the current compact timestamp. It names
		// both the uploaded part and the local copy made after a successful upload.
		String uploadName = uid + "_" + DateUtils.formatCompact(new Date());		
		/**
		 * 6.上传录音文件
		 */
		String fileName = uploadAudio(uploadName, userMp3Path);
		// A null or empty record_url means the upload failed, and nothing is submitted.
		if(!StringUtils.isNotEmpty(fileName)){
			return ;
		}
		
		/**
		 * 7.重命名编码结果文件
		 */
		FileUtils.copyFile(new File(userMp3Path), new File(encodePath + File.separator + uploadName + ".mp3"));
		
		/**
		 * 8.提交用户信息
		 */
		float score = sumScores(srts);
		// The summed score and the '|'-joined per-subtitle scores are sent as the score and
		// summary fields.
		String range = joinScores(srts);
		Map<String, String> options = new HashMap<String, String>();	
		
		String time = DateUtils.formatFullDateTime(new Date());
		// pkey encrypts bookId, the time string and the stored sign value. The same time string is
		// also sent as the time field, so it is computed once and used for both.
		String pkey = Crypto.encrypt(bookId + time + AppConfig.getInstance().getString("sign"));		
		Random random = new Random();
		long rand = random.nextLong();
		// A random long is passed to MyApplication.getRequestParams, whose value, title and type
		// fill the appVersion, appkey and random fields.
		RequestParams rp = MyApplication.getRequestParams( String.valueOf(rand) );
		options.put("pkey", pkey);
		options.put("time", time);
		options.put("appVersion", rp.value);
		options.put("appkey", rp.title);
		options.put("random", rp.type);
		options.put("score", String.valueOf(score));
		options.put("record_url", fileName);
		options.put("summary", range);
		options.put("userid", uid);
		options.put("mobile", userEmail);
		options.put("bookid", bookId);
		options.put("chatperid", chapterId);
		options.put("sectionid", videoId);	
		// Submission is asynchronous: addDubUser's callback, not this method, calls stopSelf for
		// this task's start ID.
		addDubUser(options);
	}
}
