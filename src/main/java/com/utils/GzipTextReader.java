/*
 * Turns a byte array into text, first decompressing it with GZIPInputStream when its first two
 * bytes are the gzip magic number. Lines are joined without separators, so a\nb becomes ab. At
 * least two bytes are required; an out-of-memory error gives an empty string, and other exceptions
 * return whatever was read so far.
 */
package com.utils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

public class GzipTextReader {

    public static String readGzipOrPlainText(byte[] rawData) {
        byte[] headerMagic = new byte[2];
        headerMagic[0] = rawData[0];
        headerMagic[1] = rawData[1];
        // gzip header bytes 0x1f 0x8b read big-endian
        boolean isGzip = (readBigEndianShort(headerMagic) == 0x1f8b);

        StringBuilder builder = new StringBuilder();

        // Read as gzip or regular text
        InputStream in = null;
        try {
            in = new ByteArrayInputStream(rawData);
            if (isGzip) {
                in = new GZIPInputStream(in);
            }

            BufferedReader bufResult = new BufferedReader(new InputStreamReader(in), 1000);
            String line = "";
            while ((line = bufResult.readLine()) != null)
                builder.append(line);
            in.close();

        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return "";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }

        return builder.toString();
    }

    private static int readBigEndianShort(byte[] twoBytes) {

        // The second byte is masked so its sign bit cannot spread: 0x1f and 0x8b give 0x1f00 |
        // 0x8b = 0x1f8b.
        return twoBytes[0] << 8 | 0xFF & twoBytes[1];
    }
}
