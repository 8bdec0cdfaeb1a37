package com.mibevel.PrimaryClassPhone.data.category;

import app.db2.EditionDao;
import app.db2.Edition;

import java.util.List;

/**
 * The editions of the category search, from the EDITION table.
 */
public class EditionSource {

    public void loadItems(List<Edition> items) {
        EditionDao.loadAll(items);
    }
}
