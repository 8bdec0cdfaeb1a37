package com.mibevel.PrimaryClassPhone.data.category;

import app.db2.GradeDao;
import app.db2.Edition;

import java.util.List;

/**
 * The grades of the category search, from the GRADE table.
 */
public class GradeSource {

    public void loadItems(List<Edition> items) {
        GradeDao.loadAll(items);
    }
}
