/*
 * Keeps answer history in QUESTION_USER_HISTORY, where status 0 marks a row pending and 1
 * processed. saveAnswer updates the row for a uid, bookID, catalog and questionID when
 * hasCompletedAnswer finds one, otherwise inserts one, and either way leaves it pending.
 * listPending first trims old pending rows through deleteOldHistory and countPending, then returns
 * the rest; resetPending takes those objects back and marks the matching rows processed. Each
 * database call sits in a try that prints and swallows exceptions, so failures come back as false,
 * 0 or null.
 */
package app.study;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.database.BookDatabaseHelper;

import com.utils.DateUtils;
import com.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Operations on User History Records
 *
 */
public class UserHistoryDao {

    /**
     * Trims only when more than 100 rows are pending, then deletes the 50 with the smallest
     * createTime. For example, 130 pending rows leave 80, exactly 100 leave 100, and 250 leave
     * 200, since one call removes one batch. Rows with status 1 are neither counted nor deleted.
     */
    public static void deleteOldHistory(){
    	int count = countPending();
    	if(count>100){
    		 String[] whereArgs = {};
             try
             {
                 final SQLiteDatabase db = BookDatabaseHelper.getInstance().getDatabase();
                 db.execSQL("DELETE FROM QUESTION_USER_HISTORY where rowid in (SELECT rowid FROM QUESTION_USER_HISTORY where status = 0 order by createTime ASC limit 50)", whereArgs);
             }
             catch(Exception e)
             {
                 e.printStackTrace();
             }
    	}
    }

    public static void saveAnswer(String uid ,String bookId,String questionId,String catalog,int result)
    {
        // Only uid is checked; an empty bookId, catalog or questionId is still written.
        if (StringUtils.isEmpty(uid))
            return;
    	// A question already answered takes the update path, so it keeps one row. That row gets a
    	// fresh result and createTime and becomes pending again.
    	if(hasCompletedAnswer(uid, bookId, catalog,questionId)){
            try
            {
            	String createTime = DateUtils.getCurrentDateTime();
                // The order is result and createTime, then the WHERE keys uid, bookId, catalog and
                // questionId.
                Object[] bindArgs = {result , createTime , uid, bookId, catalog , questionId};
                final SQLiteDatabase db = BookDatabaseHelper.getInstance().getDatabase();
                db.execSQL("UPDATE QUESTION_USER_HISTORY SET result = ? , createTime =? ,status =0  where uid = ? and bookID = ? and catalog = ? and questionID =? ", bindArgs);
            }
            catch(Exception e)
            {   
                e.printStackTrace();
            }  
    	}else{
    		try
            {
                String createTime = DateUtils.getCurrentDateTime();
                // Values follow the column list, with status fixed at 0 so the new row is pending.
                Object[] bindArgs = { uid ,bookId ,questionId,catalog,result,createTime,0};
                final SQLiteDatabase db = BookDatabaseHelper.getInstance().getDatabase();
                db.execSQL("REPLACE INTO QUESTION_USER_HISTORY (uid,bookID,questionID,catalog,result,createTime,status) VALUES(?,?,?,?,?,?,?)", bindArgs);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
    	}
    }
    
    
    /**
     * True when any row exists for this uid, book and catalog, whatever its question or status; a
     * failed query yields false.
     */
    public static boolean hasRecord(String uid,String bookId,String catalog)
    {	
    	boolean hasRecord = false;
    	String[] whereArgs = { uid ,bookId ,catalog };
    	try
        {
            final SQLiteDatabase db = BookDatabaseHelper.getInstance().getDatabase();
            Cursor c = db.rawQuery("SELECT * FROM QUESTION_USER_HISTORY where uid = ? and bookID =? and catalog =?", whereArgs);
            int records = c.getCount();
            if(records>0)
            {
            	hasRecord = true;
            } 
            c.close();  
 
        } catch(Exception e) {
             e.printStackTrace();
        }
        return hasRecord;
    }
  
    /**
     * True when any row exists for the four keys, whatever its status or result. saveAnswer uses
     * it to choose update over insert, and a failed query returns false, which sends saveAnswer
     * down the insert path.
     */
    public static boolean hasCompletedAnswer(String uid,String bookId,String catalog,String questionId)
    {
    	boolean hasRecord = false;
    	String[] whereArgs = {uid,bookId,catalog,questionId};
    	try
        {
            final SQLiteDatabase db = BookDatabaseHelper.getInstance().getDatabase();
            Cursor c = db.rawQuery("SELECT * FROM QUESTION_USER_HISTORY where uid = ? and bookID =? and catalog =? and questionID=?",whereArgs);
            int records = c.getCount();
            if(records>0)
            {
            	hasRecord = true;
            } 
            c.close();  
        }catch(Exception e) {
             e.printStackTrace();
        }
        return hasRecord;
    }
    
    /**
     * Trimming runs before the read, so the list reflects what is left afterwards. Every pending
     * row is returned; resetPending marks the ones given back to it. Returns null when there are
     * none or on failure.
     */
    public static List<UserHistory> listPending()
    {   
    	//待处理记录超过100条时删除最早的50条
    	deleteOldHistory();
    	
        Cursor c = null;
        List<UserHistory> pending = null;
        try
        {
        	 String[] whereArgs = {};
             final SQLiteDatabase db = BookDatabaseHelper.getInstance().getDatabase();
             // No ORDER BY is given, so list order is not tied to createTime.
             c = db.rawQuery("SELECT * FROM QUESTION_USER_HISTORY where status = 0", whereArgs);
             int records = c.getCount();
             if(records>0)
             {
            	 pending = new ArrayList<UserHistory>();
                 while(c.moveToNext())
                 {
                	// Only the six columns resetPending matches on are copied; status, sequence,
                	// answer, choices and the name fields keep their defaults.
                	UserHistory userHistory = new UserHistory();
                	userHistory.setResult(c.getInt(c.getColumnIndex("result")));
                	userHistory.setQuestionId(c.getString(c.getColumnIndex("questionID")));
                	userHistory.setCatalog(c.getString(c.getColumnIndex("catalog")));
                	userHistory.setUid(c.getString(c.getColumnIndex("uid")));
                	userHistory.setCreateTime(c.getString(c.getColumnIndex("createTime")));
                	userHistory.setBookId(c.getString(c.getColumnIndex("bookID")));
                	pending.add(userHistory);
                }
             }    
             c.close();   
        } catch(Exception e) {
             e.printStackTrace();
        }
        return pending;
    }
    
    /**
     * Counts by loading every pending row into a cursor and taking its size; a failure returns 0,
     * which makes deleteOldHistory skip trimming.
     */
    public static int countPending(){
    	
    	String[] whereArgs = {};
        try
        {
        	final SQLiteDatabase db = BookDatabaseHelper.getInstance().getDatabase();
        	Cursor c = db.rawQuery("SELECT * FROM QUESTION_USER_HISTORY where status = 0", whereArgs);
        	int count = c.getCount();
        	c.close();
        	return count;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return 0;
        }
    }
    
    
    /**
     * 将已发送记录的status置为1，即已处理
     */
    public static void resetPending(List<UserHistory> sent){
    	
        // Marks only the rows as they were listed and sent; a row saved or answered again since
        // has another result or createTime and stays pending.
        try
        {
            // No transaction is opened here, so if one update throws, rows already updated stay
            // marked and the rest stay pending. A null list also throws inside the try and is only
            // printed.
            final SQLiteDatabase db = BookDatabaseHelper.getInstance().getDatabase();
            for (UserHistory h : sent) {
                Object[] whereArgs = {h.getUid(), h.getBookId(), h.getCatalog(), h.getQuestionId(), h.getResult(), h.getCreateTime()};
                // The status = 0 condition leaves rows that are already marked untouched, so
                // passing the same list twice changes nothing the second time.
                db.execSQL("UPDATE QUESTION_USER_HISTORY SET status = 1 where status = 0 and uid = ? and bookID = ? and catalog = ? and questionID = ? and result = ? and createTime = ?", whereArgs);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    
}
