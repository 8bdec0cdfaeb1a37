/*
 * Deprecated checked exception declared by Transform.transform and by the decoder interfaces that
 * extend it.
 */
package app.codec;

@Deprecated
public class TransformException extends Exception {
  public TransformException(String message) {
    throw new RuntimeException("Stub!");
  }
}
