/*
 * Checks that ZipUtil unpacks a book archive into its folder and reports a corrupt archive with
 * false.
 */
package com.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void bookZipIsExtractedBesideItAndABrokenZipFails() throws Exception {
        File bookDir = tmp.newFolder(".b1");
        File zip = new File(bookDir, "book.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // A directory entry with no data, which must come out as a folder.
            out.putNextEntry(new ZipEntry("page/"));
            out.putNextEntry(new ZipEntry("xml/unit.xml"));
            out.write("<units/>".getBytes(StandardCharsets.UTF_8));
        }
        // The target is the folder that holds the archive, so its contents land beside book.zip.
        assertTrue(ZipUtil.extractZipApache(zip.getPath(), bookDir.getPath()));
        assertTrue(new File(bookDir, "page").isDirectory());
        assertEquals("<units/>", new String(Files.readAllBytes(new File(bookDir, "xml/unit.xml").toPath()), StandardCharsets.UTF_8));

        File broken = tmp.newFile("broken.zip");
        Files.write(broken.toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
        // A file that is not a zip makes extraction return false.
        assertFalse(ZipUtil.extractZipApache(broken.getPath(), bookDir.getPath()));
    }
}
