package com.mibevel.PrimaryClassPhone.vod.player.avplay;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;

import com.mibevel.PrimaryClassPhone.main.AppConstants;
import com.mibevel.PrimaryClassPhone.tool.video.player.avplay.AvPlayerUi;
import com.mibevel.PrimaryClassPhone.vod.VideoConstants;
import com.utils.StorageUtils;
import com.utils.StringUtils;

import app.playback.PlaybackPosition;
import database.Video;
import database.VideoDownloadDao;

import java.io.File;
import java.util.List;

/**
 * The course player's engine: AvPlayerUi's MediaPlayer on the player screen's surface, fed with a
 * course's videos. A video plays from its downloaded file
 * (download path/bookId/chapterId/prefix + videoId/video.mp4) or from the address the chapter
 * screen got for it. When one ends, the next video of the course follows if it has a file or an
 * address; a video without either (a locked trial video) ends the playing.
 */
public class VodAVPlayer extends AvPlayerUi {
    private final PlaybackPosition playbackPosition;
    private final String bookId;

    public VodAVPlayer(Context context, PlaybackPosition playbackPosition, String bookId) {
        super((Activity) context, null, null);
        this.playbackPosition = playbackPosition;
        this.bookId = bookId;
    }

    /** Seeks to a saved position and plays. */
    public void restorePosition(int position) {
        seekAndPlay(position);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        play(playbackPosition.current);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Video finished = playbackPosition.current;
        super.onCompletion(mp);
        if (finished != null && nextVideo()) {
            // A finished video starts from the beginning next time, as the screen saves it.
            VideoDownloadDao.updatePositionAndDuration(bookId, finished.getChapterId(), finished.getVideoId(), 0, position);
            play(playbackPosition.current);
        }
    }

    private void play(Video video) {
        if (video == null) {
            return;
        }
        if (video.getDownloadTag() == 1) {
            loadLocal(StorageUtils.getDownloadPath() + File.separator + bookId + File.separator + video.getChapterId()
                    + File.separator + AppConstants.getFolderPrefix() + video.getVideoId()
                    + File.separator + VideoConstants.videoFileName);
        } else {
            loadRemote(video.getCoverUrl());
        }
    }

    /** Moves to the video after the current one (the next chapter's first after a chapter's last) if it can play. */
    private boolean nextVideo() {
        int group = playbackPosition.groupIndex;
        int item = playbackPosition.itemIndex + 1;
        List<Video> videos = playbackPosition.items.get(group).getVideos();
        if (videos == null || item >= videos.size()) {
            group++;
            item = 0;
            if (group >= playbackPosition.count) {
                return false;
            }
            videos = playbackPosition.items.get(group).getVideos();
            if (videos == null || videos.isEmpty()) {
                return false;
            }
        }
        Video next = videos.get(item);
        if (next.getDownloadTag() != 1 && StringUtils.isEmpty(next.getCoverUrl())) {
            return false;
        }
        playbackPosition.groupIndex = group;
        playbackPosition.itemIndex = item;
        return playbackPosition.currentItem() != null;
    }
}
