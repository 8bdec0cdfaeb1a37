/*
 * Runs EnglishCidianActivity under Robolectric against the AppServer the class starts. A look-up
 * needs MyApplication.isInitialized; without it the screen shows a login toast and no result.
 * logOut clears the static flag after each test. A found word's answer is saved as word.txt in the
 * dictionary directory, and later searches read that file before asking the service, which the
 * second test uses by writing answers there itself. waitFor never fails on its own, so the
 * assertions after it do the checking.
 */
package com.mibevel.PrimaryClassPhone.tool.cidian.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.main.MyApplication;
import com.utils.FileUtils;
import com.utils.StorageUtils;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class EnglishCidianActivityTest {

    private static AppServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void logOut() {
        MyApplication.isInitialized = false;
    }

    /** Runs the main looper until done, or for rounds of 20 ms. */
    private static void waitFor(BooleanSupplier done, int rounds) throws InterruptedException {
        for (int i = 0; i < rounds && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The final idle runs work posted during the last round, whether done turned true or the
        // rounds ran out.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void search(EnglishCidianActivity activity, String word) {
        ((EditText) activity.findViewById(R.id.contentEdit)).setText(word);
        activity.findViewById(R.id.confirmButton).performClick();
    }

    @Test
    public void looksUpAWordFromYoudaoCachesItAndReadsTheCacheNextTime() throws Exception {
        EnglishCidianActivity activity = Robolectric.buildActivity(EnglishCidianActivity.class).setup().get();
        final TextView translation = activity.findViewById(R.id.translationTextView);
        View result = activity.findViewById(R.id.contentContainer);

        MyApplication.isInitialized = false;
        search(activity, "apple");
        // Without the flag the search stops at the login toast, and the result panel stays hidden.
        assertEquals("请在家长中心登录", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, result.getVisibility());

        MyApplication.isInitialized = true;
        search(activity, "zzzz");
        // An unknown word: waitFor(() -> false, 25) waits all 25 rounds, about half a second,
        // since nothing visible changes. The test then checks that no result shows and no cache
        // file was written.
        File missing = new File(StorageUtils.getDictionaryDir(), "zzzz.txt");
        waitFor(() -> false, 25);
        assertEquals(View.GONE, result.getVisibility());
        assertFalse(missing.exists());

        search(activity, "apple");
        // A found word fills the panel and writes apple.txt into the dictionary directory.
        waitFor(() -> translation.getText().length() > 0, 250);
        assertEquals(View.VISIBLE, result.getVisibility());
        assertEquals("苹果", translation.getText().toString());
        assertEquals("英 [ˈæpl]", ((TextView) activity.findViewById(R.id.UKTextView)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.explainsTextView)).getText().toString().contains("n. 苹果树"));
        assertTrue(((TextView) activity.findViewById(R.id.webValueTextView)).getText().toString().contains("苹果公司"));
        File cache = new File(StorageUtils.getDictionaryDir(), "apple.txt");
        assertTrue(cache.exists());

        // UK audio is downloaded beside the cache before it plays.
        final File uk = new File(StorageUtils.getDictionaryDir(), "apple-uk.mp3");
        activity.findViewById(R.id.UKSoundButton).performClick();
        waitFor(uk::exists, 250);
        assertTrue(uk.length() > 0);

        // The next look-up reads the cached answer, not the service.
        FileUtils.writeFile(cache.getPath(), FileUtils.readFile(cache.getPath()).replace("苹果\"]", "缓存的苹果\"]"));
        // The cached translation is edited to 缓存的苹果. The search right after shows it with no wait,
        // which only a read of the file could do.
        search(activity, "apple");
        assertEquals("缓存的苹果", translation.getText().toString());
    }

    @Test
    public void aWordWithoutBasicHidesTheLastWordsAndEachWebValueHasItsOwnPlace() throws Exception {
        EnglishCidianActivity activity = Robolectric.buildActivity(EnglishCidianActivity.class).setup().get();
        MyApplication.isInitialized = true;
        // Both answers are written straight into the cache, so the searches read them without the
        // network. pear has a basic block with phonetics; pears has only web entries.
        String dir = StorageUtils.getDictionaryDir() + File.separator;
        FileUtils.writeFile(dir + "pear.txt", "{\"errorCode\":0,\"translation\":[\"梨\"],"
                + "\"basic\":{\"uk-phonetic\":\"peə\",\"us-phonetic\":\"per\",\"explains\":[\"n. 梨\"]}}");
        FileUtils.writeFile(dir + "pears.txt", "{\"errorCode\":0,\"translation\":[\"梨子\"],\"web\":["
                + "{\"key\":\"pears\",\"value\":[\"梨子\"]},{\"key\":\"pear tree\",\"value\":[\"梨树\",\"梨木\"]}]}");
        search(activity, "pear");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.UKTextView).getVisibility());

        // Searched right after pear, pears has no basic block, so pear's phonetics, sound buttons
        // and explanations must be hidden or emptied rather than left showing.
        search(activity, "pears");
        assertEquals("梨子", ((TextView) activity.findViewById(R.id.translationTextView)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.UKTextView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.USASoundButton).getVisibility());
        assertEquals("", ((TextView) activity.findViewById(R.id.explainsTextView)).getText().toString());
        // Each web entry takes its own line: the key, then its values joined by " ; ". Here that
        // gives pears 梨子, then pear tree 梨树 ; 梨木.
        assertEquals("pears 梨子 \npear tree 梨树 ; 梨木",
                ((TextView) activity.findViewById(R.id.webValueTextView)).getText().toString().trim());
    }
}
