/*
 * Queues videos for download and pauses them, keeping the DAO download tag in step with the static
 * DownloadQueue. download and resumeDownload write tag 3, add the video to the queue and start
 * VODDownloadService. pauseDownload broadcasts a pause command when the video is the current task,
 * removes it from the queue and writes tag 4. pauseAll writes tag 4 for every queued video, pauses
 * the current task and then empties the queue. detach drops the Context, after which download,
 * pauseDownload and resumeDownload return without acting.
 */
package com.mibevel.PrimaryClassPhone.vod.download;

import android.content.Context;
import android.content.Intent;

import app.log.Log;
import com.utils.NetworkUtils;
import com.utils.StorageUtils;
import com.utils.StringUtils;
import com.view.GlobalToast;

import database.Video;
import database.VideoDownloadDao;

import java.io.File;
import java.util.List;

/**
 * ------------------------
 * 功能描述：下载管理类
 * ------------------------
 *
 */
public class DownloadController {
    private final static String TAG = "com.mibevel.PrimaryClassPhone.vod.download.b";
    private Context context = null;

    public DownloadController(Context context) {
        this.context = context;
    }

    /**
     * 添加下载任务
     */
    private void enqueueAndStart(Video video) {
        // Both guards return silently, so a null video or a detached controller leaves the queue
        // untouched and starts no service.
        if (video == null) {
            return;
        }

        if (context == null) {
            return;
        }

        // 把下载任务加入下载队列
        DownloadQueue.enqueue(video);

        // The video is queued before the start request is sent, so the queue already holds it when
        // the service is asked to start.
        Intent intent = new Intent(context, VODDownloadService.class);
        context.startService(intent);
    }

    /**
     * 检查下载前提条件：1、下载目录是否存在；2、是否有网络；3、空间是否够
     */
    private boolean checkDownloadConditions(String savePath) {
        // 检查下载目录
        File localPath = new File(savePath);
        if (!localPath.exists()) {
            GlobalToast.showMessage(context, "下载目录创建失败");
        }

        // 手机是否有联网
        if (!NetworkUtils.isNetworkAvailable(context)) {
            GlobalToast.showMessage(context, "请连接网络");
            return false;
        }

        // SD卡是否有足够的空间
        if (!StorageUtils.hasEnoughSpace(savePath)) {
            GlobalToast.showMessage(context, "SD卡没有足够空间");
            return false;
        }

        // Reached only when the network and space checks pass; a missing directory shows a toast
        // but does not by itself make the result false.
        return true;
    }

    public void pauseAll() {
        List<Video> waitingQueue = DownloadQueue.getQueue();
        if (waitingQueue != null && waitingQueue.size() > 0) {
            // Tags are written while holding the DownloadQueue class lock, iterating the list
            // returned by getQueue.
            synchronized (DownloadQueue.class) {
                for (Video o : waitingQueue) {
                    Log.info(TAG, "取消和暂停所有下载队列");
                    // 4：暂停状态
                    VideoDownloadDao.updateDownloadTag(o.getBookId(), o.getChapterId(), o.getVideoId(), 4);
                }
            }

            // 停止当前的下载任务进度通知
            Video task = DownloadQueue.getCurrentTask();
            // The current task is paused through pauseDownload, which broadcasts the pause and
            // writes tag 4 again; a null current task returns there at once.
            pauseDownload(task);
            // 清空下载队列
            DownloadQueue.clearQueue();
        }
    }

    /**
     * 下载:将视频添加到下载队列,之后开始下载
     */
    public void download(Video video) {
        if (video == null || context == null)
            return;

        // 检查下载地址是否为空
        if (StringUtils.isEmpty(video.getCoverUrl())) {
            GlobalToast.showMessage(context, "下载地址是空的，请与客服联系");
            return;
        }

        // 修改下载状态：3，等待下载
        video.setDownloadTag(3);
        // The waiting state is written to the DAO before the video is queued, so a stored row
        // reads 3 even if the service has not yet started it.
        VideoDownloadDao.updateDownloadTag(video.getBookId(), video.getChapterId(), video.getVideoId(), video.getDownloadTag());

        enqueueAndStart(video);
    }

    /**
     * 暂停下载；停止下载只需要移除队列即可，但暂停就不一样了，此时有可能是下载一半的状态或者是等待下载状态
     */
    public void pauseDownload(Video video) {
        if (video == null || context == null)
            return;

        // 如果暂停的下载是当前下载，则要发送暂停通知
        Video task = DownloadQueue.getCurrentTask();
        // Only the video id is compared, so a current task counts as this video whenever its id
        // matches, regardless of book or chapter.
        if (task != null && task.getVideoId().equals(video.getVideoId())) {
            Log.info(TAG, "暂停当前下载");
            Intent intent = new Intent();
            intent.putExtra("cmd", 4);
            intent.putExtra("bookID", video.getBookId());
            intent.putExtra("chapterID", video.getChapterId());
            intent.putExtra("videoID", video.getVideoId());
            intent.setAction("com.vod.downloadUpdate");
            // Broadcast of command 4 with the three ids, delivered only to receivers holding the
            // named permission.
            context.sendBroadcast(intent, "primaryclass.permission.privatepermission");
        }

        // Removal runs whether or not the video is the current task, so a waiting video is also
        // dropped from the queue.
        DownloadQueue.removeByIds(video.getChapterId(), video.getVideoId());

        // 更新数据库状态，暂停状态
        video.setDownloadTag(4);
        VideoDownloadDao.updateDownloadTag(video.getBookId(), video.getChapterId(), video.getVideoId(), video.getDownloadTag());
    }

    public void detach() {
        // Clearing the Context makes later download, pause and resume calls return early; pauseAll
        // still writes tags.
        context = null;
    }

    /**
     * 继续下载
     */
    public void resumeDownload(Video video) {
        if (video == null || context == null)
            return;

        // 检查下载地址是否为空
        String downloadUrl = video.getDownloadUrl();
        if (StringUtils.isEmpty(downloadUrl)) {
            return;
        }

        // 检查下载目录
        File fileVideo = new File(downloadUrl);
        // The directory containing the file path returned by getDownloadUrl is the one whose
        // existence and free space are checked.
        String localpath = fileVideo.getParentFile().getAbsolutePath();

        // 检查下载条件
        if (!checkDownloadConditions(localpath)) {
            return;
        }

        // 修改下载状态：3，等待下载
        video.setDownloadTag(3);
        // Unlike download, the tag is saved through saveDownloadedVideo together with the cover
        // URL.
        VideoDownloadDao.saveDownloadedVideo(video.getBookId(), video.getChapterId(), video.getVideoId(), video.getDownloadTag(), video.getCoverUrl());

        // 继续下载命令
        enqueueAndStart(video);
    }
}
