/*
 * IOException that carries an HTTP response code and the request and response headers, all three
 * also written into the message. The constructor copies both header maps, so later changes to the
 * caller's maps or lists do not alter what the exception holds.
 */
package download.errors;

import com.liulishuo.filedownloader.util.FileDownloadUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResponseCodeException extends IOException {

  private final int responseCode;
  private final Map<String, List<String>> requestHeaders;
  private final Map<String, List<String>> responseHeaders;

  public ResponseCodeException(int responseCode,
                               Map<String, List<String>> requestHeaders,
                               Map<String, List<String>> responseHeaders) {
    super(FileDownloadUtils.formatString("response code error: %d, \n request headers: %s \n "
        + "response headers: %s", responseCode, requestHeaders, responseHeaders));

    this.responseCode = responseCode;
    // requestHeaders must not be null, since copyHeaders iterates it; only responseHeaders falls
    // back to an empty map.
    this.requestHeaders = copyHeaders(requestHeaders);
    this.responseHeaders = responseHeaders != null ? copyHeaders(responseHeaders) : new HashMap<>();
  }

  /**
   * Builds a new map and a new list per key; a null list value makes the ArrayList constructor
   * throw.
   */
  private static Map<String, List<String>> copyHeaders(Map<String, List<String>> source) {
    Map<String, List<String>> dest = new HashMap<>();
    for (Map.Entry<String, List<String>> entry : source.entrySet()) {
      dest.put(entry.getKey(), new ArrayList<>(entry.getValue()));
    }

    return dest;
  }

  public int getResponseCode() {
    return responseCode;
  }

  /**
   * Returns the internal copy, so a caller's edits change what later readers see.
   */
  public Map<String, List<String>> getRequestHeaders() {
    return requestHeaders;
  }

  public Map<String, List<String>> getResponseHeaders() {
    return responseHeaders;
  }
}
