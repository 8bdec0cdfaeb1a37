package com.mibevel.PrimaryClassPhone.data.category;

import app.db2.SubjectDao;
import app.db2.Edition;

import java.util.List;

/**
 * The subjects of the category search, from the SUBJECT table.
 */
public class SubjectSource {

    public void loadItems(List<Edition> items) {
        SubjectDao.loadAll(items);
    }
}
