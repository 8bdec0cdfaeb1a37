/*
 * Static helpers that read and write the FM_LISTEN_AUDIO table through the shared
 * BookDatabaseHelper database and map its rows to ListenAudio objects. Writes use REPLACE INTO,
 * which SQLite treats as insert-or-overwrite when a unique key conflicts. Each method catches and
 * prints its own exceptions instead of throwing, so callers learn the outcome only from the return
 * value.
 */
package app.listen.db;

import android.database.Cursor;

import app.database.BookDatabaseHelper;

import com.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ListenAudioDao {

	/**
	 * 根据 Id 删除
	 * 
	 * @param bookId
	 */
	public static void deleteByBook(String bookId) {
		// An id that StringUtils.isEmpty rejects returns here, before any database call is made.
		if (StringUtils.isEmpty(bookId)) {
			return;
		}
		

		String sql = "DELETE FROM FM_LISTEN_AUDIO where bookID = ? ";
		String[] args = new String[] { bookId };

		try {
            BookDatabaseHelper.getInstance().getDatabase().execSQL(sql, args);
        } catch (Exception e) {
            e.printStackTrace();
        }
		

	}

	/**
	 * 查询某本书的全部音频
	 * 
	 * @param bookId
	 * @return 无结果时为 null
	 */
	public static List<ListenAudio> queryByBook(String bookId) {
		// The query has no ORDER BY, so the list follows whatever order SQLite returns the rows
		// in.
		String sql = "SELECT * FROM FM_LISTEN_AUDIO Where bookID=? ";
		String[] args = new String[] { bookId };
		List<ListenAudio> result = null;
		Cursor cursor = null;
		try {
			cursor = BookDatabaseHelper.getInstance().getDatabase().rawQuery(sql, args);

			// With zero matching rows, result stays null, so callers must test for null rather
			// than for an empty list.
			if (cursor.getCount() > 0) {
				result = new ArrayList<ListenAudio>();
				while (cursor.moveToNext()) {
					ListenAudio item = new ListenAudio();
					item.bookId = cursor.getString(cursor.getColumnIndex("bookID"));
					item.audioName = cursor.getString(cursor.getColumnIndex("audioName"));
					item.audioUrl = cursor.getString(cursor.getColumnIndex("audioUrl"));
					item.audioId = cursor.getString(cursor.getColumnIndex("audioID"));
					result.add(item);
				}
			}
			cursor.close();
		} catch (Exception e) {
			 e.printStackTrace();
		}

		return result;
	}
	
	/**
	 * 保存
	 */
	public static void saveAudio(String bookId, String audioName,
			String chapterId,String audioUrl) {

			try {
				String sql = "REPLACE INTO FM_LISTEN_AUDIO"
						+ " (bookID,audioName,audioID, audioUrl)"
						+ " VALUES(?,?,?,?)";
				// chapterId is stored in the audioID column, and that is the column queryAudio
				// later matches on.
				Object[] args = new Object[] {bookId, audioName, chapterId,audioUrl,  };
                BookDatabaseHelper.getInstance().getDatabase().execSQL(sql, args);
			} catch (Exception e) {
				e.printStackTrace();
			}


	}
	
	
	
	/**
	 * 查询单个音频
	 * 
	 * @return 无结果时为 null
	 */
	public static ListenAudio queryAudio(String bookId,String audioId) {
		String sql = "SELECT * FROM FM_LISTEN_AUDIO Where bookID=? and audioID = ?";
		String[] args = new String[] { bookId,audioId };
		ListenAudio result = null;
		Cursor cursor = null;
		try {
			cursor = BookDatabaseHelper.getInstance().getDatabase().rawQuery(sql, args);

			// Only the first matching row is mapped; any further rows for the same book and audio
			// pair are ignored.
			if (cursor.getCount() > 0 && cursor.moveToFirst()) {
				result = new ListenAudio();
				result.bookId = cursor.getString(cursor.getColumnIndex("bookID"));
				result.audioId = cursor.getString(cursor.getColumnIndex("audioID"));
				result.audioUrl = cursor.getString(cursor.getColumnIndex("audioUrl"));
				result.audioName = cursor.getString(cursor.getColumnIndex("audioName"));
				
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
	
	

}
