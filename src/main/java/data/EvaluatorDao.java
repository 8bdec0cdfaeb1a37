/*
 * Static helpers over the EVALUATOR table: delete every row for a uid, write one row built from an
 * ItemInfo, and count scored rows. The database comes from the BookDatabaseHelper singleton, and
 * failures are printed and swallowed.
 */
package data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.database.BookDatabaseHelper;
import app.word.ItemInfo;

import com.utils.DateUtils;

public class EvaluatorDao {
    
    /**
     * Returns false only when execSQL throws; deleting zero rows still returns true.
     */
    public static boolean deleteEvaluations(String uid) {
        boolean result = true;
        try {
            String sql = "DELETE from EVALUATOR WHERE uid = ?  ";
            final SQLiteDatabase db = BookDatabaseHelper.getInstance().getDatabase();
            db.execSQL(sql, new String[] {
                uid
            });
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        }
        return result;
    }
    
    public static void saveEvaluation(ItemInfo itemInfo) {
        try {

            // createDate is always the moment of saving, taken from DateUtils.getCurrentDateTime.
            String now = DateUtils.getCurrentDateTime();
            // REPLACE removes any existing row that clashes on a unique column before it inserts,
            // so a repeat save overwrites that row instead of failing.
            String sql = "REPLACE INTO EVALUATOR (uid,score,content,bookID,subjectID,editionID,unitID,createDate) VALUES(?,?,?,?,?,?,?,?)";
            final SQLiteDatabase db = BookDatabaseHelper.getInstance().getDatabase();
            db.execSQL(sql,
                    new Object[] {
                            // uid
                            itemInfo.getAlbum(),
                            // score
                            itemInfo.getName(),
                            // content
                            itemInfo.getArtist(),
                            // bookID
                            itemInfo.getCover(),
                            // subjectID
                            itemInfo.getUrl(),
                            // editionID
                            itemInfo.getLyricUrl(),
                            // unitID
                            itemInfo.getDuration(),
                            // createDate
                            now
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * The bound value is uid with itemString appended, so "42" and "_u3" match rows whose uid is
     * "42_u3". COUNT(score) skips rows with a null score and always yields one row, so 0 means no
     * scored rows or a failed query.
     */
    public static int countEvaluations(String uid, String itemString) {
        int countScore = 0;
        try {
            String selection = "SELECT COUNT(score) as scores FROM EVALUATOR WHERE uid = ? ";
            Cursor cursor = BookDatabaseHelper.getInstance().getDatabase()
                    .rawQuery(selection, new String[] {
                        uid + itemString
                    });

            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                countScore = cursor.getInt(cursor.getColumnIndex("scores"));
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return countScore;
    }
}
