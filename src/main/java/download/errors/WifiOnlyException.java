/*
 * Give-up-retry download exception with a fixed Wi-Fi-only message and no other state.
 */
package download.errors;

import com.liulishuo.filedownloader.exception.FileDownloadGiveUpRetryException;

public class WifiOnlyException extends FileDownloadGiveUpRetryException {
  public WifiOnlyException() {
    super("Only allows downloading this task on the wifi network type");
  }
}
