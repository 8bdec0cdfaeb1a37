/*
 * Owns the app's single SQLite file: one lazily created helper opens it, caches a writable handle
 * in database, and defines each table through its own create method. When the file does not exist,
 * SQLiteOpenHelper calls onCreate, which runs all the create methods. When the stored version is
 * below DATABASE_VERSION, it calls onUpgrade, which reruns the newer create methods and alters
 * older tables. Callers get the helper through getInstance and a handle through getDatabase, which
 * reopens the handle when it is closed or read-only and drops to a read-only handle when the disk
 * is full. closeDatabase closes the handle and clears both cached objects.
 */
package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;

import com.base.BaseApplication;
import com.view.GlobalToast;

import annotation.NonNullParam;

/**
 * 功能描述：数据库辅助类
 */
public class BookDatabaseHelper extends SQLiteOpenHelper
{

    private static final String DATABASE_NAME = "Book.db";
    /**
     * SQLiteOpenHelper stores this number in the file, and raising it makes the next open call
     * onUpgrade with the old number. Each raise therefore needs a step there, and the create
     * methods must produce the same schema for new installs.
     */
    private static final int DATABASE_VERSION = 10;
    /**
     * Process-wide helper handed out by getInstance; closeDatabase sets it to null so the next
     * getInstance builds a new one.
     */
    private static BookDatabaseHelper instance;
    /**
     * Cached handle returned by getDatabase; it stays null until the first getDatabase call.
     */
    private SQLiteDatabase database;

    private BookDatabaseHelper(Context context)
    {
        // A null cursor factory gives the platform's default cursors; the file is opened only
        // later, by getWritableDatabase or getReadableDatabase.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Description：创建课时和视频的对应关系的表结构
     */
    private void createVideoTable(@NonNullParam SQLiteDatabase db)
    {
        // SQLite gives varchar(n) columns TEXT affinity and does not enforce the length, so longer
        // values are stored whole. No column is a key, so the same video can be inserted more than
        // once.
        db.execSQL("CREATE TABLE IF NOT EXISTS VIDEO (bookID varchar(10) , chapterID varchar(10) ,videoID varchar(10),  videoName varchar(20) , downloadUrl varchar(100))");
    }

    /**
     * Description：创建课时和视频的对应关系的表结构
     */
    private void createDubVideoTable(@NonNullParam SQLiteDatabase db)
    {
        // Same columns as VIDEO except downloadUrl; no key.
        db.execSQL("CREATE TABLE IF NOT EXISTS DUB_VIDEO (bookID varchar(10) , chapterID varchar(10) ,videoID varchar(10),  videoName varchar(20))");
    }

    /**
     * Description：创建课时对应关系的表结构
     */
    private void createChapterTable(@NonNullParam SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE IF NOT EXISTS CHAPTER (chapterID varchar(10) , bookID varchar(10), chapterName varchar(20))");
    }

    /**
     * Description：创建课时对应关系的表结构
     */
    private void createDubChapterTable(@NonNullParam SQLiteDatabase db)
    {
        // Same columns as CHAPTER, kept in a separate table; no key.
        db.execSQL("CREATE TABLE IF NOT EXISTS DUB_CHAPTER (chapterID varchar(10) , bookID varchar(10), chapterName varchar(20))");
    }

    /**
     * Description：创建下载到本地的视频记录的对应关系的表结构
     */
    private void createDownloadedVideoTable(@NonNullParam SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE IF NOT EXISTS DOWNLOADED_VIDEO (bookID varchar(10) ," +
                "chapterID varchar(10) ," +
                "videoID varchar(10) ," +
                "downloadUrl varchar(100) ," +
                "downloadTag integer ," +
                "downloadSize integer , " +
                "position integer, " +
                "duration integer)");
    }

    /**
     * Description：创建下载到本地的视频记录的对应关系的表结构
     */
    private void createDubDownloadedVideoTable(@NonNullParam SQLiteDatabase db)
    {
        // Shares the first six columns of DOWNLOADED_VIDEO but keeps completeTag in place of
        // position and duration.
        db.execSQL("CREATE TABLE IF NOT EXISTS DUB_DOWNLOADED_VIDEO (bookID varchar(10) ," +
                "chapterID varchar(10) ," +
                "videoID varchar(10) ," +
                "downloadUrl varchar(100) ," +
                "downloadTag integer ," +
                "downloadSize integer ," +
                "completeTag integer)");
    }

    /**
     * 创建用户保存视频口语评测草稿记录的表结构
     */
    private void createDubUserDraftTable(@NonNullParam SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE IF NOT EXISTS DUB_USER_DRAFT (uid varchar(4), bookID varchar(10) ," +
                "chapterID varchar(10) ," +
                "videoID varchar(10) ," +
                "videoName varchar(20) ," +
                "scoreDetail varchar(50) ," +
                "createTime DATETIME )");
    }

    /**
     * 用户提问记录表
     */
    private void createUserSoutiHistoryTable(@NonNullParam SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE IF NOT EXISTS USER_SOUTI_HISTORY (uid varchar(4) , fileName varchar(20), createDate DATETIME )");
    }

    // 需要下载的书籍记录
    private void createDownloadedBookTable(@NonNullParam SQLiteDatabase db)
    {
        // bookID is the primary key, so a book has at most one row here whatever its uid; a second
        // insert with the same bookID fails unless it replaces the row.
        db.execSQL("CREATE TABLE IF NOT EXISTS DOWNLOADED_BOOK (bookID varchar(10) primary key," +
                "downloadUrl varchar(100)," +
                "downloadTag integer," +
                "uid varchar(10))");
    }

    // 需要下载的书籍记录
    private void createDownloadedListenBookTable(@NonNullParam SQLiteDatabase db)
    {
        // Same layout as DOWNLOADED_BOOK with the same one-row-per-bookID rule, in its own table.
        db.execSQL("CREATE TABLE IF NOT EXISTS DOWNLOADED_LISTEN_BOOK (bookID varchar(10) primary key," +
                "downloadUrl varchar(100) ," +
                "downloadTag integer," +
                "uid varchar(10))");
    }

    /**
     * Description：提问草稿表结构
     */
    private void createQuestionUserHistoryTable(@NonNullParam SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE IF NOT EXISTS QUESTION_USER_HISTORY (uid varchar(4) ," +
                "questionID varchar(10) ," +
                "bookID varchar(10) , " +
                "catalog varchar(10) ," +
                "result integer ," +
                "status integer ," +
                "createTime DATETIME)");
    }

    /**
     * 用户<->用户书籍数据表
     */
    private void createBookUserTable(@NonNullParam SQLiteDatabase db)
    {
        // Keyed on uidBookID alone; uid and bookID are also stored as separate columns.
        db.execSQL("CREATE TABLE IF NOT EXISTS BOOK_USER (uidBookID varchar(10) primary key, uid varchar(10), bookID varchar(10))");
    }

    /**
     * 用户数据表
     */
    private void createUserTable(@NonNullParam SQLiteDatabase db)
    {
        // nickname was added in version 10, and onUpgrade adds it to older files, so this
        // statement and that step must list the same column.
        db.execSQL("CREATE TABLE IF NOT EXISTS USER (uid varchar(10) primary key,mobile varchar(50),password varchar(50),lastLoginTime DATETIME,sid varchar(80),nickname varchar(50))");
    }

    /**
     * Books keyed by bookID; subjectID, editionID and gradeID are declared integer here, while
     * SUBJECT, GRADE and EDITION key their IDs as varchar(4).
     */
    private void createBooksTable(@NonNullParam SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE IF NOT EXISTS BOOKS (bookID varchar(10) primary key,subjectID integer,editionID integer,gradeID integer,bookName varchar(50),coverPicPath varchar(80),freeFlag varchar(2),type integer)");
    }

    /**
     * 功能描述：创建科目表
     */
    private void createSubjectTable(@NonNullParam SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE IF NOT EXISTS SUBJECT (subjectID varchar(4) primary key,subjectName varchar(10))");
    }

    /**
     * 功能描述：创建年级表
     */
    private void createGradeTable(@NonNullParam SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE IF NOT EXISTS GRADE (gradeID varchar(4) primary key,gradeName varchar(10))");
    }

    /**
     * 功能描述：创建版本表
     */
    private void createEditionTable(@NonNullParam SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE IF NOT EXISTS EDITION (editionID varchar(4) primary key,editionName varchar(10))");
    }

    /**
     * 功能描述：创建评论表
     */
    private void createEvaluatorTable(@NonNullParam SQLiteDatabase db)
    {
        // Has no key, so each insert adds a row; DATETIME columns get NUMERIC affinity in SQLite.
        db.execSQL("CREATE TABLE IF NOT EXISTS EVALUATOR (score varchar(4) ,uid varchar(4) , content TEXT , bookID varchar(4), subjectID varchar(4) , editionID varchar(4) , unitID integer , createDate DATETIME)");
    }


    /**
     * Description：课时听力
     */
    private void createFmListenAudioTable(@NonNullParam SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE IF NOT EXISTS FM_LISTEN_AUDIO (bookID varchar(10) ,audioID varchar(10),audioName varchar(20) , audioUrl varchar(100))");
    }

    /**
     * Description：目录听力
     */
    private void createFmListenBookTable(@NonNullParam SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE IF NOT EXISTS FM_LISTEN_BOOK (bookID varchar(10) primary key, classID varchar(2),bookName varchar(50),coverPicPath varchar(80))");
    }

    /**
     * Description：听力课本用户表
     */
    private void createFmUserListenBookTable(@NonNullParam SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE IF NOT EXISTS FM_USER_LISTEN_BOOK (bookID varchar(10),uid varchar(10),createDate DATETIME)");
    }

    /**
     * Description：练习题章节
     */
    private void createQuestionChapterTable(@NonNullParam SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE IF NOT EXISTS QUESTION_CHAPTER (catalog varchar(10), bookID varchar(10) ,editionID varchar(4)" +
                ", chapterName varchar(20), sectionName varchar(20) , percent integer)");
    }

    /**
     * Study history as free TEXT per uid and bookID with a creation date; no key, so rows
     * accumulate.
     */
    private void createUserStudyHistoryTable(@NonNullParam SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE IF NOT EXISTS USER_STUDY_HISTORY (uid varchar(4) , history TEXT , bookID varchar(4), createDate DATETIME )");
    }

    /**
     * Builds the helper from the application context on the first call and returns that same
     * object afterwards, until closeDatabase clears it.
     */
    public static BookDatabaseHelper getInstance()
    {
        if (instance == null)
        {
            instance = new BookDatabaseHelper(BaseApplication.getAppContext());
        }
        return instance;
    }

    public SQLiteDatabase getDatabase()
    {
        try
        {
            // Opens a writable handle when none is cached, and reopens one when the cached handle
            // was closed or is read-only (for example after the disk-full fallback below); an open
            // writable handle is returned unchanged.
            if (database == null)
            {
                // After closeDatabase, instance is null, so a helper obtained earlier returns null
                // here until getInstance is called again.
                if (instance != null)
                {
                    database = instance.getWritableDatabase();
                }
            }
            else if (!database.isOpen() || database.isReadOnly())
            {
                if (instance != null)
                {
                    database = instance.getWritableDatabase();
                }
            }
        }
        catch (SQLiteFullException e)
        {
            e.printStackTrace();
            GlobalToast.showMessage(BaseApplication.getAppContext(), "磁盘已满，请清理空间！");
            // 磁盘已满时退回只读数据库
            if (instance != null)
            {
                // getReadableDatabase can open the file read-only when writing is impossible, so
                // queries still work; the next getDatabase call sees isReadOnly and tries for a
                // writable handle again.
                database = instance.getReadableDatabase();
            }
        }
        return database;
    }

    /**
     * Closes the cached handle if it is open and forgets both the handle and the singleton, so the
     * next getInstance().getDatabase() opens the file anew.
     */
    public void closeDatabase()
    {
        if (database != null && database.isOpen())
        {
            database.close();
        }
        instance = null;
        database = null;
    }

    /**
     * Runs once, when the file does not exist yet; no table references another, so the order of
     * these calls does not matter.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        createUserTable(db);
        createBooksTable(db);
        createBookUserTable(db);
        createDownloadedBookTable(db);
        createSubjectTable(db);
        createGradeTable(db);
        createEditionTable(db);
        createEvaluatorTable(db);
        createUserStudyHistoryTable(db);
        createVideoTable(db);
        createChapterTable(db);
        createDownloadedVideoTable(db);
        createQuestionChapterTable(db);
        createQuestionUserHistoryTable(db);

        createDubDownloadedVideoTable(db);//口语评测
        createDubChapterTable(db);
        createDubVideoTable(db);
        createDubUserDraftTable(db);
        createUserSoutiHistoryTable(db);
        createDownloadedListenBookTable(db);
        // 听力
        createFmListenBookTable(db);
        createFmUserListenBookTable(db);
        createFmListenAudioTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Every version below 9 receives the same set of tables. IF NOT EXISTS keeps this harmless
        // for tables that already exist. A column change to an older table has its own step.
        if (oldVersion < 9)
        {
            createDubDownloadedVideoTable(db);
            createDubChapterTable(db);
            createDubVideoTable(db);
            createDubUserDraftTable(db);
            createUserSoutiHistoryTable(db);

            // 听力
            createDownloadedListenBookTable(db);
            createFmListenBookTable(db);
            createFmUserListenBookTable(db);
            createFmListenAudioTable(db);
        }
        // A file at version 8 runs the block above and then this one, while a file at version 9
        // runs only this ALTER. Files created at version 10 already have nickname from
        // createUserTable.
        if (oldVersion < 10)
        {
            db.execSQL("ALTER TABLE USER ADD COLUMN nickname varchar(50)");
        }

    }

}
