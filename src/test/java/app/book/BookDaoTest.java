/*
 * Robolectric test that saves books through BookDao and checks lookup by id, the type-and-edition
 * listings, the flag "y" listing and the deletion of type 6 books. It then exercises both download
 * tables: DownloadDao's tag updates, and app.downloads.DownloadDao's listing joined with saved
 * books. After each test the shared BookDatabaseHelper database is closed.
 */
package app.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.database.BookDatabaseHelper;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BookDaoTest {

    @After
    public void close() {
        BookDatabaseHelper.getInstance().closeDatabase();
    }

    private static Book book(String id, int type, int grade, String flag) {
        Book b = new Book();
        b.setBookId(id);
        b.setBookName("name " + id);
        b.setCoverPicPath("cover/" + id);
        b.setType(type);
        b.setEditionId(2);
        b.setGradeId(grade);
        b.setSubjectId(1);
        b.setFreeFlag(flag);
        return b;
    }

    @Test
    public void booksAndBothDownloadTablesRoundTrip() {
        BookDao.saveBook(book("b1", 6, 3, "y"));
        BookDao.saveBook(book("b2", 6, 5, "n"));
        BookDao.saveBook(book("b3", 3, 1, "f"));
        Book found = BookDao.findBook("b1");
        assertEquals("name b1", found.getBookName());
        assertEquals("cover/b1", found.getCoverPicPath());
        assertEquals(3, found.getGradeId());
        assertEquals(2, found.getEditionId());
        assertEquals(6, found.getType());
        assertEquals("y", found.getFreeFlag());
        assertNull(BookDao.findBook("none"));
        // b1 and b2 both match type 6 and edition 2; b3 is type 3, so it is the one type 3 book
        // counted next.
        List<Book> type6 = BookDao.listType6BooksByEdition("2");
        assertEquals("b2", type6.get(0).getBookId());
        assertEquals("b1", type6.get(1).getBookId());
        assertEquals(1, BookDao.listType3BooksByEdition("2").size());
        // Only b1 was saved with flag "y".
        assertEquals("b1", BookDao.listBooksByFlagY().get(0).getBookId());
        BookDao.deleteType6Books();
        // found is b1, so it is removed with the other type 6 books, while type 3 book b3 remains.
        assertFalse(BookDao.isBookSaved(found));
        assertTrue(BookDao.isBookSaved(book("b3", 3, 1, "f")));

        DownloadDao.saveDownloadedBook("b3", "u1", "http://h/b3.zip");
        // A newly saved download is expected to carry tag 3, and markDownloadFinished later moves
        // it to 2 whatever the earlier tag of 4.
        assertEquals(3, DownloadDao.findDownloadedBook("b3").getDownloadTag());
        assertEquals("http://h/b3.zip", DownloadDao.findDownloadedBook("b3").getDownloadUrl());
        DownloadDao.updateDownloadTagByBook("b3", 4);
        assertEquals(4, DownloadDao.findDownloadedBook("b3").getDownloadTag());
        DownloadDao.markDownloadFinished("b3", 10);
        assertEquals(2, DownloadDao.findDownloadedBook("b3").getDownloadTag());

        app.downloads.DownloadDao.saveDownload("b3", "u1", "http://h/l3.zip");
        // "gone" has no saved book, so the listing holds only b3, with its name from the book
        // table and its URL from this download table.
        app.downloads.DownloadDao.saveDownload("gone", "u1", "http://h/gone.zip");
        List<Book> listen = app.downloads.DownloadDao.getDownloadedBooks();
        assertEquals(1, listen.size());
        assertEquals("name b3", listen.get(0).getBookName());
        assertEquals("http://h/l3.zip", listen.get(0).getDownloadUrl());
        app.downloads.DownloadDao.setDownloadTag("b3", 2);
        assertEquals(2, app.downloads.DownloadDao.getDownloadedBooks().get(0).getDownloadTag());
        app.downloads.DownloadDao.deleteBook("b3");
        // Once the only entry is deleted, the listing is expected to be null, not an empty list.
        assertNull(app.downloads.DownloadDao.getDownloadedBooks());
    }
}
