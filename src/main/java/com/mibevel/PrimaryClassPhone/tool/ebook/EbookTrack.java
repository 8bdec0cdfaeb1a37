package com.mibevel.PrimaryClassPhone.tool.ebook;

/** A track of an audio book's books.xml (HomeEductionActivity): the same entry as an e-book chapter. */
public class EbookTrack extends Book {
}
