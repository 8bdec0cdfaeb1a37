package com.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StorageUtilsTest {

    @Test
    public void everyGetterNamesTheOneAppFolder() {
        String root = new File(Environment.getExternalStorageDirectory(), "mibevel").getAbsolutePath();
        // Where the goods screen downloads a book is where the readers, the shelf and the
        // download controller look for it, free or not; dubbing and VOD videos share it too.
        for (String dir : new String[]{StorageUtils.getRootPath(), StorageUtils.getRootDir(), StorageUtils.getStorageRoot(),
                StorageUtils.getStoragePath(), StorageUtils.getBaseDir(), StorageUtils.getBookDir(),
                StorageUtils.getFreeBookDir(), StorageUtils.getDownloadPath()}) {
            assertEquals(root, dir);
        }
        assertEquals(StorageUtils.getCachePath(), StorageUtils.getCacheDirPath());
        for (String dir : new String[]{StorageUtils.getImageDir(), StorageUtils.getDictionaryDir(),
                StorageUtils.getDubDir(), StorageUtils.getCachePath()}) {
            assertEquals(root, new File(dir).getParent());
            assertTrue(new File(dir).isDirectory());
        }
        // A folder that is not made yet is judged by the storage it will be on.
        assertTrue(StorageUtils.hasEnoughSpace(root + "/.b1/c1"));
        assertFalse(StorageUtils.isPathAvailable(root + "/missing"));
    }
}
