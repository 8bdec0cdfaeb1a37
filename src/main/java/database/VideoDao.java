/*
 * Static helpers for the VIDEO table, which stores a name for each video, keyed by video, chapter
 * and book identifiers. saveVideo follows the same check-then-write pattern as ChapterDao:
 * isVideoExists decides between renaming an existing row and inserting a new one. Reads build
 * Video objects with only the identifier and name fields set. Each method catches and prints its
 * own exceptions, so callers see false, an empty name or null instead.
 */
package database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.utils.StringUtils;

import app.database.BookDatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class VideoDao {
    /**
     * 删除视频
     */
    public static void deleteByBookId(String bookId) {
        // An empty bookId is ignored; otherwise all videos of the book are deleted, whatever their
        // chapter.
        if (StringUtils.isEmpty(bookId)) {
            return;
        }

        String sql = "DELETE FROM VIDEO where bookID = ? ";
        Object[] bindArgs = new Object[]{bookId};
        try {
            SQLiteDatabase database = BookDatabaseHelper.getInstance().getDatabase();
            database.execSQL(sql, bindArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存视频信息
     */
    public static void saveVideo(Video video) {
        if (video == null) {
            return;
        }
        // A failing existence check returns false and leads to the insert branch.
        if (isVideoExists(video)) {
            try {
                SQLiteDatabase database = BookDatabaseHelper.getInstance().getDatabase();

                // Only videoName changes in the update; the three identifiers serve as the key.
                String sql = "UPDATE VIDEO SET videoName =?  where videoID = ? and chapterID =? and bookID =?";
                Object[] bindArgs = new Object[]{video.getVideoName(),
                        video.getVideoId(), video.getChapterId(),
                        video.getBookId()};
                database.execSQL(sql, bindArgs);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                SQLiteDatabase database = BookDatabaseHelper.getInstance().getDatabase();

                // Column order here is videoID, chapterID, bookID, videoName, matching the bind
                // array below.
                String sql = "REPLACE INTO VIDEO (videoID,chapterID,bookID,videoName) VALUES(?,?,?,?)";
                Object[] bindArgs = new Object[]{video.getVideoId(),
                        video.getChapterId(), video.getBookId(),
                        video.getVideoName()};
                database.execSQL(sql, bindArgs);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 视频是否已经存在
     */

    public static boolean isVideoExists(Video video) {
        if (video == null) {
            return false;
        }

        // A match needs all three identifiers to be equal; any positive row count means the video
        // exists.
        String sql = "SELECT * FROM VIDEO WHERE videoID = ? and chapterID = ? and bookID = ?";
        boolean result = false;
        try {
            SQLiteDatabase database = BookDatabaseHelper.getInstance().getDatabase();
            Cursor cursor = database.rawQuery(
                    sql,
                    new String[]{video.getVideoId(), video.getChapterId(),
                            video.getBookId()});

            if (cursor.getCount() > 0) {
                result = true;
            }

            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 视频的名称
     */
    public static String getVideoName(String bookId, String chapterId,
                                      String videoId) {
        // Only videoId and chapterId are checked for emptiness. Empty input, no matching row or an
        // exception all leave the result as an empty string.
        if (StringUtils.isEmpty(videoId) || StringUtils.isEmpty(chapterId)) {
            return "";
        }
        String name = "";
        try {
            SQLiteDatabase database = BookDatabaseHelper.getInstance().getDatabase();

            String sql = "SELECT * FROM VIDEO WHERE chapterID=? and videoID=? and bookID=?";

            // Bind values follow the placeholder order chapterID, videoID, bookID, which differs
            // from the parameter order.
            Cursor cursor = database.rawQuery(sql, new String[]{chapterId,
                    videoId, bookId});
            // If several rows match, only the first one is read.
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {

                name = cursor.getString(cursor
                        .getColumnIndex("videoName"));
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return name;
    }

    /**
     * 查询视频列表
     */
    public static List<Video> queryVideos(String bookId, String chapterId) {
        if (StringUtils.isEmpty(bookId) || StringUtils.isEmpty(chapterId)) {
            return null;
        }
        // Remains null when there are no rows or the query throws; a list is created only once a
        // row is found.
        List<Video> videos = null;
        try {
            SQLiteDatabase database = BookDatabaseHelper.getInstance().getDatabase();

            String sql = "SELECT * FROM VIDEO WHERE chapterID=? and bookID=?";
            Cursor cursor = database.rawQuery(sql, new String[]{chapterId,
                    bookId});

            if (cursor.getCount() > 0) {
                videos = new ArrayList<Video>();
                while (cursor.moveToNext()) {
                    Video v = new Video();
                    // Only the id and name columns are copied; duration, download tag and position
                    // stay at their defaults until VideoDownloadDao.fillDownloadInfo is called
                    // with this Video.
                    v.setVideoId(cursor.getString(cursor
                            .getColumnIndex("videoID")));
                    v.setBookId(cursor.getString(cursor
                            .getColumnIndex("bookID")));
                    v.setChapterId(cursor.getString(cursor
                            .getColumnIndex("chapterID")));
                    v.setVideoName(cursor.getString(cursor
                            .getColumnIndex("videoName")));

                    videos.add(v);
                }

            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return videos;
    }

}
