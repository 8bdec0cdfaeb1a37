package com.mibevel.PrimaryClassPhone.data.history;

import com.utils.DateUtils;

import app.db.BookDao;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

/** The photo searches made, in the USER_SOUTI_HISTORY table (app.db.BookDao). */
public class HistoryStore {

    /** The latest searches, newest first; each has the key "fileName". Null when there are none. */
    public static List<HashMap<String, String>> getRecords() {
        return BookDao.listRecentSoutiHistory();
    }

    /** Records a search, once per file and user, dated now. */
    public static void addRecord(String fileName, String uid) {
        BookDao.deleteSoutiHistory(fileName, uid);
        BookDao.saveSoutiHistory(fileName, DateUtils.formatFullDateTime(new Date()), uid);
    }
}
