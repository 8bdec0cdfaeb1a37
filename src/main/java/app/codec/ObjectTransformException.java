/*
 * Deprecated checked exception declared by ObjectTransform.convert and by the encoder interfaces
 * that extend it.
 */
package app.codec;

@Deprecated
public class ObjectTransformException extends Exception {
  public ObjectTransformException(String message) {
    throw new RuntimeException("Stub!");
  }
}
