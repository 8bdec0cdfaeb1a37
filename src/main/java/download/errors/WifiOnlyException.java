package download.errors;

/**
 * Thrown when a task may only download on a Wi-Fi network.
 */
public class WifiOnlyException extends DownloadException {
  public WifiOnlyException() {
    super("Only allows downloading this task on the wifi network type");
  }
}
