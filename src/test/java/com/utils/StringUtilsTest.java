/*
 * Checks query-string building, file chunk counting and request signing. The URL builders must
 * keep the map's insertion order, and the signature check rebuilds the signed string from the
 * URL's own query.
 */
package com.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

import app.fm.FmClassListRequest;
import translate.SignedTranslator;

public class StringUtilsTest {

    @Test
    public void urlBuildersReturnTheGetUrlWithTheQueryInMapOrder() throws Exception {
        // A LinkedHashMap keeps insertion order, which the expected URLs depend on.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("b", "2");
        params.put("q", "a b&词");
        params.put("none", null);
        // Values are form-encoded in UTF-8: the space becomes '+', '&' becomes %26, the Chinese
        // character becomes three percent-escaped bytes, and a null value gives an empty "none=".
        assertEquals("http://h/p?b=2&q=a+b%26%E8%AF%8D&none=", StringUtils.request("http://h/p", params));
        // The base URL already has a query, so the parameters are joined with '&', and the GBK
        // charset turns the same character into two escaped bytes.
        assertEquals("http://h/p?x=1&b=2&q=a+b%26%B4%CA&none=",
                StringUtils.sendRequest("http://h/p?x=1", params, "GBK"));
        // No parameters (a request built without app info, here through FileUtils): the bare URL.
        assertEquals("http://h/fm/getclasslist", new FmClassListRequest("http://h", null).request());
    }

    @Test
    public void chunkCountCoversTheLastPartialChunk() throws Exception {
        File file = File.createTempFile("chunks", ".bin");
        file.deleteOnExit();
        Files.write(file.toPath(), new byte[651]);
        // A 651-byte file gives 2 chunks, so a trailing partial chunk is counted as a whole one.
        assertEquals(2, FileUtils.getChunkCount(file.getPath()));
    }

    @Test
    public void youdaoSignatureCoversTheTruncatedInputAndIsSha256Hex() throws Exception {
        // Input short enough is signed as it stands.
        assertEquals("short text", StringUtils.signInput("short text"));
        // A 26-letter input becomes its first 10 letters, its length 26, then its last 10 letters.
        assertEquals("abcdefghij26qrstuvwxyz", StringUtils.signInput("abcdefghijklmnopqrstuvwxyz"));
        // The well-known SHA-256 value of "abc", written as lowercase hex.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", StringUtils.digest("abc"));

        String word = "an apple a day keeps the doctor away";
        String url = new SignedTranslator("http://youdao/api", "salt1", word).translate();
        assertTrue(url.startsWith("http://youdao/api?"));
        Map<String, String> query = new LinkedHashMap<>();
        for (String pair : url.substring(url.indexOf('?') + 1).split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
        }
        assertEquals(word, query.get("q"));
        // The 36-character sentence truncates to "an apple a" + "36" + "octor away"; the signature
        // covers key, truncated input, salt, curtime and secret in that order.
        assertEquals(StringUtils.digest("YOUR_APP_KEY" + "an apple a36octor away" + "salt1"
                + query.get("curtime") + "YOUR_APP_SECRET"), query.get("sign"));
    }
}
