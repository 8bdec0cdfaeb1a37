/*
 * Checks that VideoListApi builds a signed GET URL for a book's videos and turns the JSON reply
 * into Video objects. The book id given to the constructor is used both in the signature and in
 * every parsed video.
 */
package app.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;

import com.belbeza.okhttp.RequestParams;

import crypto.Crypto;
import database.Video;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoListApiTest {

    @Test
    public void videoListUrlIsSignedAndParsedVideosCarryTheBook() {
        RequestParams p = new RequestParams();
        p.value = "5.9.2";
        p.title = "app-key";
        p.type = "rnd";
        // RequestParams fields become query parameters: value as appVersion, title as appkey, type
        // as random.
        VideoListApi api = new VideoListApi("http://h", p, "b1");
        Uri url = Uri.parse(api.requestVideoList());
        assertEquals("/video/GetVideoByBookid", url.getPath());
        // pkey is the hash of book id, time and a fixed sign suffix joined together. The time is
        // read back from the URL because the request fills it in when built.
        assertEquals(Crypto.hash("b1" + url.getQueryParameter("time") + "primaryclass-sign"),
                url.getQueryParameter("pkey"));
        assertEquals("5.9.2", url.getQueryParameter("appVersion"));
        assertEquals("app-key", url.getQueryParameter("appkey"));
        assertEquals("rnd", url.getQueryParameter("random"));

        // The JSON items carry no book id, so each parsed Video gets "b1" from the constructor.
        // section_id becomes the video id and video_url becomes the cover URL.
        List<Video> videos = api.parseVideoList("{\"code\":200,\"productList\":[{\"section_id\":\"v1\","
                + "\"section_name\":\"Lesson\",\"chapter_id\":\"c1\",\"video_url\":\"http://v/1.mp4\"}]}");
        assertEquals("b1", videos.get(0).getBookId());
        assertEquals("v1", videos.get(0).getVideoId());
        assertEquals("c1", videos.get(0).getChapterId());
        assertEquals("http://v/1.mp4", videos.get(0).getCoverUrl());
        // A code other than 200 makes the parser return null.
        assertNull(api.parseVideoList("{\"code\":\"404\"}"));
    }
}
