/*
 * Keeps one shared record of the FM listening session: the current book, that book's audio list
 * from ListenAudioDao, the position in that list and the cache folder for its files. play picks a
 * track and loads the book's list, and playNext and playPrevious step through that list.
 * saveLastPlay stores the position in AppConfig so restoreLastPlay can replay it later, then calls
 * release. After release, getInstance builds a new, empty manager.
 */
package com.mibevel.PrimaryClassPhone.tool.fm;

import com.base.AppConfig;
import com.mibevel.PrimaryClassPhone.main.AppConstants;
import com.utils.StorageUtils;
import com.utils.StringUtils;

import java.io.File;
import java.util.List;

import app.listen.db.ListenAudio;
import app.listen.db.ListenAudioDao;
import app.listen.db.UserListenBookDao;

public class FMListenPlayManager {
    private static final String TAG = "FMListenPlayManager";

    /**
     * Created lazily by getInstance and set back to null by release, so the next session after a
     * release starts with empty state.
     */
    private static FMListenPlayManager instance = null;

    /**
     * Holds the audio entries of bookId from ListenAudioDao; playIndex is a position in this list.
     */
    List<ListenAudio> playList;
    public String bookId = null;
    /**
     * bookTitle is filled with the audio URL in play, playNext and playPrevious.
     */
    String bookTitle, audioName;

    private String cacheDir;

    /**
     * -1 means no track has been chosen yet; playNext then moves to 0.
     */
    int playIndex = -1;

    /**
     * Set when play is asked for the track that is already current; localPath then returns an
     * empty string.
     */
    boolean idle = false;

    /**
     * play clears this only when the book stays the same, so the list already loaded is reused
     * instead of queried again.
     */
    private boolean needReload = true;

    private String audioId; // 音频编号

    private FMListenPlayManager() {
    }

    public static FMListenPlayManager getInstance() {
        if (instance == null) {
            instance = new FMListenPlayManager();
        }
        return instance;
    }

    private void loadPlayList() {
        if (needReload) {
            if (playList != null) {
                playList.clear();
            }
            playList = null;
            this.playList = ListenAudioDao.queryByBook(this.bookId);
        }
    }

    void saveLog(String audioId) {
        UserListenBookDao.addUserBook(bookId, audioId);
    }

    /**
     * Example: for book B1 and audio A7 the path is cacheDir, a separator, then "B1_A7.mp3".
     */
    String localPath() {
        if (idle) {
            return "";
        }
        return cacheDir + File.separator + bookId + "_" + audioId + ".mp3";
    }

    /**
     * There are three cases. A different book replaces every field and reloads the list. The same
     * book with a new index updates the track but keeps the list. The same book and index only
     * sets idle and returns, leaving all other state as it was.
     */
    public void play(String bookId, String audioId, int index, String audioName, String audioUrl) {
        idle = false;
        needReload = true;
        if (bookId.equals(this.bookId)) {
            needReload = false;
            if (index == playIndex) {
                idle = true;
                return;
            }
        }
        this.bookId = bookId;
        this.playIndex = index;
        this.audioId = audioId;
        this.audioName = audioName;
        this.bookTitle = audioUrl;
        // The folder name ends with the book id, so all tracks of one book share one cache folder.
        cacheDir = StorageUtils.getRootDir() + File.separator + "fm" + File.separator + AppConstants.getSeparator()
                + this.bookId;
        loadPlayList();
    }

    /**
     * 从之前播放的音频开始
     */
    void restoreLastPlay() {
        // A session is still in memory, so nothing is reloaded and idle keeps localPath empty.
        if (StringUtils.isNotEmpty(getInstance().bookId)) {
            getInstance().idle = true;
            getInstance().needReload = false;
        } else {
            // 从数据库查找播放过的音频
            String bookId = AppConfig.getInstance().getString("fm_listen_last_bookid");
            if (StringUtils.isNotEmpty(bookId)) {
                String audioId = AppConfig.getInstance().getString("fm_listen_last_audioid");
                int index = AppConfig.getInstance().getInt("fm_listen_last_audioindex");
                // The saved track is replayed only if its row is still in the database; the name
                // passed to play comes from that row.
                ListenAudio audio = ListenAudioDao.queryAudio(bookId, audioId);
                if (audio != null) {
                    getInstance().play(bookId, audioId, index, audio.audioName, audio.audioUrl);
                }
            }
        }
    }

    /**
     * Wraps around: with three entries, index 2 moves to 0, and the starting -1 moves to 0. The
     * index moves before the null check, so a null entry still changes the position but returns
     * false.
     */
    boolean playNext() {
        if (playList != null && !playList.isEmpty()) {
            if (playIndex < playList.size() - 1) {
                playIndex += 1;
            } else {
                playIndex = 0;
            }
            idle = false;
            ListenAudio listenAudio = playList.get(playIndex);
            if (listenAudio != null) {
                this.bookId = listenAudio.bookId;
                this.audioName = listenAudio.audioName;
                this.audioId = listenAudio.audioId;
                this.bookTitle = listenAudio.audioUrl;

                return true;
            }
        }

        return false;
    }

    /**
     * Does not wrap: at index 0 or -1 it returns false and leaves every field unchanged.
     */
    boolean playPrevious() {
        if (playList != null) {
            if (playIndex > 0) {
                idle = false;
                playIndex -= 1;
                ListenAudio listenAudio = playList.get(playIndex);
                if (listenAudio != null) {
                    this.bookId = listenAudio.bookId;
                    this.audioName = listenAudio.audioName;
                    this.audioId = listenAudio.audioId;
                    this.bookTitle = listenAudio.audioUrl;
                    return true;
                }
            }
        }

        return false;
    }


    public void release() {
        if (playList != null) {
            playList.clear();
        }
        playList = null;
        playIndex = -1;
        idle = false;
        needReload = true;
        bookId = null;
        cacheDir = null;

        // Dropping the shared instance discards the fields not reset above, such as audioId and
        // audioName.
        instance = null;
    }

    /**
     * 保存最后一次播放记录
     */
    void saveLastPlay() {
        AppConfig.getInstance().putString("fm_listen_last_bookid", bookId);
        AppConfig.getInstance().putString("fm_listen_last_audioname", audioName);
        AppConfig.getInstance().putInt("fm_listen_last_audioindex", playIndex);
        AppConfig.getInstance().putString("fm_listen_last_audioid", audioId);
        // Runs last because release clears bookId and playIndex, which the lines above store.
        release();
    }
}
