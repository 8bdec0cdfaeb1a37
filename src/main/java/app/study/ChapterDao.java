/*
 * Reads and writes chapter-progress rows in the QUESTION_CHAPTER table through the database from
 * BookDatabaseHelper.getInstance(), keyed by bookID, catalog and editionID. save first asks
 * exists, then either updates the matching row or inserts one with REPLACE INTO. findChapter and
 * listByBookId turn rows back into ChapterRecord and ChapterProgress objects. Each database call
 * sits in a try that catches Exception and prints the stack trace, so a failure shows up only as a
 * skipped write, false or null.
 */
package app.study;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.database.BookDatabaseHelper;

import com.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 章节进度操作
 * 
 *
 */
public class ChapterDao {

	
	/**
	 * 删除某本书的章节进度
	 * @param bookId
	 */
    public static void deleteByBookId(String bookId){
    	// When StringUtils.isEmpty reports the id empty, the method returns before touching the
    	// database, so no DELETE runs.
    	if (StringUtils.isEmpty(bookId))
            return;
        String[] whereArgs = {bookId};
        try
        {
            final SQLiteDatabase db = BookDatabaseHelper.getInstance().getDatabase();
            // Removes every progress row of the book across all catalogs and editions; a database
            // error is printed and the method still returns normally.
            db.execSQL("DELETE FROM QUESTION_CHAPTER where bookID = ? ", whereArgs);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * 保存章节进度
     * @param progress
     */
    public static void save(ChapterProgress progress)
    {
        // Only bookId and catalog are required, and editionId is not checked here. A null progress
        // throws from this line, which lies outside any try.
        if (StringUtils.isEmpty(progress.getBookId()) || StringUtils.isEmpty(progress.getCatalog()))
            return;
        // exists returns false when its query fails, so a read error sends the call down the
        // insert branch.
        if(exists(progress.getBookId(), progress.getCatalog(), progress.getEditionId())){  //已经存在此章节进度信息，进行更新
            try
            {
                // Bind order follows the placeholders: first the new values chapterName,
                // sectionName and percent, then the keys bookID, catalog and editionID.
                Object[] bindArgs = {progress.getChapterName(), progress.getSectionName(), progress.getPercent(),progress.getBookId(), progress.getCatalog(), progress.getEditionId()};
                final SQLiteDatabase db = BookDatabaseHelper.getInstance().getDatabase();
                db.execSQL("UPDATE QUESTION_CHAPTER SET chapterName =? , sectionName =? , percent = ? where bookID = ? and catalog = ? and editionID = ?", bindArgs);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }  
        } else{  //保存章节进度
        	try
            {
                Object[] bindArgs = {progress.getBookId(), progress.getCatalog(), progress.getChapterName(), progress.getSectionName(), progress.getEditionId(),progress.getPercent() };
                final SQLiteDatabase db = BookDatabaseHelper.getInstance().getDatabase();
                // In SQLite, REPLACE INTO behaves as a plain insert unless the new row breaks a
                // uniqueness constraint; in that case the conflicting row is deleted first.
                db.execSQL("REPLACE INTO QUESTION_CHAPTER (bookID,catalog,chapterName,sectionName,editionID,percent) VALUES(?,?,?,?,?,?)", bindArgs);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }  
    }
    
    /**
     * 是否存在该章节进度
     * @param bookId
     * @param catalog - 章节号
     * @param editionId
     * @return
     */
    public static boolean exists(String bookId,String catalog,String editionId)
    {
        // Any positive row count gives true; for example, two matching rows give getCount 2 and
        // still just true.
        String[] whereArgs = {bookId,catalog,editionId};
        try
        {
        	boolean exists = false;
            final SQLiteDatabase db = BookDatabaseHelper.getInstance().getDatabase();
            Cursor c = db.rawQuery("SELECT * FROM QUESTION_CHAPTER WHERE bookID = ? and catalog = ? and editionID = ?", whereArgs);
            int records = c.getCount();
            if(records>0)
            	exists = true;
            c.close();
            return exists;
        } catch(Exception e) {
             e.printStackTrace();
             return false;
        }
    }
    
    /**
     *依据bookId,catalog,editionId查找章节进度
     * @param bookId
     * @param catalog
     * @param editionId
     * @return
     */
    public static ChapterRecord findChapter(String bookId,String catalog,String editionId)
    {
        String[] whereArgs = {bookId,catalog,editionId};
        // record stays null when no row matches or the query throws, so callers must handle null.
        // If several rows match, only the first is read.
        ChapterRecord record = null;
        try
        {
        	final SQLiteDatabase db = BookDatabaseHelper.getInstance().getDatabase();
        	Cursor c  	= db.rawQuery("SELECT * FROM QUESTION_CHAPTER WHERE bookID = ? and catalog = ? and editionID = ?", whereArgs);
            int records = c.getCount();
            if(records > 0&&c.moveToFirst())  
            {
            	// Only the six stored columns are copied, so completed stays false and remark
            	// stays null on the returned record.
            	record = new ChapterRecord(); 
            	record.setCatalog(c.getString(c.getColumnIndex("catalog")));
            	record.setSectionName(c.getString(c.getColumnIndex("sectionName")));
            	record.setChapterName(c.getString(c.getColumnIndex("chapterName")));  
            	record.setBookId(c.getString(c.getColumnIndex("bookID")));
            	record.setEditionId(c.getString(c.getColumnIndex("editionID")));
            	record.setPercent(c.getInt(c.getColumnIndex("percent")));
            }
            c.close();  
        } catch(Exception e) {
             e.printStackTrace();
        }
        return record;
    }
    
    
    /**
     * 列出某本书的章节进度
     * @param bookId
     * @return
     */
    public static List<ChapterProgress> listByBookId(String bookId)
    {
        if (StringUtils.isEmpty(bookId))
            return null;
        Cursor c = null;
        List<ChapterProgress> mChapters = null;
        try
        {
        	String[] whereArgs = { bookId };
            final SQLiteDatabase db = BookDatabaseHelper.getInstance().getDatabase();
            c = db.rawQuery("SELECT * FROM QUESTION_CHAPTER WHERE bookID=?", whereArgs);
            int records = c.getCount();
            // The list is created only when rows exist, so a book with no rows yields null rather
            // than an empty list.
            if(records>0)
            {
            	mChapters  = new ArrayList<ChapterProgress>();
                // Starting before the first row, moveToNext visits each row once; with no ORDER
                // BY, the order is whatever SQLite returns.
                while(c.moveToNext())
                {
                	ChapterProgress mChapter = new ChapterProgress(); 
                	mChapter.setCatalog(c.getString(c.getColumnIndex("catalog")));
                	mChapter.setChapterName(c.getString(c.getColumnIndex("chapterName")));
                	mChapter.setSectionName(c.getString(c.getColumnIndex("sectionName")));  
                	mChapter.setBookId(c.getString(c.getColumnIndex("bookID"))); 
                	mChapter.setEditionId(c.getString(c.getColumnIndex("editionID")));
                	mChapter.setPercent( c.getInt(c.getColumnIndex("percent")));
                	mChapters.add(mChapter);
                }
            }    
            c.close();   
        } catch(Exception e) {
             e.printStackTrace();
        }
        return mChapters;
    }
}
