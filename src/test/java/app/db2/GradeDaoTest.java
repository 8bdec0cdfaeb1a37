/*
 * Robolectric test of GradeDao and SubjectDao that saves grades and subjects, loads them as
 * Edition filters and finds names by id.
 */
package app.db2;

import static org.junit.Assert.assertEquals;

import app.database.BookDatabaseHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GradeDaoTest {

    @After
    public void close() {
        BookDatabaseHelper.getInstance().closeDatabase();
    }

    @Test
    public void gradesAndSubjectsLoadAsFiltersWithoutGrade999() {
        GradeDao.save("1", "一年级");
        // Saving id 1 again replaces its name, so one row for 1 remains, holding the later name.
        GradeDao.save("1", "一年级上");
        // Grade 999 is stored and can be found by id, but loadAll leaves it out, so only grade 1
        // is listed.
        GradeDao.save("999", "全部");
        List<Edition> grades = GradeDao.loadAll(new ArrayList<Edition>());
        assertEquals(1, grades.size());
        assertEquals("1", grades.get(0).getId());
        assertEquals("一年级上", grades.get(0).getName());
        assertEquals("全部", GradeDao.findNameById("999"));

        SubjectDao.save("2", "数学");
        SubjectDao.save("3", "英语");
        List<Edition> subjects = SubjectDao.loadAll(new ArrayList<Edition>());
        assertEquals(2, subjects.size());
        assertEquals("英语", SubjectDao.findNameById("3"));
    }
}
