/*
 * Checks that CatalogRequest builds a signed catalog URL from RequestParams and turns the JSON
 * reply into per-chapter percentages.
 */
package exam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;

import com.belbeza.okhttp.RequestParams;

import app.study.ChapterProgress;
import crypto.Crypto;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CatalogRequestTest {

    @Test
    public void catalogUrlIsSignedWithRequestParamsFieldsAndParsesPercent() {
        // The fields value, title and type come out as appVersion, appkey and random.
        RequestParams p = new RequestParams();
        p.value = "5.9.2";
        p.title = "app-key";
        p.type = "rnd";
        CatalogRequest request = new CatalogRequest("http://h", p, "13800000000", "b1");
        Uri url = Uri.parse(request.fetchCatalog());
        assertEquals("/exam/GetCatalog", url.getPath());
        // pkey is the hash of the request's own time parameter followed by a fixed suffix.
        assertEquals(Crypto.hash(url.getQueryParameter("time") + "primaryclass-sign"),
                url.getQueryParameter("pkey"));
        assertEquals("b1", url.getQueryParameter("bookId"));
        assertEquals("5.9.2", url.getQueryParameter("appVersion"));
        assertEquals("app-key", url.getQueryParameter("appkey"));
        assertEquals("rnd", url.getQueryParameter("random"));

        List<ChapterProgress> list = request.parseCatalog("{\"code\":\"200\",\"CatalogList\":["
                + "{\"bookId\":\"b1\",\"xuhao\":\"3\",\"right_count\":7,\"exam_count\":9},"
                + "{\"bookId\":\"b1\",\"xuhao\":\"4\",\"right_count\":0,\"exam_count\":0}]}");
        assertEquals("3", list.get(0).getCatalog());
        // 7 right of 9 is 77.7 percent, cut down to 77.
        assertEquals(77, list.get(0).getPercent());
        // With no exams the percent is 0.
        assertEquals(0, list.get(1).getPercent());
        // A reply code other than 200 gives null.
        assertNull(request.parseCatalog("{\"code\":\"500\",\"msg\":\"x\"}"));
        // An empty catalog list also gives null.
        assertNull(request.parseCatalog("{\"code\":\"200\",\"CatalogList\":[]}"));
    }
}
