/*
 * Opens three web-page screens with the same "title" and "url" extras and checks what each one
 * puts in its header and loads into its WebView. WebViewActivity also finishes when the header
 * back button is clicked. H5Activity and WeiDianActivity both hide the right header button.
 * WeiDianActivity shows its own title rather than the one passed in.
 */
package com.mibevel.PrimaryClassPhone.main.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.tool.html5.H5Activity;
import com.mibevel.PrimaryClassPhone.user.WeiDianActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    static final String URL = "http://wap.shelfapp.example/user/agreement.html";

    /**
     * Builds the given activity through setup(), which runs create, start and resume, with the two
     * extras every screen here reads.
     */
    static <T extends Activity> T open(Class<T> screen) {
        Intent intent = new Intent().putExtra("title", "用户协议").putExtra("url", URL);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static String title(Activity screen) {
        // Reads the header title text that each screen fills in from its intent or from its own
        // default.
        return ((TextView) screen.findViewById(R.id.head_title)).getText().toString();
    }

    @Test
    public void showsTheTitleLoadsThePageAndGoesBack() {
        WebViewActivity page = open(WebViewActivity.class);
        assertEquals("用户协议", title(page));
        // The shadow WebView records the URL given to loadUrl, so this checks the URL the screen
        // asked for and fetches nothing.
        assertEquals(URL, shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
        page.findViewById(R.id.head_left).performClick();
        assertTrue(page.isFinishing());

        H5Activity h5 = open(H5Activity.class);
        assertEquals("用户协议", title(h5));
        assertEquals(URL, shadowOf((WebView) h5.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals(View.GONE, h5.findViewById(R.id.head_right).getVisibility());

        WeiDianActivity shop = open(WeiDianActivity.class);
        // The passed "用户协议" title is ignored here: this screen always shows its own fixed title.
        assertEquals("童趣微店", title(shop));
        assertEquals(URL, shadowOf((WebView) shop.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals(View.GONE, shop.findViewById(R.id.head_right).getVisibility());
    }
}
